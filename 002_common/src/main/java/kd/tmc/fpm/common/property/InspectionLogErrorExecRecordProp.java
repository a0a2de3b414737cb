package kd.tmc.fpm.common.property;

/**
 * 错漏执行记录信息
 *
 */
public class InspectionLogErrorExecRecordProp {

    /**********操作**************/

    /**
     * 重新执行
     */
    public static final String OP_DO_REPAIR = "dorepair";

    /**
     * 重新确认执行
     */
    public static final String OP_RECONFIRM = "reconfirm";

    /**********查询字段**************/

    /**
     * 巡检日志Id
     */
    public static final String INSPECTION_LOG_ID = "inspectlogid";

    /**
     * 巡检配置Id
     */
    public static final String INSPECTION_CONFIG_ID = "inspectconfigid";

    /**
     * 巡检类型
     */
    public static final String INSPECTION_TYPE = "inspecttype";

    /**
     * 巡检范围
     */
    public static final String INSPECTION_SCOPE = "inspectscope";

    /**
     * 巡检对象
     */
    public static final String INSPECTION_TARGET = "inspecttarget";

    /**
     * 巡检结果分录Id
     */
    public static final String ENTRY_DETAIL_ENTRY_ID = "resultdetailentryid";

    /**
     * 单据
     */
    public static final String ENTRY = "entryentity";

    /**
     * 业务单据
     */
    public static final String ENTRY_BIZ_BILL = "bizbill";

    /**
     * 业务单据编号
     */
    public static final String ENTRY_BIZ_BILL_NO = "bizbillno";

    /**
     * 业务单据ID
     */
    public static final String ENTRY_BIZ_BILL_ID = "bizbillid";

    /**
     * 单据状态
     */
    public static final String ENTRY_BILL_STATUS = "billstatus";

    /**
     * 错漏信息
     */
    public static final String ENTRY_ERROR_INFO = "errorinfo";

    /**
     * 错漏-执行单据编号
     */
    public static final String ENTRY_EXEC_RECORD_NO = "execrecordno";

    /**
     * 错漏-执行记录ID
     */
    public static final String ENTRY_EXEC_RECORD_ID = "execrecordid";

    /**
     * 错漏-操作名称
     */
    public static final String ENTRY_OP_NAME = "opname";

    /**
     * 错漏-操作状态
     */
    public static final String ENTRY_OP_STATUS = "opstatus";

    /**
     * 错漏-失败原因
     */
    public static final String ENTRY_FAIL_REASON = "failreason";

    /**
     *  错漏-汇率
     */
    public static final String ENTRY_RATE = "rate";

    /**
     * 错漏 - 业务日期本币
     */
    public static final String ENTRY_BIZBILLCURRENCY = "bizbillcurrency";


    /**
     * 错漏 业务单据金额
     */
    public static final String ENTRY_BIZBILLAMOUNT = "bizbillamount";

    /**
     *  错漏-创建人
     */
    public static final String ENTRY_CREATOR = "creator";

    /**
     * 错漏-创建日期
     */
    public static final String ENTRY_CREATEDATE = "createdate";

    /**
     * 错漏-实际占用/执行金额
     */
    public static final String ENTRY_REAL_AMOUNT = "realamt";

    /**
     * 错漏-执行组织
     */
    public static final String ENTRY_ORG = "org";

    /**
     * 错漏-报表类型
     */
    public static final String ENTRY_REPORT_TYPE = "reporttype";

    /**
     * 错漏-报表科目
     */
    public static final String ENTRY_SUBJECT = "subject";

    /**
     * 错漏-币别
     */
    public static final String ENTRY_CURRENCY = "currency";

    /**
     * 错漏-执行日期
     */
    public static final String ENTRY_EXEC_DATE = "execdate";

    /**
     * 错漏-方案信息
     */
    public static final String ENTRY_EXEC_INFO = "execinfo";

    /**
     * 错漏-业务系统
     *
     */
    public static final String ENTRY_SYSTEM = "system";

    /**
     * 修复结果
     */
    public static final String ENTRY_REPAIR_RESULT = "repairresult";

    /**
     * 源分录Id
     */
    public static final String ENTRY_ORIGIN_ENTRY_ID = "originentryid";
}
