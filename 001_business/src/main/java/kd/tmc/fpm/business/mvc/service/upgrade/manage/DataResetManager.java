/*
 * Zeros stored amounts of report data entries during a data reset upgrade, driven by a
 * DataResetConfig. Unless the config ignores period start/end, the constructor loads the ids of
 * subject members marked as period beginning, limited to the configured systems when any are
 * given. resetData runs SQL updates by entry id and remembers every id it handles. clearAmt then
 * clears amounts in memory only on entries that are neither under a beginning subject nor already
 * handled, so resetData should run before clearAmt on the same data. Both methods do nothing
 * unless the reset flag is set.
 */
package kd.tmc.fpm.business.mvc.service.upgrade.manage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.SyncShrekReportDataSaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.upgrade.DataResetConfig;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * @description: [数据重置]报表数据 数据重置管理
 *
 */

public class DataResetManager {
    private final static Log logger = LogFactory.getLog(DataResetManager.class);

    /**
     * Ids of subject members flagged as period beginning; stays empty when the config ignores
     * period start/end.
     */
    private Set<Long> periodStartMemberIds;

    /**
     * Entry ids already zeroed by resetData over all calls on this instance; it keeps a later
     * batch from repeating the update and tells clearAmt to skip those entries.
     */
    private Set<Long> resetZeroReportDataIds;

    private DataResetConfig dataResetConfig;

    private IDataSaveService dataSaveService;

    public DataResetManager(DataResetConfig dataResetConfig) {
        this.dataResetConfig = dataResetConfig;
        periodStartMemberIds = new HashSet<>(512);
        resetZeroReportDataIds = new HashSet<>(4096);
        dataSaveService = new SyncShrekReportDataSaveServiceImpl(FpmServiceFactory.getBizService(IDataSaveService.class));
        init();
    }

    private void init() {
        if(dataResetConfig.isIgnorePeriodStartEnd()) {
            return;
        }
        Set<String> periodMarks = new HashSet<>(4);
        // 只查询期初科目
        periodMarks.add(PeriodDirection.BEGINNING.getNumber());
        // Restricts the query to subject dimension members whose beginning/end mark holds the
        // beginning value.
        QFilter filter = new QFilter("dimtype", "=", DimensionType.SUBJECTS.getNumber())
                .and("beginorendmark", "in", periodMarks);
        if (EmptyUtil.isNoEmpty(dataResetConfig.getSystemIds())) {
            filter = filter.and("bodysysmanage.id", "in", dataResetConfig.getSystemIds());
        }
        logger.info("期初期末科目查询条件：{}", filter);
        DynamicObjectCollection query = QueryServiceHelper.query("fpm_member", "id", new QFilter[]{filter});
        periodStartMemberIds.addAll(query.stream().map(dy->dy.getLong("id")).collect(Collectors.toSet()));
    }

    /**
     * Example: ids {1,2,3}, where 2 was reset earlier and 3 sits under a beginning subject.
     * dataIds becomes {1,3} and is recorded, then 3 is moved out. Entry 1 gets all four amounts
     * set to 0, and entry 3 gets every amount but frealamt set to 0.
     */
    public void resetData(List<ReportData> reportDataList) {
        if(!dataResetConfig.isResetData()) {
            return;
        }
        // 过滤已经重置过的数据, 生成需要重置的组织报表的数据
        Set<Long> dataIds = reportDataList.stream()
                .map(ReportData::getId)
                .filter(id->!resetZeroReportDataIds.contains(id))
                .collect(Collectors.toSet());
        resetZeroReportDataIds.addAll(dataIds);

        List<Long> periodEndDataIds = new ArrayList<>(128);
        reportDataList.forEach(rd->{
            if(!dataIds.contains(rd.getId())) {
                return;
            }
            Object subjectMemberId = rd.getDimValByDimType(DimensionType.SUBJECTS);
            // contains matches only when the dimension value is a Long equal to a loaded member
            // id.
            if(periodStartMemberIds.contains(subjectMemberId)) {
                periodEndDataIds.add(rd.getId());
            }
        });

        // 期初科目的数据不参与全量置0, 单独处理
        if(!dataResetConfig.isIgnorePeriodStartEnd()) {
            periodEndDataIds.forEach(dataIds::remove);
        }
        if(dataResetConfig.isDetailLog()) {
            logger.info("更新数据库额度为0，{}", dataIds);
        }
        dataSaveService.updateAndCheckResult(() -> "update t_fpm_reportdatamain set flockamt=0 ,fholdlockamt=0,frealamt=0,fholdrealamt=0 where fentryid =?", new ArrayList<>(dataIds), (t, d) -> d.add(t));
        // When ignored, periodStartMemberIds is empty, so no entries were split out and the second
        // update is skipped.
        if(dataResetConfig.isIgnorePeriodStartEnd()) {
            return;
        }
        if(dataResetConfig.isDetailLog()) {
            logger.info("更新期初额度为0，不更新实际数：{}", periodEndDataIds);
        }
        // 期初科目不重置实际数(frealamt)
        dataSaveService.updateAndCheckResult(() -> "update t_fpm_reportdatamain set flockamt=0 ,fholdlockamt=0,fholdrealamt=0 where fentryid =?", new ArrayList<>(periodEndDataIds), (t, d) -> d.add(t));
    }

    public void clearAmt(List<ReportData> reportDataList) {
        if(!dataResetConfig.isResetData()) {
            return;
        }
        // Entries are grouped by outcome and logged by id, but only when detail logging is on.
        DetailLog<ReportData> detailLog = new DetailLog<>(dataResetConfig, rd->rd.getId().toString());
        for (ReportData reportData : reportDataList) {
            // 期末期初科目下的数据, 不能设置数据为0
            Object id = reportData.getDimValByDimType(DimensionType.SUBJECTS);
            if(periodStartMemberIds.contains(id)) {
                detailLog.addItem("periodStartMemberIds", reportData);
                continue;
            }
            // 上述接口已经进行数据修改, 不重复进行处理
            if(resetZeroReportDataIds.contains(reportData.getId())) {
                detailLog.addItem("resetZeroReportDataIds", reportData);
                continue;
            }
            detailLog.addItem("clearAmt", reportData);
            reportData.clearAmt();
        }
        detailLog.print();
    }

    /**
     * Collects items under named groups and logs each group as one line of formatted items. All
     * collecting and output is skipped unless the config enables detail logging. Without a
     * formatter, items are rendered with Objects.toString.
     */
    public static class DetailLog<T> {
        private Map<String, List<T>> detailMap = new HashMap<>(16);
        private Function<T, String> logPrint;
        private DataResetConfig dataResetConfig;

        public DetailLog(DataResetConfig dataResetConfig) {
            this(dataResetConfig, null);
        }

        public DetailLog(DataResetConfig dataResetConfig, Function<T, String> function) {
            this.logPrint = function;
            this.dataResetConfig = dataResetConfig;
            if(Objects.isNull(this.logPrint)) {
                this.logPrint = Objects::toString;
            }
        }

        public void addItem(String name, T item) {
            if(!dataResetConfig.isDetailLog()) {
                return;
            }
            List<T> ts = detailMap.computeIfAbsent(name, k -> new ArrayList<>(16));
            ts.add(item);
        }

        public void print() {
            if(!dataResetConfig.isDetailLog()) {
                return;
            }
            for (Map.Entry<String, List<T>> entry : detailMap.entrySet()) {
                String key = entry.getKey();
                List<T> value = entry.getValue();
                logger.info("{},{}", key, value.stream().map(logPrint).collect(Collectors.toList()));
            }
        }
    }

}
