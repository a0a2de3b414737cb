/*
 * Holds the string keys of the inspection log bill: its header fields, the three repair buttons
 * and operations, and the entries for result details, execution records, consistency errors,
 * execution-chain errors, business error bills and repair records. The SELECT_PROPS constants join
 * each field as "entry.field" and then comma-join the results. For example, the chain list starts
 * "entry_exec_chainerror.b_resultentryid,entry_exec_chainerror.id", so the shared field name "id"
 * stays tied to its entry. EXEC_RECORD_SELECT_FIELDS and LOG_HEAD_SELECT_PROPS are comma-joined
 * bare names with no entry prefix. A field added to an entry is only loaded once it is also added
 * to the matching select list.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBillDataProp;

/**
 * 巡检日志
 *
 */
public class InspectionLogProp extends TmcBillDataProp {
    /**
     * 按钮
     * 修复单据对比/修复执行记录/修复后一致性巡检
     */
    public static final String BTN_REPAIR_BILL_COMPARISON = "repair_billcomparison";
    /**
     * The button key is the same string as OP_REPAIR_EXEC_RECORD, so renaming one without the
     * other breaks the match between the button and its operation.
     */
    public static final String BTN_REPAIR_EXEC_RECORD = "repair_execrecord";
    /**
     * Same string as OP_REPAIR_CONSISTENCY, and the bill comparison button above likewise equals
     * its operation key.
     */
    public static final String BTN_REPAIR_CONSISTENCY = "repair_consistency";

    /**********操作**************/

    /**
     * 修复单据对比
     */
    public static final String OP_REPAIR_BILL_COMPARISON = "repair_billcomparison";

    /**
     * 修复执行记录
     */
    public static final String OP_REPAIR_EXEC_RECORD = "repair_execrecord";

    /**
     * 修复后一致性巡检
     */
    public static final String OP_REPAIR_CONSISTENCY = "repair_consistency";

    /**
     * 业务系统
     */
    public static final String BODY_SYSTEM = "bodysys";

    /**
     * 巡检类型
     */
    public static final String INSPECTION_TYPE = "inspectiontype";

    /**
     * 巡检范围
     */
    public static final String INSPECTION_SCOPE = "inspectionscope";

    /**
     * 通知人员
     */
    public static final String NOTIFIED_STAFFS = "notifiedstaffs";

    /**
     * 执行期间
     */
    public static final String EXEC_PERIOD_SCOPE = "exec_period_scope";

    /**
     * 巡检日期前
     */
    public static final String EXEC_DATE_SCOPE_START = "startdate";

    /**
     * 巡检日期后
     */
    public static final String EXEC_DATE_SCOPE_END = "enddate";

    /**
     * 执行日期范围
     */
    public static final String EXEC_DATE_SCOPE = "exec_date_scope";

    /**
     * 执行组织范围
     */
    public static final String EXEC_ORG_SCOPE = "exec_org_scope";

    /**
     * 执行日期
     */
    public static final String EXEC_DATE = "execdate";

    /**
     * 完成日期
     */
    public static final String FINISH_DATE = "finishdate";

    /**
     * 执行状态
     */
    public static final String EXEC_STATUS = "execstatus";

    /**
     * 执行结果
     */
    public static final String EXEC_RESULT = "execresult";

    /**
     * 巡检配置
     */
    public static final String INSPECTION_CONFIG = "inspection_config";

    /**
     * 修复结果
     */
    public static final String REPAIR_RESULT = "repairresult";

    /**
     * 巡检结果明细
     */
    public static final String ENTRY_RESULT_DETAIL = "entry_result_detail";

    /**
     * 结果明细 - 巡检对象
     */
    public static final String ENTRY_RESULT_DETAIL_TARGET = "e_detail_inspecttarget";

    /**
     * 结果明细 - 业务对象
     */
    public static final String ENTRY_RESULT_DETAIL_BIZ_OBJ = "e_detail_bizobj";

    /**
     * 结果明细 - 巡检范围
     */
    public static final String ENTRY_RESULT_DETAIL_RANGE = "e_detail_inspectrange";

    /**
     * 结果明细 - 巡检结果
     */
    public static final String ENTRY_RESULT_DETAIL_RESULT = "e_detail_inspectresult";

