/*
 * Collects the string keys of the evaluate-amount page: a link-search custom parameter pair,
 * operation codes, seller-side header fields, a summary entry grid and an evaluation sub-entry
 * grid. Two read-only maps, built once in the static initializer, turn a dimension type code into
 * a grid field key, one for the evaluation grid and one for the summary grid. Codes are
 * DimsionEnums numbers, with custom dimensions keyed as the custom number plus "_" and an index 1
 * to 3. Both maps are wrapped with Collections.unmodifiableMap, so a put through them throws
 * UnsupportedOperationException.
 */
package kd.tmc.fpm.common.property;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * @description 评估金额页面常量
 */
public class EvaluateAmtProp {
    // 通用参数
    public static final String CUSTOM_PARAM_LINK_SEARCH_KEY = "from";
    /**
     * Value that goes with the "from" key in CUSTOM_PARAM_LINK_SEARCH_KEY; the two constants make
     * one custom parameter pair.
     */
    public static final String CUSTOM_PARAM_LINK_SEARCH_VALUE = "linkSearch";

    // 相关操作
    public static final String OPERATION_SAVE = "save";
    public static final String OPERATION_REFRESH = "refresh";
    public static final String OPERATION_BATCH_EVAL_DETAIL = "batchevaldetail";




    /**
     * 卖出方
     */
    // 单据号
    public static final String HEAD_BILL_NO = "billno";
    // 资金报表体系
    public static final String HEAD_BODY_SYS = "bodysys";
    // 汇总类型
    public static final String HEAD_SUM_TYPE = "sumtype";
    // 卖出方公司
    public static final String HEAD_SUM_REPORT_ORG = "sumreportorg";
    // 上传报表类型
    public static final String HEAD_REPORT_TYPE = "reporttype";
    // 上传报表期间
    public static final String HEAD_REPORT_PERIOD = "reportperiod";
    // 折算表
    public static final String HEAD_RATE_TABLE = "ratetable";

    public static final String HEAD_RATE_DATE = "ratedate";
    // 金额单位
    public static final String HEAD_AMT_UNIT = "amtunit";
    // 评估上传报表
    public static final String HEAD_EVALUATE_REPORT = "evaluatereport";
    public static final String HEAD_EVALUATE_REPORT_ID = "evaluatereportid";

    // 单据汇总id
    public static final String HEAD_SUM_RECORD_ID = "sumrecordid";
    // 买入方(子)公司
    public static final String HEAD_SUB_REPORT_ORG = "subreportorg";
    // 评估阶段卡片
    public static final String HEAD_EVALUATE_CELL = "evaluatecell";

    /**
     * 汇总信息
     */
    public static final String ENTRY_NAME_SUM_AMT_INFO = "entryentity";
    // 卖出方上传数据ids
    public static final String ENTRY_SUM_REPORT_DATA_IDS = "entry_sumreportdataids";
    // 买入方上传记录
    public static final String ENTRY_SUM_APPROVAL_ID = "entry_sumapprovalid";
    // 卖出方上传记录
    public static final String ENTRY_SUM_REPORT_ID = "entry_sumreportid";
    /**
     * Summary-grid dimension columns; all except ENTRY_SUMMARY_CURRENCY_MAP are values of
     * SUM_ENTRY_DIM_TYPE_FIELD_MAP.
     */
    public static final String ENTRY_SUBJECT = "entry_subject";
    public static final String ENTRY_CURRENCY = "entry_currency";
    public static final String ENTRY_SUMMARY_CURRENCY_MAP = "entry_summarycurrencymap";
    public static final String ENTRY_PERIOD = "entry_period";
    public static final String ENTRY_SETTLE_TYPE = "entry_settletype";
    public static final String ENTRY_COMPANY = "entry_company";
    public static final String ENTRY_OTHER_OPTIONAL_DIM = "entry_otheroptionaldim";
    public static final String ENTRY_OTHER_OPTIONAL_DIM_2 = "entry_otheroptionaldim2";
    public static final String ENTRY_OTHER_OPTIONAL_DIM_3 = "entry_otheroptionaldim3";

    /**
     * The load flag and the two amount columns are not in either lookup map.
     */
    public static final String ENTRY_NEED_LOAD = "entry_needload";
    public static final String ENTRY_REPORT_AMT = "entry_reportamt";
    public static final String ENTRY_EVALUATE_AMT = "entry_evaluateamt";

    /**
     * 评估分录
     */
    public static final String ENTRY_NAME_WAIT_EVALUATE_RECORD_INFO = "subentryentity";
    /**
     * Evaluation-grid dimension columns; all except EVAL_REPORT_ORG_NAME are values of
     * EVAL_ENTRY_DIM_TYPE_FIELD_MAP.
     */
    public static final String EVAL_REPORT_ORG = "eval_reportorg";
    public static final String EVAL_REPORT_ORG_NAME = "eval_reportorgname";
    public static final String EVAL_SUBJECT = "eval_subject";
    public static final String EVAL_CURRENCY = "eval_currency";
    public static final String EVAL_COMPANY = "eval_company";
    public static final String EVAL_SETTLE_TYPE = "eval_settletype";
    public static final String EVAL_OTHER_OPTIONAL_DIM = "eval_otheroptionaldim";
    public static final String EVAL_OTHER_OPTIONAL_DIM_2 = "eval_otheroptionaldim2";
    public static final String EVAL_OTHER_OPTIONAL_DIM_3 = "eval_otheroptionaldim3";

