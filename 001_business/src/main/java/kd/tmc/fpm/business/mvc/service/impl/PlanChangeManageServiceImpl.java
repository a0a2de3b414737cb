/*
 * Serves the plan change page. load builds a report data manager for one report of a change
 * record, edits then go through that manager, and save writes the page cells back into the same
 * report before the record is persisted. Copy, row delete and F7 filtering are handed to
 * ReportManageService, which is created on first use and then kept on this instance. audit rejects
 * the page when any adjusted available amount is negative. Every method except load works on a
 * manager and cell data source that load produced earlier.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.IPlanChangeBizService;
import kd.tmc.fpm.business.mvc.service.IPlanChangeManageService;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.CopyDataInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactoryV2;
import kd.tmc.fpm.business.spread.datamanager.ReportDataReceiverFactory;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 调整单页面服务：加载调整单中报表的数据管理器，编辑、复制、删行，保存回调整单
 */
public class PlanChangeManageServiceImpl implements IPlanChangeManageService {

    /**
     * Services and repositories are created with the instance and hold no page data themselves.
     */
    private IPlanChangeBizService planChangeBizService = new PlanChangeBizServiceImpl();

    private IDimensionRepository dimensionRepository = new DimensionRepository();

    /**
     * 单元格复制、删行、F7过滤与编报页面一致
     */
    private ReportManageService reportManageService;

    /**
     * @param recordId 调整单id
     * @param reportId 调整单中报表的id
     * @param pageId   页面id
     */
    @Override
    public FpmOperateResult<IReportDataManagerV2> load(Long recordId, Long reportId, String pageId, PlanChangeHeader changeHeader,
                                                       IFpmPageCacheService fpmPageCacheService) {
        // A null page dimension list makes the other overload load all pages.
        return load(recordId, reportId, null, pageId, changeHeader, fpmPageCacheService);
    }

