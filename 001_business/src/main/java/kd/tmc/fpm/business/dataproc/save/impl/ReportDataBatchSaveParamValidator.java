/*
 * Validates a batch report-data save request and fills in its missing system and template codes.
 * process runs the checks in a fixed order and stops at the first failure, storing an error
 * FpmResponse in result; if every check passes it stores a success with no data. getResult returns
 * whatever the last process call stored, and null before any call. The system lookup must run
 * before the template lookup, because the template query filters by the system code that the first
 * lookup may have just written into the request.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.domain.FpmResponse;
import kd.tmc.fpm.business.dataproc.save.domain.ReportDataBatchSaveObject;
import kd.tmc.fpm.business.dataproc.save.domain.ReportDataBatchSaveParam;
import kd.tmc.fpm.business.domain.enums.FpmErrorCodeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;

/**
 * <h1>报表数据批量更新参数校验器</h1>
 * 注意：不校验会计期间、组织维度是否在系统维度中
 */
public class ReportDataBatchSaveParamValidator {

    /**
     * Shared by process and getResult, so one instance holds one outcome at a time, and each
     * process call overwrites it.
     */
    private FpmResponse<Void> result;

    //编制数据批量更新最大改变数量
    private static final int BATCH_DATA_MAX_SIZE = 1000;

    public void process(ReportDataBatchSaveParam saveParam) {

        if (!validateMustInputParam(saveParam)) {
            result =  FpmResponse.error(FpmErrorCodeEnum.REQUEST_PARAM_ERROR);
            return;
        }

        //批量数据-大于1000个
        if (saveParam.getBatchSaveData().size() > BATCH_DATA_MAX_SIZE) {
            // The list is known to be non-empty here, since validateMustInputParam rejects empty
            // data; 1000 items pass and 1001 fail.
            result =  FpmResponse.error(FpmErrorCodeEnum.SAVE_DATA_OVERSIZE);
            return;
        }

        // Runs before the template mapping because it may set the system code that
        // reportOrgMappingTemplateIfNeed uses in its filter.
        if (!reportOrgMappingSystemIfNeed(saveParam)) {
            result =  FpmResponse.error(FpmErrorCodeEnum.REPORT_ORG_NO_MAPPING_SYSTEM);
            return;
        }

        if (!reportOrgMappingTemplateIfNeed(saveParam)) {
            result =  FpmResponse.error(FpmErrorCodeEnum.REPORT_ORG_NO_MAPPING_SYSTEM);
            return;
        }

        // Metric types are non-null here, because validateMustInputParam already rejected any
        // member with a null type or amount.
        if (!validateMetricMember(saveParam)) {
            result = FpmResponse.error(FpmErrorCodeEnum.INVALID_METRIC_MEMBER);
            return;
        }

        result =  FpmResponse.success(null);
    }

    public FpmResponse<Void> getResult() {
        return result;
    }

    /**
     * 校验必填参数
     */
    private boolean validateMustInputParam(ReportDataBatchSaveParam saveParam) {

        // A request with no period code, no org code or no data items fails before any item is
        // scanned.
        if (EmptyUtil.isEmpty(saveParam.getReportPeriodCode())
                || EmptyUtil.isEmpty(saveParam.getReportOrgCode())
                || EmptyUtil.isEmpty(saveParam.getBatchSaveData())) {
            return false;
        }

        List<ReportDataBatchSaveObject> batchSaveData = saveParam.getBatchSaveData();
        // The combined predicate is true for an item that lacks a currency, subject or entry
        // period code, has no metric members, or has any member with a null type or amount. A
        // single such item fails the whole batch.
        Predicate<ReportDataBatchSaveObject> currencyPredicate = saveObject -> EmptyUtil.isEmpty(saveObject.getCurrencyCode());
        currencyPredicate = currencyPredicate.or(saveObject -> EmptyUtil.isEmpty(saveObject.getSubjectCode()))
                .or(saveObject -> EmptyUtil.isEmpty(saveObject.getEntryPeriodCode()))
                .or(saveObject -> EmptyUtil.isEmpty(saveObject.getMetricMembers()) || saveObject.getMetricMembers().stream().anyMatch(metricMember -> Objects.isNull(metricMember.getTemplateMetricType()) || Objects.isNull(metricMember.getAmount())));

        Optional<ReportDataBatchSaveObject> loseMustInputParamData = batchSaveData.stream().filter(currencyPredicate).findAny();
        return !loseMustInputParamData.isPresent();
    }

