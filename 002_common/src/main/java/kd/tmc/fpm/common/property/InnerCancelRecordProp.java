/*
 * Lists the string keys of an internal offset (cancel) record. The header keys come first, then
 * the detail entry entryentity with its columns, then the summary entry totalentry with its
 * columns. The class only declares constants and inherits further keys from TmcBaseDataProp.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

public class InnerCancelRecordProp extends TmcBaseDataProp {

    public static final String OPERATOR_SAVE = "save";
    public static final String OPERATOR_REFRESH = "refresh";

    /**
     * The keys differ from the constant names: HEAD_NUMBER is billno and HEAD_STATUS is
     * billstatus.
     */
    public static final String HEAD_NUMBER = "billno";
    public static final String HEAD_STATUS = "billstatus";
    public static final String HEAD_SUM_PLAN_RECORD_ID = "sumplanrecordid";

    /**
     * The rule entry id and name are separate keys from the rule id and rule name, cancelruleid
     * and cancelrulename.
     */
    public static final String HEAD_CANCEL_RULE_ENTRY_ID = "cancelruleentryid";
    public static final String HEAD_CANCEL_RULE_ENTRY_NAME = "cancelruleentryname";
    public static final String HEAD_CANCEL_RULE_ID = "cancelruleid";                          // 抵消规则
    public static final String HEAD_SYSTEM_ID = "systemid";                            //体系
    public static final String HEAD_SUM_PLAN_SUM_TYPE = "summarytype";                       // 汇总类型
    public static final String HEAD_ORG_REPORT_TYPE_ID = "orgreporttype";               //组织报表类型
    public static final String HEAD_ORG_ID = "orgid";                                  //组织
    public static final String HEAD_ORG_REPORT_PERIOD = "orgreportperiod";              //组织期间
    public static final String HEAD_CANCEL_PERIOD = "cancelperiod";                        //抵消期间
    public static final String HEAD_CURRENCY_MAP = "currencymap";               // 抵消上报币种
    public static final String HEAD_EXCHANGE_RATE_TABLE_ID = "exratetable";                //汇率表
    public static final String HEAD_EXCHANGE_RATE_DATE = "exratedate";                      //汇率日期
    public static final String HEAD_AMOUNT_UNIT = "amountunit";                        //金额单位
    public static final String HEAD_REMARK = "remark";
    public static final String HEAD_CANCEL_RULE_NAME = "cancelrulename";
    public static final String HEAD_INFLOW_SUBJECT = "inflowsubject";

    public static final String HEAD_OUTFLOW_SUBJECT = "outflowsubject";

    /**
     * currencyid and currency are two separate header keys, both distinct from currencymap.
     */
    public static final String HEAD_CURRENCY_ID = "currencyid";

    public static final String HEAD_CURRENCY = "currency";

    public static final String HEAD_SETTLE_TYPE_ID = "settletypeid";

    public static final String HEAD_DIFF_PROCESS_MODE_TYPE = "diffprocessmodetype";
    /**
     * Header totals; the summary entry carries its own sums under entry_offset_amt_sum and
     * entry_diff_amt_sum.
     */
    public static final String HEAD_SUM_CANCEL_AMOUNT = "sumcancelamount";                 //汇总抵消金额
    public static final String HEAD_SUM_DIFF_AMOUNT = "sumdiffamount";                     //汇总差异金额

    /**
     * Three optional dimension keys on the header; the detail entry likewise has three,
     * entryotherdimid, entryotherdimid1 and entryotherdimid2.
     */
    public static final String HEAD_APPLYOPTIONALDIM = "applyoptionaldim";
    public static final String HEAD_APPLYOPTIONALDIM1 = "applyoptionaldim1";
    public static final String HEAD_APPLYOPTIONALDIM2 = "applyoptionaldim2";



    /**
     * Detail entry of the record; the keys from here through reportdataid are its columns.
     */
    public static final String ENTRY_ENTITY = "entryentity";
    public static final String ENTRY_CANCEL_ORG_ID = "cancelorgid";
    public static final String ENTRY_SUBJECT_ID = "subjectid";

    public static final String ENTRY_SUBJECT_FLOW = "subjectflow";

    public static final String ENTRY_SETTLE_TYPE_ID = "entrysettletypeid";

    public static final String ENTRY_COMPANY_ID = "entrycompanyid";
    public static final String ENTRY_OTHER_DIM_ID = "entryotherdimid";
    public static final String ENTRY_OTHER_DIM_ID1 = "entryotherdimid1";
    public static final String ENTRY_OTHER_DIM_ID2 = "entryotherdimid2";
    /**
     * Each detail row carries three amounts: advance offset, offset and difference.
     */
    public static final String ENTRY_ADVANCE_CANCEL_AMOUNT = "avcancelamt";              //预抵消金额
    public static final String ENTRY_CANCEL_AMOUNT = "cancelamt";                        //抵消金额
    public static final String ENTRY_BALANCE_AMOUNT = "balanceamt";                      //差异金额

    public static final String ENTRY_REPORT_ID= "reportid";
    public static final String ENTRY_REPORT_NUMBER= "reportnumber";
    /**
     * offsetbatchnumber is the detail column; the summary entry uses the different key
     * entry_offset_batch_number.
     */
    public static final String ENTRY_OFFSETBATCHNUMBER= "offsetbatchnumber";
    public static final String ENTRY_OURSIDEORG= "oursideorg";

    public static final String ENTRY_CORRESPONDENCEORGNAME= "correspondenceorgname";//对应组织
    public static final String ENTRY_REPORT_DATA_ID= "reportdataid";

    //汇总分录


    public static final String ENTRY_TOTAL_ENTITY = "totalentry";

    /**
     * Columns of totalentry carry an entry_ prefix and differ from the detail keys, so a detail
     * key cannot be used to read a summary row.
     */
    public static final String ENTRY_OFFSET_BATCH_NUMBER= "entry_offset_batch_number";
    public static final String ENTRY_OFFSET_DETAIL_NUM= "entry_offset_detail_num";
    public static final String ENTRY_OFFSET_AMT_SUM= "entry_offset_amt_sum";
    public static final String ENTRY_DIFF_DIRECTION= "entry_diff_direction";
    public static final String ENTRY_DIFF_AMT_SUM= "entry_diff_amt_sum";
}
