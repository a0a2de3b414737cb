/*
 * Holds the key strings for the form that selects actual-release amount fields and operators.
 */
package kd.tmc.fpm.common.property;

/**
*@Description 实际释放金额字段选择器
 */
public class ActualReleaseAmountFieldSelectorProp {

    /**
     * Each entry row lists a selectable field by its display name and its code.
     */
    public static final String ENTRY_ENTITY="entryentity";
    public static final String ACTUAL_AMOUNT_FIELD_NAME="fieldname";
    public static final String ACTUAL_AMOUNT_FIELD_CODE="fieldcode";
    //确定按钮
    public static final String BTN_OK = "btnok";
    //业务实体类型
    public static final String BUSINESS_ENTITY_TYPE = "businessEntityType";
    //指标实体
    public static final String ENTRY_NAME ="entryName";
    //运算符名称
    public static final String OPERATOR_NAME = "name";
    //运算符KEY
    public static final String OPERATOR_KEY="key";

}
