/*
 * Holds string constants: SIGN_ field keys, control keys, OP_ operation keys and one cache key,
 * plus three collections built from the SIGN_ keys. F7_SIGN_LIST and CUSTOMER_SIGN_LIST group
 * field keys, and MUST_INPUT_SIGN_MAP pairs some field keys with display names. Every member is
 * static and built once at class initialization, so all readers share the same list and map
 * instances.
 */
package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class SynthesisReportProp {
    public static final String SIGN_BODY_SYSTEM = "bodysystem";
    public static final String SIGN_ANALYSIS_TEMPLATE = "analysistemplate";
    public static final String SIGN_REPORT_TYPE = "reporttype";
    public static final String SIGN_REPORT_TYPE_SINGLE = "reporttypesingle";
    public static final String SIGN_PERIOD = "period";
    public static final String SIGN_CONTAIN_DETAIL_REPORT_TYPE = "containdetailreporttype";
    public static final String SIGN_ORG = "org";
    public static final String SIGN_SUBJECTS = "subjects";
    public static final String SIGN_CURRENCY = "currency";
    public static final String SIGN_COMPANY = "company";
    public static final String SIGN_SETTLEMENT_METHOD = "settlementmethod";
    public static final String SIGN_REPORT_CURRENCY = "reportcurrency";
    public static final String SIGN_DISTINCT_CURRENCY = "distinctcurrency";
    public static final String SIGN_METRIC_MEMBER = "metricmember";
    /** 内部抵销状态 */
    public static final String SIGN_INTERNAL_OFFSET_STATE = "internaloffsetstate";
    public static final String SIGN_PLAN_STATUS = "planstatus";
    public static final String SIGN_BILL_STATUS = "billstatus";
    public static final String SIGN_INPUT_PERIOD = "inputperiod";
    public static final String SIGN_CUSTOM_MEMBER_1 = "custommember1";
    public static final String SIGN_CUSTOM_MEMBER_2 = "custommember2";
    public static final String SIGN_CUSTOM_MEMBER_3 = "custommember3";
    /**
     * Fixed-size list of 13 keys built by Arrays.asList: set works, but add or remove throws
     * UnsupportedOperationException. It leaves out containdetailreporttype, distinctcurrency,
     * internaloffsetstate, planstatus, billstatus and the three custom member keys.
     */
    public static final List<String> F7_SIGN_LIST = Arrays.asList(
            SIGN_BODY_SYSTEM,
            SIGN_ANALYSIS_TEMPLATE,
            SIGN_REPORT_TYPE,
            SIGN_PERIOD,
            SIGN_ORG,
            SIGN_SUBJECTS,
            SIGN_CURRENCY,
            SIGN_REPORT_CURRENCY,
            SIGN_METRIC_MEMBER,
            SIGN_INPUT_PERIOD,
            SIGN_COMPANY,
            SIGN_SETTLEMENT_METHOD,
            SIGN_REPORT_TYPE_SINGLE);
    /**
     * Anonymous HashMap subclass filled in an instance initializer with ten entries, each mapping
     * a key to the text ResManager.loadKDString returns for the given literal, resource id and
     * tmc-fpm-common. The lookups run once, when the class is initialized, and the resulting
     * strings are then kept. Seven keys overlap F7_SIGN_LIST. Only this map holds planstatus,
     * billstatus and internaloffsetstate. Only the list holds subjects, currency, inputperiod,
     * company, settlementmethod and reporttypesingle.
     */
    public static final Map<String, String> MUST_INPUT_SIGN_MAP = new HashMap<String, String>() {{
        put(SIGN_BODY_SYSTEM, ResManager.loadKDString("体系", "SynthesisReportProp_0", "tmc-fpm-common", new Object[0]));
        put(SIGN_ANALYSIS_TEMPLATE, ResManager.loadKDString("统计分析模板", "SynthesisReportProp_1", "tmc-fpm-common", new Object[0]));
        put(SIGN_REPORT_TYPE, ResManager.loadKDString("编报类型", "SynthesisReportProp_2", "tmc-fpm-common", new Object[0]));
        put(SIGN_PERIOD, ResManager.loadKDString("期间", "SynthesisReportProp_3", "tmc-fpm-common", new Object[0]));
        put(SIGN_ORG, ResManager.loadKDString("编报主体", "SynthesisReportProp_4", "tmc-fpm-common", new Object[0]));
        put(SIGN_REPORT_CURRENCY, ResManager.loadKDString("报告币别", "SynthesisReportProp_5", "tmc-fpm-common", new Object[0]));
        put(SIGN_METRIC_MEMBER, ResManager.loadKDString("分析指标", "SynthesisReportProp_6", "tmc-fpm-common", new Object[0]));
        put(SIGN_PLAN_STATUS, ResManager.loadKDString("计划状态", "SynthesisReportProp_7", "tmc-fpm-common", new Object[0]));
        put(SIGN_BILL_STATUS, ResManager.loadKDString("单据状态", "SynthesisReportProp_8", "tmc-fpm-common", new Object[0]));
        put(SIGN_INTERNAL_OFFSET_STATE, ResManager.loadKDString("内部抵消状态", "SynthesisReportProp_9", "tmc-fpm-common", new Object[0]));
    }};
    /**
     * Fixed-size Arrays.asList view over the three custom member keys, in order 1 to 3; add or
     * remove throws.
     */
    public static final List<String> CUSTOMER_SIGN_LIST = Arrays.asList(
            SIGN_CUSTOM_MEMBER_1,
            SIGN_CUSTOM_MEMBER_2,
            SIGN_CUSTOM_MEMBER_3);
    public static final String SIGN_AMOUNT_UNIT = "amountunit";
    public static final String SIGN_EXCHANGE_RATE_TABLE = "exratetable";
    public static final String SIGN_EXCHANGE_RATE_DATE = "exchangeratedate";
    public static final String SIGN_FLEXPANELAP = "flexpanelap";
    /**
     * The constant name ends in SPREADKEY, but its value is spreadap.
     */
    public static final String SIGN_SPREADKEY = "spreadap";
    /**
     * Same value as TemplateAssignQueryProp.CONTRL_KEY_REPORTFILTERAP.
     */
    public static final String SIGN_REPORTFILTERAP = "reportfilterap";
    public static final String OP_EXPORT_EXCEL = "exportexcel";
    public static final String OP_REFRESH = "refresh";
    public static final String OP_PRINT = "print";
    public static final String OP_SHOW_EMPTY_ROW = "showemptyrow";
    public static final String OP_HIDE_EMPTY_ROW = "hideemptyrow";

    public static final String CACHE_CUSTOMER_CONTROL_DIMENSION_MAP = "CACHE_CUSTOMER_CONTROL_DIMENSION_MAP";


}
