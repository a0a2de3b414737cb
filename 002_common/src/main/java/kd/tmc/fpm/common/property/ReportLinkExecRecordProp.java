/*
 * Collects the string keys used by the plan execution drill-through pages: the ids of the filter
 * controls, the names of parameters passed into the page, and the field keys of the limit entry,
 * the execution record list and the execution detail list. It also holds operation keys. Only two
 * static collections are built at run time, when the class is initialized: detailPlanFieldMap
 * turns a DetailDimTypeEnum value into the limit-entry field that holds that detail dimension, and
 * CUSTOM_DIM_FIELDS groups the three custom filter keys. Every value is matched as an exact,
 * case-sensitive string, so a key changed here must still match the element or parameter it names.
 */
package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.common.enums.DetailDimTypeEnum;

/**
 * @Description 计划管理执行情况穿透
 */
public class ReportLinkExecRecordProp {

    /********************* 标识常量 ***********************/

    public static final String SIGN_REPORT_FILTER_AP = "reportfilterap";
    /**
     * These filter keys are listed with SIGN_REPORT_FILTER_AP. Several have the same text in
     * ReportPlanExecAnalysProp (bodysystem, reporttype, period, org), but the settlement and
     * custom keys are spelled differently there.
     */
    public static final String SIGN_BODY_SYSTEM = "bodysystem";
    public static final String SIGN_REPORT_TYPE = "reporttype";
    public static final String SIGN_PERIOD = "period";
    public static final String SIGN_ORG = "org";
    public static final String SIGN_FLOW = "flow";
    public static final String SIGN_SUBJECTS = "subjects";
    public static final String SIGN_CURRENCY = "currency";
    public static final String SIGN_COMPANY = "company";
    public static final String SIGN_SETTLEMENT = "settlement";
    /**
     * The keys custom1 to custom3 are the three values gathered, in this order, into
     * CUSTOM_DIM_FIELDS.
     */
    public static final String SIGN_CUSTOM_1 = "custom1";
    public static final String SIGN_CUSTOM_2 = "custom2";
    public static final String SIGN_CUSTOM_3 = "custom3";
    public static final String SIGN_PLAN_QUERY_SCOPE = "planqueryscope";
    public static final String SIGN_SHOW_TYPE = "showtype";
    public static final String SIGN_AMOUNT_UNIT = "amountunit";
    public static final String SIGN_QUERY_EXEC_RECORD = "queryexecrecord";

    /********************* 参数常量 ***********************/

    public static final String PARAM_PAGE_DIM_MEMBER_IDS = "pageDimMemberIds";
    /**
     * These parameter names mix camelCase and all-lowercase text, and lookups by them are exact,
     * so the code that writes a parameter and the code that reads it must use the same constant.
     */
    public static final String PARAM_SELECTED_ROW_DIM_LIST = "selectedRowDimList";
    public static final String PARAM_SELECTED_COL_DIM_LIST = "selectedColDimList";
    public static final String PARAM_REPORT_DATA_IDS = "reportdataids";

    /********************* 执行记录分录常量 ***********************/

    public static final String HEAD_LIMIT_ENTRY = "limit_entry";
    /**
     * Every limit-entry key in this class starts with this prefix, HEAD_LIMIT_ENTRY included, so a
     * plain prefix test also matches the entry key itself unless that key is excluded separately.
     */
    public static final String LIMIT_ENTRY_PREFIX = "limit_";
    public static final String LIMIT_ORG = "limit_org";
    public static final String LIMIT_PERIOD = "limit_period";
    public static final String LIMIT_SUBJECT = "limit_subject";
    public static final String LIMIT_CURRENCY = "limit_currency";
    public static final String LIMIT_COMPANY = "limit_company";
    public static final String LIMIT_SETTLEMENT = "limit_settlement";
    public static final String LIMIT_CUSTOM1 = "limit_custom1";
    public static final String LIMIT_CUSTOM2 = "limit_custom2";
    public static final String LIMIT_CUSTOM3 = "limit_custom3";
    /**
     * These are the four amount columns of a limit row: planamt, lockamt, actamt and useamt.
     */
    public static final String LIMIT_PLANAMT = "limit_planamt";
    public static final String LIMIT_LOCKAMT = "limit_lockamt";
    public static final String LIMIT_ACTAMT = "limit_actamt";
    public static final String LIMIT_USEAMT = "limit_useamt";
    /**
     * LIMIT_REPORTDATAID, EXEC_REPORTDATAID and DETAIL_REPORTDATAID are three separate keys, one
     * for each list, and each names that list's report data id column.
     */
    public static final String LIMIT_REPORTDATAID = "limit_reportdataid";
    public static final String LIMIT_BILLNO = "limit_billno";

