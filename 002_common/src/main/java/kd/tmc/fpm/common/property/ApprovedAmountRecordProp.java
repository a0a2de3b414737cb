/*
 * Holds the key strings for the approved amount record bill. They cover header fields for the
 * system, member, report type and period, and exchange-rate settings. They also cover an m-entry
 * of report data links and a d-entry of evaluation details. Some keys are camelCase, and the
 * strings must be used exactly as written.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBillDataProp;

public class ApprovedAmountRecordProp extends TmcBillDataProp {
    /**
     * Header keys; systemId, orgReportType, orgReportPeriod, exRateTable and exRateDate keep their
     * mixed case.
     */
    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String SYSTEMID = "systemId";
    public static final String SUMMARYTYPE = "summaryt";
    public static final String MEMBER = "member";
    public static final String ORGREPORTTYPE = "orgReportType";
    public static final String ORGREPORTPERIOD = "orgReportPeriod";
    public static final String EXRATETABLE = "exRateTable";
    public static final String EXRATEDATE = "exRateDate";
    public static final String AMOUNTUNIT = "amountunit";

    public static final String REPORTID = "reportid";

    /**
     * The m-entry rows link amount info, currency, the evaluated report, a report data id and the
     * summed report data ids.
     */
    public static final String MENTRYENTITY = "mentryentity";
    public static final String AMTINFOID = "amtinfoid";
    public static final String MONETARY = "monetary";
    public static final String EVAL_REPORTID = "eval_reportid";
    public static final String ENTRY_REPORTDATAID = "entry_reportdataid";
    public static final String ENTRY_SUM_REPORT_DATA_IDS = "entry_sumreportdataids";

    /**
     * The d-entry holds its own currency key plus the eval_ evaluation fields below.
     */
    public static final String DENTRYENTITY = "dentryentity";
    public static final String  DMONETARY= "dmonetary";

    /**
     * Evaluation detail fields: original approval amount, report data id, adjust reason, plan
     * report number and fill user.
     */
    public static final String EVAL_ORIGINAL_APPROVAL_AMT = "eval_originalapprovalamt";
    public static final String EVAL_REPORTDATAID = "eval_reportdataid";
    public static final String EVAL_EVALADJUSTREASON  = "eval_evaladjustreason";
    public static final String EVAL_PLANREPORTNUMBER = "eval_planreportnumber";
    public static final String EVAL_FILLUSER = "eval_filluser";
    //eval_detail
    public static final String EVAL_DETAIL = "eval_detail";

}
