/*
 * Holds the string keys that the report plan page code uses for header fields, the change and bias
 * analysis entries with their fields, filter controls, panels and operation codes. Callers share
 * one spelling of each key this way. Every member is a compile-time String constant, so its value
 * is copied into each class that reads it, and a changed value reaches that class only after it is
 * recompiled. More keys are inherited from TmcBaseDataProp.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

public class ReportPlanProp extends TmcBaseDataProp {
	
	public static final String HEAD_SPREADJS = "spreadap";
	public static final String HEAD_BODYSYS = "bodysys";
    public static final String HEAD_REPORTORG = "reportorg";
    public static final String HEAD_REPORTPERIOD = "reportperiod";
    public static final String HEAD_AMTUNITS = "amtunits";
    public static final String HEAD_CREATOR = "creator";
    public static final String HEAD_REPORTTYPE = "reporttype";
    public static final String HEAD_NAME = "name";
    public static final String HEAD_CURRENCYRANGE = "currencyrange";
    public static final String HEAD_BILLSTATUS = "billstatus";
    public static final String HEAD_REPORTTIME = "reporttime";
    public static final String HEAD_LASTMODIFY = "lastmodify";
    public static final String HEAD_COMPANY = "company";
    public static final String HEAD_REPORTID = "reportid";
    public static final String HEAD_PAGEDIM1 = "pagedim1";
    public static final String HEAD_PAGEDIM2 = "pagedim2";
    public static final String HEAD_PLANSTATUS = "planstatus";
    public static final String HEAD_TEMPLATE = "template";
    /**
     * ENTRY_CHANGEENTRY names the change entry. The five keys after it are bare field names with
     * no changeentry prefix.
     */
    public static final String ENTRY_CHANGEENTRY = "changeentry";
    public static final String ENTRY_CHANGEID = "changeid";
    public static final String ENTRY_CHANGECREATOR = "changecreator";
    public static final String ENTRY_CHANGENO = "changeno";
    public static final String ENTRY_CHANGEREASON = "changereason";   
    public static final String ENTRY_CHANGECREATDATE = "changecreatdate";   
    
    /**
     * The thisentry and lastentry field keys differ only by a trailing 1. For example,
     * ENTRY_THISENTRYID is execbiasanalysid1 and ENTRY_LASTENTRYID is execbiasanalysid, so
     * swapping the two sets of constants swaps the entry that is read.
     */
    public static final String ENTRY_THISENTRY = "thisentry";
    public static final String ENTRY_THISENTRYID = "execbiasanalysid1";
	public static final String ENTRY_THISENTRYCREATOR = "execbiasanalyscreator1";
    public static final String ENTRY_THISENTRYNO = "execbiasanalysno1";
    public static final String ENTRY_LASTENTRY = "lastentry";
    public static final String ENTRY_LASTENTRYID = "execbiasanalysid";
    public static final String ENTRY_LASTENTRYCREATOR = "execbiasanalyscreator";
    public static final String ENTRY_LASTENTRYNO = "execbiasanalysno";
    
    /**
     * 过滤器添加字段
     */
    public static final String HEAD_FILTER_ROW_PRE="filter_row_0%s";
    /**
     * HEAD_FILTER_ROW_PRE above is a String.format pattern. String.format(HEAD_FILTER_ROW_PRE, 1)
     * yields filter_row_01, the same value as this constant, and 2 yields filter_row_02. An index
     * of 10 would yield filter_row_010, because the 0 is literal text and not padding.
     */
    public static final String HEAD_FILTER_ROW_1= "filter_row_01";
    public static final String HEAD_FILTER_ROW_2= "filter_row_02";
    /**
     * Columns use the same scheme. Formatting 3 into filter_col_0%s gives filter_col_03, which
     * equals HEAD_FILTER_COL_3.
     */
    public static final String HEAD_FILTER_COL_PRE="filter_col_0%s";
    public static final String HEAD_FILTER_COL_1="filter_col_01";
    public static final String HEAD_FILTER_COL_2="filter_col_02";
    public static final String HEAD_FILTER_COL_3="filter_col_03";
    
    /**
     * OP_SHOWEMPTYROW and OP_HIDEEMPTYROW hold the same values as the constants of the same names
     * in ReportPlanSummaryProp. A comparison against either class therefore matches the same code.
     */
    public static final String OP_SHOWEMPTYROW = "showemptyrow";
    /**
     * These two panel keys hold flexpanelap5 and flexpanelap6, values that share no words with the
     * constant names. Search the form by value when tracing them.
     */
    public static final String HEAD_LINK_SEARCH_IN_OUT_COLLECT_VIEW_PANEL = "flexpanelap5";
    public static final String HEAD_LINK_SEARCH_IN_OUT_COLLECT_VIEW_CONTAINER = "flexpanelap6";
    public static final String HEAD_REPORT_CELL = "reportcell";
    /**
     * Each operation value from here to the end of the class is distinct. Code that switches on
     * these strings can tell every constant apart, and a repeated value would make two constants
     * indistinguishable.
     */
    public static final String OP_SAVE = "save";
    public static final String OP_SUBMIT = "submit";
    public static final String OP_UNSUBMIT = "unsubmit";
    public static final String OP_REFRESH = "refresh";
    public static final String OP_AUDIT = "audit";
    public static final String OP_UNAUDIT = "unaudit";
    public static final String OP_VIEWFLOWWORK = "viewflowwork";
    public static final String OP_ADDATTACH = "addattach";
    public static final String OP_LINK_SEARCH_CHILD = "linksearchchild";
    public static final String OP_DELETEROWS = "deleterows";
    public static final String OP_EXPORTEXCEL = "exportexcel";
    public static final String OP_SMARTPLANGETVAL = "smartplangetval";
    public static final String OP_SHOWMAPSET = "showmapset";
    public static final String OP_TRACKUPOP = "trackupop";
    public static final String OP_SHOWSMARTGETVERSION = "showsmartgetversion";
    public static final String OP_SHOWINOUTCOLL = "showinoutcoll";
    public static final String RETURNCOMMENTS = "returncomments";
    public static final String OP_DATA_VERIFY = "dataverify";
    
    /**
     * The key name and its value differ here: OP_IMPORT_EXCEL holds importreport, and
     * OP_EXPORT_TEMPLATE below holds exporttpl.
     */
    public static final String OP_IMPORT_EXCEL = "importreport";
    
    public static final String OP_EXPORT_TEMPLATE = "exporttpl";
    public static final String OP_DELETE_REPORT = "deletereport";
    
    public static final String OP_BEFORE_DELETE_REPORT = "beforedeletereport";
    
    public static final String OP_HIDEEMPTYROW = "hideemptyrow";
    
	/**
	 * 分析差异触发按钮操作编码
	 */
	public static final String OP_EXECBIASANALYS = "execbiasanalys";
	public static final String OP_EXECBIASANALYS_RECORD = "execbiasrecord";
	public static final String OP_TRACKDOWN_CHANGE = "trackdownchange";

	/**
	 * Unlike the lowercase keys above, this value is camel case. String.equals is case sensitive,
	 * so the spelling must match exactly.
	 */
	public static final String ACTION_CLOSE_IN_OUT_COLLECT_PANEL = "closeInOutCollectPanel";
}
