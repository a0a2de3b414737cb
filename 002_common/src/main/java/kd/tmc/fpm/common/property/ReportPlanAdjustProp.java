/*
 * Defines the form keys of the report plan adjustment bill, in addition to those inherited from
 * TmcBillDataProp. They cover operation ids, head fields, the main_ original-budget entry, the
 * detail_ original-budget detail entry, the adjust_ entry, the aux entry, page cache keys and
 * filter control name patterns. Four members are built when the class is initialized.
 * HEAD_SELECT_FIELDS joins the head keys and aux-entry keys into one comma-separated field list.
 * SELECT_MAIN_ENTRY_FIELDS and SELECT_DETAIL_ENTRY_FIELDS are derived by reflection from the names
 * of the public fields, and SELECT_ADJUST_ENTRY_FIELDS is listed by hand. Because the reflective
 * sets are rebuilt from field names rather than values, a new main_ or detail_ constant joins its
 * set only with the value that its name spells out.
 */
package kd.tmc.fpm.common.property;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.fbp.common.property.TmcBillDataProp;

/**
 * @description: 填报类表单常量
 *              汇报版计划调整
 */
public class ReportPlanAdjustProp extends TmcBillDataProp {

    /*操作标识*/
    public static final String SPREAD = "Spread";
    /**
     * Operation keys are compared as exact strings; SPREAD is the only one that starts with a
     * capital letter.
     */
    public static final String SAVE = "save";
    public static final String SAVE_ADJUST_PLAN ="saveadjustplan";
    public static final String SUBMIT = "submit";
    public static final String UN_SUBMIT = "unsubmit";
    public static final String AUDIT = "audit";
    public static final String UN_AUDIT = "unaudit";
    public static final String REFRESH = "refresh";
    public static final String UP_SEARCH = "upsearch";

    /** 数据校验 */
    public static final String DATA_VERIFY = "dataverify";
    /** 数据校验提交 */
    public static final String DATA_VERIFY_SUBMIT = "dataverifysubmit";

    /**
     * PREFIX_MAIN has the same text as the literal "main_" tested when SELECT_MAIN_ENTRY_FIELDS is
     * built. PREFIX_DETAIL and PREFIX_ADJUST match the start of the detail_ and adjust_ entry keys
     * in the same way.
     */
    public static final String PREFIX_MAIN = "main_";

    public static final String PREFIX_DETAIL = "detail_";

    public static final String PREFIX_ADJUST = "adjust_";

    /** 刷新余额视图 */
    public static final String HEAD_REFRESH_REPORT = "refreshreport";

    /** 刷新再分配模版 */
    public static final String HEAD_REFRESH_IMG = "refreshimg";

    /* 汇报版列表字段 */
    /** 卡片分录 */
    public static final String CARD_ENTRY_ENTITY = "card_entryentity";

    /** 汇报版名称 */
    public static final String CARD_REPORT_NAME = "cardreportname";

    /** 汇报版编号 */
    public static final String CARD_REPORT_NUMBER = "cardreportnumber";

    /**
     * This is the id field of a card entry row, kept next to the card's name and number fields.
     */
    public static final String CARD_REPORT_ID = "cardreportid";

    // 业务系统
    public static final String BODY_SYS = "bodysys";

    // 汇报组织
    public static final String REPORT_ORG = "reportorg";

    // 汇报版类型
    public static final String REPORT_TYPE = "reporttype";

    // 汇报期间
    public static final String REPORT_PERIOD = "reportperiod";

    public static final String REPORT_PLAN_ADJUST_BILL = "reportplanadjustbill";

    // 调整类型
    public static final String ADJUST_TYPE = "adjusttype";

    // 申请日期
    public static final String APPLY_DATE = "applydate";

    // 原汇报版
    public static final String ORIGINAL_REPORT_IDS = "originalreportids";

    //再分配方案主汇报Id
    public static final String HEAD_MAIN_REPORT_ID = "mainreportid";

    // 调整模式
    public static final String HEAD_PAGE_DIMENSION_TYPE1 = "pagedimensiontype1";
    /**
     * Page dimension types 1 and 2 are two separate head fields, and both appear in
     * HEAD_SELECT_FIELDS.
     */
    public static final String HEAD_PAGE_DIMENSION_TYPE2 = "pagedimensiontype2";

    // 调整原因
    public static final String ADJUST_REASON = "adjustreason";

