/*
 * Recomputes actual amounts for period-begin and period-end subject cells of a batch of fund plan
 * reports and saves them. The public entry takes a distributed lock, then doUpdate loads reports
 * in batches of five and splits them by template use. Planning reports in each batch are handled
 * at once: their data is prepared, the first period's beginning subjects get actual set to plan,
 * formulas are recalculated, values are rolled up to the parent period, and the result is saved.
 * Summary report ids are collected across all batches and handled afterwards by summing their
 * source cells' actual amounts, so they can read what the planning pass saved.
 */
package kd.tmc.fpm.business.mvc.service.calculate.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.dataproc.save.ReportDataSaveService;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateAsyncService;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateService;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateServiceFactory;
import kd.tmc.fpm.business.mvc.service.calculate.strategy.CustomFormulaGenerateStrategy;
import kd.tmc.fpm.business.mvc.service.calculate.strategy.SubjectPeriodFormulaGenerateStrategy;
import kd.tmc.fpm.business.mvc.service.calculate.strategy.SummaryFormulaGenerateStrategy;
import kd.tmc.fpm.business.mvc.service.control.factory.RelateReportDataManagerFactory;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.bean.FpmContext;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

public class ReportCalculateAsyncServiceImpl implements ReportCalculateAsyncService {

    private static final Log logger = LogFactory.getLog(ReportCalculateAsyncServiceImpl.class);
    /**
     * Number of report ids loaded and processed per batch; for example, 12 ids are split into
     * batches of 5, 5 and 2.
     */
    private static final Integer BATCH_SIZE = 5;

    /**
     * Save service used for planning report data; summary report data goes through the plain
     * service below.
     */
    private IReportDataSaveService reportDataSaveServiceWithMDD =  FpmServiceFactory.getBizService(IReportDataSaveService.class);
    // 汇总表的报表数据不走MDD
    private IReportDataSaveService reportDataSaveService = new ReportDataSaveService();

    /**
     * Reads report cells, both by subject filter in reportDataPrepare and by cell id when summing
     * summary sources.
     */
    private IReportDataQueryService dataQueryService = new ReportDataQueryService();
    private ReportRepository reportRepository = new ReportRepository();

    /**
     * Holds the lock named by lockId for the whole update and releases it in the finally block. A
     * failed lock request raises a business exception inside the try, so it is logged together
     * with any other failure rather than propagated to the caller.
     */
    @Override
    public void updateBeginEndSubjectRealAmount(String lockId, Set<Long> reportIds, Long reportPeriodId, FundPlanSystem system) {
        FpmAssertUtil.isNotEmpty(reportIds, "report id list is empty");
        FpmAssertUtil.isNotNull(system, "system is empty");
        logger.info("ReportCalculateAsyncService.updateBeginEndSubjectRealAmount start, reportId:{}", reportIds.stream()
                .map(Object::toString).collect(Collectors.joining(",")));
        try {
            // 先申请锁
            boolean updateBeginEndSubjectRealAmount = MutexServiceHelper.request(lockId, "tmc-fpm-business", "updateBeginEndSubjectRealAmount");
            if (!updateBeginEndSubjectRealAmount) {
                String errorMsg = ResManager.loadKDString("还在分布式事务中，不能操作。", "ReportCalculateAsyncServiceImpl_0", "tmc-fpm-business");
                throw new KDBizException(errorMsg);
            }
            doUpdate(reportIds, system);
        } catch (Exception e) {
            logger.error("error is:", e);
        } finally {
            // 释放锁
            MutexServiceHelper.release(lockId, "tmc-fpm-business", "updateBeginEndSubjectRealAmount");
        }
    }

