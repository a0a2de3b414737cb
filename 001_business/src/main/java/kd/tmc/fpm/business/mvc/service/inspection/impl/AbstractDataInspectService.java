/*
 * Base for data inspection services, written as a template method. dataInspect creates a subclass
 * log, fills its header from the shared InspectContext and stamps the start time and RUNNING
 * status. It then runs the subclass inspection and finally stamps the finish time and FINISHED
 * status. Subclasses supply the log instance and write the actual result into the log.
 */
package kd.tmc.fpm.business.mvc.service.inspection.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.InspectionExecStatus;
import kd.tmc.fpm.business.domain.model.inspection.DateRange;
import kd.tmc.fpm.business.domain.model.inspection.InspectDateRange;
import kd.tmc.fpm.business.domain.model.inspection.InspectionConfig;
import kd.tmc.fpm.business.domain.model.inspection.log.BaseLog;
import kd.tmc.fpm.business.mvc.service.inspection.IDataInspectService;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;

/**
 * 数据核查服务抽象类
 * 负责创建核查日志并填充日志头信息（体系、方案、范围、日期、执行状态），具体核查由子类实现
 */
public abstract class AbstractDataInspectService<T extends BaseLog> implements IDataInspectService<T> {

    /**
     * A single static logger, shared by all subclasses, that logs under this base class's name.
     */
    protected static final Log logger = LogFactory.getLog(AbstractDataInspectService.class);

    /**
     * Set once by the constructor; supplies the system, configuration, scopes and date range to
     * both the header fill and the subclasses.
     */
    protected InspectContext inspectContext;

    public AbstractDataInspectService(InspectContext inspectContext) {
        this.inspectContext = inspectContext;
    }

    @Override
    public T dataInspect() {
        // Order matters: the header must be filled before the start log line, which reads the
        // configuration id and scope from the log.
        T log = getLogInstance();
        fillLogHeader(log);
        log.setExecDate(new Date());
        log.setExecStatus(InspectionExecStatus.RUNNING);
        logger.info("开始数据核查，核查方案：{}，核查范围：{}", log.getInspectionConfigId(), log.getInspectionScope());
        // If the subclass throws, the finish date and the FINISHED status are never set, and the
        // exception reaches the caller.
        doDataInspect(log);
        // 核查完成
        log.setFinishDate(new Date());
        log.setExecStatus(InspectionExecStatus.FINISHED);
        logger.info("数据核查结束，核查方案：{}，核查结果：{}", log.getInspectionConfigId(), log.getExecResult());
        return log;
    }

    /**
     * 填充核查日志头信息
     */
    protected void fillLogHeader(T log) {
        InspectionConfig inspectionConfig = inspectContext.getInspectionConfig();
        // Every run gets a new global id, so repeated inspections produce separate log records.
        log.setId(DB.genGlobalLongId());
        log.setSystemId(inspectContext.getSystem().getId());
        log.setInspectionConfigId(inspectionConfig.getId());
        log.setInspectionType(inspectContext.getInspectionType());
        log.setInspectionScope(inspectContext.getInspectionScope());
        // Notify staff are copied only when present, and the copy keeps the log independent of
        // later changes to the configuration list.
        if (EmptyUtil.isNoEmpty(inspectionConfig.getNotifyObjIdList())) {
            log.setNotifyStaffIdList(new ArrayList<>(inspectionConfig.getNotifyObjIdList()));
        }
        InspectDateRange inspectDateRange = inspectContext.getInspectDateRange();
        // Without a date range, the start date, end date and period scope are all left unset.
        if (Objects.nonNull(inspectDateRange)) {
            // 按日期核查时记录开始、结束日期；按期间核查时记录期间范围
            DateRange dateRange = inspectDateRange.getDateRange();
            if (Objects.nonNull(dateRange)) {
                log.setInspectionStartDate(dateRange.getStartDate());
                log.setInspectionEndDate(dateRange.getEndDate());
            }
            // Period members are recorded whenever a date range exists, even when it has no start
            // and end dates.
            log.setInspectionPeriodScope(new ArrayList<>(inspectDateRange.getAllPeriodMemberIdList()));
        }
        // The context's organization scope must be non-null here, because the ArrayList copy
        // constructor throws on null.
        log.setInspectionOrgScope(new ArrayList<>(inspectContext.getInspectReportOrgScope()));
    }

    /**
     * 执行具体的数据核查，并将核查结果写入日志
     * @param log 核查日志
     */
    protected abstract void doDataInspect(T log);

    /**
     * 获取核查日志实例
     */
    protected abstract T getLogInstance();
}
