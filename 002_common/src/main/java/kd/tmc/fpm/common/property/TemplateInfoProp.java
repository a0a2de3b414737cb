/*
 * Collects the string keys that template configuration code uses to address form operations,
 * header fields, entry grids and their columns, toolbar controls and custom parameter names,
 * grouped by the grid they belong to. It holds only public static final String constants and no
 * behaviour, and it extends TmcBaseDataProp so the base keys are reached through the same type.
 * Several groups repeat a value under a second name, so two constants can address one field;
 * changing one value without its twin splits code that should meet on the same key.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

/**
 * Twins to keep in step: ENTRY_NAME_DIMSETTING and ENTRY_DIMSETTINGENTRY are both dimsettingentry,
 * ENTRY_NAME_SUBJECTTENTRY and ENTRY_ACCSETTING_ENTRY both subjecttentry, and ENTRY_NAME_DIM,
 * LEVEL, ISHIDE and PLANTEMPLATEMEMBER match ENTRY_DIM_DIM, LEVEL, ISHIDE and MEMBERSCOPE.
 * OP_CANCEL_RELEASE and BTN_CANCEL_RELEASE share cancelrelease, while OP_RELEASE and BTN_RELEASE
 * differ. The plain copy value belongs to OP_KEY_COPY_OG, not OP_KEY_COPY.
 */
public class TemplateInfoProp extends TmcBaseDataProp {
    //新增子模板标识
    public static final String OP_KEY_NEW = "newop";
    //穿透分配按钮
    public static final String OP_KEY_ASSIGNOP = "assignop";
    //穿透查询按钮
    public static final String OP_KEY_ASSIGNQUERY = "assignquery";
    //复制
    public static final String OP_KEY_COPY = "copyop";
    //复制到当前组织
    public static final String OP_KEY_COPY_OG = "copy";
    //保存
    public static final String OP_SAVE = "save";
    //发布
    public static final String OP_RELEASE = "releaseop";
    //取消发布
    public static final String OP_CANCEL_RELEASE = "cancelrelease";
    //复位按钮
    public static final String OP_RESET = "bar_reset";
    /**
     * This operation key follows neither the op suffix of newop and copyop nor the bar_ prefix of
     * bar_reset, so code that matches keys by their shape instead of by this exact value will miss
     * it.
     */
    public static final String OP_DELETE_METRIC = "deleteentryformetric";


    //主模型
    public static final String HEAD_MODEL = "model";
    //模板类型
    public static final String HEAD_TEMPLATETYPE = "templatetype";
    //统计类型
    public static final String HEAD_REPORTTYPE = "reporttype";
    //起始单元格
    public static final String HEAD_STARTCELL = "startcell";
    //最大成员数量
    public static final String HEAD_MAXNUM = "maxnum";
    //金额单位
    public static final String HEAD_AMOUNTUNIT = "amountunit";
    //是否主模板
    public static final String HEAD_ISMAINTABLE = "ismaintable";
    //模板用途
    public static final String HEAD_TEMPLATE_USES = "templateuses";
    //统分模板
    public static final String HEAD_STAT_ANALYSIS_TEMPLATE = "statanalysistemplate";
    //生效日期
    public static final String HEAD_EFFECTIVE_DATE = "effectivedate";
    //是否链接汇总表
    public static final String HEAD_ISINCLUDESUM = "isincludesum";
    //子模板数量
    public static final String HEAD_SUBTEMPLATECOUNT = "subtemplatecount";
    //发布状态
    public static final String HEAD_RELEASESTATUS = "releasestatus";
    //默认币别
    public static final String HEAD_CURRENCYMEMBER = "currencymember";
    //赋权科目
    public static final String HEAD_SUBJECTMEMBER = "subjectmember";
    //默认查询模板
    public static final String HEAD_DEFAULT_QUERY_TEMPLATE = "dfquerytpl";
    //可查询的报表状态
    public static final String HEAD_QUERYABLE_REPORT_STATUS = "queryablerpts";
    //可查询的单据状态
    public static final String HEAD_QUERYABLE_BILL_STATUS = "queryablebs";