    // 主基表填报方式
    public static final String EVAL_FILL_WAY = "eval_fillway";
    // 取公式
    public static final String EVAL_FORMULA_MEM = "eval_formulamem";
    // 评估分录curtable编码（主基表子billlistap对应的childtemplateid）
    public static final String EVAL_CHILD_TEMPLATE_ID = "eval_childtemplateid";

    // 上传金额
    public static final String EVAL_REPORT_AMT = "eval_reportamt";
    // 评估金额，调整评估金额的本期评估金额
    public static final String EVAL_EVALUATE_AMT = "eval_evaluateamt";
    // 初始评估金额
    public static final String EVAL_ORIGINAL_APPROVAL_AMT = "eval_originalapprovalamt";
    // 金额单位
    public static final String EVAL_AMT_UNIT = "eval_amtunit";
    // 本期评估金额调整理由
    public static final String EVAL_EVAL_ADJUST_REASON = "eval_evaladjustreason";
    // 计划上传报表
    public static final String EVAL_PLAN_REPORT_ID = "eval_planreportid";
    public static final String EVAL_PLAN_REPORT_NUMBER = "eval_planreportnumber";
    // 评估过账金额数据id
    public static final String EVAL_REPORT_DATA_ID = "eval_reportdataid";
    // 填报人员
    public static final String EVAL_FILL_USER = "eval_filluser";
    // 科目id，用于判断取数公式中是否依赖其他科目
    public static final String EVAL_PARENT_SUBJECT_ID = "eval_parentsubjectid";



    // 评估界面可用维度
    public static final Map<String, String> EVAL_ENTRY_DIM_TYPE_FIELD_MAP;
    // 汇总信息界面可用维度
    public static final Map<String, String> SUM_ENTRY_DIM_TYPE_FIELD_MAP;

    static {
        // Capacity 8 and load factor 1 give a threshold of 8, which holds the eight entries below
        // without a resize; period is not mapped here, so a period code looks up null in the
        // evaluation map.
        Map<String, String> dimTypeFieldMap = new HashMap<>(8, 1f);
        dimTypeFieldMap.put(DimsionEnums.ORG.getNumber(), EVAL_REPORT_ORG);
        dimTypeFieldMap.put(DimsionEnums.SUBJECT.getNumber(), EVAL_SUBJECT);
        dimTypeFieldMap.put(DimsionEnums.CURRENCY.getNumber(), EVAL_CURRENCY);
        dimTypeFieldMap.put(DimsionEnums.COMPANY.getNumber(), EVAL_COMPANY);
        dimTypeFieldMap.put(DimsionEnums.SETLTMENT.getNumber(), EVAL_SETTLE_TYPE);
        // The first custom column's field key has no numeric suffix, but its map key still ends in
        // "_1", so callers must always append the index.
        dimTypeFieldMap.put(DimsionEnums.CUSTOM.getNumber() + "_" + 1, EVAL_OTHER_OPTIONAL_DIM);
        dimTypeFieldMap.put(DimsionEnums.CUSTOM.getNumber() + "_" + 2, EVAL_OTHER_OPTIONAL_DIM_2);
        dimTypeFieldMap.put(DimsionEnums.CUSTOM.getNumber() + "_" + 3, EVAL_OTHER_OPTIONAL_DIM_3);
        EVAL_ENTRY_DIM_TYPE_FIELD_MAP = Collections.unmodifiableMap(dimTypeFieldMap);

        // Also eight entries and sized the same way; unlike the evaluation map it maps period and
        // has no organization entry.
        Map<String, String> sumEntryMap = new HashMap<>(8, 1f);
        sumEntryMap.put(DimsionEnums.SUBJECT.getNumber(), ENTRY_SUBJECT);
        sumEntryMap.put(DimsionEnums.COMPANY.getNumber(), ENTRY_COMPANY);
        sumEntryMap.put(DimsionEnums.SETLTMENT.getNumber(), ENTRY_SETTLE_TYPE);
        sumEntryMap.put(DimsionEnums.CURRENCY.getNumber(), ENTRY_CURRENCY);
        sumEntryMap.put(DimsionEnums.PERIOD.getNumber(), ENTRY_PERIOD);
        // Same "_" plus index keys as the evaluation map, so one custom code resolves to
        // ENTRY_OTHER_OPTIONAL_DIM_n here and EVAL_OTHER_OPTIONAL_DIM_n there, with no suffix when
        // n is 1.
        sumEntryMap.put(DimsionEnums.CUSTOM.getNumber() + "_" + 1, ENTRY_OTHER_OPTIONAL_DIM);
        sumEntryMap.put(DimsionEnums.CUSTOM.getNumber() + "_" + 2, ENTRY_OTHER_OPTIONAL_DIM_2);
        sumEntryMap.put(DimsionEnums.CUSTOM.getNumber() + "_" + 3, ENTRY_OTHER_OPTIONAL_DIM_3);
        SUM_ENTRY_DIM_TYPE_FIELD_MAP = Collections.unmodifiableMap(sumEntryMap);
    }


}
