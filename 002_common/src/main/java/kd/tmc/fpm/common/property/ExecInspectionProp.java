/*
 * Holds the string keys of an execution inspection settings view: buttons choosing a date or
 * period scope, the scope fields, organization scope, system and report types, and the ok
 * operation.
 */
package kd.tmc.fpm.common.property;

public class ExecInspectionProp {
    // 按日期控件参数设置
    public static final String BUTTON_BY_DATE = "bydate";
    // 按期间控件参数设置
    public static final String BUTTON_BY_PERIOD = "byperiod";
    // 日期执行范围设置确定
    public static final String BUTTON_OK = "btnok";


    public static final String BUTTON_SET = "exectype";
    // 时间范围
    public static final String EXEC_PERIOD_SCOPE = "exec_period_scope";
    /**
     * Start and end keys of the date range, kept apart from EXEC_DATE_SCOPE, the key of the date
     * scope itself.
     */
    public static final String EXEC_DATE_SCOPE_START = "startdate";
    public static final String EXEC_DATE_SCOPE_END = "enddate";
    public static final String EXEC_DATE_SCOPE = "exec_date_scope";

    // 范围 单位组织
    public static final String EXEC_ORG_SCOPE = "exec_org_scope";

    // 所属系统
    public static final String EXEC_SYSTEM = "exec_bodysystem";
    // 报表类型
    public static final String EXEC_REPORTTYPES = "exec_reporttypes";

    public static final String OP_OK = "ok";

}
