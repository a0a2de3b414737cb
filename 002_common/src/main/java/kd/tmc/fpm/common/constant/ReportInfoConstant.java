/*
 * Names the page parameters, page-cache keys and callback ids of the report filling page. These
 * cover the report and system ids, the cached workbook with its rows and columns, and report data
 * before and after conversion. They also cover the formula DAG, cell-update state, hidden rows and
 * columns, and callbacks for the declare-time and attachment dialogs.
 */
package kd.tmc.fpm.common.constant;

public class ReportInfoConstant {

    /**
     * 表单页面参数：表单Id
     */
    public static final String PAGE_ACTIVE_REPORTID = "report_id";

    /**
     * Page parameter for the system id, read alongside PAGE_ACTIVE_REPORTID. SYSTEM_ID_CACHE is a
     * separate cache key, not this parameter.
     */
    public static final String PAGE_ACTIVE_SYSTEMID = "system_id";

    /**
     * 表单第一次加载时所加载的模板配置信息
     */
    public static final String PAGECACHE_OF_BOOK = "book_pagecache";

    /**
     * Column part of the cached workbook. Its key extends book_pagecache with a _col suffix.
     */
    public static final String PAGECACHE_OF_BOOK_COL = "book_pagecache_col";

    /**
     * Row part of the cached workbook, keyed with a _row suffix.
     */
    public static final String PAGECACHE_OF_BOOK_ROW = "book_pagecache_row";

    /**
     * 表单第一次加载时所加载的单据头数据和单据体数据
     */
    public static final String PAGECACHE_OF_REPORTDATAMANAGER = "reportdatamanager_cache";

    /**
     * 记录表单当前单据的主要数据
     */
    public static final String PAGECACHE_OF_REPORT = "report_cache";

    /**
     * 记录表单当前单据的主要数据
     */
    public static final String PAGECACHE_OF_SIMPLEREPORT = "simplereport_cache";

    /**
     * 单据体数据更新结束时，存放更新数据
     */
    public static final String PAGECACHE_OF_CURRMODELDATA = "currmodeldata_cache";

    /**
     * 单据体数据更新过程中，存放当前单据的信息，主要是方便页面缓存的还原
     */
    public static final String PAGECACHE_OF_REPORTID = "reportid_cache";

    /**
     * 公式计算 DAG 图
     */
    public static final String PAGECACHE_OF_DAG = "dag_cache";

    /**
     * 单据体数据更新时的公式重新计算
     */
    public static final String PAGECACHE_OF_UPDATECELLINFO = "updatecellinfo_cache";

    /**
     * 第一次加载数据转换后旧数据放myModel使用
     */
    public static final String PAGECACHE_OF_REPORTDATAMANAGER_OLD = "reportdatamanager_cache_old";

    /**
     * Differs from updatecellinfo_cache only in word order. The two are separate cache entries and
     * must not be swapped.
     */
    public static final String PAGECACHE_OF_CELLUPDATEINFO = "cellupdateinfo_cache";

    public static final String PAGECACHE_OF_FIRSTUPDATECELL = "firstupdatecell_cache";

    public static final String SPREADJS_F7WINCLOSE_CALLBACK = "spreadjs_f7winclose_callback";

    public static final String PAGECACHE_OF_CELL = "cell_pagecache";

    public static final String PAGE_MODIFYDECLARETIME = "modify_declare_time";

    public static final String PAGECACHE_OF_IDS = "ids_pagecache";

    public static final String CLOSECALLBACK_UPDATEDECALRETIME = "closecallback_decalre_time";

    /**
     * Camel-case key, unlike most lower-case keys here. Lookups match the exact case.
     */
    public static final String PAGE_PAGETYPE = "pageType";

    /**
     * Key for the highest row of the current table. CURRENTTABLE_MAXCOL is its column counterpart.
     */
    public static final String CURRENTTABLE_MAXROW = "maxrow";

    public static final String CURRENTTABLE_MAXCOL = "maxcol";

    public static final String PARAM_LINKATTCH_REPORTID = "linkreportid";

    public static final String PARAM_LINKATTCH_REPORTNAME = "linkreportname";

    public static final String CALLBACK_LINKATTACH_CLOSE = "callback_linkattach_close";

    public static final String PAGE_DIM_MAPPING_CACHE = "page_dim_mapping_cache";

    public static final String SYSTEM_ID_CACHE = "system_id_cache";

    /**
     * Same value as the LinkSubReportConstant key of the same name, so both address one page
     * parameter.
     */
    public static final String PARAM_FROM_LINK_SEARCH_CHILD = "param_from_link_search_child";
    
    /**
     * Upper-case key, as are HIDEROWS and HIDECOLS below. Lookups must keep that case.
     */
    public static final String PAGE_REPORT_ISSMARTVER = "ISSMARTVER";
    /**
     * 隐藏行
     */
    public static final String PAGECACHE_OF_HIDE_ROWS = "HIDEROWS";

    /**
     * 隐藏列
     */
    public static final String PAGECACHE_OF_HIDE_COLS = "HIDECOLS";

}