    //维表设置分录
    public static final String ENTRY_NAME_DIMSETTING = "dimsettingentry";
    //科目设置分录
    public static final String ENTRY_NAME_SUBJECTTENTRY = "subjecttentry";
    //使用人分录
    public static final String ENTRY_NAME_USERENTRY = "userentry";
    //维度
    public static final String ENTRY_NAME_DIM = "dim";
    //计算类型
    public static final String ENTRY_NAME_TYPE = "type";
    //是否包含小计
    public static final String ENTRY_NAME_CONTAINSUBTOTAL = "containsubtotal";
    //默认展开
    public static final String ENTRY_NAME_ISOPEN = "isopen";
    //成员范围
    public static final String ENTRY_NAME_PLANTEMPLATEEXPAND = "plantemplateexpand";
    //级次
    public static final String ENTRY_NAME_LEVEL = "level";
    //是否隐藏
    public static final String ENTRY_NAME_ISHIDE = "ishide";
    //维表类型
    public static final String ENTRY_NAME_DIMBDTYPE = "dimbdtype";
    //维表
    public static final String ENTRY_NAME_DIMBD = "dimbd";
    //维表名称
    public static final String ENTRY_NAME_DIMBD_NAME = "dimbd.name";
    //成员范围
    public static final String ENTRY_NAME_PLANTEMPLATEMEMBER = "plantemplatemember";
    //是否维度总计
    public static final String ENTRY_COL_TOTALROW = "totalrow";


    //科目设置分录
    //科目
    public static final String ENTRY_NAME_SUBJECT = "subject";
    //填报方式
    public static final String ENTRY_NAME_REPORTWAYS = "reportways";
    //计算公式
    public static final String ENTRY_NAME_FORMULA = "formula";
    //子模板
    public static final String ENTRY_NAME_SUBTEMPLATE = "subtemplate";
    //使用组织
    public static final String ENTRY_NAME_USEORG = "useorg";

    /**
     * Header-level field key, distinct from ENTRY_NAME_USERENTRY (userentry), which names the user
     * entry grid itself, so the two are not interchangeable.
     */
    public static final String HEAD_USER = "user";

    /* 科目设置*/
    /* 分录ID */
    public static final String ENTRY_ACCSETTING_ENTRY = "subjecttentry";
    //科目
    public static final String ENTRY_ACCSETTING_ACCOUNT = "subject";
    //填报方式
    public static final String ENTRY_ACCSETTING_REPORTTYPE = "reportways";
    //计算公式
    public static final String ENTRY_ACCSETTING_FORMULA = "formula";
    //子模板
    public static final String ENTRY_ACCSETTING_CHILDTEMPLATE = "subtemplate";
    /* 是否叶子 科目是否叶子 选择科目 */
    public static final String ENTRY_ACCSETTING_ISLEAF = "isleaf";


    /* 维表设置 */
    public static final String ENTRY_DIMSETTINGENTRY = "dimsettingentry";
    //维度
    public static final String ENTRY_DIM_DIM = "dim";
    /* 是否维度明细 判断是否维度 */
    public static final String ENTRY_DIM_ISDETAILDIM = "isdetaildim";
    //计算类型
    public static final String ENTRY_DIM_TYPE = "type";
    // 是否含小计
    public static final String ENTRY_DIM_SUM = "containsubtotal";
    // 排列顺序
    public static final String ENTRY_DIM_SEQUENCE = "sequence";
    //级次
    public static final String ENTRY_DIM_LEVEL = "level";
    //是否隐藏
    public static final String ENTRY_DIM_ISHIDE = "ishide";
    //是否data_set资料中隐藏
    public static final String ENTRY_DIM_ISOPEN = "isopen";
    // 成员范围
    public static final String ENTRY_DIM_MEMBERSCOPE = "plantemplatemember";
    // 维度编号 存放维度编号字段ID，例如BizCurrency；方便apI取数
    public static final String ENTRY_DIM_NUMBER = "dimnumber";
    /**
     * Value dimfilterdim differs from ENTRY_FILTER_DIM (filterdim) further down, so the two keys
     * name separate fields despite the similar names.
     */
    public static final String ENTRY_DIM_FILTER_DIM = "dimfilterdim";
    // 默认显示成员
    public static final String ENTRY_DIM_DEFAULT_DISPLAY_MEMBER = "defaultdisplaymember";
    //维度成员范围clazz
    public static final String ENTRY_DIM_MEMBER_SCOPE_CLAZZ = "dimmemberscope";
    // 默认值（维度筛选时的默认成员）
    public static final String ENTRY_DIM_DEFAULT_FILTER = "defaultfilter";
    // 是否为默认排序字段
    public static final String ENTRY_DIM_IS_DEFAULT_SORT_ITEM = "isdfsortitem";


