/*
 * Collects the keys of the summary plan record bill: operation and toolbar keys, table-block
 * prefixes, header and card-entry field keys, report-progress fields, page-cache keys, callback
 * ids and filter-key patterns. Nearly all members are compile-time String constants.
 * HEAD_SELECT_FIELDS is the only computed one, joining 26 header field names into a comma list at
 * class initialization. The filter patterns take an index through String.format to produce the
 * numbered filter keys that are also listed as constants.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBillDataProp;

/**
 * Extends TmcBillDataProp, so bill-level keys declared there can also be reached through this
 * class.
 */
public class SumPlanRecordProp extends TmcBillDataProp {


    public static final String SPREAD = "Spread";
    public static final String SAVE = "save";
    /**
     * A separate key from SAVE, so save and savesumplan reach code as two operations;
     * SUBMIT_SUM_PLAN pairs with SUBMIT in the same way.
     */
    public static final String SAVE_SUM_PLAN = "savesumplan";
    public static final String SUBMIT = "submit";

    public static final String UN_SUBMIT = "unsubmit";
    public static final String SUBMIT_SUM_PLAN = "submitsumplan";
    public static final String AUDIT = "audit";
    public static final String UN_AUDIT = "unaudit";
    public static final String UP_SEARCH = "upsearch";

    //互锁
    public static final String INTERIOR_OFFSET = "interioroffset";
    public static final String REFRESH = "refresh";
    
    public static final String ITEM_EXPORTEXCEL = "exportexcel";
    //执行偏差分析
    public static final String ITEM_EXECBIASANALYS = "execbiasanalys";
    public static final String ITEM_EXEC_BIAS_RECORD = "execbiasrecord";
    public static final String OP_DELETE_SUM_PLAN = "deletesumplan";
    public static final String OP_BEFORE_DELETE_SUM_PLAN = "beforedeletesumplan";
    /**
     * 表格块，主数据报表
     */
    public static final String PREFIX_MAIN = "main_";

    /**
     * 表格块，明细数据报表
     */
    public static final String PREFIX_DETAIL = "detail_";

    /**
     * Third table-block prefix next to main_ and detail_. Each prefix ends with an underscore, so
     * a name appended to it stays separated, as main_ plus x gives main_x.
     */
    public static final String PREFIX_ADJUST = "adjust_";

    /**
     * 手工刷新报表
     */
    public static final String HEAD_REFRESH_REPORT = "refreshreport";

    /**
     * 数据校验
     */
    public static final String DATA_VERIFY = "dataverify";

    /**
     * 单据头
     */
    public static final String HEAD_PLANSTATUS = "planstatus";

    //是否刷新图片
    public static final String HEAD_REFRESH_IMG = "refreshimg";
    //单据头的打开筛选
    public static final String HEAD_OPENFILTER = "openfilter";

    public static final String HEAD_SUMMARY_TYPE = "summarytype";

    /**
     * 卡片上汇总表分录
     */
    public static final String CARD_ENTRY_ENTITY = "card_entryentity";
    /**
     * 卡片上汇总表分录 -> 报表名称、报表编号、报表主键、报表模板、内部状态、报表类型
     */
    public static final String CARD_REPORT_NAME = "cardreportname";
    /**
     * All card-entry column keys share the cardreport prefix, which keeps them apart from header
     * keys such as reporttype and innerstatus.
     */
    public static final String CARD_REPORT_NUMBER = "cardreportnumber";
    public static final String CARD_REPORT_ID = "cardreportid";
    public static final String CARD_TEMPLATE_ID = "cardreporttemplateid";
    public static final String CARD_REPORT_INNERSTATUS = "cardreportinnerstatus";
    public static final String CARD_REPORT_REPORTTYPE = "cardreportreporttype";

    //报表进度-单据头部
    public static final String REPORT_PROGRESS_PLAN_NUM = "plannum";
    /**
     * These id-list fields pair with the count fields NO_REPORT_PLANBILL_CNT,
     * NO_REPORT_LL_SUMBILL_CNT, REPORT_PLANBILL_CNT and REPORT_LL_SUMBILL_CNT further down, one
     * count key per list key.
     */
    public static final String REPORT_PROGRESS_NO_REPORT_PLAN_BILL_IDS = "noreportplanbillids";
    public static final String REPORT_PROGRESS_NEXT_NUM = "nextnum";
    public static final String REPORT_PROGRESS_NO_REPORT_LL_SUM_BILL_IDS = "noreportllsumbillids";
    public static final String REPORT_PROGRESS_REPORT_PLAN_BILL_IDS = "reportplanbillids";
    public static final String REPORT_PROGRESS_REPORT_LL_SUM_BILL_IDS = "reportllsumbillids";

