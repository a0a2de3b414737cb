/*
 * Gathers the string keys of a match-rule form: header fields, abnormal and apply-scope
 * conditions, the business-bill entry and its columns, custom condition parameters, and toolbar
 * and operation keys. Each condition has a base key, a _real key and a _real_TAG key, so one
 * condition spans three form fields. The tag values end in upper-case _TAG, and String.equals is
 * case-sensitive, so lookups must use this exact casing.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

public class MatchRuleProp extends TmcBaseDataProp {

    // 数据头-字段-主体系统
    public static final String BODY_SYS = "bodysys";

    // 匹配规则编码
    public static final String MATCH_RULE_NUMBER = "number";

    // 匹配规则名称
    public static final String MATCH_RULE_NAME = "name";

    // 是否启用-数据头-字段
    public static final String MATCH_RULE_ENABLE = "enable";

    // 取数用途-数据头-字段
    public static final String FETCH_PURPOSE = "fetchpurpose";

    // 异常设置条件
    public static final String ABNORMAL_CONDITION = "abnormalcondition";

    // 异常设置条件(实际值)
    public static final String ABNORMAL_CONDITION_REAL = "abnormalcondition_real";

    // 异常设置条件(标签)
    public static final String ABNORMAL_CONDITION_REAL_TAG = "abnormalcondition_real_TAG";

    // 适用范围条件
    public static final String APPLY_CONDITION = "applycondition";

    // 适用范围条件(实际值)
    public static final String APPLY_CONDITION_REAL = "applycondition_real";

    // 适用范围条件(标签)
    public static final String APPLY_CONDITION_REAL_TAG = "applycondition_real_TAG";

    // 异常设置条件-功能类型
    public static final String ABNORMAL_CONDITION_FUNCTION_TYPES = "functiontypes";

    // 适用范围条件-功能类型
    public static final String APPLY_CONDITION_FUNCTION_TYPES = "applyfunctiontypes";

    // 异常设置条件当前版本未找到该自定义参数
    public static final String ABNORMAL_CONDITION_NOT_FOUND_STR = "ABNORMAL_CONDITION_NOT_FOUND_STR";

    // 适用范围当前版本未找到该自定义参数
    public static final String APPLY_CONDITION_NOT_FOUND_STR = "APPLY_CONDITION_NOT_FOUND_STR";

    // 取数用途=业务单据
    public static final String BUSINESS_BILL = "businessbill";

    // 关联实体
    public static final String LINK_ENTITY = "linkentity";

    // 业务单据分录
    public static final String ENTRY_ENTITY = "entryentity";

    // 业务单据字段
    public static final String ENTRY_BUSINESS_BILL_FIELD = "entry_businessbillfield";

    /**
     * The entry_ prefix marks columns of the business-bill entry named by ENTRY_ENTITY; the
     * constant names keep the spelling DIMESION while their values read dimension.
     */
    public static final String ENTRY_DIMESION_DETAIL_TYPE = "entry_dimensiontype";

    public static final String ENTRY_DIMESION_DETAIL = "entry_dimensiondetail";

    public static final String ENTRY_MAP_RELATION = "entry_maprelation";

    public static final String ENTRY_MATCH_PROP = "entry_matchprop";

    public static final String ENTRY_SECOND_BUSINESS_BILL = "entry_secondbusinessbill";

    public static final String ENTRY_DIMENSION_MEMBER_MAP = "entry_dimensionmembermap";

    public static final String ENTRY_ALLOW_EMPTY = "entry_allowempty";

    // 异常设置条件自定义参数
    public static final String ABNORMAL_CONDITION_CUSTOM_PARAM_FORMULA = "formula";

    /**
     * Together with ABNORMAL_CONDITION_CUSTOM_PARAM_FORMULA, these three keys name the parts of an
     * abnormal-condition custom parameter; their values carry no prefix tying them to the match
     * rule.
     */
    public static final String ABNORMAL_CONDITION_CUSTOM_PARAM_ENTITY_NUMBER = "entitynumber";

    public static final String ABNORMAL_CONDITION_CUSTOM_PARAM_ENTITY_TREE_NODES = "treenodes";

    public static final String ABNORMAL_CONDITION_CUSTOM_PARAM_ENTITY_NON_FIELDS = "non_fields";

    /**
     * These are toolbar control keys, distinct from the item keys bar_save and reset_bar and from
     * the operation key save.
     */
    public static final String DIMENSION_OR_DETAIL_BILL_FIELD_MAP_TOOLBARS = "advcontoolbarap";

    public static final String MATCH_RULE_TOOLBAR = "tbmain";

    // 维度或异常明细匹配规则-重置
    public static final String DIMENSION_OR_DETAIL_BILL_FIELD_MAP_RESET_BAR = "reset_bar";

    //保存
    public static final String MATCH_RULE_TOOLBAR_ITEM_SAVE = "bar_save";

    // 保存
    public static final String MATCH_RULE_OPERATOR_SAVE = "save";

    /**
     * Like INTERNAL_CANCEL_RULE_BODY_SYS_ID_KEY, the value is the constant's own name in capitals,
     * which keeps it apart from the lower-case field keys in this class.
     */
    public static final String MATCH_RULE_BODY_SYS_ID_KEY = "MATCH_RULE_BODY_SYS_ID_KEY";
}
