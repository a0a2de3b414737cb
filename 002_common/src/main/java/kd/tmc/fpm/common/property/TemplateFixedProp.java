/*
 * Extends TemplateBaseProp with keys for a fixed template: row and column entry names, two levels
 * of row dimension keys and three of column dimension keys. Levels one and two each have a
 * container key, every level has member id and member text keys, and each level below one adds a
 * subtotal key. It also holds keys for a linked difference table, remark settings, row operations
 * and one enumeration value, sumreportorg. HEAD_BODYSYSTEM shares its value, bodysystem, with
 * SynthesisReportProp.SIGN_BODY_SYSTEM. HEAD_VIEWREPORTTYPE is redeclared with the inherited
 * value, hiding the parent field without changing the string.
 */
package kd.tmc.fpm.common.property;

/**
 * 固定模板实体
 */
public class TemplateFixedProp extends TemplateBaseProp {

    // ***********************分录属性Start***********************

    //行列表分录标识
    public static final String HEAD_COLENTRYENTITY = "colentryentity";
    /**
     * Row-side partner of colentryentity. Both use the HEAD_ prefix, while TemplateDetailProp
     * names its column entry colentry instead, so the two subclasses do not share entry keys.
     */
    public static final String HEAD_ROWENTRYENTITY = "rowentryentity";
    //关闭科目主体科目设置弹窗回调标识
    public static final String ACCOUNTSETTING_CLOSECALLBACK  = "accountsetting_closecallback";

    // ***********************表单属性Start***********************
    // 查看模板/联查模板查看时的报表类型
    public static final String HEAD_VIEWREPORTTYPE = "viewreporttype";

    //一级行维度
    public static final String HEAD_LV1ROWDIMCONTAINER = "lv1rowdimcontainer";
    //二级行维度
    public static final String HEAD_LV2ROWDIMCONTAINER = "lv2rowdimcontainer";
    //一级行维度成员 ID
    public static final String HEAD_LV1ROWDIMMEMBER = "lv1rowdimmember";
    //一级行级次内容
    public static final String HEAD_LV1ROWDIMMEMBERTEXT = "lv1rowdimmembertext";
    //二级行维度成员 ID
    public static final String HEAD_LV2ROWDIMMEMBER = "lv2rowdimmember";
    //二级行维度内容
    public static final String HEAD_LV2ROWDIMMEMBERTEXT = "lv2rowdimmembertext";
    //二级行维度小计
    public static final String HEAD_LV2ROWSUBTOTAL = "lv2rowsubtotal";

    //一级列维度
    public static final String HEAD_LV1COLDIMCONTAINER = "lv1coldimcontainer";
    //二级列维度
    public static final String HEAD_LV2COLDIMCONTAINER = "lv2coldimcontainer";
    //一级列维度成员 ID
    public static final String HEAD_LV1COLDIMMEMBER = "lv1coldimmember";
    //一级列维度成员内容
    public static final String HEAD_LV1COLDIMMEMBERTEXT = "lv1coldimmembertext";
    //二级列维度成员 ID
    public static final String HEAD_LV2COLDIMMEMBER = "lv2coldimmember";
    //二级列维度成员内容
    public static final String HEAD_LV2COLDIMMEMBERTEXT = "lv2coldimmembertext";
    //二级列维度小计
    public static final String HEAD_LV2COLSUBTOTAL = "lv2colsubtotal";

    //三级列维度内容
    public static final String HEAD_LV3COLDIMMEMBERTEXT = "lv3coldimmembertext";
    //三级列维度成员 ID
    public static final String HEAD_LV3COLDIMMEMBER = "lv3coldimmember";
    //三级列维度小计
    public static final String HEAD_LV3COLSUBTOTAL = "lv3colsubtotal";

    //联查差异表容器
    public static final String HEAD_COMBINECONTAINER = "combinecontainer";

    //是否显示联查差异表
    public static final String HEAD_ISSHOWCOMBINE = "isshowcombine";

    //联查差异表显示“-”号
    public static final String HEAD_ISDISTINGUISH = "isdistinguish";

    //附注列维度、附注名称
    public static final String HEAD_REMARKCOLDIMCONTAINER = "remarkcoldimcontainer";

    //行维度是否显示附注
    public static final String HEAD_ISSHOWNOTE = "isshownote";
    /**
     * Deprecated with no replacement named in the annotation; remarkfield, declared next, is the
     * undeprecated remark-related key beside it.
     */
    @Deprecated
    public static final String HEAD_NOTENAME = "notename";
    // 关联附注方案
    public static final String HEAD_REMARK_FIELD = "remarkfield";

    // 体系
    public static final String HEAD_BODYSYSTEM = "bodysystem";

    // ***********************表单属性End***********************

    // ***********************行标梳属性Start***********************

    //设置科目属性
    public static final String OP_KEY_SETSUBJECTPROP = "setsubjectprop";

    //增行
    public static final String OP_KEY_NEWENTRY = "newentry";

    //删行
    public static final String OP_KEY_DELETEENTRY = "deleteentry";

    //上移
    public static final String OP_KEY_MOVEENTRYUP = "moveentryup";

    //下移
    public static final String OP_KEY_MOVEENTRYDOWN = "moveentrydown";


    // ***********************行标梳属性End***********************
    // ***********************枚举属性Start***********************

    //汇总编报主体
    public static final String SUM_REPORT_ORG = "sumreportorg";

    // ***********************枚举属性End***********************
}
