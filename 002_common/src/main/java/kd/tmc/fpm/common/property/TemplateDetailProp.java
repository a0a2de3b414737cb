/*
 * Adds colentry column keys to the constants inherited from TemplateBaseProp, all reachable
 * through this subclass name. It redeclares HEAD_VIEWREPORTTYPE with the inherited value, hiding
 * the parent field without changing the string.
 */
package kd.tmc.fpm.common.property;

/**
 * 明细模板实体
 */
public class TemplateDetailProp extends TemplateBaseProp {

    // ***********************分录属性Start***********************
    //参照维度ID
    public static final String ENTRY_COL_DIMID = "dimid";
    //维度类型
    public static final String ENTRY_COL_DIMBDTYPE = "dimbdtype";
    //参照维度
    public static final String ENTRY_COL_DIMBD = "dimbd";

    //列维度成员
    public static final String ENTRY_NAME_COLDIM = "colentry";
    /**
     * Name keys in this group start with col, while isdetail, expand and totalrow further down do
     * not.
     */
    public static final String ENTRY_COL_COLDIMNAME = "coldimname";
    public static final String ENTRY_COL_COLSELECT = "colselect";
    public static final String ENTRY_COL_COLDATATYPE = "coldatatype";
    public static final String ENTRY_COL_COLMEMBERTEXT = "colmembertext";
    public static final String ENTRY_COL_COLMEMBER = "colmember";
    public static final String ENTRY_COL_ISDETAIL = "isdetail";
    public static final String ENTRY_COL_COLDIMTYPE = "coldimtype";
    public static final String ENTRY_COL_EXPAND = "expand";
    /**
     * expandmemberid and the next key, expandmemberids, are distinct keys differing only by a
     * trailing s, so a slip between them selects the other field.
     */
    public static final String ENTRY_COL_EXPANDMEMBERID = "expandmemberid";
    public static final String ENTRY_COL_EXPANDMEMBERIDS = "expandmemberids";
    public static final String ENTRY_COL_EXPANDMEMBERTEXT = "expandmembertext";
    public static final String ENTRY_COL_TOTALROW = "totalrow";

    // ***********************分录属性End***********************

    // ***********************表单属性Start***********************
    // 查看模板/联查模板查看时的报表类型
    public static final String HEAD_VIEWREPORTTYPE = "viewreporttype";
    // ***********************表单属性End***********************
}
