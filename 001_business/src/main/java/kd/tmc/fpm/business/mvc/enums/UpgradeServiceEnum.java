/*
 * Registers the version upgrade tasks, one constant per task. Each constant pairs an
 * implementation class with an instance of it. That instance is created once when the enum
 * initializes and is returned on every lookup, so it is shared by all callers.
 * getUpgradeServiceByTypeClass resolves a fully qualified class name to the matching instance. It
 * falls back to an anonymous implementation that overrides nothing and so relies only on the
 * interface's own behaviour.
 */
package kd.tmc.fpm.business.mvc.enums;

import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;
import kd.tmc.fpm.business.mvc.service.impl.AuxiliaryFieldsUpgradeServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.BodySystemMetricUpgradeServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.ControlExecuteTimeUpgradeServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.DimensionFieldsUpgradeServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.InspectionConfigUpgradeServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.PeriodNumberUpgradeServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.ReportRefAuxiliaryUpgradeServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.ShrekReportDataSyncUpgradeServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.TemplateReferenceMetricUpgradeServiceImpl;

public enum UpgradeServiceEnum {

    /**
     * 默认（空实现）
     */
    DEFAULT_UPDATE_SERVICE(IUpgradeService.class,
        new IUpgradeService() {}),

    /**
     * 版本升级任务-指标引用
     */
    TEMPLATE_REFERENCE_METRIC_UPDATE_SERVICE(TemplateReferenceMetricUpgradeServiceImpl.class, 
        new TemplateReferenceMetricUpgradeServiceImpl()),

    /**
     * 版本升级任务-计划数据附属字段
     */
    AUXILIARY_FIELDS_UPDATE_SERVICE(AuxiliaryFieldsUpgradeServiceImpl.class, 
        new AuxiliaryFieldsUpgradeServiceImpl()),

    /**
     * 版本升级任务-计划维度字段
     */
    DIMENSION_FIELDS_UPDATE_SERVICE(DimensionFieldsUpgradeServiceImpl.class,
        new DimensionFieldsUpgradeServiceImpl()),

    /**
     * 版本升级任务-计划体系指标
     */
    BODY_SYSTEM_METRIC_FIELDS_UPDATE_SERVICE(BodySystemMetricUpgradeServiceImpl.class,
        new BodySystemMetricUpgradeServiceImpl()),

    /**
     * 版本升级任务-控制执行时刻
     */
    CONTROL_EXECUTE_TIME_UPGRADE_SERVICE(ControlExecuteTimeUpgradeServiceImpl.class,
        new ControlExecuteTimeUpgradeServiceImpl()),

    /**
     * 版本升级任务-报表引用附属维度
     * */
    REPORT_REFERENCE_AUXILIARY_UPGRADE_SERVICE(ReportRefAuxiliaryUpgradeServiceImpl.class,
            new ReportRefAuxiliaryUpgradeServiceImpl()),

    /**
     * 版本升级任务-Shrek报表数据同步
     * */
    SHREK_REPORT_DATA_SYNC_UPDATE_SERVICE(ShrekReportDataSyncUpgradeServiceImpl.class,
            new ShrekReportDataSyncUpgradeServiceImpl()),
    /**
     * 版本升级任务-检查配置
     * */
    INSPECTION_CONFIG_UPGRADE_SERVICE(InspectionConfigUpgradeServiceImpl.class,
            new InspectionConfigUpgradeServiceImpl()),
    /**
     * 版本升级任务-期间编码
     * */
    PERIOD_DATA_UPGRADE_SERVICE(PeriodNumberUpgradeServiceImpl.class,
            new PeriodNumberUpgradeServiceImpl())
    ;

    /**
     * Matched by Class.getName(), so callers must pass the fully qualified name; a simple name
     * such as "PeriodNumberUpgradeServiceImpl" finds nothing.
     */
    private Class<? extends IUpgradeService> type;
    private IUpgradeService instance;

    public Class<? extends IUpgradeService> getType() {
        return type;
    }

    /**
     * The same object is returned on every call, so any state an implementation keeps carries over
     * between upgrade runs.
     */
    public IUpgradeService getInstance() {
        return instance;
    }

    UpgradeServiceEnum(Class<? extends IUpgradeService> type, IUpgradeService instance) {
        this.type = type;
        this.instance = instance;
    }

    /**
     * 按实现类全名查找升级服务，找不到时返回默认服务
     */
    public static IUpgradeService getUpgradeServiceByTypeClass(String className) {
        UpgradeServiceEnum[] upgradeServiceEnums = UpgradeServiceEnum.values();
        // Constants are checked in declaration order and the first hit wins;
        // DEFAULT_UPDATE_SERVICE comes first and answers to the interface's own name.
        for (UpgradeServiceEnum upgradeServiceEnum : upgradeServiceEnums) {
            // For example, "kd.tmc.fpm.business.mvc.service.impl.PeriodNumberUpgradeServiceImpl"
            // returns the instance held by PERIOD_DATA_UPGRADE_SERVICE.
            if(StringUtils.equals(upgradeServiceEnum.getType().getName(), className)) {
                return upgradeServiceEnum.getInstance();
            }
        }
        // Unregistered names get the default instance instead of null, so the result is never
        // null.
        return DEFAULT_UPDATE_SERVICE.getInstance();
    }
}
