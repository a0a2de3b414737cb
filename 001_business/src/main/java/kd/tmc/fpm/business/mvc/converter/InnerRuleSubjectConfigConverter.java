/*
 * Turns one subject configuration row of an offset rule into an InnerRuleSubjectConfig. The inflow
 * and outflow subject lists and the match scheme are stored on the row as JSON strings,
 * deserialised with SerializationUtils. Subject entries are then copied into SubjectOrder objects
 * carrying id, seq and parent id. Empty JSON gives an empty subject list or a null scheme without
 * any parse attempt.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.tmc.fpm.business.domain.enums.DiffProcessModeType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.model.sumplan.AccurateMatchScheme;
import kd.tmc.fpm.business.domain.model.sumplan.InnerRuleSubjectConfig;
import kd.tmc.fpm.business.mvc.converter.control.Converter;
import kd.tmc.fpm.common.bean.SubjectCancelConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 内部抵消规则的科目配置数据转换
 */
public class InnerRuleSubjectConfigConverter implements Converter<InnerRuleSubjectConfig> {
    @Override
    public InnerRuleSubjectConfig convert(DynamicObject dynamicObject) {
        InnerRuleSubjectConfig innerRuleSubjectConfig = new InnerRuleSubjectConfig();
        innerRuleSubjectConfig.setId((Long) dynamicObject.getPkValue());
        innerRuleSubjectConfig.setSeq(dynamicObject.getInt("seq"));
        innerRuleSubjectConfig.setName(dynamicObject.getString("entry_rulename"));
        // The two tag fields hold the inflow and outflow subject configuration as JSON, read from
        // the same row.
        String inConfigJson = dynamicObject.getString("entry_inconfigreal_tag");
        String outConfigJson = dynamicObject.getString("entry_outconfigreal_tag");
        // 转换科目数据
        innerRuleSubjectConfig.setInSubjectOrderList(getSubjectOrderFromJson(inConfigJson));
        innerRuleSubjectConfig.setOutSubjectOrderList(getSubjectOrderFromJson(outConfigJson));
        // 设置精准还是模糊匹配
        innerRuleSubjectConfig.setAccurateMatchMode(dynamicObject.getBoolean("entry_accurate_match_mode"));
        // 设置差异处理方式
        String mode = dynamicObject.getString("entry_diff_process_mode");
        // The stored mode code is mapped to its DiffProcessModeType constant through the shared
        // ITypeEnum lookup.
        innerRuleSubjectConfig.setDiffProcessMode(ITypeEnum.getByNumber(mode, DiffProcessModeType.class));
        // 匹配方案
        String schemeJson = dynamicObject.getString("entry_offset_scheme_save_tag");
        // The scheme stays null when its JSON field is empty.
        innerRuleSubjectConfig.setScheme(getMatchSchemeFormJson(schemeJson));
        // 方案名称
        String schemeName = dynamicObject.getString("entry_offset_scheme");
        innerRuleSubjectConfig.setSchemeName(schemeName);
        return innerRuleSubjectConfig;
    }

    /**
     * 将json反序列化为匹配方案对象
     */
    private AccurateMatchScheme getMatchSchemeFormJson(String schemeJson) {
        // StringUtils.isEmpty is true for null and for an empty string only, so a whitespace-only
        // value still goes to the parser.
        if (StringUtils.isEmpty(schemeJson)) {
            return null;
        }
        AccurateMatchScheme scheme = SerializationUtils.fromJsonString(schemeJson, AccurateMatchScheme.class);
        return scheme;
    }

    /**
     * 将json反序列化为科目顺序列表
     * @param configJson  科目配置
     */
    private List<InnerRuleSubjectConfig.SubjectOrder> getSubjectOrderFromJson(String configJson) {
        if (StringUtils.isEmpty(configJson)) {
            return Collections.emptyList();
        }
        // The JSON must describe a SubjectCancelConfig with a non-null subject list, since that
        // list is dereferenced straight away.
        SubjectCancelConfig subjectCancelConfig = SerializationUtils.fromJsonString(configJson, SubjectCancelConfig.class);
        List<SubjectCancelConfig.Subject> subjectList = subjectCancelConfig.getSubjectList();
        List<InnerRuleSubjectConfig.SubjectOrder> subjectOrderList = new ArrayList<>(subjectList.size());
        // Output order follows the list in the JSON; seq is copied from each subject, not
        // recomputed from its position.
        for (SubjectCancelConfig.Subject subject : subjectList) {
            InnerRuleSubjectConfig.SubjectOrder subjectOrder = new InnerRuleSubjectConfig.SubjectOrder();
            subjectOrder.setSubjectId(subject.getId());
            subjectOrder.setSeq(subject.getSeq());
            subjectOrderList.add(subjectOrder);
            subjectOrder.setParentId(subject.getParentId());
        }
        return subjectOrderList;
    }
}
