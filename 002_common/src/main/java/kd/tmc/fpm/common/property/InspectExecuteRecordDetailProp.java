/*
 * Holds the column keys of the detail entry in the execution result report, plus a select list for
 * reading execution records. The entry keys and the select names differ in several places, for
 * example execdate against executedate.
 */
package kd.tmc.fpm.common.property;

/**
 * 检查执行结果报表：明细
 */
public class InspectExecuteRecordDetailProp {

    // 标识
    public static final String ENTRY_ENTITY = "entryentity";

    /**
     * Number and id of the execution record that a row comes from.
     */
    public static final String ENTRY_EXEC_RECORD_NO = "execrecordno";               // 执行记录单编号
    public static final String ENTRY_EXEC_RECORD_ID = "execrecordid";               // 执行记录单id
    public static final String ENTRY_OP_NAME = "opname";                            // 操作名称
    public static final String ENTRY_OP_STATUS = "opstatus";                        // 执行操作状态
    public static final String ENTRY_FAIL_REASON = "failreason";                    // 失败原因
    public static final String ENTRY_RATE = "rate";                                 // 汇率
    public static final String ENTRY_BIZBILLCURRENCY = "bizbillcurrency";           // 来源业务单币种
    public static final String ENTRY_BIZBILLAMOUNT = "bizbillamount";               // 来源业务单金额
    public static final String ENTRY_CREATOR = "creator";
    public static final String ENTRY_CREATEDATE = "createdate";
    public static final String ENTRY_REAL_AMOUNT = "realamt";                       //实际发生金额
    public static final String ENTRY_ORG = "org";
    public static final String ENTRY_REPORT_TYPE = "reporttype";
    public static final String ENTRY_SUBJECT = "subject";
    public static final String ENTRY_CURRENCY = "currency";
    public static final String ENTRY_EXEC_DATE = "execdate";
    public static final String ENTRY_EXEC_INFO = "execinfo";
    public static final String ENTRY_SYSTEM = "system";

    public static final String ENTRY_BIZ_BILL = "bizbill";
    public static final String ENTRY_BIZ_BILL_NO = "bizbillno";
    public static final String ENTRY_BIZ_BILL_ID = "bizbillid";
    public static final String ENTRY_BILL_STATUS = "billstatus";

    /**
     * String.join gives one comma-separated string of 21 names with no spaces, starting
     * planexecuteop,bodysys,reportorg and ending in billno. Only some names match the entry keys
     * above, such as rate, realamt and bizbillcurrency; the rest use other names, such as
     * reportorg, subjectmem and currencymem.
     */
    public static final String EXEC_RECORD_SELECT_FIELDS =
            String.join(",", "planexecuteop", "bodysys", "reportorg",
                    "reporttype", "subjectmem", "executedate", "currencymem", "rate",
                    "billbizetype", "bizbillid", "bizbillcode", "billstatus", "realamt",
                    "bizbillamount", "creator", "createtime", "executeoperatorstatus", "exectuefailreason",
                    "bizbillcurrency", "executeinfo", "billno");

}