    private void doUpdate(Set<Long> reportIds, FundPlanSystem system) {
        // 上下文中只处理实际数度量
        FpmContext.get().put("dimMetric", EnumSet.of(TemplateMetricType.ACTMAT));

        Dimension subject = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // Only subject members that have a period direction are kept; the resulting ids are the
        // subject filter for every data query, and the map is later used to tell begin/end subject
        // cells from all others.
        Map<Long, AccountMember> subjectMap = subject.getAllDimMemberList().stream().map(AccountMember.class::cast)
                .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection()))
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));
        Set<Long> subjectMemberIds = subjectMap.keySet();

        if (CollectionUtils.isEmpty(subjectMemberIds)) {
            logger.info("ReportCalculateAsyncService.updateBeginEndSubjectRealAmount start, 没有期初科目");
            return;
        }

        // 保存所有的汇总单ID，需要最后执行
        List<Long> sumPlanReportIdList = new ArrayList<>(16);
        // 分批处理，只查询Report
        List<List<Long>> allReportPartition = Lists.partition(new ArrayList<>(reportIds), BATCH_SIZE);
        for (List<Long> reportIdPart : allReportPartition) {

            // Loads the reports with their templates, because the template use is needed right
            // away to split summary from planning reports.
            List<Report> reports = reportRepository.loadSimpleReport(
                    new HashSet<>(reportIdPart), t -> t.setNeedTemplate(true));
            if(CollectionUtils.isEmpty(reports)) {
                continue;
            }
            List<Long> reportPlanList = new ArrayList<>(16);

            // 分类，编制单直接运算实际数；汇总表最后查所有关联的数据，再求和运算
            Set<Long> sumPlanIds = reports.stream()
                    .filter(item -> TemplateUseType.SUMMARY == item.getTemplate().getTemplateUse())
                    .map(Report::getId).collect(Collectors.toSet());
            // Ids of the batch that are not summary reports go to reportPlanList; this includes
            // ids for which no report was loaded.
            if (!CollectionUtils.isEmpty(sumPlanIds)) {
                // 过滤出两个报表ID
                reportIdPart.forEach(item -> {
                    if (!sumPlanIds.contains(item)) {
                        reportPlanList.add(item);
                    }
                });
                sumPlanReportIdList.addAll(sumPlanIds);
            } else {
                reportPlanList.addAll(reportIdPart);
            }

            // 1. 编制表
            if (CollectionUtils.isEmpty(reportPlanList)) {
                continue;
            }
            // Null or empty means no subject data or no related reports were found, so the batch
            // is skipped.
            List<Report> relateReports = reportDataPrepare(subject, subjectMemberIds, reportPlanList);
            if (CollectionUtils.isEmpty(relateReports)) {
                continue;
            }
            // 计算编制表报表
            List<ReportData> reportPlanReportData = updateReportPlan(system, subjectMap, relateReports);
            if (!CollectionUtils.isEmpty(reportPlanReportData)) {
                Map<Long, List<ReportData>> collect = reportPlanReportData.stream()
                        .collect(Collectors.groupingBy(ReportData::getReportId));
                // Saves one call per report id, after grouping the calculated cells by their
                // report.
                collect.forEach((k, v) -> reportDataSaveServiceWithMDD.saveReportData(v, system.getId()));
                logger.info("ReportCalculateAsyncService.updateBeginEndSubjectRealAmount 保存编制表单元格数据");
            }
        }

        // 2. 汇总表
        List<List<Long>> sumPlanPartition = Lists.partition(sumPlanReportIdList, BATCH_SIZE);
        // Runs only after every planning batch has been saved, because summary cells are rebuilt
        // from source cells queried back from storage.
        for (List<Long> reportIdPart : sumPlanPartition) {
            List<Report> relateReports = reportDataPrepare(subject, subjectMemberIds, reportIdPart);
            if (CollectionUtils.isEmpty(relateReports)) {
                continue;
            }
            // 计算汇总表报表
            List<ReportData> sumPlanReportData = updateSumReportPlan(system, subjectMap, relateReports);

            if (!CollectionUtils.isEmpty(sumPlanReportData)) {
                Map<Long, List<ReportData>> collect = sumPlanReportData.stream()
                        .collect(Collectors.groupingBy(ReportData::getReportId));
                collect.forEach((k, v) -> reportDataSaveService.saveReportData(v, system.getId()));
                logger.info("ReportCalculateAsyncService.updateBeginEndSubjectRealAmount 保存汇总单单元格数据");
            }
        }

    }

    /**
     * Queries the batch's cells limited to the period subject members, drops auxiliary-info cells
     * and asks the related-report manager for the reports those cells belong to. Returns null
     * whenever the id list, the query result, the filtered result or the related reports are
     * empty.
     */
    private List<Report> reportDataPrepare(Dimension subject, Set<Long> subjectMemberIds, List<Long> reportIdPart) {
        if (CollectionUtils.isEmpty(reportIdPart)) {
            logger.info("ReportCalculateAsyncService.updateBeginEndSubjectRealAmount 当前批次无报表需要处理");
            return null;
        }

        List<ReportData> allSubjectsReportData = dataQueryService.queryReportData(t -> {
            t.setReportIdS(Lists.newArrayList(reportIdPart));
            t.setDimIdList(Collections.singletonList(subject));
            t.setDimValList(Collections.singletonList(new ArrayList<>(subjectMemberIds)));
            t.setNeedDimIfValueIsNotEmpty(true);
        });
        if (CollectionUtils.isEmpty(allSubjectsReportData)) {
            logger.info("ReportCalculateAsyncService.updateBeginEndSubjectRealAmount 查询报表无数据");
            return null;
        }
        allSubjectsReportData = allSubjectsReportData.stream().filter(item -> !item.isAuxiliaryInfo())
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(allSubjectsReportData)) {
            logger.info("ReportCalculateAsyncService.updateBeginEndSubjectRealAmount 查询报表无数据");
            return null;
        }
        List<Report> relateReports = RelateReportDataManagerFactory.getRelateReportDataManager(allSubjectsReportData).getRelateReports(allSubjectsReportData);
        if (CollectionUtils.isEmpty(relateReports)) {
            logger.info("ReportCalculateAsyncService.updateBeginEndSubjectRealAmount 查询报表关联数据为空");
            return null;
        }
        return relateReports;
    }

    private List<ReportData> updateReportPlan(FundPlanSystem system, Map<Long, AccountMember> subjectMap, List<Report> reportList) {
        // Only PLANING templates pass the filter, so related summary reports or other template
        // uses loaded for this batch are ignored here.
        List<Report> reportPlanList = reportList.stream().filter(item -> TemplateUseType.PLANING == item.getTemplate().getTemplateUse())
                .collect(Collectors.toList());
        return updateBeginEndSubjectAmt(system, subjectMap, reportPlanList);
    }

    private List<ReportData> updateSumReportPlan(FundPlanSystem system, Map<Long, AccountMember> subjectMap, List<Report> reportList) {
        List<Report> sumPlanReportList = reportList.stream().filter(item -> TemplateUseType.SUMMARY == item.getTemplate().getTemplateUse())
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(sumPlanReportList)) {
            return Lists.newArrayListWithCapacity(0);
        }
        return updateBeginEndSubjectAmt(system, subjectMap, sumPlanReportList);
    }

    /**
     * 更新期初期末科目实际值
     */
    private List<ReportData> updateBeginEndSubjectAmt(FundPlanSystem system, Map<Long, AccountMember> subjectMap, List<Report> reportList) {
        // Detail-type templates are dropped; if nothing remains an empty list is returned and
        // nothing is saved for these reports.
        List<Report> mainReportList = reportList.stream().filter(item -> !item.getTemplate().getTemplateType().isDetail()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(mainReportList)) {
            logger.info("当前报表非固定表，跳过期初期末实际数赋值逻辑");
            return Lists.newArrayListWithCapacity(0);
        }

        // The first main report supplies the first period and the current period range applied to
        // all reports in the list.
        Report mainReport = mainReportList.get(0);
        PeriodMember firstPeriodMember = getFirstPeriodMember(mainReport);
        List<ReportData> allReportData = mainReportList.stream().map(Report::getReportDataList)
                .flatMap(Collection::stream).filter(item -> !item.isAuxiliaryInfo()).collect(Collectors.toList());
        // Sets actual equal to plan on first-period beginning-subject cells and returns those
        // cells, which updateActMount then copies into each report's current-period data by cell
        // id.
        List<ReportData> firstPeriodBeginSubjectReportData = updateFirstPeriodBeginSubjectReportData(subjectMap, firstPeriodMember, allReportData);
        //当前编制期间 ---- key reportId
        Map<Long, List<ReportData>> reportDataMap = getCurrentPeriodAllReportData(mainReport, allReportData);
        //构建计算服务类
        ReportCalculateService calculateService = ReportCalculateServiceFactory.builder().addSystem(system)
                .addStrategy(new SummaryFormulaGenerateStrategy())
                .addStrategy(new CustomFormulaGenerateStrategy())
                .addStrategy(new SubjectPeriodFormulaGenerateStrategy())
                .build();
        // Collects the surviving begin/end subject cells of every report, filled by the consumer
        // built below.
        List<ReportData> result = new ArrayList<>(allReportData.size());
        Consumer<Report> reportUpdateActConsumer = updateActMount(firstPeriodBeginSubjectReportData, reportDataMap);
        Consumer<Report> reportCalculateConsumer = calculateReport(calculateService);
        //为每张报表更新实际数并进行重算
        mainReportList.forEach(updateAndGetResult(system, reportUpdateActConsumer, reportCalculateConsumer, subjectMap, result));
        return result;
    }

    /**
     * 编制完重算逻辑
     */
    private Consumer<Report> updateAndGetResult(FundPlanSystem system, Consumer<Report> reportUpdateActConsumer,
                                                Consumer<Report> reportCalculateConsumer, Map<Long, AccountMember> subjectMap, List<ReportData> result) {
        return report -> {
            reportUpdateActConsumer.accept(report);
            report.rebuildTree(system);
            reportCalculateConsumer.accept(report);
            // 当前编制期间的数据汇总到父期间
            PeriodMember periodMember = report.getPeriodMemberList().get(0);
            report.sumToParentPeriodByScope(Lists.newArrayList(periodMember), system, false);
            // 上面会产生非期初期末科目的数据，删除掉，本次不变动其他数据
            List<ReportData> otherReportDataList = report.getReportDataList().stream()
                    .filter(item -> !subjectMap.containsKey((Long) item.getDimValByDimType(DimensionType.SUBJECTS))).collect(Collectors.toList());
            report.getReportDataList().removeAll(otherReportDataList);
            result.addAll(report.getReportDataList());
        };
    }

    /**
     * 重算汇总表 或 编制表
     */
    private Consumer<Report> calculateReport(ReportCalculateService calculateService) {
        return report -> {
            TemplateUseType templateUse = report.getTemplate().getTemplateUse();
            // 汇总表因为重用了上面data，需要看这些数据所对应的关联数据进行求和
            // 编制表正常走公式运算
            if (TemplateUseType.PLANING == templateUse)  {
                calculateService.calculateReport(report);
            } else {
                List<Long> remainReportDataIds = report.getReportDataList().stream().map(ReportData::getSourceIdList)
                        .flatMap(Collection::stream).distinct().collect(Collectors.toList());

                if (EmptyUtil.isEmpty(remainReportDataIds)) {
                    logger.warn("所有关联数据都为空");
                    return;
                }

                // Loads every referenced source cell in one query using the de-duplicated id list.
                List<ReportData> sourceReportDataList = dataQueryService.queryReportData(t -> t.setIdList(remainReportDataIds));
                if (EmptyUtil.isEmpty(sourceReportDataList)) {
                    logger.warn("所有关联数据都为空");
                    return;
                }
                Map<Long, ReportData> sourceReportDataMap = sourceReportDataList.stream()
                        .collect(Collectors.toMap(ReportData::getId, Function.identity(), (a,b) -> a));

                // 以当前汇总表报表单元格来运算遍历，不管当前单元格有没有关联数据
                for (ReportData sumReportData : report.getReportDataList()) {
                    // Reset before summing, so a cell whose sources are all missing ends with an
                    // actual of zero rather than its previous value.
                    sumReportData.setActAmt(BigDecimal.ZERO);
                    List<Long> sourceIdList = sumReportData.getSourceIdList();
                    for (Long sourceId : sourceIdList) {
                        ReportData sourceReportData = sourceReportDataMap.get(sourceId);
                        if (Objects.isNull(sourceReportData)) {
                            logger.warn("sourceReportData is empty, source id:{}", sourceId);
                            continue;
                        }
                        BigDecimal convertActAmt = AmountCurrencyRateHelper.convertAmt(sourceReportData.getActAmt(),
                                AmountUnit.convert(sourceReportData.getAmountUnit()),
                                AmountUnit.convert(sumReportData.getAmountUnit()));
                        sumReportData.addActAmt(convertActAmt);
                    }
                }
            }

        };
    }

    /**
     * Builds the step that replaces a report's data list with only its current-period cells.
     * Before that, actual amounts computed for first-period beginning subjects are copied onto
     * matching cells by id; a report with no current-period cells is left untouched.
     */
    private Consumer<Report> updateActMount(List<ReportData> firstPeriodBeginSubjectReportData, Map<Long, List<ReportData>> reportDataMap) {
        return report -> {
            List<ReportData> reportData = reportDataMap.getOrDefault(report.getId(), Lists.newArrayList());
            if (CollectionUtils.isEmpty(reportData)) {
                return;
            }
            Map<Long, ReportData> rdMap = reportData.stream()
                    .collect(Collectors.toMap(ReportData::getId, Function.identity(), (a,b) -> a));
            firstPeriodBeginSubjectReportData.forEach(rd -> {
                ReportData firstRd = rdMap.get(rd.getId());
                if (Objects.nonNull(firstRd)) {
                    firstRd.setActAmt(rd.getActAmt());
                }
            });
            // 按ID去重后作为报表数据
            List<ReportData> distinctRdList = new ArrayList<>(reportData.stream()
                    .collect(Collectors.toMap(ReportData::getId, Function.identity(), (a,b) -> a)).values());
            report.setReportDataList(distinctRdList);
        };
    }

    /**
     * 获取当前编制期间的数据，包含父期间和子期间的数据
     * @param mainReport 当前编制的一个主表报表
     * @param allReportData 所有报表数据
     * @return ReportId -- ReportData
     */
    private Map<Long, List<ReportData>> getCurrentPeriodAllReportData(Report mainReport, List<ReportData> allReportData) {
        List<PeriodMember> currentReportPeriodDetail = mainReport.getCurrentReportPeriodDetail();
        Set<Long> periodIds = currentReportPeriodDetail.stream().map(DimMember::getId)
                .collect(Collectors.toSet());
        PeriodMember currentReportPeriod = mainReport.getCurrentReportPeriod();
        periodIds.add(currentReportPeriod.getId());
        List<ReportData> allReportDataByCurrentPeriod = allReportData.stream()
                .filter(item -> periodIds.contains((Long) item.getDimValByDimType(DimensionType.PERIOD)))
                .collect(Collectors.toList());
        return allReportDataByCurrentPeriod.stream().collect(Collectors.groupingBy(ReportData::getReportId));
    }

    /**
     * Cells are grouped by period value and only the first period's group is examined. A cell
     * qualifies when its subject is in subjectMap, is a period account and has BEGINNING
     * direction; its actual is set to its plan, for example plan 500 gives actual 500. The changed
     * cells are returned.
     */
    private List<ReportData> updateFirstPeriodBeginSubjectReportData(Map<Long, AccountMember> subjectMap, PeriodMember firstPeriodMember,
                                                                     List<ReportData> allReportData) {

        Map<Object, List<ReportData>> reportDataMapByPeriod = allReportData.stream()
                .collect(Collectors.groupingBy(i -> i.getDimValByDimType(DimensionType.PERIOD)));
        logger.info("ReportCalculateAsyncService.updateBeginEndSubjectRealAmount 当前编制的第一个期间：{}", firstPeriodMember.getId());
        List<ReportData> firstPeriodReportData = reportDataMapByPeriod.get(firstPeriodMember.getId());

        // 获取第一个期间中所有的 期初 科目， 实际数 = 预算数
        List<ReportData> firstPeriodBeginSubjectReportData = firstPeriodReportData.stream()
                .filter(item -> {
                    Object subjectId = item.getDimValByDimType(DimensionType.SUBJECTS);
                    AccountMember accountMember = subjectMap.get((Long) subjectId);
                    if (Objects.isNull(accountMember)) return false;
                    if (!accountMember.isPeriodAccount()) return false;
                    return PeriodDirection.BEGINNING == accountMember.getPeriodDirection();
                }).collect(Collectors.toList());
        firstPeriodBeginSubjectReportData.forEach(item -> {
            item.setActAmt(item.getPlanAmt());
            logger.info("ReportCalculateAsyncService.updateBeginEndSubjectRealAmount 更新实际数, entryId:{}, actmount:{}", item.getId(), item.getActAmt());
        });
        return firstPeriodBeginSubjectReportData;
    }

    /**
     * Picks the detail period with the earliest start date; the current period itself is added to
     * the list before the comparison, so it wins if it starts first.
     */
    private PeriodMember getFirstPeriodMember(Report mainReport) {
        List<PeriodMember> currentReportPeriodDetail = mainReport.getCurrentReportPeriodDetail();
        // Checked before the current period is appended, so a report without detail periods
        // returns the current period directly.
        boolean hasDetail = !CollectionUtils.isEmpty(currentReportPeriodDetail);
        PeriodMember currentReportPeriod = mainReport.getCurrentReportPeriod();
        // 将当前编制期间自身加入明细
        currentReportPeriodDetail.add(currentReportPeriod);
        PeriodMember firstPeriodMember = currentReportPeriod;
        if (hasDetail) {
            firstPeriodMember = currentReportPeriodDetail
                    .stream().min(Comparator.comparing(PeriodMember::getStartDate)).get();
        }
        return firstPeriodMember;
    }
}