    /**
     * 结果明细 - 错漏业务信息
     */
    public static final String ENTRY_RESULT_DETAIL_ERROR_BIZBILL_INFO = "e_detail_errorbizinfo";

    /**
     * 结果明细 - 错漏执行记录
     */
    public static final String ENTRY_RESULT_DETAIL_ERROR_EXECRECORD = "e_detail_errorexecrecord";

    /**
     * 结果明细 - 修复方式
     */
    public static final String ENTRY_RESULT_DETAIL_REPAIR_METHOD = "e_detail_repairmethod";

    /**
     * 结果明细 - 修复结果
     */
    public static final String ENTRY_RESULT_DETAIL_REPAIR_RESULT = "e_detail_repairreuslt";

    /**
     * 结果明细 - 匹配规则
     */
    public static final String ENTRY_RESULT_DETAIL_MATCH_RULE = "e_detail_matchrule";

    /**
     * 执行记录
     */
    public static final String ENTRY_EXEC_RECORD = "entry_exec_record";

    /**
     * 执行记录单据
     */
    public static final String ENTRY_EXEC_RECORD_BILL = "e_exec_record";

    /**
     * 执行记录 - 操作名称
     */
    public static final String ENTRY_EXEC_OPNAME = "e_exec_opname";

    /**
     * 执行记录 - 操作状态
     */
    public static final String ENTRY_EXEC_OPSTATUS = "e_exec_opstatus";

    /**
     * 执行记录 - 失败原因
     */
    public static final String ENTRY_EXEC_FAILREASON = "e_exec_failreason";

    /**
     * 执行记录 - 方案信息
     */
    public static final String ENTRY_EXEC_INFO = "e_exec_info";

    /**
     * 执行记录 - 业务币别
     */
    public static final String ENTRY_EXEC_BIZBILLCURRENCY = "e_exec_bizbillcurrency";

    /**
     * 执行记录 - 业务系统
     */
    public static final String ENTRY_EXEC_BODYSYS = "e_exec_bodysys";

    /**
     * 执行记录 - 组织
     */
    public static final String ENTRY_EXEC_ORG = "e_exec_org";

    /**
     * 执行记录 - 报表类型
     */
    public static final String ENTRY_EXEC_REPORT_TYPE = "e_exec_reporttype";

    /**
     * 执行记录 - 报表科目
     */
    public static final String ENTRY_EXEC_SUBJECT = "e_exec_subject";

    /**
     * 执行记录 - 日期
     */
    public static final String ENTRY_EXEC_DATE = "e_exec_date";

    /**
     * 执行记录 - 币别
     */
    public static final String ENTRY_EXEC_CURRENCY = "e_exec_currency";

    /**
     * 执行记录 - 汇率
     */
    public static final String ENTRY_EXEC_RATE = "e_exec_rate";

    /**
     * 执行记录 - 业务单据类型
     */
    public static final String ENTRY_EXEC_BIZBILL_TYPE = "e_exec_bizbilltype";

    /**
     * 执行记录 - 业务单据编号
     */
    public static final String ENTRY_EXEC_BIZBILL_NO = "e_exec_bizbillno";

    /**
     * 执行记录 - 业务单据主键ID
     */
    public static final String ENTRY_EXEC_BIZBILL_ID = "e_exec_bizbillid";

    /**
     * 执行记录 - 单据状态
     */
    public static final String ENTRY_EXEC_BILL_STATUS = "e_exec_billstatus";

    /**
     * 执行记录 - 初始占预算金额
     */
    public static final String ENTRY_EXEC_REAL_AMT = "e_exec_realamt";

    /**
     * 执行记录 - 业务单据本币
     */
    public static final String ENTRY_EXEC_BIZBILL_AMOUNT = "e_exec_bizbillamount";

    /**
     * 执行记录 - 创建人
     */
    public static final String ENTRY_EXEC_CREATOR = "e_exec_creator";

    /**
     * 执行记录 - 创建日期
     */
    public static final String ENTRY_EXEC_CREATEDATE = "e_exec_createdate";

    /**
     * 执行记录 - 修复结果
     */
    public static final String ENTRY_EXEC_REPAIRRESULT = "e_exec_repairresult";

    /**
     * 一致性巡检错漏信息
     */
    public static final String ENTRY_CONSISTENCY_ERROR = "entry_consistency_error";