    /**
     * 如果有必要, 匹配所属体系
     *  匹配规则: 根据报表组织反查多级组织找到所属体系
     */
    private boolean reportOrgMappingSystemIfNeed(ReportDataBatchSaveParam saveParam) {

        //已指定体系
        if (EmptyUtil.isNoEmpty(saveParam.getSystemCode())) {
            return true;
        }

        //查找报表组织所属体系
        QFilter qFilter = new QFilter("number", "=", saveParam.getReportOrgCode());
        String bodySystemNumberProp = String.join(".", "bodysystem", "number");
        // Looks up the report org by number in fpm_member and reads the system number through the
        // bodysystem reference.
        DynamicObject[] reportOrgDyArr = TmcDataServiceHelper.load("fpm_member", String.join(",", "id", bodySystemNumberProp), qFilter.toArray());

        // The org number must match exactly one member: zero rows, or for example two rows in
        // different systems, both count as no mapping.
        if (EmptyUtil.isEmpty(reportOrgDyArr) || reportOrgDyArr.length > 1) {
            return false;
        }

        // Writes the found system number back into the request, so the template lookup and the
        // caller see it.
        saveParam.setSystemCode(reportOrgDyArr[0].getString(bodySystemNumberProp));
        return true;
    }

    /**
     * 如果有必要, 匹配模板
     *  匹配规则: 找到报表组织唯一启用的计划编制模板
     */
    private boolean reportOrgMappingTemplateIfNeed(ReportDataBatchSaveParam saveParam) {

        //已指定模板
        if (EmptyUtil.isNoEmpty(saveParam.getTemplateCode())) {
            return true;
        }

        // Reads the org member again, restricted to the system code, which the caller either gave
        // or reportOrgMappingSystemIfNeed set.
        QFilter qFilter = new QFilter("number", "=", saveParam.getReportOrgCode()).and(String.join(".", "bodysystem", "number"), "=", saveParam.getSystemCode());
        DynamicObject[] reportOrgDyArr = TmcDataServiceHelper.load("fpm_member", "id", qFilter.toArray());

        if (EmptyUtil.isEmpty(reportOrgDyArr) || reportOrgDyArr.length > 1) {
            return false;
        }

        // Selects enabled planning-use templates whose user list contains this member. Exactly one
        // must match; none or several fail the check.
        QFilter templateFilter = new QFilter("user.fbasedataid", "=", reportOrgDyArr[0].getLong("id"))
                .and("templateuses", "=", TemplateUseType.PLANING.getNumber())
                .and("enable", "=", BaseEnableEnum.ENABLE.getValue());

        DynamicObject[] templateDyArr = TmcDataServiceHelper.load("fpm_template", "number", templateFilter.toArray());

        if (EmptyUtil.isEmpty(templateDyArr) || templateDyArr.length > 1) {
            return false;
        }

        saveParam.setTemplateCode(templateDyArr[0].getString("number"));
        return true;
    }

    /**
     * 校验指标成员类型是否均为支持的类型
     * @return true代表不存在不支持的指标成员
     */
    private boolean validateMetricMember(ReportDataBatchSaveParam saveParam) {

        // True for a member whose type is not one of the six supported amount types.
        Predicate<ReportDataBatchSaveObject.MetricMember> metricMemberPredicate = metricMember -> metricMember.getTemplateMetricType() != TemplateMetricType.PLANAMT
                && metricMember.getTemplateMetricType() != TemplateMetricType.PLANREFERENCEAMT
                && metricMember.getTemplateMetricType() != TemplateMetricType.LOCKAMT
                && metricMember.getTemplateMetricType() != TemplateMetricType.ACTMAT
                && metricMember.getTemplateMetricType() != TemplateMetricType.REPORTPLANAMT
                && metricMember.getTemplateMetricType() != TemplateMetricType.ORIGINALPLANAMT;

        //过滤出不支持的指标成员
        Optional<ReportDataBatchSaveObject.MetricMember> invalidMetricMemberOp = saveParam.getBatchSaveData().stream()
                .map(ReportDataBatchSaveObject::getMetricMembers).flatMap(Collection::stream).filter(metricMemberPredicate).findAny();

        //true代表不存在不支持的指标成员
        return !invalidMetricMemberOp.isPresent();
    }
}
