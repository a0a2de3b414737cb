/*
 * Gathers the keys of the report verification rule form. These cover its buttons, the header
 * fields, the fields of checking items and of checked items, the expression fields, the entity
 * numbers it works with, the notification list columns, and the page cache and callback keys. Some
 * constants are aliases of others, so one control's field key, button key and callback key can be
 * the same string. Values also repeat under different names: ENTITY_ENTRY and NOTIFY_LIST_ENTRY
 * both hold entryentity.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

/**
 * 报表校验公式
 *
 */
public class ReportVerifyRuleProp extends TmcBaseDataProp {

    /**
     * BTN_NEW_ENTRY and BTN_DEL_ENTRY hold the same values as ENTITY_BTN_ADD and ENTITY_BTN_DELETE
     * further down. Either pair matches the same strings.
     */
    public static final String BTN_CONFIRM = "confirm";
    public static final String BTN_DEL_ENTRY = "deleteentry";
    public static final String BTN_NEW_ENTRY = "newentry";

    /**
     * The value KEY_MODEL_ID shares no wording with the constant name, so search by value when
     * tracing this cache key.
     */
    public static final String PAGE_CACHE_SYSTEM_ID = "KEY_MODEL_ID";


    /**
     * 页面头部
     */
    // 体系
    public static final String BASIC_SYSTEM = "bodysysmanage";
    // 校验类型
    public static final String BASIC_CHECK_TYPE = "checktype";
    // 适用报表类型
    public static final String BASIC_REPORT_TYPE = "reporttype";
    // 容差
    public static final String BASIC_TOLERANCE = "tolerance";
    // 校验影响
    public static final String BASIC_CHECK_EFFECT = "checkeffect";
    // 模板类型校验
    public static final String BASIC_TEMPLATE_CHECK = "templatecheck";
    // 模板校验周期
    public static final String BASIC_TEMPLATE_RANGE = "templaterange";
    // 是否生效
    public static final String BASIC_ENABLE_STR = "enablestr";


    /**
     * 检查项
     */
    // 适用报表类型
    public static final String CHECK_REPORT_TYPE = "checkreporttype";
    // 维度
    public static final String CHECK_DIMENSION = "checkdimension";
    // 维度具体值
    public static final String CHECK_DIMENSION_VALUE = "checkdimensionvalue_tag";
    // 取值公式
    public static final String CHECK_VALUE_FORMULA = "valueformula";
    // 取值公式 维度
    public static final String CHECK_VALUE_FORMULA_VALUE = "valueformulavalue_tag";

    /**
     * 被检查项
     */
    // 适用报表类型
    public static final String CHECKED_REPORT_TYPE = "checkedreporttype";
    // 维度
    public static final String CHECKED_DIMENSION = "checkeddimension";
    // 维度具体值
    public static final String CHECKED_DIMENSION_VALUE = "checkeddimensionvalue_tag";
    // 取值公式
    public static final String CHECKED_VALUED_FORMULA = "valuedformula";
    // 取值公式 维度
    public static final String CHECKED_VALUED_FORMULA_VALUE = "valuedformulavalue_tag";
    // 容差调整
    public static final String CHECKED_DURING_DEVIATION = "duringdeviation";

    /**
     * 勾稽关系
     */
    public static final String DATA_EXPRESS_REL = "dataverifyrel";

    /**
     * The _tag keys are field names separate from any untagged key, and not every field has both
     * forms. expression has both, checkdimension has only the untagged key, and
     * checkdimensionvalue_tag exists only in tagged form.
     */
    public static final String DATA_EXPRESS_EXPRESSION = "expression";

    public static final String DATA_EXPRESS_EXPRESSION_TAG = "expression_tag";