    /****************汇报组织-原预算分录********************************************************************************************/
    public static final String MAIN_ENTRY_ENTITY = "main_entryentity";

    // 原汇报版
    public static final String MAIN_ORIGINAL_REPORT_ID = "main_originalreportid";

    //原汇报版明细数据id
    public static final String MAIN_ORIGINAL_REPORT_DATA_ID = "main_originalreportdataid";

    //业务系统
    public static final String MAIN_BODY_SYS = "main_bodysys";

    /**
     * These are the member fields of the original-budget entry, one per dimension: org, currency,
     * period, subject, company, settle type and three ext members.
     */
    public static final String MAIN_ORG_MEM = "main_orgmem";

    public static final String MAIN_CURRENCY_MEM = "main_currencymem";

    public static final String MAIN_PERIOD_MEM = "main_periodmem";

    public static final String MAIN_SUBJECT_MEM = "main_subjectmem";

    public static final String MAIN_COMPANY_MEM = "main_companymem";

    public static final String MAIN_SETTLE_TYPE_MEM = "main_settletypemem";

    public static final String MAIN_EXT_MEM1 = "main_extmem1";

    public static final String MAIN_EXT_MEM2 = "main_extmem2";

    public static final String MAIN_EXT_MEM3 = "main_extmem3";

    /**
     * One main row carries these amount columns: plan, original plan, lock, real, current
     * adjustment and adjusted plan.
     */
    public static final String MAIN_PLAN_AMT = "main_planamt";

    //原计划
    public static final String MAIN_ORIGINAL_PLAN_AMT = "main_originalplanamt";

    public static final String MAIN_LOCK_AMT = "main_lockamt";

    //实际占用
    public static final String MAIN_REAL_AMT = "main_realamt";

    public static final String MAIN_CURRENT_ADJUST_AMT = "main_currentadjustamt";

    //调整后计划
    public static final String MAIN_ADJUSTED_PLAN_AMT = "main_adjustedplanamt";

    /**
     * The origin row and origin column of a main row are kept as two separate fields.
     */
    public static final String MAIN_ORIGIN_DATA_ROW = "main_origindatarow";

    public static final String MAIN_ORIGIN_DATA_COL = "main_origindatacol";

    public static final String MAIN_EFFECT_FLAG = "main_effectflag";

    public static final String MAIN_REPORT_PERIOD = "main_reportperiod";

    public static final String MAIN_MAINTABLE = "main_maintable";

    /**
     * This is the last main_ field. Its name, MAIN_AMOUNT_UNIT, rebuilds to main_amountunit, which
     * equals its value, so the rebuilt entry in SELECT_MAIN_ENTRY_FIELDS matches the field key.
     */
    public static final String MAIN_AMOUNT_UNIT = "main_amountunit";

    /****************汇报组织-原预算明细********************************************************************************************/

    public static final String DETAIL_ENTRY_ENTITY = "detail_entryentity";

    // 对应主账字段id
    public static final String DETAIL_MAIN_DIM_DATA_ID = "detail_maindimdataid";

    // 收款方
    public static final String DETAIL_OP_USERTYPE = "detail_opusertype";
    /**
     * The counterparty type and the counterparty name are two separate detail columns.
     */
    public static final String DETAIL_OP_USERNAME = "detail_opusername";

    // 银行类别
    public static final String DETAIL_BANK_CATE = "detail_bankcate";

    // 对方企业
    public static final String DETAIL_BUSINESS_PARTNER = "detail_businesspartner";

    // 合同号
    public static final String DETAIL_CONTRACT_NO = "detail_contractno";

    // 合同名称
    public static final String DETAIL_CONTRACT_NAME = "detail_contractname";

    // 预算日期
    public static final String DETAIL_PLAN_DATE = "detail_plandate";

    // 银行账户
    public static final String DETAIL_BANK_ACCOUNT = "detail_bankaccount";

    // 其他扩展1-8
    public static final String DETAIL_DETAIL_EXT1 = "detail_detailext1";
    /**
     * Each ext field rebuilds to its own value in SELECT_DETAIL_ENTRY_FIELDS. DETAIL_DETAIL_EXT2
     * lowercases to detail_detail_ext2, the first detail_ is cut off, detail_ext2 loses its
     * underscore, and putting the prefix back gives detail_detailext2.
     */
    public static final String DETAIL_DETAIL_EXT2 = "detail_detailext2";
    public static final String DETAIL_DETAIL_EXT3 = "detail_detailext3";
    public static final String DETAIL_DETAIL_EXT4 = "detail_detailext4";
    public static final String DETAIL_DETAIL_EXT5 = "detail_detailext5";
    public static final String DETAIL_DETAIL_EXT6 = "detail_detailext6";
    public static final String DETAIL_DETAIL_EXT7 = "detail_detailext7";
    public static final String DETAIL_DETAIL_EXT8 = "detail_detailext8";

