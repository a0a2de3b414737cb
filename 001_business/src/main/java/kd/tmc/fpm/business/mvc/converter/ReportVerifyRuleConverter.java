/*
 * Builds a ReportVerifyRule domain object from one stored verify-rule record by copying header
 * fields, then turning the nested collections and references into model objects. The period-type
 * filter, the template range, the check and checked period types, the JSON-tagged dimension values
 * and the dimension entry rows are each read from their own field. All period-type references,
 * single or from a collection, go through getReportPeriodType, which returns null for a missing
 * reference. The method only reads the record and never changes it.
 */
package kd.tmc.fpm.business.mvc.converter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckTypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportVerifyDataRelTypeEnum;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRule;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRuleDimension;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRuleDimensionMember;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.converter.control.Converter;

/**
 * @Description 校验规则转换器
 * 
 */
public class ReportVerifyRuleConverter implements Converter<ReportVerifyRule> {
    @Override
    public ReportVerifyRule convert(DynamicObject dynamicObject) {
        ReportVerifyRule reportVerifyRule = new ReportVerifyRule();
        reportVerifyRule.setId((Long) dynamicObject.getPkValue());
        // Requires the bodysysmanage reference to be set; a missing reference makes
        // getDynamicObject return null and the getPkValue call throws.
        reportVerifyRule.setSystemId((Long) dynamicObject.getDynamicObject("bodysysmanage").getPkValue());
        reportVerifyRule.setNumber(String.valueOf(dynamicObject.get("number")));
        reportVerifyRule.setName(dynamicObject.getString("name"));
        reportVerifyRule.setCheckType(ReportVerifyCheckTypeEnum.getByCode(dynamicObject.getString("checktype")));
        reportVerifyRule.setTolerance(dynamicObject.getBigDecimal("tolerance"));
        reportVerifyRule.setTemplateCheck(dynamicObject.getBoolean("templatecheck"));
        reportVerifyRule.setCheckEffect(ReportVerifyCheckEffectEnum.getByCode(dynamicObject.getString("checkeffect")));

        //报表周期类型过滤
        DynamicObjectCollection reportType = dynamicObject.getDynamicObjectCollection("reporttype");
        // The period-type list is set only when the collection has rows, so an empty filter leaves
        // the rule's list at whatever ReportVerifyRule starts with rather than an empty list.
        if (!CollectionUtils.isEmpty(reportType)) {
            List<ReportPeriodType> reportPeriodTypeList = new ArrayList<>(reportType.size());
            for (DynamicObject entry : reportType) {
                DynamicObject reportTypeObj = entry.getDynamicObject("fbasedataid");
                ReportPeriodType reportPeriodType = getReportPeriodType(reportTypeObj);
                // Entries whose referenced period type is absent come back null from
                // getReportPeriodType and are dropped, so the list can be shorter than the
                // collection.
                if (Objects.nonNull(reportPeriodType)){
                    reportPeriodTypeList.add(reportPeriodType);
                }
            }
            reportVerifyRule.setPeriodTypeList(reportPeriodTypeList);
        }

        //模板范围
        DynamicObjectCollection template = dynamicObject.getDynamicObjectCollection("templaterange");
        if (!CollectionUtils.isEmpty(template)) {
            // Only number and name are copied into each ReportTemplate; the template id and other
            // fields stay unset.
            List<ReportTemplate> reportTemplateList = new ArrayList<>();
            for (DynamicObject tem : template) {
                DynamicObject temObj = tem.getDynamicObject("fbasedataid");
                ReportTemplate reportTemplate = new ReportTemplate();
                reportTemplate.setNumber(temObj.getString("number"));
                reportTemplate.setName(temObj.getString("name"));
                reportTemplateList.add(reportTemplate);
            }
            reportVerifyRule.setReportTemplateList(reportTemplateList);
        }

        //校验数-校验数_报表周期类型
        ReportPeriodType reportPeriodType = getReportPeriodType(dynamicObject.getDynamicObject("checkreporttype"));
        reportVerifyRule.setCheckReportPeriodType(reportPeriodType);

        //校验数-校验数维度值
        List<ReportVerifyRuleDimension> checkDimList = Optional.ofNullable(JSON.parseArray(dynamicObject.getString("checkdimensionvalue_tag"), ReportVerifyRuleDimension.class)).orElseGet(ArrayList::new);

        reportVerifyRule.setCheckDimensionValue(checkDimList);
        reportVerifyRule.setValueFormulaValue(dynamicObject.getString("valueformulavalue_tag"));

        //被检验数-被检验数_报表周期类型
        ReportPeriodType checkedReportType = getReportPeriodType(dynamicObject.getDynamicObject("checkedreporttype"));
        // Check and checked period types are resolved on their own, so either may be null when its
        // reference field is empty.
        reportVerifyRule.setCheckReportPeriodType(reportPeriodType);
        reportVerifyRule.setCheckedReportPeriodType(checkedReportType);

        //被检验数-被检验数维度值
        List<ReportVerifyRuleDimension> checkedDimList = Optional.ofNullable(JSON.parseArray(dynamicObject.getString("checkeddimensionvalue_tag"), ReportVerifyRuleDimension.class)).orElseGet(ArrayList::new);
        reportVerifyRule.setCheckedDimensionValue(checkedDimList);
        reportVerifyRule.setValuedFormulaValue(dynamicObject.getString("valuedformulavalue_tag"));

        //公式
        reportVerifyRule.setFormulaType(ReportVerifyDataRelTypeEnum.getByCode(dynamicObject.getString("dataverifyrel")));
        reportVerifyRule.setExpression(dynamicObject.getString("expression"));

        // Each entry row names one dimension and its selected members. The list is always set,
        // even when empty, unlike the period-type and template lists above.
        List<ReportVerifyRuleDimension> dimensionList = new ArrayList<>();
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        if(!CollectionUtils.isEmpty(entryEntity)){
            entryEntity.forEach(dimensionEntry -> {
                DynamicObject dimensionObj = dimensionEntry.getDynamicObject("dimension");
                ReportVerifyRuleDimension dimension = new ReportVerifyRuleDimension();
                dimension.setDimensionId((Long) dimensionObj.getPkValue());
                dimension.setDimensionName(dimensionObj.getString("name"));
                // The dimension kind comes from the basedata number on the dimension record, not
                // from the entry row.
                dimension.setDimsionEnums(DimensionType.getDimsionByNumber(dimensionObj.getString("basedata")));

                List<ReportVerifyRuleDimensionMember> memberList = new ArrayList<>();
                DynamicObjectCollection members = dimensionEntry.getDynamicObjectCollection("mulmembers");
                if (!CollectionUtils.isEmpty(members)) {
                    members.forEach(member -> {
                        DynamicObject memberObj = member.getDynamicObject("fbasedataid");
                        ReportVerifyRuleDimensionMember dimensionMember = new ReportVerifyRuleDimensionMember();
                        dimensionMember.setDimensionMemberId((Long) memberObj.getPkValue());
                        dimensionMember.setDimensionMemberName(memberObj.getString("name"));
                        // Each member also keeps its owning dimension's id, so a member can be
                        // traced back without its parent ReportVerifyRuleDimension.
                        dimensionMember.setDimensionId((Long) dimensionObj.getPkValue());
                        memberList.add(dimensionMember);
                    });
                }

                dimension.setMemberParams(memberList);
                dimensionList.add(dimension);
            });
        }
        reportVerifyRule.setDimensionList(dimensionList);

        //时点偏移
        reportVerifyRule.setDuringDeviation(dynamicObject.getInt("duringdeviation"));
        return reportVerifyRule;
    }

    /**
     * Maps a period-type record to ReportPeriodType and returns null for a null input. For
     * example, a record with pk 7 and enable equal to "enable" gives id 7, reportPeriodId 7 and
     * enable true; any other enable text gives false.
     */
    private ReportPeriodType getReportPeriodType(DynamicObject entry) {
        if (Objects.isNull(entry)) {
            return null;
        }
        ReportPeriodType reportPeriodType = new ReportPeriodType();
        reportPeriodType.setEnable("enable".equals(entry.getString("enable")));
        reportPeriodType.setId((Long) entry.getPkValue());
        reportPeriodType.setReportPeriodId((Long) entry.getPkValue());
        reportPeriodType.setName(entry.getString("name"));
        reportPeriodType.setNumber(entry.getString("number"));
        // The report cycle and the detail report type are two separate fields, and both are
        // resolved through PeriodType.getByNumber.
        reportPeriodType.setPeriodType(PeriodType.getByNumber(entry.getString("orgreportcycle")));
        reportPeriodType.setDetailPeriodType(PeriodType.getByNumber(entry.getString("orgreporttype")));
        return reportPeriodType;
    }
}