    /**
     * 按钮对应的页面字段
     */
    public static final String BTN_REPORT_TYPE = BASIC_REPORT_TYPE;
    /**
     * This alias and BTN_REPORT_TYPE above copy the field keys they name, so the button key and
     * the field key are one string. The right side is a constant variable, which makes each alias
     * a compile-time constant as well. Changing a field key moves its button key with it.
     */
    public static final String BTN_CHECK_DIMENSION = CHECK_DIMENSION;
    public static final String BTN_VALUE_FORMULA = CHECK_VALUE_FORMULA;
    public static final String BTN_CHECKED_DIMENSION = CHECKED_DIMENSION;
    /**
     * CALLBACK_REPORT_TYPE below also aliases BASIC_REPORT_TYPE. The report type field, its button
     * and its callback therefore all use reporttype.
     */
    public static final String BTN_CHECKED_VALUED_FORMULA = CHECKED_VALUED_FORMULA;

    /**
     * 回调的页面字段
     */
    public static final String CALLBACK_REPORT_TYPE = BASIC_REPORT_TYPE;

    /**
     * 实体属性
     */
    // 实体标识
    public static final String ENTITY_ENTRY = "entryentity";
    // 按钮 新增分录
    public static final String ENTITY_BTN_ADD = "newentry";
    // 按钮 删除分录
    public static final String ENTITY_BTN_DELETE = "deleteentry";
    // 报表类型实体
    public static final String ENTITY_REPORT_TYPE = "fpm_orgreporttype";
    // 报表规则维度实体
    public static final String ENTITY_REPORT_RULE_DIMENSION = "fpm_reportruledimension";
    // 取值公式配置
    public static final String ENTITY_SUBJECT_FORMULA = "fpm_valueformulaconfig";
    // 维度
    public static final String ENTITY_COLUMN_DIMENSION = "dimension";
    // 多选字段
    public static final String ENTITY_COLUMN_DIMENSION_MEMBERS = "mulmembers";
    // 维度获取内容字段
    public static final String ENTITY_MAP_DIMENSION_MEMBERS = "dimensionMembers";

    // 测算校验通知单
    public static final String NOTIFY_LIST_ENTRY = "entryentity";
    // 报表编号
    public static final String NOTIFY_LIST_ENTRY_REPORT_NUM = "reportnumber";
    // 校验结果
    public static final String NOTIFY_LIST_ENTRY_RESULT = "result";
    // 校验规则
    public static final String NOTIFY_LIST_ENTRY_RULEC_HECK = "rulecheck";
    // 左式值
    public static final String NOTIFY_LIST_ENTRY_LEFT_VALUE = "leftvalue";
    // 右式值
    public static final String NOTIFY_LIST_ENTRY_RIGHT_VALUE = "rightvalue";
    // 组织
    public static final String NOTIFY_LIST_ENTRY_REPORT_ORG = "reportorg";
    // 币种
    public static final String NOTIFY_LIST_ENTRY_CURRENCY = "currency";
    // 科目
    public static final String NOTIFY_LIST_ENTRY_SUBJECT = "subject";
    // 期间
    public static final String NOTIFY_LIST_ENTRY_PERIOD = "period";
    // 结算方式
    public static final String NOTIFY_LIST_ENTRY_SETTLEMENT = "settlement";
    // 公司
    public static final String NOTIFY_LIST_ENTRY_COMPANY = "company";

    /**
     * 多选基础资料基础数据标识
     */
    public static final String MULTI_BASE_DATA_ID = "fbasedataid";

    /**
     * 页面缓存的类属性
     */
    public static final String PAGE_CACHE_DIMENSION_ID_LIST = "dimensionIdList";
    /**
     * 页面缓存字段 分录行
     */
    public static final String PAGE_CALLBACK_ENTRYROW = "entryRow";
    /**
     * 页面缓存字段 回调字段
     */
    public static final String PAGE_CALLBACK_KEY = "callbackColumn";
    /**
     * 页面缓存字段 是否需要清空
     */
    public static final String PAGE_CLEAR_KEY = "needClear";
    /**
     * 页面缓存字段 维度ID列表
     */
    public static final String PAGE_CALLBACK_DIMENSION_FILTER_IDS = "dimensionFilterIds";
}
