/*
 * Builds inspection and repair contexts from a stored inspection config, using repositories
 * resolved once into static fields. The config-based builders load the fund plan system, and for
 * business-bill scopes they also load the bill match rules and the control time. The header-based
 * methods then lay the run's values over that base. Inspections get the date range, org scope,
 * exec type and control-trace flag; repairs get the log id, scope, type, record ids and repair
 * info. The date range must be set after the base is built, because it needs the loaded system.
 */
package kd.tmc.fpm.business.mvc.service.inspection.factory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.inspection.InspectDateRange;
import kd.tmc.fpm.business.domain.model.inspection.InspectionActualOccupyRule;
import kd.tmc.fpm.business.domain.model.inspection.InspectionConfig;
import kd.tmc.fpm.business.domain.model.inspection.InspectionPreOccupyRule;
import kd.tmc.fpm.business.domain.model.inspection.header.InspectHeader;
import kd.tmc.fpm.business.domain.model.inspection.header.RepairHeader;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.inspection.IInspectionConfigRepository;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.context.RepairContext;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * 核对上下文工厂
 *
 */
public class InspectContextFactory {

    /**
     * Resolved once when the class loads and shared by every call.
     */
    private static IInspectionConfigRepository inspectionConfigRepository = FpmServiceFactory.getBizService(IInspectionConfigRepository.class);
    private static IDimensionRepository dimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);
    private static IControlRepository controlRepository = FpmServiceFactory.getBizService(IControlRepository.class);

    /**
     * 通过核查ID获取核查上下文
     * @param inspectConfigId 核查方案ID
     * @return 核查上下文
     */
    public static InspectContext getInspectContext(Long inspectConfigId) {
        InspectionConfig inspectionConfig = inspectionConfigRepository.load(inspectConfigId);
        return getInspectContext(inspectionConfig);
    }

    /**
     * 通过核查头信息获取核查上下文
     * @param header 核查头信息
     * @return 核查上下文
     */
    public static InspectContext getInspectContext(InspectHeader header) {
        InspectionConfig inspectionConfig = inspectionConfigRepository.load(header.getInspectionConfigId());
        InspectContext inspectContext = getInspectContext(inspectionConfig);
        // The system loaded by the config builder feeds the date range, so this line must come
        // after that builder.
        inspectContext.setInspectDateRange(InspectDateRange.getInstance(header, inspectContext.getSystem()));
        inspectContext.addAllInspectReportOrgScope(header.getOrgScope());
        // 添加执行类型
        inspectContext.setExecType(header.getExecType());
        // DataInspectServiceFactory reads this flag to decide whether the bill comparison service
        // gets a control-trace strategy.
        inspectContext.setControlTraceInspect(header.isControlTraceInspect());
        return inspectContext;
    }

    /**
     * Builds the context for repairing earlier inspection results, keyed by the header's
     * inspection log id and the execution records to fix.
     */
    public static RepairContext getRepairContext(RepairHeader header) {
        InspectionConfig inspectionConfig = inspectionConfigRepository.load(header.getInspectionConfigId());
        RepairContext inspectContext = getRepairContext(inspectionConfig);
        inspectContext.setInspectionLogId(header.getInspectionLogId());
        inspectContext.setInspectDateRange(InspectDateRange.getInstance(header, inspectContext.getSystem()));
        inspectContext.addAllInspectReportOrgScope(header.getOrgScope());
        // The header's type and scope overwrite the values copied from the config in the private
        // builder, so the header decides which repair service is used.
        inspectContext.setInspectionType(header.getInspectionType());
        inspectContext.setInspectionScope(header.getInspectionScope());
        inspectContext.setExecRecordIdList(header.getExecRecordIdList());
        inspectContext.setControlRepairInfoList(header.getControlRepairInfoList());
        return inspectContext;
    }

    /**
     * Unlike the inspection builder, this one loads no match rules and no control time.
     */
    private static RepairContext getRepairContext(InspectionConfig inspectionConfig) {
        RepairContext repairContext = new RepairContext();
        repairContext.setInspectionConfig(inspectionConfig);
        repairContext.setInspectionScope(inspectionConfig.getInspectionScope());
        repairContext.setInspectionType(inspectionConfig.getInspectionType());
        repairContext.setSystem(dimensionRepository.loadSystem(inspectionConfig.getSystemId()));
        return repairContext;
    }

    public static InspectContext getInspectContext(InspectionConfig inspectionConfig) {
        InspectContext inspectContext = new InspectContext();
        inspectContext.setInspectionConfig(inspectionConfig);
        inspectContext.setInspectionScope(inspectionConfig.getInspectionScope());
        inspectContext.setInspectionType(inspectionConfig.getInspectionType());
        inspectContext.setHandleType(inspectionConfig.getHandleType());
        inspectContext.setSystem(dimensionRepository.loadSystem(inspectionConfig.getSystemId()));
        // 如果不是业务单据核查，直接返回核查上下文
        if (!inspectContext.getInspectionScope().isCompareBusinessBill()) {
            return inspectContext;
        }

        // 收集预占和实占规则的单据匹配规则，加载对应的匹配规则
        Set<Long> matchRuleIds = new HashSet<>(16);
        List<InspectionPreOccupyRule> preOccupyRuleList = inspectionConfig.getPreOccupyRuleList();
        if (EmptyUtil.isNoEmpty(preOccupyRuleList)) {
            preOccupyRuleList.stream()
                    .map(InspectionPreOccupyRule::getMatchRuleId)
                    .forEach(matchRuleIds::add);
        }
        List<InspectionActualOccupyRule> actualOccupyRuleList = inspectionConfig.getActualOccupyRuleList();
        if (EmptyUtil.isNoEmpty(actualOccupyRuleList)) {
            actualOccupyRuleList.stream()
                    .map(InspectionActualOccupyRule::getMatchRuleId)
                    .forEach(matchRuleIds::add);
        }
        // With no match rule ids, the control time is not loaded either, and the context keeps no
        // control time.
        if (EmptyUtil.isEmpty(matchRuleIds)) {
            return inspectContext;
        }
        List<BillMatchRule> billMatchRules = controlRepository.loadBillMatchRule(new ArrayList<>(matchRuleIds));
        billMatchRules.forEach(inspectContext::addMatchRule);

        // 加载控制时间
        List<ControlTime> controlTimes = controlRepository.loadControlTime(inspectionConfig.getSystemId(), true);
        // With no control times the context keeps none, and the report type filter is skipped.
        if (!EmptyUtil.isNoEmpty(controlTimes)) {
            return inspectContext;
        }
        // Only the first control time returned is used; the filter below then trims it against the
        // system's enabled report types.
        inspectContext.setControlTime(controlTimes.get(0));
        filterDisableReportType(inspectContext);
        return inspectContext;
    }

    /**
     * 过滤控制时间中未启用的报表类型
     *
     */
    private static void filterDisableReportType(InspectContext inspectContext) {
        ControlTime controlTime = inspectContext.getControlTime();
        if (EmptyUtil.isEmpty(controlTime)) {
            return;
        }
        FundPlanSystem system = inspectContext.getSystem();
        // Collects the report period ids of the system's enabled report types.
        Set<Long> reportTypeIds = system.getReportTypeList().stream()
                .filter(ReportPeriodType::isEnable)
                .map(ReportPeriodType::getReportPeriodId)
                .collect(Collectors.toSet());
        List<Long> controledReportTypeIds = controlTime.getControledReportTypeIds();
        if (EmptyUtil.isEmpty(controledReportTypeIds)) {
            return;
        }
        // Drops controlled ids whose report type is not enabled, e.g. controlled [1, 2, 3] with
        // enabled {1, 3} leaves [1, 3].
        controledReportTypeIds.removeIf(rtId -> !reportTypeIds.contains(rtId));
    }
}