    public static final String DETAIL_REMARK = "detail_remark";

    /****************再分配页面********************************************************************************************/

    public static final String REPORT_NAME = "reportname";

    public static final String CUSTOM_PAGE_MEMBER1 = "custompagemember1";
    //自定义页面维度2
    public static final String CUSTOM_PAGE_MEMBER2 = "custompagemember2";

    //明细期间控制
    public static final String HEAD_DETAIL_PERIOD = "detailperiod";

    public static final String ADJUST_REFERENCE = "adjustreference";

    //预算单位
    public static final String AMOUNT_UNIT = "amountunit";

    public static final String HEAD_SHOW_ADJUST_SUBJECTS = "showadjustsubjects";

    /****************调出科目********************************************************************************************/

    public static final String ADJUST_ENTRY_ENTITY = "adjust_entryentity";


    //币种
    public static final String ADJUST_CURRENCY = "adjust_currency";
    //自定义维度1
    public static final String ADJUST_CUSTOM_PAGE1 = "adjust_custompage1";
    //自定义维度2
    public static final String ADJUST_CUSTOM_PAGE2 = "adjust_custompage2";
    //金额单位
    public static final String ADJUST_AMT_UNIT = "adjust_amtunit";
    //调入
    public static final String ADJUST_ADJUST_SUM_AMT_IN = "adjust_adjustsumamtin";
    //调出
    public static final String ADJUST_ADJUST_SUM_AMT_OUT = "adjust_adjustsumamtout";
    //平衡
    public static final String ADJUST_ADJUST_SUM_AMT_BAL = "adjust_adjustsumamtbal";

    //字段连接符
    public static final String FIELD_SEPARATOR = ",";

    //实体连接符
    public static final String ENTRY_SEPARATOR = ".";

    //常量分隔符
    public static final String CONSTANT_SEPARATOR = "_";


    /*-----------------缓存使用变量开始------------------*/

    //页面维度切换报表缓存
    public static final String PAGE_DIM_MAPPING_CACHE = "page_dim_mapping_cache";

    //当前reportlistap最大列缓存
    public static final String CURRENTTABLE_MAXCOL_CACHE = "currenttable_maxcol_cache";

    //当前reportlistap最大行缓存
    public static final String CURRENTTABLE_MAXROW_CACHE = "currenttable_maxrow_cache";

    //当前租户体系id缓存
    public static final String SYSTEM_ID_CACHE = "system_id_cache";

    //调整单行号与汇报数据管理器映射缓存
    public static final String ADJUSTBILL_REPORTDATA_MANAGER_CACHE = "adjustbill_reportdata_manager_cache";

    //分页cell映射缓存
    public static final String PAGECELL_CACHE = "cell_pagecache";

    public static final String EXIST_ADJUST_SUBJECT_CACHE = "exist_adjust_subject_cache";
    /*-----------------缓存使用变量结束------------------*/

    /*-----------------自定义变量开始------------------*/

    //F7错误码回调ID
    public static final String SPREADJS_F7WINCLOSE_CALLBACK = "spreadjs_f7winclose_callback";

    //删除行返回标识
    public static final String DELETEROWS_CONFIRMCALLBACK = "deleteRows";

    /**
     * HEAD_FILTER_ROW_PRE is a String.format pattern. Formatting it with 1 gives filter_row_01,
     * which equals HEAD_FILTER_ROW_1. A number of 10 or more gives filter_row_010 and similar,
     * which match none of the fixed keys below.
     */
    public static final String HEAD_FILTER_ROW_PRE = "filter_row_0%s";

    public static final String HEAD_FILTER_ROW_1 = "filter_row_01";
    public static final String HEAD_FILTER_ROW_2 = "filter_row_02";

    /**
     * The column pattern works the same way: formatting it with 3 gives filter_col_03, which is
     * HEAD_FILTER_COL_3.
     */
    public static final String HEAD_FILTER_COL_PRE = "filter_col_0%s";