    /**
     * @param recordId      调整单id
     * @param reportId      调整单中报表的id
     * @param destDimIdList 页面维度成员，为空时加载全部页面
     * @param pageId        页面id
     */
    @Override
    public FpmOperateResult<IReportDataManagerV2> load(Long recordId, Long reportId, List<Long> destDimIdList, String pageId,
                                                       PlanChangeHeader changeHeader, IFpmPageCacheService fpmPageCacheService) {
        // try-with-resources closes the span on every return, including both error returns.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(PlanChangeManageServiceImpl.class.getSimpleName())) {
            span.addTag("load plan change record");
            // This first load is used only to check that the record exists and to get its system
            // id; the second load supplies the change reports.
            PlanChangeRecord simpleRecord = planChangeBizService.load(recordId);
            if (simpleRecord == null) {
                return FpmOperateResult.error(ResManager.loadKDString("调整单不存在或已被删除。", "PlanChangeManageServiceImpl_0", "tmc-fpm-business"));
            }
            FundPlanSystem system = dimensionRepository.loadSystem(simpleRecord.getSystemId());
            PlanChangeRecord changeRecord = planChangeBizService.load(recordId, reportId, system, changeHeader);
            Optional<PlanChangeReport> changeReport = changeRecord.getChangeReportList().stream()
                    .filter(item -> Objects.equals(item.getReportId(), reportId))
                    .findFirst();
            if (!changeReport.isPresent()) {
                return FpmOperateResult.error(ResManager.loadKDString("调整单中不存在该报表。", "PlanChangeManageServiceImpl_1", "tmc-fpm-business"));
            }
            span.addTag("create manager");
            // With no page dimensions the whole report is loaded, otherwise only the given page
            // dimension members.
            IReportDataManagerV2 manager = EmptyUtil.isEmpty(destDimIdList)
                    ? ReportDataManagerFactoryV2.getAdjustReportDataManager(system, changeReport.get(), fpmPageCacheService)
                    : ReportDataManagerFactoryV2.getAdjustReportDataManagerByPageDim(system, changeReport.get(), fpmPageCacheService, destDimIdList);
            return FpmOperateResult.success(manager);
        }
    }

    /**
     * 页面上的数据写回调整单中对应的报表后保存调整单
     */
    @Override
    public FpmOperateResult<IReportDataManagerV2> save(IReportDataManagerV2 iReportDataManagerV2, PlanChangeRecord planChangeRecord, CellDataSource cellDataSource) {
        // A missing record or one without reports is reported as missing before anything is
        // written.
        if (planChangeRecord == null || EmptyUtil.isEmpty(planChangeRecord.getChangeReportList())) {
            return FpmOperateResult.error(ResManager.loadKDString("调整单不存在或已被删除。", "PlanChangeManageServiceImpl_0", "tmc-fpm-business"));
        }
        Optional<PlanChangeReport> changeReportOpt = planChangeRecord.getChangeReportList().stream()
                .filter(item -> Objects.equals(item.getReportId(), iReportDataManagerV2.getReportId()))
                .findFirst();
        if (!changeReportOpt.isPresent()) {
            return FpmOperateResult.error(ResManager.loadKDString("调整单中不存在该报表。", "PlanChangeManageServiceImpl_1", "tmc-fpm-business"));
        }
        // 表单的调整单只带报表id，写回前换成已保存的调整单报表及其数据（与加载时一致）
        planChangeRecord.setChangeReportList(planChangeBizService.load(planChangeRecord.getId()).getChangeReportList());
        PlanChangeReport changeReport = planChangeRecord.getChangeReportList().stream()
                .filter(item -> Objects.equals(item.getReportId(), iReportDataManagerV2.getReportId()))
                .findFirst().get();
        // The page template is set before writing back so the receiver maps cells using the same
        // template the manager used.
        changeReport.setTemplate(iReportDataManagerV2.getReportTemplate());
        // Cell values are written into the reloaded report, then the record is saved; dirty flags
        // are cleared only after save returns, so an exception from save leaves the cells dirty.
        iReportDataManagerV2.reverseDataToReportDataReceiver(cellDataSource, ReportDataReceiverFactory.createPlanChangeDataReceiver(changeReport));
        planChangeBizService.save(planChangeRecord);
        cellDataSource.updateCellAndClearDirty(cellDataSource.getAllCell());
        return FpmOperateResult.success(iReportDataManagerV2);
    }

    /**
     * 按行列更新单元格的值，返回值有变化的单元格
     */
    @Override
    public FpmOperateResult<List<ReportCalcVal>> updateCellData(IReportDataManager dataManager, List<CellDataUpdateInfo> updateInfoList) {
        // The result is sized for the input and returned empty for a null or empty list.
        List<ReportCalcVal> updatedList = new ArrayList<>(updateInfoList == null ? 0 : updateInfoList.size());
        if (EmptyUtil.isEmpty(updateInfoList)) {
            return FpmOperateResult.success(updatedList);
        }
        for (CellDataUpdateInfo updateInfo : updateInfoList) {
            ReportCalcVal calcVal = dataManager.getCurrData(updateInfo.getRow(), updateInfo.getCol());
            // Cells that are missing, disabled or already hold the same value are skipped: writing
            // 5 into a cell holding 5 changes nothing and is not returned.
            if (calcVal == null || !calcVal.isEnable() || Objects.equals(calcVal.getValue(), updateInfo.getVal())) {
                continue;
            }
            calcVal.setValue(updateInfo.getVal());
            updatedList.add(calcVal);
        }
        List<ReportCalcVal> needUpdateValList = dataManager.getNeedUpdateValList();
        if (needUpdateValList != null) {
            // Changed values are appended to the manager's pending list only when not already
            // there, using equals.
            updatedList.stream().filter(val -> !needUpdateValList.contains(val)).forEach(needUpdateValList::add);
        }
        return FpmOperateResult.success(updatedList);
    }

    /**
     * 审核前检查：调整后可用额度不能为负数
     */
    @Override
    public FpmOperateResult<IReportDataManager> audit(IReportDataManager dataManager) {
        FundPlanSystem system = dataManager.getSystem();
        // A system without an adjust data type dimension passes the check.
        Dimension adjustDataTypeDim = system.getMainDimensionByDimType(DimensionType.ADJUSTDATATYPE);
        if (adjustDataTypeDim == null) {
            return FpmOperateResult.success(dataManager);
        }
        // Members whose number is the adjusted available amount index mark the columns to check.
        Set<Object> adjustedAvaMemberIds = adjustDataTypeDim.getMemberList().stream()
                .filter(member -> PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue().equals(member.getNumber()))
                .map(DimMember::getId)
                .collect(Collectors.toSet());
        // Only columns whose column dimension value is one of those members are checked; with
        // none, audit passes.
        Set<Integer> adjustedAvaCols = dataManager.getCurrColDimValList().stream()
                .filter(val -> adjustedAvaMemberIds.contains(val.getValue()))
                .map(ReportCalcVal::getCol)
                .collect(Collectors.toSet());
        if (adjustedAvaCols.isEmpty()) {
            return FpmOperateResult.success(dataManager);
        }
        Set<Integer> rows = dataManager.getCurrRowDimValList().stream().map(ReportCalcVal::getRow).collect(Collectors.toSet());
        // Data of every row is scanned, skipping other columns and empty values.
        for (ReportCalcVal dataVal : dataManager.getCurrRowData(rows)) {
            if (!adjustedAvaCols.contains(dataVal.getCol()) || EmptyUtil.isEmpty(dataVal.getValue())) {
                continue;
            }
            // The value is parsed from its string form; a non-numeric value throws
            // NumberFormatException.
            BigDecimal amt = new BigDecimal(dataVal.getValue().toString());
            if (amt.signum() < 0) {
                // The first negative value stops the check, and the row shown is 1-based: row
                // index 4 is reported as row 5.
                return FpmOperateResult.error(String.format(ResManager.loadKDString("第%1$s行调整后可用额度为负数，不能审核。",
                        "PlanChangeManageServiceImpl_2", "tmc-fpm-business"), dataVal.getRow() + 1));
            }
        }
        return FpmOperateResult.success(dataManager);
    }

    @Override
    public FpmOperateResult<List<Cell>> update(IReportDataManagerV2 dataManager, List<CellDataUpdateInfo> list, CellDataSource cellDataSource) {
        // The manager applies the edits and fills its pending list, which is returned as the
        // changed cells.
        dataManager.updateCellData(list, cellDataSource);
        return FpmOperateResult.success(dataManager.getNeedUpdateValList());
    }

    @Override
    public FpmOperateResult<List<Cell>> copy(IReportDataManagerV2 dataManager, List<CopyDataInfo> copyDataInfoList, CellDataSource cellDataSource) {
        return getReportManageService().copyDataHandle(dataManager, cellDataSource, copyDataInfoList);
    }

    @Override
    public FpmOperateResult<List<Cell>> deleteRows(IReportDataManagerV2 dataManager, CellDataSource cellDataSource, AskExecuteEvent event) {
        return getReportManageService().deleteRows(dataManager, cellDataSource, event);
    }

    /**
     * F7过滤条件只取决于列：按数据区第一行该列的单元格取
     */
    @Override
    public FpmOperateResult<List<QFilter>> getF7Filter(IReportDataManagerV2 dataManager, int colIndex, String fieldKey, CellDataSource cellDataSource) {
        List<ReportCalcValTreeNode> colNodes = cellDataSource.getMeta().getColDimTree().getRoot().getAllChildren();
        // Data starts one row below the lowest column header node: nodes on rows 0 and 1 give data
        // start row 2, and no nodes give 1.
        int dataStartRow = colNodes.stream().map(node -> node.getCalcVal().getRow()).max(Integer::compareTo).orElse(0) + 1;
        // A column without a cell in the first data row gets an empty filter list.
        if (cellDataSource.getCell(dataStartRow, colIndex) == null) {
            return FpmOperateResult.success(new ArrayList<>(Collections.emptyList()));
        }
        return getReportManageService().getF7Filter(dataManager, cellDataSource, dataStartRow, colIndex, fieldKey);
    }

    /**
     * Created on first call and reused afterwards; the field is not synchronised.
     */
    private ReportManageService getReportManageService() {
        if (reportManageService == null) {
            reportManageService = new ReportManageService();
        }
        return reportManageService;
    }
}