    /*---------------- 扩展预算执行情况穿透 ---------------*/
    public static final String LIMIT_OPUSERTYPE = "limit_opusertype";
    /**
     * These are detail-dimension columns of the limit entry. Each key from LIMIT_OPUSERNAME down
     * to LIMIT_DETAILEXT8 is a value in detailPlanFieldMap and is reached through its
     * DetailDimTypeEnum value.
     */
    public static final String LIMIT_OPUSERNAME = "limit_opusername";
    public static final String LIMIT_BANKCATE = "limit_bankcate";
    public static final String LIMIT_BUSINESSPARTNER = "limit_businesspartner";
    public static final String LIMIT_CONTRACTNO = "limit_contractno";
    public static final String LIMIT_CONTRACTNAME = "limit_contractname";
    public static final String LIMIT_PLANDATE = "limit_plandate";
    public static final String LIMIT_BANKACCOUNT = "limit_bankaccount";
    public static final String LIMIT_DETAILEXT1 = "limit_detailext1";
    public static final String LIMIT_DETAILEXT2 = "limit_detailext2";
    public static final String LIMIT_DETAILEXT3 = "limit_detailext3";
    public static final String LIMIT_DETAILEXT4 = "limit_detailext4";
    public static final String LIMIT_DETAILEXT5 = "limit_detailext5";
    public static final String LIMIT_DETAILEXT6 = "limit_detailext6";
    public static final String LIMIT_DETAILEXT7 = "limit_detailext7";
    public static final String LIMIT_DETAILEXT8 = "limit_detailext8";
    /**
     * LIMIT_AMTBASE is the only key in this extension group that detailPlanFieldMap does not map
     * to.
     */
    public static final String LIMIT_AMTBASE = "limit_amtbase";

    /********************* 执行记录主表常量 ***********************/

    public static final String HEAD_EXEC_PANEL = "flexpanelap2";
    /**
     * This record list key differs from HEAD_EXEC_DETAIL_REPORT by one letter, so each resolves to
     * its own control, and swapping one for the other points at the other list.
     */
    public static final String HEAD_EXEC_RECORD_REPORT = "reportllistap";
    public static final String EXEC_BIZORG = "exec_bizorg";
    public static final String EXEC_BILLBIZTYPE = "exec_billbiztype";
    public static final String EXEC_BIZBILLCODE = "exec_bizbillcode";
    public static final String EXEC_BIZBILLCURRENCY = "exec_bizbillcurrency";
    public static final String EXEC_BIZBILLAMOUNT = "exec_bizbillamount";
    public static final String EXEC_EXECUTEDATE = "exec_executedate";
    public static final String EXEC_PLANEXECUTEOP = "exec_planexecuteop";
    /**
     * Preoccupy, preoccupy release and remaining preoccupy are three separate amount columns of
     * one record row.
     */
    public static final String EXEC_PREOCCUPY = "exec_preoccupy";
    public static final String EXEC_PREOCCUPYRELEASE = "exec_preoccupyrelease";
    public static final String EXEC_REMAINPREOCCUPY = "exec_remainpreoccupy";
    public static final String EXEC_WRITEAMT = "exec_writeamt";
    public static final String EXEC_RELEASEAMT = "exec_releaseamt";
    public static final String EXEC_ASSOCBIZBILLCODE = "exec_assocbizbillcode";
    public static final String EXEC_ASSOCBIZBILLID = "exec_assocbizbillid";
    public static final String EXEC_REPORTDATAID = "exec_reportdataid";
    public static final String EXEC_BIZBILLID = "exec_bizbillid";
    /**
     * This operation key is matched as an exact string against the operation that was triggered.
     */
    public static final String OP_LINKEXECDETAIL = "linkexecdetail";

    /*--------------- 扩展-实际分摊金额(基准币) ----------------*/
    public static final String EXEC_REALAMTBASE = "exec_realamtbase";

    /********************* 执行记录明细常量 ***********************/

