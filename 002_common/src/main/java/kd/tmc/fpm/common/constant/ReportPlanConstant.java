package kd.tmc.fpm.common.constant;

/**
 * 类描述：单据填报
 */
public class ReportPlanConstant {
    /**
     * 计划变更单id
     */
    public static final String PARAMS_PLANCHANGEID = "planchangeid";
}
