/*
 * Builds an InnerCancelRule from a rule entity: id, name, number and body system from the header,
 * five multi-select fields reduced to id lists, the applicable report organisations from
 * apply_entryentity, and the subject configuration rows of entryentity. The configuration rows are
 * passed to ConverterUtils with InnerRuleSubjectConfig as the target class. Every list is built in
 * row order, and an empty collection gives an empty list.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRule;
import kd.tmc.fpm.business.domain.model.sumplan.InnerRuleSubjectConfig;
import kd.tmc.fpm.business.mvc.converter.control.Converter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;

/**
 * 内部抵消规则转换
 */
public class InnerCancelRuleConverter implements Converter<InnerCancelRule> {

    @Override
    public InnerCancelRule convert(DynamicObject dynamicObject) {
        InnerCancelRule innerCancelRule = new InnerCancelRule();
        innerCancelRule.setId((Long) dynamicObject.getPkValue());
        innerCancelRule.setName(dynamicObject.getString("name"));
        innerCancelRule.setNumber(dynamicObject.getString("number"));
        // The body system reference is dereferenced directly and must be set.
        innerCancelRule.setSystemId((Long) dynamicObject.getDynamicObject("bodysys").getPkValue());
        DynamicObjectCollection reportTypes = dynamicObject.getDynamicObjectCollection("applyreporttype");
        // Report types, currencies and the three optional dimensions all share
        // getIdListFromMultiDataBaseEdit, so each becomes a list of selected ids.
        innerCancelRule.setReportTypeIdList(getIdListFromMultiDataBaseEdit(reportTypes));

        DynamicObjectCollection applyCurrencyS = dynamicObject.getDynamicObjectCollection("applycurrency");
        innerCancelRule.setApplyCurrencyList(getIdListFromMultiDataBaseEdit(applyCurrencyS));

        DynamicObjectCollection applyOptionalDims = dynamicObject.getDynamicObjectCollection("applyoptionaldim");
        innerCancelRule.setOtherOptionalDimList(getIdListFromMultiDataBaseEdit(applyOptionalDims));

        DynamicObjectCollection applyOptionalDims1 = dynamicObject.getDynamicObjectCollection("applyoptionaldim1");
        innerCancelRule.setOtherOptionalDim1List(getIdListFromMultiDataBaseEdit(applyOptionalDims1));

        DynamicObjectCollection applyOptionalDims2 = dynamicObject.getDynamicObjectCollection("applyoptionaldim2");
        innerCancelRule.setOtherOptionalDim2List(getIdListFromMultiDataBaseEdit(applyOptionalDims2));

        // 适用报表主体
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("apply_entryentity");
        // Each apply_entryentity row holds one organisation reference under apply_reportorg; its
        // key is cast to Long and row order is kept, and no rows give an immutable empty list.
        innerCancelRule.setOrgIdList(CollectionUtils.isEmpty(dynamicObjectCollection) ? Collections.emptyList() :
                dynamicObjectCollection.stream()
                .map( dy -> dy.getDynamicObject("apply_reportorg"))
                .map(DataEntityBase::getPkValue)
                .map(id -> (Long) id)
                .collect(Collectors.toList()));

        // 内部规则明细
        DynamicObjectCollection internalConfig = dynamicObject.getDynamicObjectCollection("entryentity");
        // The entryentity rows are converted as a whole by ConverterUtils with
        // InnerRuleSubjectConfig as the target class.
        innerCancelRule.setSubjectConfigList(ConverterUtils.convert(InnerRuleSubjectConfig.class, internalConfig));

        return innerCancelRule;
    }

    /**
     * 获取多选基础数据集合内的基础数据id
     */
    private List<Long> getIdListFromMultiDataBaseEdit(DynamicObjectCollection dynamicObjectCollection) {
        // An empty collection gives an immutable empty list.
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return Collections.emptyList();
        }
        // Each row of a multi-select field wraps the chosen base data under fbasedataid; its key
        // is cast to Long, keeping row order and duplicates.
        return dynamicObjectCollection.stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .map(DataEntityBase::getPkValue)
                .map(id -> (Long) id)
                .collect(Collectors.toList());
    }

}
