/*
 * Holds the string keys of the execution bias analysis page: header fields, an entry grid with
 * auxiliary columns, page cache keys, spreadsheet and refresh controls, filter settings and
 * operation codes. Extending TmcBillDataProp makes that class's constants reachable through this
 * one as well, so both sets of keys can be named through a single class.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBillDataProp;

public class ExecBiasAnalysProp extends TmcBillDataProp {
    // 表头
    public static final String HEAD_BODYSYS = "bodysys";
    public static final String HEAD_REPORTORG = "reportorg";
    public static final String HEAD_REPORTTYPE = "reporttype";
    public static final String HEAD_REPORTPERIOD = "reportperiod";
    // 预算版本
    public static final String HEAD_SOURCEBILLTYPE = "sourcebilltype";
    public static final String HEAD_SOURCEBILL = "sourcebill";
    public static final String HEAD_EXRATETABLE = "exratetable";
    public static final String HEAD_EXCHANGERATEDATE = "exchangeratedate";
    public static final String HEAD_AMOUNTUNIT = "amountunit";
    public static final String HEAD_PLANSTATUS = "planstatus";
    public static final String HEAD_REMARK = "remark";
    public static final String HEAD_DECLARESTARTDATE = "declarestartdate";
    public static final String HEAD_DECLAREDEADLINE = "declaredeadline";
    public static final String RETURNCOMMENTS = "returncomments";
    public static final String HEAD_CHANGESTATUS = "changestatus";

    public static final String HEAD_REPORTID = "reportid";
    public static final String HEAD_SOURCE = "source";

    // 表体
    public static final String ENTRY_ENTITY = "entryentity";
    // 辅助区数据使用
    public static final String ENTRY_AUX_REPORT_DATA_ID = "reportdataid";
    public static final String ENTRY_AUX_BASE_DATA_TYPE = "aux_bdtype";
    public static final String ENTRY_AUX_CONTENT = "aux_content";


    /**
     * Keys of three page cache entries: the report data manager, the page dimension mapping and
     * the system id.
     */
    public static final String EXECBIASANALYS_REPORTDATA_MANAGER_CACHE = "execbiasanalys_reportdata_manager_cache";
    public static final String PAGE_DIM_MAPPING_CACHE = "page_dim_mapping_cache";
    public static final String SYSTEM_ID_CACHE = "system_id_cache";

    // 页面载入IOCELL = iframe form.showForm
    public static final String HEAD_SPREADJS = "spreadap";

    // 刷新报表
    public static final String HEAD_REFRESH_REPORT = "refreshreport";

    public static final String HEAD_REFRESH_IMG = "refreshimg";

    // 高级设置
    public static final String HEAD_OPENFILTER = "openfilter";
    public static final String HEAD_PAGEDIM1 = "pagedim1";
    public static final String HEAD_PAGEDIM2 = "pagedim2";
    public static final String HEAD_PAGEDIM3 = "pagedim3";
    /**
     * Format pattern for the row filter keys: String.format with 1 or 2 gives "filter_row_01" or
     * "filter_row_02", matching the constants below; an index of 10 or more gives "filter_row_010"
     * and so on, which no constant here defines.
     */
    public static final String HEAD_FILTER_ROW_PRE = "filter_row_0%s";
    public static final String HEAD_FILTER_ROW_1 = "filter_row_01";
    public static final String HEAD_FILTER_ROW_2 = "filter_row_02";
    /**
     * Same pattern for column filters; indexes 1 to 3 rebuild HEAD_FILTER_COL_1 to
     * HEAD_FILTER_COL_3.
     */
    public static final String HEAD_FILTER_COL_PRE = "filter_col_0%s";
    public static final String HEAD_FILTER_COL_1 = "filter_col_01";
    public static final String HEAD_FILTER_COL_2 = "filter_col_02";
    public static final String HEAD_FILTER_COL_3 = "filter_col_03";
    public static final String CURRENTTABLE_MAXROW = "maxrow";
    public static final String CURRENTTABLE_MAXCOL = "maxcol";

    public static final String HEAD_EXEC_BIAS_COL = "exec_bias_col";

    public static final String OP_SAVE = "save";
    public static final String OP_SUBMIT = "submit";
    public static final String OP_DELETE = "delete";
    public static final String OP_DELETE_EXEC = "deleteexec";
    public static final String OP_EXPORTEXCEL = "exportexcel";



    public static final String OP_SHOWEMPTYROW = "showemptyrow";
    public static final String OP_HIDEEMPTYROW = "hideemptyrow";
}