    public static final String HEAD_FILTER_COL_1 = "filter_col_01";
    public static final String HEAD_FILTER_COL_2 = "filter_col_02";
    public static final String HEAD_FILTER_COL_3 = "filter_col_03";
    /*-----------------自定义变量结束------------------*/

    //附属交易分录
    public static final String ENTRY_AUX = "auxentry";

    /**
     * HEAD_SELECT_FIELDS reads these three aux fields through the entry path auxentry.<field>.
     */
    public static final String AUX_REPORT_DATA_ID = "aux_reportdataid";

    public static final String AUX_BD_TYPE = "aux_bdtype";

    public static final String AUX_CONTENT = "aux_content";

    /**
     * The parts are joined with a literal comma, the same text as FIELD_SEPARATOR. Aux fields take
     * ENTRY_AUX plus ENTRY_SEPARATOR as a prefix, so AUX_CONTENT becomes auxentry.aux_content, and
     * the aux entry itself is listed as well.
     */
    public static final String HEAD_SELECT_FIELDS = String.join(",", "id", "billno", "billstatus", "creator", BODY_SYS,
            REPORT_ORG, REPORT_TYPE, REPORT_PERIOD, ADJUST_TYPE, APPLY_DATE, ORIGINAL_REPORT_IDS, ADJUST_REASON,
            HEAD_MAIN_REPORT_ID, HEAD_PAGE_DIMENSION_TYPE1, HEAD_PAGE_DIMENSION_TYPE2,
            ENTRY_AUX, ENTRY_AUX + ENTRY_SEPARATOR + AUX_REPORT_DATA_ID,
            ENTRY_AUX + ENTRY_SEPARATOR + AUX_BD_TYPE, ENTRY_AUX + ENTRY_SEPARATOR + AUX_CONTENT);

    /**
     * getFields returns every public field, including those inherited from TmcBillDataProp. Each
     * name is lowercased, kept if it starts with main_, and rebuilt with underscores dropped after
     * the prefix, so MAIN_ORG_MEM becomes main_org_mem and then main_orgmem. The name
     * main_entry_entity passes the first filter and reads main_entryentity only after rebuilding,
     * so it is the second filter that drops it. The set is unmodifiable.
     */
    public static final Set<String> SELECT_MAIN_ENTRY_FIELDS = Collections.unmodifiableSet(
            Arrays.stream(ReportPlanAdjustProp.class.getFields())
                    .map(Field::getName).map(String::toLowerCase)
                    .filter(field -> field.startsWith("main_") && !StringUtils.equals(field, MAIN_ENTRY_ENTITY))
                    .map(field -> "main_".concat(field.split("main_")[1].replace("_", "")))
                    .filter(field -> !StringUtils.equals(field, MAIN_ENTRY_ENTITY))
                    .collect(Collectors.toSet()));

    /**
     * The detail set is derived the same way but cuts the prefix with substring.
     * DETAIL_MAIN_DIM_DATA_ID yields detail_maindimdataid, and DETAIL_ENTRY_ENTITY is removed by
     * the second filter after rebuilding.
     */
    public static final Set<String> SELECT_DETAIL_ENTRY_FIELDS = Collections.unmodifiableSet(
            Arrays.stream(ReportPlanAdjustProp.class.getFields())
                    .map(Field::getName).map(String::toLowerCase)
                    .filter(field -> field.startsWith("detail_") && !StringUtils.equals(field, DETAIL_ENTRY_ENTITY))
                    .map(field -> "detail_".concat(field.substring("detail_".length()).replace("_", "")))
                    .filter(field -> !StringUtils.equals(field, DETAIL_ENTRY_ENTITY))
                    .collect(Collectors.toSet()));

    /**
     * This set is listed by hand: the seven adjust field keys, without ADJUST_ENTRY_ENTITY. It is
     * unmodifiable, so add throws UnsupportedOperationException.
     */
    public static final Set<String> SELECT_ADJUST_ENTRY_FIELDS = Collections.unmodifiableSet(
            Arrays.stream(new String[]{ADJUST_CURRENCY, ADJUST_CUSTOM_PAGE1, ADJUST_CUSTOM_PAGE2, ADJUST_AMT_UNIT,
                    ADJUST_ADJUST_SUM_AMT_IN, ADJUST_ADJUST_SUM_AMT_OUT, ADJUST_ADJUST_SUM_AMT_BAL})
                    .collect(Collectors.toSet()));

}
