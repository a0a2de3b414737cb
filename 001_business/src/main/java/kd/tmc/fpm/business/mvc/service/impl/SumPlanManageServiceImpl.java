/*
 * Loads a summary plan for a plan system and wraps its first summary report in a report data
 * manager. The flow is: resolve the system from the dimension repository, load the plan through
 * the biz service in loadFirstSumPlanReport, then hand the report to a data manager factory. The
 * first load variant records trace tags and builds a V2 manager backed by a page cache service.
 * The second builds the older manager keyed by page dimension members and a page id. Errors from
 * any step come back as error results carrying the original messages.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.ISumPlanManageService;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactory;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactoryV2;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

/**
 * 汇总计划页面服务：按抬头加载汇总计划的第一张汇总编制表并生成数据管理器
 */
public class SumPlanManageServiceImpl implements ISumPlanManageService {

    /**
     * Created once per service instance; both load variants use it to resolve the plan system
     * before the plan itself is loaded.
     */
    private IDimensionRepository dimensionRepository = new DimensionRepository();

    /**
     * Handles plan loading, amount cancellation and record counting; this class adds only result
     * unwrapping and manager creation on top of it.
     */
    private ISumPlanBizService sumPlanBizService = new SumPlanBizServiceImpl();

    /**
     * @param sumPlanId 汇总计划id
     * @param systemId  体系id
     */
    @Override
    public FpmOperateResult<IReportDataManagerV2> load(Long sumPlanId, Long systemId, SumPlanHeader sumPlanHeader, IFpmPageCacheService fpmPageCacheService) {
        // Try-with-resources closes the span on every exit path, including the early error return
        // below.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(SumPlanManageServiceImpl.class.getSimpleName())) {
            span.addTag("load sumPlanReport step1: load system");
            FundPlanSystem system = dimensionRepository.loadSystem(systemId);
            span.addTag("load sumPlanReport step2: load SumPlanRecord");
            // The loaded system is passed on so the biz service and the manager factory work
            // against the same dimension model.
            FpmOperateResult<SumPlanReport> reportResult = loadFirstSumPlanReport(sumPlanId, system, sumPlanHeader);
            if (!reportResult.isSuccess()) {
                return FpmOperateResult.error(reportResult.getMessageList());
            }
            span.addTag("load sumPlanReport step3: create manager");
            // A missing header means no page dimension members, so the factory receives null
            // rather than an empty list.
            List<Long> pageDimMemberIds = sumPlanHeader == null ? null : sumPlanHeader.getPageDimMemberIds();
            return FpmOperateResult.success(ReportDataManagerFactoryV2.getSumReportDataManager(system, reportResult.getData(),
                    pageDimMemberIds, fpmPageCacheService));
        }
    }

    /**
     * @param sumPlanId 汇总计划id
     * @param systemId  体系id
     * @param dimIdList 页面维度成员
     * @param pageId    页面id
     */
    @Override
    public FpmOperateResult<IReportDataManager> load(Long sumPlanId, Long systemId, List<Long> dimIdList, String pageId, SumPlanHeader sumPlanHeader) {
        FundPlanSystem system = dimensionRepository.loadSystem(systemId);
        FpmOperateResult<SumPlanReport> reportResult = loadFirstSumPlanReport(sumPlanId, system, sumPlanHeader);
        if (!reportResult.isSuccess()) {
            return FpmOperateResult.error(reportResult.getMessageList());
        }
        // Null and empty lists are both reduced to null, so the factory sees only one "no page
        // dimension" form.
        List<Long> pageDimMemberIds = EmptyUtil.isEmpty(dimIdList) ? null : dimIdList;
        return FpmOperateResult.success(ReportDataManagerFactory.createDataManagerForFirstSumPlanReportByPageDim(system,
                reportResult.getData(), pageDimMemberIds, pageId));
    }

    @Override
    public FpmOperateResult<SumPlanRecord> innerCancelAmt(Long sumPlanId) {
        // The biz service result, success or error, is returned unchanged.
        return sumPlanBizService.innerCancelAmt(sumPlanId);
    }

    @Override
    public FpmOperateResult<SumPlanRecordCount> countSumPlan(Long sumPlanId) {
        // The biz service returns a bare count, so this method always reports success; a failure
        // can surface only as an exception.
        SumPlanRecordCount count = sumPlanBizService.countSumPlan(sumPlanId);
        return FpmOperateResult.success(count);
    }

    /**
     * Produces an error when the plan fails to load or has no summary reports; otherwise it
     * returns a success holding index 0 of the plan's report list.
     */
    private FpmOperateResult<SumPlanReport> loadFirstSumPlanReport(Long sumPlanId, FundPlanSystem system, SumPlanHeader sumPlanHeader) {
        FpmOperateResult<SumPlanRecord> loadResult = sumPlanBizService.load(sumPlanId, system, sumPlanHeader);
        if (!loadResult.isSuccess()) {
            return FpmOperateResult.error(loadResult.getMessageList());
        }
        List<SumPlanReport> sumPlanReportList = loadResult.getData().getSumPlanReportList();
        // A null or empty report list becomes a localized error instead of failing later on
        // get(0).
        if (EmptyUtil.isEmpty(sumPlanReportList)) {
            return FpmOperateResult.error(ResManager.loadKDString("汇总计划没有对应的汇总编制表。", "SumPlanManageServiceImpl_0", "tmc-fpm-business"));
        }
        // Only the first report is used; any further reports on the plan are ignored by both load
        // variants.
        return FpmOperateResult.success(sumPlanReportList.get(0));
    }
}
