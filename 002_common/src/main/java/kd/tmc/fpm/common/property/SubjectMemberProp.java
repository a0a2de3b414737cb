/*
 * Extends DimensionMemberProp with the keys of the subject member form: header fields, operation
 * keys, page-cache keys and callback ids. HEAD_BODYSYSMANAGE_ID and HEAD_BODYSYSMANAGE_NAME hold
 * dotted paths to the id and name of the bodysysmanage field rather than plain field keys.
 * HEAD_MODELID is camel case, so both kinds of key must be used exactly as written.
 */
package kd.tmc.fpm.common.property;

/**
 * @description: 指标成员prop
 */
public class SubjectMemberProp extends DimensionMemberProp {

    //HEAD

    //系统标识
    public static final String HEAD_FLOW = "flow";

    //期初期末标识
    public static final String HEAD_BEGINORENDMARK = "beginorendmark";

    //关联指标
    public static final String HEAD_LINKSUBJECT = "linksubject";

    //条件取数
    public static final String HEAD_WAYS = "ways";

    //公式
    public static final String HEAD_FORMULA = "formula";

    //公式值
    public static final String HEAD_FORMULAVALUE = "formulavalue";

    //公式值
    public static final String HEAD_FORMULAVALUE_TAG = "formulavalue_tag";

    //管控策略
    public static final String HEAD_CTRLSTRATEGY = "ctrlstrategy";

    //使用组织
    public static final String HEAD_USEORG = "org";

    //模型id
    public static final String HEAD_MODELID = "modelId";
    //体系id
    public static final String HEAD_BODYSYSMANAGE_ID = "bodysysmanage.id";

    //体系名称
    public static final String HEAD_BODYSYSMANAGE_NAME = "bodysysmanage.name";

    /**
     * 操作标识
     */
    //系统导入
    public static final String OPKEY_SYSIMPORT = "sysimport";
    //保存
    public static final String OPKEY_SAVE = "save";

    /**
     * A separate operation key from OPKEY_SAVE, so code that switches on operation keys sees save
     * and usersave as two cases.
     */
    public static final String OPKEY_USERSAVE = "usersave";

    //保存并新增
    public static final String OPKEY_SAVEANDNEW = "new";
    //删除
    public static final String OPKEY_DELETE = "delete";
    //刷新
    public static final String OPKEY_REFRESH = "refresh";
    //缓存
    //缓存体系
    public static final String CACHE_SUBJECTMEMBER_BODYSYSMANAGER = "cache_subjectmember_bodysysmanager";
    //关闭页面时是否刷新树
    public static final String CLOSE_REFESHSUBJECTMEMBER = "close_refeshsubjectmember";

    //变更提示回调
    public static final String SAVE_COMFIRMCALLBACK = "save_comfirmcallback";
    //上级成员id
    public static final String CACHE_SUBJECTMEMBER_UPID = "cache_subjectmember_upid";
    //id
    public static final String CACHE_SUBJECTMEMBER_ID = "cache_subjectmember_id";
    //关闭公式编辑回调
    public static final String CLOSE_FORMULAEDIT_CALLBACK = "close_formulaedit";

    //缓存系统标识
    public static final String CACHE_FLOW = "cache_flow";
    //缓存启用状态
    public static final String CACHE_ENABLE = "cache_enable";
    //缓存期初期末标识
    public static final String CACHE_MARK = "cache_mark";

    /**
     * The upper-case values ADDNEW and EDIT sit apart from the lower-case field and operation
     * keys, so compare them with exact case.
     */
    public static final String ADDNEW = "ADDNEW";

    /**
     * Pairs with ADDNEW as the second of these two upper-case markers.
     */
    public static final String EDIT = "EDIT";


}