    /**
     * 一致性错漏 - 填报方案
     */
    public static final String ENTRY_CONSISTENCY_REPORTPLAN = "e_cons_reportid";

    /**
     * 一致性错漏 - 填报方案编号
     */
    public static final String ENTRY_CONSISTENCY_REPORTPLAN_NO = "e_cons_reportplan_no";

    /**
     * 一致性错漏 - 报表类型
     */
    public static final String ENTRY_CONSISTENCY_REPORTTYPE = "e_cons_reporttype";

    /**
     * 一致性错漏 - 组织
     */
    public static final String ENTRY_CONSISTENCY_ORG = "e_cons_org";

    /**
     * 一致性错漏 - 期间
     */
    public static final String ENTRY_CONSISTENCY_PERIOD = "e_cons_period";

    /**
     * 一致性错漏 - 错漏维度
     */
    public static final String ENTRY_CONSISTENCY_ERRORDIM = "e_cons_errordim";


    /**
     * 一致性错漏 - 报表、填报错漏信息
     */
    public static final String ENTRY_CONSISTENCY_ERRORINFO = "e_cons_errorinfo";

    /**
     * 一致性错漏 - 修复结果
     */
    public static final String ENTRY_CONSISTENCY_REPAIRRESULT = "e_cons_repairresult";

    /**
     * 执行链错漏信息
     */
    public static final String ENTRY_CHAIN_ERROR = "entry_exec_chainerror";

    /**
     * 执行链错漏信息分录id
     */
    public static final String ENTRY_CHAIN_ERROR_ENTRY_ID = "id";

    /**
     * 执行链错漏信息 - 巡检结果分录id
     */
    public static final String ENTRY_CHAIN_ERROR_RESULT_DATA_ID = "b_resultentryid";

    /**
     * 执行链错漏信息 - 执行记录Id
     */
    public static final String ENTRY_CHAIN_ERROR_EXEC_RECORD_ID = "b_execrecordid";

    /**
     * 执行链错漏信息 - 执行单据编号
     */
    public static final String ENTRY_CHAIN_ERROR_EXEC_RECORD_NO = "b_execrecordnumber";

    /**
     * 执行链错漏信息 - 错漏信息
     */
    public static final String ENTRY_CHAIN_ERROR_INFO = "b_errorinfo";

    /**
     * 执行链错漏信息 - 修复结果
     */
    public static final String ENTRY_CHAIN_ERROR_REPAIR_RESULT = "b_repairresult";

    /**
     * 执行链错漏信息查询字段
     */
    public static final String ENTRY_CHAIN_ERROR_SELECT_PROPS = String.join(",", String.join(".", ENTRY_CHAIN_ERROR, ENTRY_CHAIN_ERROR_RESULT_DATA_ID),
            String.join(".", ENTRY_CHAIN_ERROR, ENTRY_CHAIN_ERROR_ENTRY_ID),
            String.join(".", ENTRY_CHAIN_ERROR, ENTRY_CHAIN_ERROR_EXEC_RECORD_ID),
            String.join(".", ENTRY_CHAIN_ERROR, ENTRY_CHAIN_ERROR_EXEC_RECORD_NO),
            String.join(".", ENTRY_CHAIN_ERROR, ENTRY_CHAIN_ERROR_INFO),
            String.join(".", ENTRY_CHAIN_ERROR, ENTRY_CHAIN_ERROR_REPAIR_RESULT));

    /**
     * 业务错单信息
     */
    public static final String ENTRY_ERROR_BIZ_INFO = "entry_error_bizinfo";

    /**
     * 业务错单信息分录id
     */
    public static final String ENTRY_ERROR_ENTRY_ID = "id";

    /**
     * 业务错单信息 - 巡检结果分录id
     */
    public static final String ENTRY_ERROR_BIZ_INFO_RESULT_DATA_ID = "a_resultentryid";

    /**
     * 业务错单信息 - 业务单据id
     */
    public static final String ENTRY_ERROR_BIZ_INFO_BILL_ID = "a_bizbillid";

    /**
     * 业务错单信息 - 业务单据编号
     */
    public static final String ENTRY_ERROR_BIZ_INFO_BILL_NO = "a_bizbillnumber";