    public static final String HEAD_DETAIL_PANEL = "flexpanelap3";
    public static final String HEAD_EXEC_DETAIL_REPORT = "reportlistap";
    public static final String DETAIL_BILLNO = "detail_billno";
    public static final String DETAIL_PLANEXECUTEOP = "detail_planexecuteop";
    public static final String DETAIL_BODYSYS = "detail_bodysys";
    /**
     * The operation status and the failure reason are separate columns of the same detail row.
     */
    public static final String DETAIL_EXECOPSTATUS = "detail_execopstatus";
    public static final String DETAIL_EXECFAILREASON = "detail_execfailreason";
    public static final String DETAIL_REPORTORG = "detail_reportorg";
    public static final String DETAIL_REPORTTYPE = "detail_reporttype";
    public static final String DETAIL_SUBJECTMEM = "detail_subjectmem";
    public static final String DETAIL_EXECUTEDATE = "detail_executedate";
    public static final String DETAIL_CURRENCYMEM = "detail_currencymem";
    public static final String DETAIL_RATE = "detail_rate";
    public static final String DETAIL_REALAMTBASE = "detail_realamtbase";
    public static final String DETAIL_REALAMT = "detail_realamt";
    public static final String DETAIL_BIZBILLCODE = "detail_bizbillcode";
    public static final String DETAIL_BILLBIZTYPE = "detail_billbiztype";
    public static final String DETAIL_BILLSTATUS = "detail_billstatus";
    public static final String DETAIL_BIZBILLCURRENCY = "detail_bizbillcurrency";
    public static final String DETAIL_BIZBILLAMOUNT = "detail_bizbillamount";
    public static final String DETAIL_CREATOR = "detail_creator";
    public static final String DETAIL_CREATETIME = "detail_createtime";
    public static final String DETAIL_REPORTDATAID = "detail_reportdataid";
    public static final String DETAIL_EXECPLANID = "detail_execplanid";

    /**
     * This operation key for searching again is matched as an exact string.
     */
    public static final String OP_AGAIN_SEARCH = "againsearch";

    /********************* 方案对应的执行记录查询字段常量 ***********************/

    /**
     * 明细报表和限额分录对应的方案字段
     */
    public static final Map<String, String> detailPlanFieldMap = new HashMap<>(16, 1);

    static {
        // A capacity of 16 with load factor 1 gives a resize threshold of 16 × 1 = 16, and exactly
        // 16 puts follow, so the table fills without resizing. If two enum values returned the
        // same text, the later put would replace the earlier mapping.
        detailPlanFieldMap.put(DetailDimTypeEnum.CONNTERPARTY_TYPE.getValue(), LIMIT_OPUSERTYPE);
        detailPlanFieldMap.put(DetailDimTypeEnum.COUNTERPARTY_NAME.getValue(), LIMIT_OPUSERNAME);
        detailPlanFieldMap.put(DetailDimTypeEnum.BANK_CATE.getValue(), LIMIT_BANKCATE);
        detailPlanFieldMap.put(DetailDimTypeEnum.CONTRACT_NO.getValue(), LIMIT_CONTRACTNO);
        detailPlanFieldMap.put(DetailDimTypeEnum.CONTRACT_NAME.getValue(), LIMIT_CONTRACTNAME);
        detailPlanFieldMap.put(DetailDimTypeEnum.PLAN_DATE.getValue(), LIMIT_PLANDATE);
        detailPlanFieldMap.put(DetailDimTypeEnum.BANK_ACCOUNT.getValue(), LIMIT_BANKACCOUNT);
        detailPlanFieldMap.put(DetailDimTypeEnum.BUSINESS_PARTNER.getValue(), LIMIT_BUSINESSPARTNER);
        detailPlanFieldMap.put(DetailDimTypeEnum.EXTRA_1.getValue(), LIMIT_DETAILEXT1);
        detailPlanFieldMap.put(DetailDimTypeEnum.EXTRA_2.getValue(), LIMIT_DETAILEXT2);
        detailPlanFieldMap.put(DetailDimTypeEnum.EXTRA_3.getValue(), LIMIT_DETAILEXT3);
        detailPlanFieldMap.put(DetailDimTypeEnum.EXTRA_4.getValue(), LIMIT_DETAILEXT4);
        detailPlanFieldMap.put(DetailDimTypeEnum.EXTRA_5.getValue(), LIMIT_DETAILEXT5);
        detailPlanFieldMap.put(DetailDimTypeEnum.EXTRA_6.getValue(), LIMIT_DETAILEXT6);
        detailPlanFieldMap.put(DetailDimTypeEnum.EXTRA_7.getValue(), LIMIT_DETAILEXT7);
        // Each of the eight extra detail types maps to the ext column with the same number, from
        // EXTRA_1 to LIMIT_DETAILEXT1 through EXTRA_8 to LIMIT_DETAILEXT8.
        detailPlanFieldMap.put(DetailDimTypeEnum.EXTRA_8.getValue(), LIMIT_DETAILEXT8);
    }

    /**
     * Arrays.asList returns a fixed-size list, so set works but add or remove throws
     * UnsupportedOperationException. Index 0 holds custom1, so index i names custom dimension i +
     * 1.
     */
    public static final List<String> CUSTOM_DIM_FIELDS = Arrays.asList(SIGN_CUSTOM_1, SIGN_CUSTOM_2, SIGN_CUSTOM_3);

}
