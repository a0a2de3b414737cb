/*
 * Holds the keys of the summary plan sub-report: cache-key templates, parameter names passed to
 * it, filter and header field keys, panel ids and a query size limit. Several values repeat keys
 * from SumPlanRecordProp without referring to that class. These include the filter patterns,
 * bodysys, the custom page members and the exchange-rate and amount-unit fields.
 */
package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.List;

/**
 * 预算汇总子报表属性
 */
public class SumPlanSubReportProp {

    //缓存
    public static final String CACHE_DIM_LOCATION_KEY = "sumplan:subreport:dim:location:%s";
    /**
     * Like the location template above, it takes one %s, so String.format(CACHE_DIM_LEVEL_KEY, 3)
     * yields sumplan:subreport:dim:level:3. CACHE_ROW_DIM_MAX_LEVEL below has no slot and is used
     * as is.
     */
    public static final String CACHE_DIM_LEVEL_KEY = "sumplan:subreport:dim:level:%s";
    public static final String CACHE_ROW_DIM_MAX_LEVEL = "sumplan:subreport:dim:max:level";

    // 参数
    public static final String PARAM_PAGE_DIM_MEMBER_IDS = "pageDimMemberIds";
    public static final String PARAM_SELECTED_ROW_DIM_LIST = "selectedRowDimList";
    public static final String PARAM_SELECTED_COL_DIM_LIST = "selectedColDimList";
    public static final String PARAM_OTHER_DIM_MEMBER_IDS = "otherDimMemberIds";
    public static final String PARAM_DIM_INCLUDE_SUM_MAP = "dimIncludeSumMap";
    public static final String PARAM_CONTAIN_DETAIL_REPORT_TYPE = "containdetailreporttype";
    /**
     * The parameter names here are camel case except containdetailreporttype, which is all lower
     * case.
     */
    public static final String PARAM_REPORT_SUM_RECORD_ID  = "reportSumRecordId";

    public static final String SIGN_REPORTFILTERAP = "reportfilterap";
    public static final String BODY_SYS = "bodysys";
    public static final String HEAD_QUERY_MAIN_DIM_MEMBER = "main_dim_member";
    public static final String CUSTOM_PAGE_MEMBER1 = "custompagemember1";
    /**
     * customPageMemberFieldList below repeats these two strings as literals, so a value changed
     * here must also be changed there. That list comes from Arrays.asList and rejects add and
     * remove.
     */
    public static final String CUSTOM_PAGE_MEMBER2 = "custompagemember2";

    public static final String HEAD_FILTER_ROW_PRE = "filter_row_0%s";
    public static final String HEAD_FILTER_ROW_1 = "filter_row_01";
    public static final String HEAD_FILTER_ROW_2 = "filter_row_02";
    //列筛选前一部分
    public static final String HEAD_FILTER_COL_PRE = "filter_col_0%s";
    public static final String HEAD_FILTER_COL_1 = "filter_col_01";
    public static final String HEAD_FILTER_COL_2 = "filter_col_02";
    public static final String HEAD_FILTER_COL_3 = "filter_col_03";
    //常规筛选
    public static final String HEAD_FILTER = "filter_0%s";
    public static final String HEAD_FILTER_1 = "filter_01";
    public static final String HEAD_FILTER_2 = "filter_02";
    public static final String SIGN_AMOUNT_UNIT = "amountunit";
    public static final String SIGN_EX_RATE_TABLE = "exratetable";
    public static final String SIGN_EXCHANGE_RATE_DATE = "exchangeratedate";

    // 自定义页维列表
    public static final List<String> customPageMemberFieldList = Arrays.asList("custompagemember1", "custompagemember2");
    // 已过滤的查询数据分录最大数量
    public static final int QUERY_DATA_MAX_SIZE = 10000;

    // 进出口归集面板容器
    public static final String HEAD_LINK_SEARCH_IN_OUT_COLLECT_VIEW_PANEL = "flexpanelap4";
    public static final String HEAD_LINK_SEARCH_IN_OUT_COLLECT_VIEW_CONTAINER = "flexpanelap7";
    // 报表单元格
    public static final String HEAD_REPORT_CELL = "reportcell";
    // 关闭进出口归集面板的事件
    public static final String ACTION_CLOSE_IN_OUT_COLLECT_PANEL = "closeInOutCollectPanel";


}