    /**
     * 业务错单信息 - 错漏信息
     */
    public static final String ENTRY_ERROR_BIZ_INFO_ERROR_INFO = "a_errorinfo";

    /**
     * 业务错单信息 - 修复结果
     */
    public static final String ENTRY_ERROR_BIZ_INFO_REPAIR_RESULT = "a_repairresult";

    /**
     * 业务错单信息查询字段
     */
    public static final String ENTRY_ERROR_BIZ_INFO_SELECT_PROPS = String.join(",", String.join(".", ENTRY_ERROR_BIZ_INFO, ENTRY_ERROR_BIZ_INFO_RESULT_DATA_ID),
            String.join(".", ENTRY_ERROR_BIZ_INFO, ENTRY_ERROR_ENTRY_ID),
            String.join(".", ENTRY_ERROR_BIZ_INFO, ENTRY_ERROR_BIZ_INFO_BILL_ID),
            String.join(".", ENTRY_ERROR_BIZ_INFO, ENTRY_ERROR_BIZ_INFO_BILL_NO),
            String.join(".", ENTRY_ERROR_BIZ_INFO, ENTRY_ERROR_BIZ_INFO_ERROR_INFO),
            String.join(".", ENTRY_ERROR_BIZ_INFO, ENTRY_ERROR_BIZ_INFO_REPAIR_RESULT));

    /**
     * 执行记录字段
     */
    public static final String EXEC_RECORD_SELECT_FIELDS = String.join(",", "planexecuteop", "bodysys","reportorg","reporttype","subjectmem",
                                                                "executedate", "currencymem", "rate", "billbizetype","bizbillid", "bizbillcode",
                                                                "billstatus","realamt","bizbillamount","creator","createtime",
                                                                "executeoperatorstatus","exectuefailreason","bizbillcurrency", "executeinfo");

    /**
     * 巡检日志头上指定查询字段
     */
    public static final String LOG_HEAD_SELECT_PROPS = String.join(",", "billno", "bodysys", "inspectionscope","execdate", "finishdate","execstatus", "execresult", "startdate", "enddate");

    /**
     * 修复记录 头 - 修复记录
     */
    public static final String REPAIR_ENTRY = "repair_entry";

    /**
     * 修复记录 - 修复日期
     */
    public static final String REPAIR_REPAIR_DATE = "repair_repairdate";

    /**
     * 修复记录 - 执行修复人员
     */
    public static final String REPAIR_EXECUTE_MAN = "repair_executeman";

    /**
     * 修复记录 - 修复执行结果
     */
    public static final String REPAIR_EXECUTE_RESULT = "repair_executeresult";

    /**
     * 修复记录 - 修复执行方式
     */
    public static final String REPAIR_OPERATOR = "repair_operator";

    /**
     * 修复记录 - 修复失败单据
     */
    public static final String REPAIR_FAILED_BILLS = "repair_failedbills";

    /**
     * Repair detail entry key. Its field keys below all begin with "rdetail_", so they do not
     * clash with the "repair_" keys of the repair record entry or with the "id" field used by
     * other entries.
     */
    public static final String R_DETAIL_ENTRY = "rdetail_entry";
    /**
     * Repair id field of the repair detail entry. A select string for it follows the pattern
     * above, as in "rdetail_entry.rdetail_repairid".
     */
    public static final String R_DETAIL_REPAIR_ID = "rdetail_repairid";
    /**
     * Bill id field of the repair detail entry.
     */
    public static final String R_DETAIL_BILL_ID = "rdetail_billid";
    /**
     * Entity type field of the repair detail entry.
     */
    public static final String R_DETAIL_ENTITY_TYPE = "rdetail_entitytype";
    /**
     * Success flag field of the repair detail entry.
     */
    public static final String R_DETAIL_SUCCESS_FLAG = "rdetail_successflag";
    /**
     * Execution record id field of the repair detail entry.
     */
    public static final String R_DETAIL_EXECUTE_RECORD_ID = "rdetail_executerecordid";
    /**
     * Match rule id field of the repair detail entry. None of the rdetail_ fields is in any select
     * list in this class, so a query for them has to build its own field list.
     */
    public static final String R_DETAIL_MATCH_RULE_ID = "rdetail_matchruleid";
}
