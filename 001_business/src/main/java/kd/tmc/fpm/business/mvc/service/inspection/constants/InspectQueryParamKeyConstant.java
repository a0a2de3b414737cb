/*
 * Constant key names for inspection query parameters, grouped by the check they serve: entity type
 * and match rule for the business-bill check, and report org, report period, creation time and
 * report data id list for the consistency check.
 */
package kd.tmc.fpm.business.mvc.service.inspection.constants;

public interface InspectQueryParamKeyConstant {

    /**
     * 业务单据合规检查-业务单据类型
     */
    String BUSINESS_BILL_COMPARE_INSPECT_ENTITY_TYPE = "entityType";

    /**
     * 业务单据合规检查-业务单据-规则
     */
    String BUSINESS_BILL_COMPARE_INSPECT_MATCH_RULE = "matchRule";

    /**
     *  控制一致性检查-报表组织
     */
    String AMOUNT_CONSISTENCY_INSPECT_REPORT_ORG = "reportOrgId";

    /**
     * 控制一致性检查-报表期间
     */
    String AMOUNT_CONSISTENCY_INSPECT_REPORT_PERIOD = "reportPeriodId";

    /**
     * 控制一致性检查-生成时间
     */
    String AMOUNT_CONSISTENCY_CREATE_TIME = "createTime";

    /**
     * 报表数据ID
     */
    String AMOUNT_CONSISTENCY_REPORT_DATA_ID_LIST = "reportDataIdList";
}
