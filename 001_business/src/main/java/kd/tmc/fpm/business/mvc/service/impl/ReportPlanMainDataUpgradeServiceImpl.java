/*
 * Rebuilds the stored data of plan main-table reports from their sub-reports. updateData counts
 * all report rows and pages through them ten at a time. recomputeReport loads each page's reports
 * and keeps main tables whose template has at least one detail-input account setting. For each
 * such report, handleData writes a backup row, locks the main report and its sub-reports, clears
 * the main data, sums every sub-report into it and saves it. A failure in one report or page is
 * logged and the run moves on.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fpm.business.dataproc.save.ReportDataSaveService;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.service.impl.ReportService;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 计划编制报表主、子表数据升级服务
 */
public class ReportPlanMainDataUpgradeServiceImpl implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(ReportPlanMainDataUpgradeServiceImpl.class);

    /**
     * Repositories and services are created once with this service and reused for every page and
     * report.
     */
    private ReportRepository reportRepository = new ReportRepository();

    private ReportService reportService = new ReportService();

    private DimensionRepository dimensionRepository = new DimensionRepository();

    private ReportDataSaveService reportDataSaveService = new ReportDataSaveService();

    @Override
    public void updateData() {
        logger.info("[ReportPlanMainDataUpgradeServiceImpl] >>>> 计划编制主表数据开始升级... ");
        // 循环更新所有符合升级要求的数据
        int totalCount = TmcDataServiceHelper.count("fpm_report", new QFilter[]{});
        int pageSize = 10;
        // 批次数
        int pages = totalCount / pageSize + 1;
        // 依次按批次重算报表数据
        for (int pageIndex = 0; pageIndex < pages; pageIndex++) {
            // A null filter is passed on every call, so pages are chosen only by index and size.
            this.recomputeReport(null, pageSize, pageIndex);
        }
        logger.info("[ReportPlanMainDataUpgradeServiceImpl] >>>> 计划编制主表数据升级结束... ");
    }

    private void recomputeReport(QFilter filter, int pageSize, int pageIndex) {
        // 报表ID列表
        DynamicObject[] reportList = TmcDataServiceHelper.
                load("fpm_report", String.join(",", "id"),
                        new QFilter[]{filter}, "", pageIndex, pageSize);
        Set<Long> idList = Arrays.stream(reportList)
                .map(item -> item.getLong("id"))
                .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(idList)) {
            logger.info("[ReportPlanMainDataUpgradeServiceImpl] >>>> 本次查询报表ID列表为空，" +
                    "pageIndex：{}，pageSize：{}", pageIndex, pageSize);
            return;
        }
        try {
            // 根据报表ID列表查询出报表列表
            List<Report> reports = reportRepository.loadReportWithAllDimension(idList);
            if (CollectionUtils.isEmpty(reports)) {
                logger.info("[ReportPlanMainDataUpgradeServiceImpl] >>>> 本次查询报表列表为空，" +
                        "pageIndex：{}，pageSize：{}", pageIndex, pageSize);
                return;
            }
            // 先筛出主表数据
            List<Report> mainTables = reports.stream()
                    .filter(item -> item.getTemplate().isMainTable())
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(mainTables)) {
                logger.info("[ReportPlanMainDataUpgradeServiceImpl] >>>> 本次查询主表数据为空，无需升级，" +
                        "pageIndex：{}，pageSize：{}", pageIndex, pageSize);
                return;
            }
            // 再从主表中筛出含有明细填报科目的主表
            List<Report> mainTableWithDetail = mainTables
                    .stream().filter(item -> {
                        List<TemplateAccountSetting> accountSettings = item.getTemplate().getAccountSettings();
                        return accountSettings.stream().anyMatch(setting -> ReportInputType.DETAIL_INPUT == setting.getInputType());
                    }).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(mainTableWithDetail)) {
                logger.info("[ReportPlanMainDataUpgradeServiceImpl] >>>> 本次查询主表数据中不含有明细填报数据，无需升级，" +
                        "pageIndex：{}，pageSize：{}", pageIndex, pageSize);
                return;
            }

            // 此时mainTableWithDetail为经过筛选完成的主表数据，开始升级
            logger.info("[ReportPlanMainDataUpgradeServiceImpl] >>>> 当前批次数据升级中，" +
                    "pageIndex：{}，pageSize：{}", pageIndex, pageSize);

            this.handleData(pageSize, pageIndex, mainTableWithDetail);

            logger.info("[ReportPlanMainDataUpgradeServiceImpl] >>>> 当前批次升级结束，" +
                    "pageIndex：{}，pageSize：{}", pageIndex, pageSize);
        } catch (Exception e) {
            // This catch covers loading and filtering only. Errors inside a single report are
            // caught in handleData, so they do not stop the rest of the page. Only the page's ids
            // are logged, without the stack trace.
            logger.info("[ReportPlanMainDataUpgradeServiceImpl] >>>> 计划编制主表数据升级异常, " +
                    "报表id:{}", idList.toString());
        }
    }

    private void handleData(int pageSize, int pageIndex, List<Report> mainTableWithDetail) {
        for (Report report : mainTableWithDetail) {
            // The backup is written before any lock is taken, so a report skipped for a lock
            // failure still gets a backup row.
            try {
                // 先备份
                this.backReport(report);

                // 查询出当前主表的体系信息
                FundPlanSystem system = dimensionRepository.loadSystem(report.getSystemId());


                // 对主表加锁
                String lockMain = report.getId().toString();
                // The main report is locked under its id string in the "fpm_report" group. If the
                // lock is not granted the report is skipped; this happens before the inner try, so
                // no release is attempted for it.
                boolean lockMainReport = MutexServiceHelper.request(lockMain, "fpm_report", "lockMainReport");
                if (!lockMainReport) {
                    logger.info("[ReportPlanMainDataUpgradeServiceImpl] >>>> 本次查询主表数据加锁失败，无法升级，" +
                            "pageIndex：{}，pageSize：{}", pageIndex, pageSize);
                    continue;
                }

                // Holds only the sub-report ids whose locks were granted, so the finally block
                // releases exactly those.
                List<String> requestSuccessIds = new ArrayList<>(16);
                try {
                // 清空主表数据，重新由子表汇总
                report.setReportDataList(new ArrayList<>(0));

                // 先查询出子表列表
                List<Long> subReportIdS = reportRepository.querySubReportId(report.getId());

                // Sub-reports are loaded only when ids were found. Otherwise no sums run, and with
                // the data list cleared, nothing is saved.
                List<Report> subReports = new ArrayList<>(16);
                if (!CollectionUtils.isEmpty(subReportIdS)) {
                    subReports = reportRepository.loadReport(new HashSet<>(subReportIdS));
                }

                // 循环汇总子表数据至父表
                List<String> subLockIds = subReportIdS.stream().map(Object::toString).collect(Collectors.toList());
                    // 子表加锁
                    Map<String, Boolean> request = MutexServiceHelper.batchRequest(subLockIds, "fpm_report", "lockSubReport");
                    Set<Map.Entry<String, Boolean>> entries = request.entrySet();
                    for (Map.Entry<String, Boolean> entry : entries) {
                        String key = entry.getKey();
                        if (entry.getValue()) {
                            requestSuccessIds.add(key);
                        }
                    }

                    // The report is skipped unless every sub-report lock was granted. The continue
                    // runs inside the try, so the finally still releases the granted sub locks and
                    // the main lock.
                    if (subLockIds.size() != requestSuccessIds.size()) {
                        logger.info("[ReportPlanMainDataUpgradeServiceImpl] >>>> 本次查询子表数据加锁失败，" +
                                "无法升级，pageIndex：{}，pageSize：{}", pageIndex, pageSize);
                        continue;
                    }

                    // The first sub-report whose sum throws, including errors that are not
                    // Exceptions, stops the loop. Sums already added to the main report are then
                    // not saved.
                    boolean sumFail = false;
                    for (Report subReport : subReports) {
                        try {
                            reportService.sumToParent(report, subReport, system);
                        } catch (Throwable e) {
                            logger.info("[ReportPlanMainDataUpgradeServiceImpl] >>>> 本次查询主子表数据" +
                                    "汇总失败，主表ID:{}，子表ID:{}，原因:{}", report.getId(), subReport.getId(), ExceptionUtils.getStackTrace(e));
                            sumFail = true;
                        }
                        if (sumFail) {
                            // 如果此过程中失败了一次，则终止掉
                            break;
                        }
                    }

                    // Nothing summed leaves the data list empty: the main table is not saved and keeps its rows.
                    if (!sumFail && !report.getReportDataList().isEmpty()) {
                        // Saving happens while both lock sets are still held, before the finally
                        // releases them.
                        reportDataSaveService.saveReportData(report);
                    }

                } finally {
                    // 释放掉那些成功加锁的
                    MutexServiceHelper.batchRelease(requestSuccessIds, "fpm_report", "lockSubReport");
                    // 释放主表锁
                    MutexServiceHelper.release(lockMain, "fpm_report", "lockMainReport");
                }
            } catch (Exception e) {
                // An exception from backup, system load, locking or saving for this report is
                // logged as a warning with its stack trace, and the loop continues with the next
                // report.
                logger.warn("[ReportPlanMainDataUpgradeServiceImpl] >>>> 本次查询主子表数据升级失败，" +
                        "主表ID:{}，原因:{}", report.getId(), ExceptionUtils.getStackTrace(e));
            }
        }
    }

    /**
     * 将主表数据备份至fpm_report_bak中
     *
     * @param report 指定报表
     */
    private void backReport(Report report) {
        // The stored row is reloaded by id rather than taken from the Report model, so the backup
        // holds the data as saved before this run changes it.
        DynamicObject reportObj = TmcDataServiceHelper.
                loadSingle(report.getId(), EntityMetadataCache.getDataEntityType("fpm_report"));

        // Fields are copied from the report row into a new fpm_report_bak object, which is then
        // saved on its own.
        DynamicObject reportBakObj = TmcDataServiceHelper.newDynamicObject("fpm_report_bak");
        DynamicObjectUtil.copy(reportObj, reportBakObj, new String[]{""});
        SaveServiceHelper.save(new DynamicObject[]{reportBakObj});
    }
}
