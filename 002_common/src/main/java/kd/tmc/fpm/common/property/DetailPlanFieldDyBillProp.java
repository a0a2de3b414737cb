/*
 * Holds the keys of the detail plan field configuration: the body-system header field, and the
 * entry columns describing each field's name, data type, options, visibility, required flag and
 * base data type.
 */
package kd.tmc.fpm.common.property;

/**
 * 预算明细字段配置
 */
public class DetailPlanFieldDyBillProp {

    /**
     * 体系
     */
    public static final String HEAD_BODYSYS = "bodysys";

    /**
     * 分录
     */
    public static final String HEAD_ENTRY_NAME = "entryentity";
    /**
     * Compared with DetailPlanFieldProp, this set adds fieldbd and basedatatype but has no
     * optiondetail column.
     */
    public static final String ENTRY_FIELDNAME = "fieldname";
    public static final String ENTRY_FIELDSHOWNAME = "fieldshowname";
    public static final String ENTRY_SYSSETPRE = "syssetpre";
    public static final String ENTRY_SYSSETPRETEXT = "syssetpretext";
    public static final String ENTRY_DATATYPE = "datatype";
    public static final String ENTRY_OPTION = "option";
    public static final String ENTRY_ISSHOW = "isshow";
    public static final String ENTRY_ISMUSTINPUT = "ismustinput";
    public static final String ENTRY_DETAILDIMTYPE = "detaildimtype";
    public static final String ENTRY_FIELDBD = "fieldbd";
    //基础资料类型
    public static final String ENTRY_BASE_DATA_TYPE = "basedatatype";
}