    /**
     * 单据头 -> (体系)
     */
    public static final String BODY_SYS = "bodysys";

    /**
     * 单据头 -> (填报组织)
     */
    public static final String REPORT_ORG = "reportorg";

    /**
     * 报表类型
     */
    public static final String REPORT_TYPE = "reporttype";

    /**
     * 填报期间
     */
    public static final String REPORT_PERIOD = "reportperiod";

    /**
     * 币别范围
     */
    public static final String CURRENCY_RANGE = "currencyrange";

    /**
     * 定义报表个数
     */
    public static final String REPORT_COUNT = "reportcount";

    /**
     * 是否需要互锁控制
     */
    public static final String OFFSET_OR_NOT = "offsetornot";

    /**
     * 汇率表
     */
    public static final String HEAD_EXRATETABLE = "exratetable";
    /**
     * 汇率日期
     */
    public static final String HEAD_EXCHANGERATEDATE = "exchangeratedate";

    /**
     * 调整方式
     */
    public static final String ADJUST_TYPE = "adjusttype";

    /**
     * 申请日期
     */
    public static final String APPLY_DATE = "applydate";
    /**
     * 原报表
     */
    public static final String ORIGINAL_REPORT_IDS = "originalreportids";

    /**
     * 附件模板
     */
    public static final String ATTACH_TEMPLATES = "attachtpl";

    /**
     * 填写期间
     */
    public static final String PERIOD_LIST = "periods";

    /**
     * 备注
     */
    public static final String HEAD_REMARK = "remark";
    /**
     * 主报表Id
     */
    public static final String HEAD_MAIN_REPORT_ID = "mainreportid";
    /**
     * 是否进行偏差分析
     */
    public static final String HEAD_ISEXECBIASANALYS = "isexecbiasanalys";


    /**
     * 展开页维度
     */
    public static final String HEAD_PAGE_DIMENSION_TYPE1 = "pagedimensiontype1";
    public static final String HEAD_PAGE_DIMENSION_TYPE2 = "pagedimensiontype2";

    //未上报报表个数
    public static final String NO_REPORT_PLANBILL_CNT = "noreportplanbillcnt";
    public static final String NO_REPORT_LL_SUMBILL_CNT = "noreportllsumbillcnt";
    //已上报报表个数
    public static final String REPORT_PLANBILL_CNT = "reportplanbillcnt";
    public static final String REPORT_LL_SUMBILL_CNT = "reportllsumbillcnt";

    // 填报开始时间
    public static final String HEAD_DECLARESTARTDATE = "declarestartdate";
    // 填报截至时间
    public static final String HEAD_DECLAREDEADLINE = "declaredeadline";

    // 报表名称
    public static final String REPORT_NAME = "name";
    // 自定义页维 汇总报表模板
    public static final String CUSTOM_PAGE_MEMBER1 = "custompagemember1";
    public static final String CUSTOM_PAGE_MEMBER2 = "custompagemember2";
    /**
     * A third custom page member key; SumPlanSubReportProp declares only the first two and lists
     * only those in customPageMemberFieldList.
     */
    public static final String CUSTOM_PAGE_MEMBER3 = "custompagemember3";


    public static final String HEAD_DETAIL_PERIOD = "detailperiod";

    public static final String ADJUST_REFERENCE = "adjustreference";

    public static final String AMOUNT_UNIT = "amountunit";

    /**
     * Not among the names joined into HEAD_SELECT_FIELDS; neither are HEAD_ISEXECBIASANALYS, the
     * page dimension and custom page member keys, detailperiod or adjustreference.
     */
    public static final String INNERSTATUS = "innerstatus";
    //分页的大小
    public static final String SHOWLIMIT = "showlimit";
    //进出口归集面板容器
    public static final String HEAD_LINK_SEARCH_IN_OUT_COLLECT_VIEW_PANEL = "flexpanelap10";
    /**
     * Container key beside the panel key flexpanelap10. The sub-report form uses flexpanelap4 and
     * flexpanelap7 for its panel, so the values are not interchangeable between the two forms.
     */
    public static final String HEAD_LINK_SEARCH_IN_OUT_COLLECT_VIEW_CONTAINER = "flexpanelap19";
    // 报表单元格
    public static final String HEAD_REPORT_CELL = "reportcell";

