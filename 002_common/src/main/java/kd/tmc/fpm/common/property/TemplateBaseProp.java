/*
 * Key strings shared by template screens: button keys, OP_KEY_ operation keys, HEAD_ header field
 * keys and ENTRY_ entry keys. TemplateDetailProp and TemplateFixedProp extend this class, so every
 * constant here can also be read through those subclass names. Both subclasses redeclare
 * HEAD_VIEWREPORTTYPE with the same value, which hides this one without changing the string.
 */
package kd.tmc.fpm.common.property;

public class TemplateBaseProp {

    public static final String BTN_BTNDIMLAYOUT = "btndimlayout";
    public static final String BTN_BTNSAVE = "btnsave";
    public static final String BTN_BTNBASEINFO = "btnbaseinfo";
    public static final String BTN_BTNRELEASE = "btnrelease";

    //禁用发布
    public static final String OP_KEY_RELEASE_CANCEL = "cancelrelease";
    //模板基本信息
    public static final String OP_KEY_BASEINFOOP = "baseinfoop";
    //布局与维度设置
    public static final String OP_KEY_DIMLAYOUTOP = "dimlayoutop";
    /**
     * Its value, publish, is distinct from releaseop and cancelrelease, so these three operation
     * keys never collide.
     */
    public static final String OP_KEY_PUBLISH = "publish";
    //保存预览事件
    public static final String OP_KEY_SAVEANDPREVIEW = "saveandview";
    //启用和禁用的发布施放
    public static final String OP_KEY_RELEASE = "releaseop";
    public static final String OP_KEY_RELEASE_CONFIRM = "releaseconfirm";

    /**
     * NUMBER through ID repeat, with identical values, the same five constants in
     * TemplateBaseInfoProp.
     */
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String COMMENT = "comment";
    public static final String ENABLE = "enable";
    public static final String ID = "id";

    // ***********************表头属性Start***********************
    //模板
    public static final String HEAD_MODEL = "model";
    //类型
    public static final String HEAD_TEMPLATETYPE = "templatetype";
    //编报类型
    @Deprecated
    public static final String HEAD_REPORTTYPE = "reporttype";
    //起始单元格
    public static final String HEAD_STARTCELL = "startcell";
    //每页单位维度显示行数
    public static final String HEAD_MAXNUM = "maxnum";
    //是否含合计
    public static final String HEAD_ISINCLUDESUM = "isincludesum";
    //金额单位
    public static final String HEAD_AMOUNTUNIT = "amountunit";
    //是否主表
    public static final String HEAD_ISMAINTABLE = "ismaintable";

    //页面维度的编报主体
    public static final String HEAD_PAGEDIMORG = "pagedimorg";

    // ***********************表头属性End***********************

    // ***********************分录属性Start***********************
    //页面维度成员分录标识
    public static final String ENTRY_NAME_PAGEDIM = "pagedimentry";
    //页面维度
    public static final String ENTRY_PAGE_DIM = "pagedim";
    //页面维度成员
    public static final String ENTRY_PAGE_DIMMEMBER_TEXT = "pagedimmembertext";
    //页面维度成员id
    public static final String ENTRY_PAGE_DIMMEMBER = "pagedimmember";
    //默认展示值
    public static final String ENTRY_PAGE_DEFAULT_DISPLAY_MEMBER = "defaultdisplaymember";

    public static final String HEAD_REPORTDATA = "reportdata";
    /**
     * Carries the HEAD_ prefix although its value names an entry; the layout ENTRY_ keys that
     * follow are declared under it.
     */
    public static final String HEAD_LAYOUTENTRY = "layoutentry";
    public static final String ENTRY_LAYOUTDIM = "layoutdim";
    public static final String ENTRY_DIMTYPE = "dimtype";
    public static final String ENTRY_DIMLEVEL = "dimlevel";
    public static final String ENTRY_ISOPEN = "isopen";
    public static final String ENTRY_EXPANDMEMBER = "expandmember";
    public static final String ENTRY_DIMHIDE = "dimhide";
    public static final String ENTRY_ISCONTAINTOTAL = "iscontaintotal";
    //维度设置
    public static final String ENTRY_MEMBER_SCOPE = "memberscope";

    public static final String ENTRY_FILTER_DIM = "filterdim";

    /**
     * Same value, pagedimentry, as ENTRY_NAME_PAGEDIM above, so both names resolve to one key;
     * changing one without the other splits them.
     */
    public static final String ENTRY_PAGEDIMENTRY = "pagedimentry";

    //科目设置
    public static final String ENTRY_SUBJECTSETENTRY = "subjectsetentry";
    //科目设置-公式
    public static final String ENTRY_SUBJECTSETENTRY_FORMULA = "formula";
    //科目设置-报送方式
    public static final String ENTRY_SUBJECTSETENTRY_REPORTWAYS = "reportways";
    //科目设置-科目
    public static final String ENTRY_SUBJECTSETENTRY_SUBJECT = "subject";
    //科目设置-引用子模板
    public static final String ENTRY_SUBJECTSETENTRY_SUBTEMPLATE = "subtemplate";

    // 查看模板/联查模板查看时的报表类型
    public static final String HEAD_VIEWREPORTTYPE = "viewreporttype";
    /**
     * Use the name as written, ENTRY_SUBJECTETENTRY_ISLEAF, whose spelling differs from the
     * ENTRY_SUBJECTSETENTRY_ prefix above.
     */
    public static final String ENTRY_SUBJECTETENTRY_ISLEAF = "isleaf";

    public static final String CREATOR = "creator";

    public static final String HEAD_RELEASESTATUS = "releasestatus";
    // ***********************实体属性End***********************
    //开启确定模板智能取值设置
    public static final String HEAD_SMARTGETVALSET = "smartgetvalset";
    //可填报类型
    public static final String HEAD_ENTRYNAME_REPORTTYPEENTRY = "reporttypeentry";

    /**
     * Prefixed e_, unlike TemplateBaseInfoProp.ENTRY_REPORTTYPE, whose value is reporttype; the
     * deprecated HEAD_REPORTTYPE here also holds reporttype.
     */
    public static final String ENTRY_REPORTTYPE = "e_reporttype";
    //参照主表编报主体
    public static final String ENTRY_REFRENCEORG = "e_refrenceorg";
    //N期前
    public static final String ENTRY_PERIODNUM = "periodnum";
    //参照主表指定位置
    @Deprecated
    public static final String ENTRY_REFRENCEPOS = "refrencepos";
    //新参照取数表调整
    public static final String ENTRY_NEW_REFERENCE_POS = "newreferencepos";
    //辅助项受控标识
    public static final String ENTRY_AUXILIARY_FIELD = "auxiliaryfield";
    //表样配置 - 科目位置统计分析模板
    public static final String ENTRY_CONSULT_SEAT = "consultseat";
    //模板使用范围
    public static final String HEAD_TEMPLATEUSES = "templateuses";
    /**
     * Uncommented; it has the same value, statanalysistemplate, as the constant in
     * TemplateBaseInfoProp.
     */
    public static final String HEAD_STAT_ANALYSIS_TEMPLATE = "statanalysistemplate";
    //模板生效时间
    public static final String HEAD_EFFECTIVE_DATE = "effectivedate";
}
