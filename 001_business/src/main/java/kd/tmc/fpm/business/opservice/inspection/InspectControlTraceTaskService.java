/*
 * Runs control-trace inspections. Each selected configuration gets a by-date InspectHeader flagged
 * for control trace and is passed to the inspection execute service. All configurations share one
 * date window taken from the day_scope operation variable. A configuration that throws is logged,
 * and the loop continues with the next.
 */
package kd.tmc.fpm.business.opservice.inspection;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.domain.enums.InspectionExecType;
import kd.tmc.fpm.business.domain.model.inspection.DateRange;
import kd.tmc.fpm.business.domain.model.inspection.header.InspectHeader;
import kd.tmc.fpm.business.mvc.service.inspection.IInspectionExecuteBizService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * @Description: 执行控制追溯调度
 **/
public class InspectControlTraceTaskService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(ExecuteInspectionTaskService.class);

    private final IInspectionExecuteBizService inspectionExecuteBizService =
            FpmServiceFactory.getBizService(IInspectionExecuteBizService.class);

    @Override
    public List<String> getSelector() {
        // number and name are read only to label the error log entry.
        List<String> selector = super.getSelector();
        selector.add("number");
        selector.add("name");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Null or empty input returns before day_scope is read.
        if (Objects.isNull(dataEntities) || dataEntities.length == 0) return;
        //组织 获取运行参数中的日期范围
        DateRange dateRange = getDateRange();

        // Every configuration uses the single range computed above, so all of them cover the same
        // window.
        for (DynamicObject dynamicObject : dataEntities) {
            try {
                InspectHeader inspectHeader = new InspectHeader();
                inspectHeader.setInspectionConfigId((Long) dynamicObject.getPkValue());
                inspectHeader.setExecType(InspectionExecType.BY_DATE);
                inspectHeader.setStartDate(dateRange.getStartDate());
                inspectHeader.setEndDate(dateRange.getEndDate());
                // Apart from this flag, the header matches a bill-inspection header built by date
                // range.
                inspectHeader.setControlTraceInspect(true);
                //调用巡检总控
                inspectionExecuteBizService.execute(inspectHeader);
            } catch (Exception e) {
                logger.error("巡检任务执行异常，巡检配置：[{}]，巡检配置id：[{}]",
                        dynamicObject.getString("number") + " " + dynamicObject.getString("name"),
                        dynamicObject.getPkValue());
            }
        }
    }

    private DateRange getDateRange() {
        String dayScope = getOperationVariable().get("day_scope");
        Date now = DateUtils.getCurrentDate();
        // When day_scope is absent, the method returns today's single-day window instead of
        // entering the switch.
        if (Objects.isNull(dayScope)) {
            return new DateRange(now, now);
        }
        // Three values are matched here. LAST_THREE_MONTH and any other value fall to the
        // single-day default.
        switch (dayScope) {
            case "CURR_WEEK":
                return new DateRange(DateUtils.getFirstDayOfWeek(now), DateUtils.getLastDay(DateUtils.getNextWeekMonday(now), 1));
            case "CURR_MONTH":
                return new DateRange(DateUtils.getFirstDayOfCurMonth(), DateUtils.getLastDayOfCurMonth());
            case "LAST_MONTH":
                return new DateRange(DateUtils.getLastMonth(now, 1), now);
            default:
                return new DateRange(now, now);
        }

    }
}
