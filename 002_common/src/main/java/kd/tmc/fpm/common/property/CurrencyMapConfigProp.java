package kd.tmc.fpm.common.property;

/**
 * 币别配置表
 */
public class CurrencyMapConfigProp {

    // 表头
    /**
     * 配置编号
     */
    public static final String NUMBER = "number";

    /**
     * 配置名称
     */
    public static final String NAME = "name";

    /**
     * 体系
     */
    public static final String BODY_SYS_ID = "bodysysid";

    /**
     * 汇总币别成员id
     */
    public static final String SUM_CURRENCY_MEMBER_ID = "sumcurrencymemberid";

    /**
     * 报表币别成员id
     */
    public static final String SUB_MAIN_REPORT_CURRENCY_ID = "submainreportcurrencyid";

    // 动态表单
    /**
     * 动态表单
     */
    public static final String CURRENCY_MAP_CONFIG = "CURRENCY_MAP_CONFIG";

    /**
     * 分录
     */
    public static final String ENTRY_ENTITY = "entryentity";

    /**
     * 操作按钮 确认
     */
    public static final String OPERATOR_CONFIRM = "confirm";
}
