/*
 * Runs inspection configurations over a date window chosen by the day_scope operation variable.
 * Configurations are grouped by body system id, so each fund plan system is loaded once from the
 * dimension repository. An InspectHeader is then built for each configuration and passed to the
 * inspection execute service. Bill inspections run by date range, and every other scope runs by
 * the ids of period members whose start date falls in that range. A configuration that throws is
 * logged, and the loop moves on to the next one.
 */
package kd.tmc.fpm.business.opservice.inspection;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InspectionExecType;
import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.inspection.DateRange;
import kd.tmc.fpm.business.domain.model.inspection.header.InspectHeader;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.service.inspection.IInspectionExecuteBizService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

import org.apache.commons.collections.MapUtils;

public class ExecuteInspectionTaskService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(ExecuteInspectionTaskService.class);

    private final IInspectionExecuteBizService inspectionExecuteBizService =
            FpmServiceFactory.getBizService(IInspectionExecuteBizService.class);
    private final IDimensionRepository dimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);

    @Override
    public List<String> getSelector() {
        // bodysys.id drives the grouping in process, and inspectionscope decides between date and
        // period execution in wrapperHeader.
        List<String> selectors = super.getSelector();
        selectors.add("enable");
        selectors.add("inspectionscope");
        selectors.add("bodysys.id");
        return selectors;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {

        // Example: five configurations, three on system 10 and two on system 20, give two groups
        // and therefore two loadSystem calls.
        Map<Long, List<DynamicObject>> inspectionConfigGroup = Arrays.stream(dynamicObjects)
                .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("bodysys.id")));

        // Empty input gives an empty map, so the method returns before day_scope is read or
        // anything is logged.
        if (MapUtils.isEmpty(inspectionConfigGroup)) return;
        // One window is computed for the whole run and shared by every system and configuration.
        DateRange dateRange = getDateRange();
        logger.info("开始执行巡检任务，日期范围：{}",dateRange);
        for (Map.Entry<Long, List<DynamicObject>> inspectionEntry : inspectionConfigGroup.entrySet()){
            Long systemId = inspectionEntry.getKey();
            FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(systemId);
            List<DynamicObject> configList = inspectionEntry.getValue();
            for (DynamicObject inspectionConfig : configList){
                // The try wraps each configuration, so a failure in one does not stop the
                // remaining configurations or systems.
                try {
                    InspectHeader inspectHeader = wrapperHeader(dateRange,inspectionConfig,fundPlanSystem);
                    inspectionExecuteBizService.execute(inspectHeader);
                } catch (Exception e){
                    logger.error("巡检任务执行异常，巡检配置：[{}]，巡检配置id：[{}]",inspectionConfig.getString("number") + " " + inspectionConfig.getString("name"),inspectionConfig.getPkValue());
                }
            }
        }
        logger.info("巡检任务执行结束");
    }

    /**
     * Sets the configuration id, then branches on scope. BILL_INSPECTION copies the range start
     * and end. Any other resolved scope, or none, converts the range into period member ids of the
     * given system.
     */
    private InspectHeader wrapperHeader(DateRange dateRange, DynamicObject inspectionConfig, FundPlanSystem fundPlanSystem) {
        InspectHeader header= new InspectHeader();
        header.setInspectionConfigId((Long) inspectionConfig.getPkValue());
        //获取巡检范围
        InspectionScope inspectionScope = ITypeEnum.getByNumber(inspectionConfig.getString("inspectionscope"), InspectionScope.class);
        if (inspectionScope == InspectionScope.BILL_INSPECTION){
            header.setExecType(InspectionExecType.BY_DATE);
            header.setStartDate(dateRange.getStartDate());
            header.setEndDate(dateRange.getEndDate());
        } else {
            header.setExecType(InspectionExecType.BY_PERIOD);
            List<Long> periodScope = getPeriodScope(dateRange,fundPlanSystem);
            header.setPeriodScope(periodScope);
        }
        return header;
    }

    private DateRange getDateRange(){
        // Only four values are matched below; any other value falls to the single-day default.
        String dayScope = getOperationVariable().get("day_scope");
        Date now = new Date();
        switch (dayScope){
            case "CURR_WEEK" :
                // The week window starts on the first day of the current week and ends at the date
                // that DateUtils.getLastDay derives from next week's Monday with offset 1.
                return new DateRange(DateUtils.getFirstDayOfWeek(now), DateUtils.getLastDay(DateUtils.getNextWeekMonday(now),1));
            case "CURR_MONTH" :
                return new DateRange(DateUtils.getFirstDayOfCurMonth(),DateUtils.getLastDayOfCurMonth());
            case "LAST_MONTH" :
                // LAST_MONTH and LAST_THREE_MONTH both end now and start at DateUtils.getLastMonth
                // with offset 1 or 3 respectively.
                return new DateRange(DateUtils.getLastMonth(now,1),now);
            case "LAST_THREE_MONTH" :
                return new DateRange(DateUtils.getLastMonth(now,3),now);
            default:
                // Default: start and end are both the current moment.
                return new DateRange(now,now);
        }
    }

    private List<Long> getPeriodScope(DateRange dateRange,FundPlanSystem system){
        // Only enabled report period types count. A member of a disabled type is dropped even when
        // its start date lies in the window.
        Set<PeriodType> periodTypeSet = system.getReportTypeList().stream().filter(ReportPeriodType::isEnable).map(ReportPeriodType::getPeriodType).collect(Collectors.toSet());
        // Collects members from every PERIOD dimension and tests only each member's start date
        // against the range. A period that begins before the window but overlaps it is therefore
        // not included.
        List<PeriodMember> periodMemberList = system.getDimList().stream().filter(dimension -> dimension.getDimType() == DimensionType.PERIOD)
                .<DimMember>flatMap(dimension -> dimension.getAllDimMemberList().stream()).map(PeriodMember.class::cast)
                .filter(periodMember -> periodTypeSet.contains(periodMember.getPeriodType()))
                .filter(periodMember -> dateRange.isInRange(periodMember.getStartDate()))
                .collect(Collectors.toList());
        // The joined names serve only the log line. The returned list holds the ids in the same
        // order.
        String periodName = periodMemberList.stream().map(DimMember::getName).collect(Collectors.joining(","));
        logger.info("执行巡检任务，期间范围：{}",periodName);
        return periodMemberList.stream().map(DimMember::getId).collect(Collectors.toList());
    }




}