    /* 行布局 */
    public static final String ENTRY_LAYOUTENTRY = "layoutentry";
    //布局维度
    public static final String ENTRY_LAYOUT_DIM = "layoutdim";
    //维度类型；
    public static final String ENTRY_LAYOUT_DIMTYPE = "dimtype";
    //默认展开级次
    public static final String ENTRY_LAYOUT_DIMLEVEL = "dimlevel";
    //启用成员展开
    public static final String ENTRY_LAYOUT_ISEXPANDMEM = "isexpandmem";
    //限定层级
    public static final String ENTRY_LAYOUT_EXPANDMEMBER = "expandmember";
    //默认维度隐藏
    public static final String ENTRY_LAYOUT_ISHIDE = "dimhide";
    //维度包含汇总
    public static final String ENTRY_LAYOUT_ISCONTAINTOTAL = "iscontaintotal";

    //模板用户
    public static final String ENTRY_MEMBER_SCOPE = "memberscope";

    //过滤维
    public static final String ENTRY_FILTER_DIM = "filterdim";

    /* 是否展示分录 */
    public static final String HEAD_ISSHOWCOMBINE = "isshowcombine";
    /* 是否区分方向 */
    public static final String HEAD_ISDISTINGUISH = "isdistinguish";
    /* 是否显示备注 */
    public static final String HEAD_ISSHOWNOTE = "isshownote";
    /* 备注名称 */
    @Deprecated
    public static final String HEAD_NOTENAME = "notename";
    /* 注字段标识*/
    public static final String HEAD_REMARK_FIELD = "remarkfield";

    /* 智能取值方案 */
    public static final String HEAD_SMARTGETVALSET = "smartgetvalset";


    /* 上报分录 */
    public static final String HEAD_ENTRYNAME_REPORTTYPEENTRY = "reporttypeentry";
    // 上报类型标识
    public static final String ENTRY_REPORTTYPE = "e_reporttype";
    //被合并方滚动方案是否包含流程方案细节
    public static final String ENTRY_ROLL_CONTAIN_DETAIL = "rollcontaindetail";
    //参照组织
    public static final String ENTRY_REFRENCEORG = "e_refrenceorg";
    //期间数量
    public static final String ENTRY_PERIODNUM = "periodnum";
    //参照游标标识
    @Deprecated
    public static final String ENTRY_REFRENCEPOS = "refrencepos";
    //参照游标
    public static final String ENTRY_NEW_REFERENCE_POS = "newreferencepos";
    //辅助字段
    public static final String ENTRY_AUXILIARY_FIELD = "auxiliaryfield";
    //参照席位
    public static final String ENTRY_CONSULT_SEAT = "consultseat";

    /* 指标设置 */
    //指标分录
    public static final String HEAD_ENTRY_METRICSET = "metricentry";
    //指标类型 eg：计算指标，取数规则
    @Deprecated
    public static final String ENTRY_METRICTYPE = "metrictype";
    /**
     * Non-deprecated metric type column with a different value from the deprecated
     * ENTRY_METRICTYPE, so values written under one key are not read under the other.
     */
    public static final String ENTRY_NEW_METRIC_TYPE = "newmetrictype";
    //预置值，eg:员工,组织
    public static final String ENTRY_PRESET = "preset";
    //返回值，区分取值成员为成员属性还是ID
    public static final String ENTRY_RETURNVAL = "returnval";
    //业务领域
    public static final String ENTRY_BIZFILED = "bizfiled";
    //计算指标表达式
    public static final String ENTRY_EXPRESSION = "computeformula";
    /**
     * Default filter column of the metric entry; the dimension entry uses ENTRY_DIM_DEFAULT_FILTER
     * with the different value defaultfilter, so the two cannot be read with one key.
     */
    public static final String ENTRY_DEFAULT_METRIC_FILTER = "dffilter";

    /* 发布按钮 */
    public static final String BTN_RELEASE = "btnrelease";
    /* 取消发布 */
    public static final String BTN_CANCEL_RELEASE = "cancelrelease";
    /* 模板配置是否新加 parentId KEY */
    public static final String TEMPLATE_CONFIG_MODEL_ID_KEY = "TEMPLATE_CONFIG_MODEL_ID_KEY";
    /* 复制标识参数的key，为是否复制到当前组织 */
    public static final String TEMPLATE_COPY_FLAG = "TEMPLATE_COPY_FLAG";

    /**
     * The dimension-setting and metric-setting toolbar keys differ only by the trailing 4, so
     * swapping them ties listeners to the wrong toolbar.
     */
    public static final String DIM_SET_ADV_CONTROL_TOOL_BAR = "advcontoolbarap";
    public static final String METRIC_SET_ADV_CONTROL_TOOL_BAR = "advcontoolbarap4";



}
