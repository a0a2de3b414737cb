/*
 * Extends DimensionMemberProp with the keys of the formula editing form: two tree controls, the
 * expression and its description with _tag companions, the parent and source ids, and button and
 * parameter keys.
 */
package kd.tmc.fpm.common.property;

/**
 * 公式属性项
 */
public class SubjectFormulaProp extends DimensionMemberProp {
    // 头
    // 科目树控件id
    public static final String HEAD_ACCOUNTTREEVIEWAP = "accounttreeviewap";
    public static final String HEAD_CALCTREEVIEWAP = "calcctreeviewap";
    //公式
    public static final String HEAD_EXPRESSION = "expression";
    //公式描述
    public static final String HEAD_EXPRESSIONDESC = "expressiondesc";
    //公式
    public static final String HEAD_EXPRESSION_TAG = "expression_tag";
    //公式描述
    public static final String HEAD_EXPRESSIONDESC_TAG = "expressiondesc_tag";
    //父结点
    public static final String HEAD_PARENTID = "parentid";
    //来源id
    public static final String HEAD_SOURCEID = "sourceid";
    //来源父节点
    public static final String HEAD_SOURCEPARENTID = "sourceparentid";


    public static final String COMFIRM = "comfirm";

    public static final String CANCLE = "cancle";

    public static final String MODEL = "model";

    /**
     * Unlike most keys here this value is camel case, enableIds, and like express and expressDesc
     * below it must be matched with that exact casing.
     */
    public static final String ENABLESID = "enableIds";

    /**
     *公式，公式描述
     */
    public static final String EXPRESS = "express";
    public static final String EXPRESSDESC = "expressDesc";
}