    /**
     * Used as the delimiter of HEAD_SELECT_FIELDS below.
     */
    public static final String FIELD_SEPARATOR = ",";

    /**
     * A literal dot. String.split takes a regular expression, so splitting on this value needs
     * Pattern.quote or an escape, otherwise every character matches.
     */
    public static final String ENTRY_SEPARATOR = ".";

    public static final String CONSTANT_SEPARATOR = "_";

    /**
     * 缓存区
     */
    public static final String PAGE_DIM_MAPPING_CACHE = "page_dim_mapping_cache";
    /**
     * These two cache keys store the current table's maximum column and maximum row values under
     * separate names.
     */
    public static final String CURRENTTABLE_MAXCOL_CACHE = "currenttable_maxcol_cache";
    public static final String CURRENTTABLE_MAXROW_CACHE = "currenttable_maxrow_cache";

    public static final String SYSTEM_ID_CACHE = "system_id_cache";

    /**
     * 汇总计划报表管理缓存
     */
    public static final String SUMPLANBILL_REPORTDATA_MANAGER_CACHE = "sumplanbill_reportdata_manager_cache";

    /**
     * 存放当前单元格的key
     */
    public static final String PAGECELL_CACHE = "cell_pagecache";

    /**
     * 静态常量
     */
    //spread选择成员控件关闭时的回调标识
    public static final String SPREADJS_F7WINCLOSE_CALLBACK = "spreadjs_f7winclose_callback";
    //删除行二次确认的回调标识
    public static final String DELETEROWS_CONFIRMCALLBACK = "deleteRows";
    //行筛选前一部分
    public static final String HEAD_FILTER_ROW_PRE = "filter_row_0%s";
    /**
     * String.format(HEAD_FILTER_ROW_PRE, 1) and 2 give filter_row_01 and filter_row_02. The
     * pattern adds one literal 0, so index 10 would yield filter_row_010.
     */
    public static final String HEAD_FILTER_ROW_1 = "filter_row_01";
    public static final String HEAD_FILTER_ROW_2 = "filter_row_02";
    //列筛选前一部分
    public static final String HEAD_FILTER_COL_PRE = "filter_col_0%s";
    /**
     * HEAD_FILTER_COL_PRE with 1, 2 and 3 gives these three keys; column filters run to three,
     * while row and plain filters stop at two.
     */
    public static final String HEAD_FILTER_COL_1 = "filter_col_01";
    public static final String HEAD_FILTER_COL_2 = "filter_col_02";
    public static final String HEAD_FILTER_COL_3 = "filter_col_03";
    //常规筛选
    public static final String HEAD_FILTER = "filter_0%s";
    public static final String HEAD_FILTER_1 = "filter_01";
    public static final String HEAD_FILTER_2 = "filter_02";
    /**
     * Joins four literal names and 22 constants with commas into one 26-name list that begins
     * id,billno,billstatus,creator,bodysys,reportorg. Because String.join is a method call, this
     * field is computed at class initialization rather than inlined. Every referenced constant is
     * a compile-time constant declared earlier, so none is read as null. A new header field stays
     * absent from this list until it is added here.
     */
    public static final String HEAD_SELECT_FIELDS = String.join(FIELD_SEPARATOR,
            "id","billno","billstatus","creator",
            BODY_SYS,REPORT_ORG,REPORT_TYPE,REPORT_PERIOD,ADJUST_TYPE,REPORT_NAME,APPLY_DATE,ORIGINAL_REPORT_IDS,HEAD_REMARK,
            HEAD_MAIN_REPORT_ID,HEAD_SUMMARY_TYPE,CURRENCY_RANGE,REPORT_COUNT,OFFSET_OR_NOT,HEAD_EXRATETABLE,HEAD_EXCHANGERATEDATE,
            AMOUNT_UNIT,ATTACH_TEMPLATES,HEAD_PLANSTATUS,PERIOD_LIST,HEAD_DECLARESTARTDATE,HEAD_DECLAREDEADLINE
    );

    public static final String OP_SHOWEMPTYROW = "showemptyrow";

    public static final String OP_HIDEEMPTYROW = "hideemptyrow";

    // 关闭进出口归集面板的事件
    public static final String ACTION_CLOSE_IN_OUT_COLLECT_PANEL = "closeInOutCollectPanel";

    // 可批复金额标识缓存
    public static final String CACHE_POSSIBLE_APPROVED_AMOUNT_FLAG = "possible:approved:amount:flag";

    // 分页大小是否可见缓存
    public static final String CACHE_VISIBLE_SHOW_LIMIT = "visible:showlimit";

}
