/*
 * Turns the cells of a plan-change spreadsheet into ReportData records on the held
 * PlanChangeReport. receiveReportData finds the adjust-data-type virtual members, the "current
 * adjust amount" columns and the remark column, and reserves database ids for cells that have
 * none. It then walks the cells in those columns. Change records already on the bill are updated
 * through dealAdjustData, records of the latest version get a derived ReportChangeData from
 * buildNewReportData, and dirty cells without a record become new records. Empty detail rows are
 * flagged for deletion, deleted ids are dropped, and on detail templates new rows are renumbered;
 * the report's data list is mutated in place throughout.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.spread.datamanager.ISpreadDataReceiver;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.helper.LoggerPrintHelper;
import kd.tmc.fpm.spread.widget.CellTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 计划调整是通过计划调整单 打开报表进入报表后
 * 可以直接拿到的即表头信息和表体的数据
 * 然后结合进行数据加工
 * 最终封装成ReportData集合实体存入单据，
 */
public class SpreadPlanChangeDataReceiver implements ISpreadDataReceiver {

    private static final Log logger = LogFactory.getLog(SpreadPlanChangeDataReceiver.class);

    /**
     * Holds the report whose data list receiveReportData reads, appends to and prunes, and whose
     * template, report id, period and new-row start drive every helper.
     */
    private PlanChangeReport planChangeReport;


    public SpreadPlanChangeDataReceiver(PlanChangeReport planChangeReport) {
        this.planChangeReport = planChangeReport;
    }

    @Override
    public void receiveReportData(FundPlanSystem system, CellDataSource cellDS) {

        CacheCellMeta meta = cellDS.getMeta();

        // 从缓存中获取所有单元格数据
        List<CacheCell> allCell = cellDS.getAllCell();

        // 列维
        ReportCalcTree colDimTree = meta.getColDimTree();

        // Calling get() here requires the system to have an ADJUSTDATATYPE dimension, or
        // NoSuchElementException is thrown. Its members are the virtual column members, not real
        // dimension values.
        List<DimMember> virtualMemberLst =
                system.getDimList().stream()
                        .filter(o -> o.getDimType() == DimensionType.ADJUSTDATATYPE)
                        .findFirst()
                        .get()
                        .getMemberList();

        // Used by getRealDimesionInfo to strip these virtual members from a cell's dimension list
        // before it is stored.
        Set<Long> virtualMemberIds = virtualMemberLst
                .stream()
                .filter(Objects::nonNull)
                .map(o -> o.getId())
                .collect(Collectors.toSet());

        Set<String> adjustReferSigns = Arrays.stream(PlanChangeReferIndex.values())
                .map(o -> o.getValue())
                .collect(Collectors.toSet());

        // Collects the members whose number matches a PlanChangeReferIndex value. With the adjust
        // amount member taken out below, what remains are reference columns that the detail dirty
        // check skips.
        List<Long> adjustReferIds = virtualMemberLst
                .stream()
                .filter(o -> adjustReferSigns.contains(o.getNumber()))
                .map(o -> o.getId())
                .collect(Collectors.toList());

        Optional<DimMember> adjustAmtDimMemberOp =
                virtualMemberLst.stream()
                        .filter(o -> o.getNumber().equals(PlanChangeReferIndex.ADJUSTAMT.getValue()))
                        .findFirst();

        // Without the adjust amount member no column can be matched for writing, so the call stops
        // with a localized business exception.
        if (!adjustAmtDimMemberOp.isPresent()) {
            String errorMessage = ResManager.loadKDString("计划调整单未找到对应的'本次调整金额'参考指标虚拟维度成员。", "SpreadPlanChangeDataReceiver_0", "tmc-fpm-business", new Object[0]);
            logger.error(errorMessage);
            throw new KDBizException(errorMessage);
        }

        DimMember adjustAmtDimMember = adjustAmtDimMemberOp.get();

        // Takes the adjust amount member out of the reference list so that its own column still
        // takes part in the detail-row dirty check.
        adjustReferIds.remove(adjustAmtDimMember.getId());

        List<ReportData> reportDataList = planChangeReport.getReportDataList();
        // 重复数据

        StringBuilder sb = new StringBuilder("=> ");
        // idSet.add returns false on a repeat, so sb gathers every repeated id, and reports ends
        // up holding all records sharing the last repeated id. Both are logged for diagnosis only.
        List<ReportData> reports = new ArrayList<>(10);
        Set<Long> idSet = new HashSet<>(10);
        for (ReportData reportData : reportDataList) {
            if (!idSet.add(reportData.getId())) {
                sb.append(reportData.getId()).append(",");
                reports = reportDataList.stream().filter(o -> o.getId().compareTo(reportData.getId()) == 0).collect(Collectors.toList());
            }
        }
        logger.info(String.format("重复id：%s, %s", sb.toString(), LoggerPrintHelper.printObjectLoggerByJSON(reports)));

        // The map is keyed by data id so that each cell's data id can find its record.
        // Collectors.toMap throws IllegalStateException on a duplicate key, so any duplicate
        // logged just above also ends this call here.
        Map<Long, ReportData> reportDataMap = reportDataList.stream().collect(Collectors.toMap(o -> o.getId(), Function.identity()));

        // 列维计算值集合
        List<ReportCalcVal> colDimCalcVal = colDimTree.getRoot()
                .getAllChildren()
                .stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .collect(Collectors.toList());

        // Looks for the remark (adjust reason) column; only detail templates may lack one.
        Optional<ReportCalcVal> remarkCalcValOp =
                colDimCalcVal.stream()
                .filter(o -> o.isRemarkCell())
                .findFirst();


        // Non-detail templates must have a remark column; detail templates go on with remarkCol
        // left at -1.
        if(!remarkCalcValOp.isPresent()
                && planChangeReport.getTemplate().getTemplateType() != TemplateType.DETAIL){
            String errorMessage = ResManager.loadKDString("异常信息：调整单找不到对应的备注虚拟维度。", "SpreadPlanChangeDataReceiver_1", "tmc-fpm-business", new Object[0]);
            logger.error(errorMessage);
            throw new KDBizException(errorMessage);
        }

        // “本次调整金额”列（这里面不会存在多列的情况）
        Set<Integer> adjustColSet = new HashSet<>(8);

        // 找到 “本次调整金额”列
        List<ReportCalcVal> adjustAmtCalcValList =
                colDimCalcVal.stream()
                        .filter(o -> !o.isRemarkCell())
                        .filter(o -> Long.valueOf(o.getValue().toString())
                                .compareTo(adjustAmtDimMember.getId()) == 0)
                        .collect(Collectors.toList());

        // Expands each matching header's inclusive column span, for example start 3 and end 5 add
        // 3, 4 and 5 to the set.
        adjustAmtCalcValList.forEach(calcVal -> IntStream.rangeClosed(calcVal.getStartCol(), calcVal.getEndCol())
                .mapToObj(Integer::valueOf)
                .forEach(col-> adjustColSet.add(col)));

        // These reference-index columns are skipped when deciding whether a detail row changed.
        List<Integer> nonCheckCols =
                colDimCalcVal.stream()
                        .filter(o -> !o.isRemarkCell())
                        .filter(o -> adjustReferIds.contains(Long.valueOf(o.getValue().toString())))
                        .map(o -> o.getCol())
                        .collect(Collectors.toList());

        // A value of -1 means there is no remark column, so no cell compares equal to it and
        // isAdjustRemark stays false. The remark dimension id is only used when a remark cell is
        // written.
        int remarkCol = -1;
        Long remarkDimId = 0L;
        if(remarkCalcValOp.isPresent()){
            remarkCol = remarkCalcValOp.get().getStartCol();
            // The remark column joins the adjust columns because the loop below handles only
            // columns in this set.
            adjustColSet.add(remarkCol);
            remarkDimId = remarkCalcValOp.get().getDimensionId();
        }

        // 统计尚无数据ID的金额或文本单元格数，预先生成对应数量的ID
        int count = (int) allCell.stream()
                .filter(o -> o.getDataId() == null
                        && ((o.getCellType() == CellTypeEnum.AMOUNT) || (o.getCellType() == CellTypeEnum.TEXT)))
                .count();

        Deque<Long> idQueue = new LinkedList<>();
        // Ids are fetched in one batch, one for each amount or text cell without a data id.
        // buildNewReportData polls one id from this queue on every call.
        if (count > 0) {
            long[] ids = DB.genLongIds("t_fpm_reportdatamain", count);
            Arrays.stream(ids).forEach(o ->
                    idQueue.offer(o));
        }

        for (CacheCell cacheCell : allCell) {

            Long dataId = (Long) cacheCell.getDataId();

            // Only the adjust amount and remark columns produce records; every other cell is
            // skipped.
            if(!adjustColSet.contains(cacheCell.getCol()))
                continue;

            DimensionInfoBean dimensionInfo = cellDS.getDimensionInfo(cacheCell.getCol(), cacheCell.getRow());

            // 是否为调整备注列
            boolean isAdjustRemark =
                    cacheCell.getCol() == remarkCol;

            // The cell already points at a record loaded with the report. Its dirty flag is reset
            // first so it ends true only if this pass finds a change.
            if (dataId != null && reportDataMap.containsKey(dataId)) {
                ReportData oldReportData = reportDataMap.get(dataId);

                oldReportData.setDirty(false);

                // 如果是明细表，那么还需要判断整行是否有脏数据
                if(planChangeReport.getTemplate().getTemplateType() == TemplateType.DETAIL){

                    // 跳过不需要检查的列
                    for (ReportCalcVal reportCalcVal : colDimCalcVal) {
                        // In a detail row, any dirty cell outside the reference and remark columns
                        // marks the whole record dirty, and the first hit ends the scan.
                        if(nonCheckCols.contains(reportCalcVal.getCol())
                                || reportCalcVal.isRemarkCell()) continue;
                        CacheCell cell = cellDS.getCell(cacheCell.getRow(), reportCalcVal.getCol());
                        if(cellDS.isDirty(cell)){
                            oldReportData.setDirty(true);
                            break;
                        }
                    }

                    // 如果是调整备注 则也被认为是修改过的
                    if (isAdjustRemark) { oldReportData.setDirty(true); }

                    // 即遍历完，这行数据仍然不是脏数据
                    if(!oldReportData.isDirty())continue;

                }else {
                    // 如果非脏数据
                    if (!cellDS.isDirty(cacheCell))continue;
                    // Outside detail templates only the cell's own edit state counts.
                    oldReportData.setDirty(true);
                }

                // A ReportChangeData already belongs to this change bill and is updated in place.
                // A plain ReportData is a record of the latest version, so a separate change
                // record is built from it and the source record's fields are not written.
                if (oldReportData instanceof ReportChangeData) {
                    // 指定版本修改
                    ReportChangeData reportChangeData = (ReportChangeData)reportDataMap.get(dataId);
                    reportChangeData.setDirty(true);
                    // 调整金额或调整原因 赋值
                    dealAdjustData(planChangeReport.getTemplate(),
                            reportChangeData, cacheCell, dimensionInfo, isAdjustRemark, virtualMemberIds,
                            remarkDimId);
                } else {
                    // 现有最新版本修改
                    ReportChangeData newReportData = buildNewReportData(oldReportData, dimensionInfo,
                            cacheCell, isAdjustRemark, virtualMemberIds, idQueue, remarkDimId);

                    // The derived record is appended even when empty and is then only flagged for
                    // deletion, keeping the row's link to its source.
                    planChangeReport.getReportDataList().add(newReportData);

                    if (Objects.nonNull(newReportData) && isEmptyDimData(planChangeReport.getTemplate(), newReportData) ) {
                        newReportData.setDelete(true);
                    }
                }
            } else {

                // 如果非脏数据
                if (!cellDS.isDirty(cacheCell))continue;

                // 新版本添加
                ReportChangeData reportData = buildNewReportData(null, dimensionInfo, cacheCell, isAdjustRemark, virtualMemberIds, idQueue,
                        remarkDimId);
                // 用户可能会故意把值单独修改为0处理，此种情况不需要保存，不保存认为不修改
                if(Objects.nonNull(reportData)
                        && (reportData.isAuxiliaryInfo()
                        || !isEmptyDimData(planChangeReport.getTemplate(), reportData) )){
                    // A new cell is kept if it carries auxiliary information or is not empty. For
                    // non-detail templates isEmptyDimData always returns false, so every such
                    // record is added.
                    planChangeReport.getReportDataList().add(reportData);
                }
            }
        }

        // 移除需要删除的数据
        List<Long> deletedDataIdList = cellDS.getDeletedDataIdList();
        if (CollectionUtils.isNotEmpty(deletedDataIdList)) {
            // Runs after all additions, so records built in this pass that carry a deleted id are
            // removed too.
            planChangeReport.getReportDataList().removeIf(item -> deletedDataIdList.contains(item.getId()));
        }

        // Renumbering comes last so that it sees every record added above.
        resetReportDataRowValIfDetailTemplate();
    }

    /**
     * 处理 报表数据的 “本次调整金额” 和 “调整原因”
     */
    private void dealAdjustData(ReportTemplate template, ReportChangeData reportChangeData, CacheCell cacheCell,
                                DimensionInfoBean dimInfoBean, boolean isRemark, Set<Long> virtualMemberIds, Long adjustRemarkDimId) {
        // A remark cell only sets its text as an auxiliary value under the remark dimension id,
        // with null stored as an empty string, and returns before any amount is touched.
        Object value = cacheCell.getValue();
        if(isRemark){
            String remarkDesc = Objects.nonNull(value) ? value.toString() : "";
            reportChangeData.putAuxiliaryVal(adjustRemarkDimId, remarkDesc);
            return;
        }

        // A null cell counts as zero. Non-numeric text makes the BigDecimal constructor throw
        // NumberFormatException.
        BigDecimal newAmt = Objects.isNull(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());

        // 设置当前调整金额和调整后预算金额
        if(template.getTemplateType() == TemplateType.DETAIL){

            BigDecimal oldCurrentAdjustAmt = reportChangeData.getCurrentAdjustAmt();
            BigDecimal oldAdjustedPlanAmt = reportChangeData.getAdjustedPlanAmt();
            reportChangeData.setCurrentAdjustAmt(newAmt);
            // Replaces the previous adjustment in the running total. For example, adjusted 1000
            // with a previous adjustment of 200 and a new value of 300 gives 1000 - 200 + 300 =
            // 1100.
            reportChangeData.setAdjustedPlanAmt(oldAdjustedPlanAmt.subtract(oldCurrentAdjustAmt).add(newAmt));

            // Detail rows can have their dimension cells edited, so the record's dimensions are
            // rebuilt from the cell as well.
            Tuple<List<TemplateDim>, List<Object>> realDimesionInfo = getRealDimesionInfo(template, dimInfoBean, virtualMemberIds);
            reportChangeData.setDimList(realDimesionInfo.item1);
            reportChangeData.setDimValList(realDimesionInfo.item2);

        }else {
            BigDecimal oldCurrentAdjustAmt = reportChangeData.getCurrentAdjustAmt();
            BigDecimal oldAdjustedPlanAmt = reportChangeData.getAdjustedPlanAmt();
            reportChangeData.setCurrentAdjustAmt(newAmt);
            reportChangeData.setAdjustedPlanAmt(oldAdjustedPlanAmt.subtract(oldCurrentAdjustAmt).add(newAmt));
        }

        // A detail record whose dimensions and amount are now all empty is flagged for deletion
        // rather than removed.
        if (Objects.nonNull(reportChangeData)
                && isEmptyDimData(template, reportChangeData) ) {
            reportChangeData.setDelete(true);
        }

    }

    /**
     * Returns true only for detail templates. Every non-page dimension that is not expanded must
     * lack a value: a Long equal to 0, an empty String, or a type other than Long, String or Date.
     * The current adjust amount must also be null or zero. For example, a row with customer 0,
     * empty text and amount 0 is empty, while any Date value keeps it.
     */
    private boolean isEmptyDimData(ReportTemplate template, ReportChangeData reportChangeData) {

        // 明细表需判断非页面维度是否均为空且调整金额为零
        if(template.getTemplateType() == TemplateType.DETAIL) {

            boolean removeFlag = true;
            List<TemplateDim> dimList = reportChangeData.getDimList();
            List<TemplateDim> noPageDimList = dimList.stream()
                    .filter(item -> Objects.nonNull(item) && item.getLocation() != DimLocation.PAGE)
                    .collect(Collectors.toList());

            for (TemplateDim templateDim : noPageDimList) {
                Object dimVal = reportChangeData.getDimValByDimType(templateDim.getDimType(), templateDim.getDetailDimType());
                if(dimVal instanceof Long && !dimVal.equals(0L) && !templateDim.isExpand()){
                    removeFlag = false;
                    break;
                }
                if(dimVal instanceof String && StringUtils.isNotEmpty(dimVal.toString()) && !templateDim.isExpand()){
                    removeFlag = false;
                    break;
                }
                if(dimVal instanceof Date && !templateDim.isExpand()){
                    removeFlag = false;
                    break;
                }
            }

            if(removeFlag
                    && (reportChangeData.getCurrentAdjustAmt()==null || reportChangeData.getCurrentAdjustAmt().compareTo(BigDecimal.ZERO) == 0 ) ){
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Fills source fields after the amounts are set. With a source record it copies the id, effect
     * flag and actual, locked, plan and original plan amounts; without one it sets zeros and an
     * originalReportDataId of 0L. The original report id is always this change report's id.
     */
    private void initReportChangeData(ReportChangeData reportChangeData ,ReportData reportData){

        Long reportId = planChangeReport.getReportId();

        Long originalReportId = reportId;
        Long originalReportDataId = 0L;
        boolean effectFlag = true;
        BigDecimal actAmt = BigDecimal.ZERO;
        BigDecimal lockAmt = BigDecimal.ZERO;
        BigDecimal planAmt = BigDecimal.ZERO;
        BigDecimal originalPlanAmt = BigDecimal.ZERO;

        if(Objects.nonNull(reportData)){
            originalReportDataId = reportData.getId();
            effectFlag = reportData.isEffectFlag();
            actAmt = reportData.getActAmt();
            lockAmt = reportData.getLockAmt();
            planAmt = reportData.getPlanAmt();
            originalPlanAmt = reportData.getOriginalPlanAmt();
        }

        reportChangeData.setReportId(reportId);
        reportChangeData.setOriginalReportId(originalReportId);
        reportChangeData.setOriginalReportDataId(originalReportDataId);
        reportChangeData.setEffectFlag(effectFlag);
        reportChangeData.setActAmt(actAmt);
        reportChangeData.setLockAmt(lockAmt);
        reportChangeData.setPlanAmt(planAmt);
        reportChangeData.setOriginalPlanAmt(originalPlanAmt);
    }

    /**
     * Builds one change record for a cell. The source record is null for a brand-new cell. The
     * cell's value fills either the adjust reason or the amounts, and initReportChangeData then
     * sets the fields copied from the source.
     */
    @SuppressWarnings("unchecked")
    private ReportChangeData buildNewReportData(ReportData oldReportData, DimensionInfoBean dimInfoBean, CacheCell cell,
                                                boolean isAdjustReason, Set<Long> virtualMemberIds, Deque<Long> idQueue, Long remarkDimId) {
        ReportChangeData reportChangeData = new ReportChangeData();

        // The polled id is also written back to the cell, so the cell now points at this new
        // record.
        Long pkId = idQueue.poll();
        ReportTemplate template = planChangeReport.getTemplate();

        reportChangeData.setId(pkId);
        cell.setDataId(pkId);
        reportChangeData.setVersion(1);
        reportChangeData.setLinkedReportId(planChangeReport.getReportId());

        reportChangeData.setRow(cell.getRow());
        reportChangeData.setCol(cell.getCol());
        reportChangeData.setDirty(true);

        // 设置当前维度信息
        Tuple<List<TemplateDim>, List<Object>> realDimesionInfo = getRealDimesionInfo(template, dimInfoBean, virtualMemberIds);
        reportChangeData.setDimList(realDimesionInfo.item1);
        reportChangeData.setDimValList(realDimesionInfo.item2);
        reportChangeData.setReportPeriodId(planChangeReport.getReportPeriodId());
        reportChangeData.setMainTable(template.isMainTable());
        reportChangeData.setAmountUnit(template.getAmountUnit());

        if (isAdjustReason) {
            String adjustReason = Objects.nonNull(cell.getValue()) ? cell.getValue().toString() : "";
            reportChangeData.putAuxiliaryVal(remarkDimId, adjustReason);
        } else {
            // 当前调整金额
            BigDecimal currentAdjustAmt = Objects.nonNull(cell.getValue()) ? new BigDecimal(cell.getValue().toString()) : BigDecimal.ZERO;
            reportChangeData.setCurrentAdjustAmt(currentAdjustAmt);

            BigDecimal adjustedAmt = null;
            if (oldReportData != null) {
                // With a source record the adjusted amount starts from its plan amount, for
                // example 1000 plus an adjustment of -200 gives 800. A new cell starts from zero.
                adjustedAmt = oldReportData.getPlanAmt().add(currentAdjustAmt);
            } else {
                adjustedAmt = BigDecimal.ZERO.add(currentAdjustAmt);
            }
            reportChangeData.setAdjustedPlanAmt(adjustedAmt);
        }

        // Runs after the amounts are set and leaves the current and adjusted amounts as they are.
        initReportChangeData(reportChangeData,oldReportData);

        // 判断是否有补充说明信息
        List<TemplateDim> templateDims = template.getAllTemplateDim()
                .stream()
                .filter(o -> o.getDetailDimType() != DetailDimType.PLAN_AMOUNT) // 调整单过滤 调整金额
                .filter(o -> !o.isDetailDim() || (o.isVisible() && o.isDetailDim())) // 过滤掉不可见的明细维度
                .collect(Collectors.toList());

        // The template dimensions counted here exclude the plan-amount dimension and hidden detail
        // dimensions. If the cell resolves to fewer real dimensions than that, the record is
        // marked as carrying supplementary information. For example, 4 counted dimensions against
        // 3 found sets the flag.
        if (realDimesionInfo.item1.size() < templateDims.size()) {
            reportChangeData.setAuxiliaryInfo(true);
        }

        return reportChangeData;
    }

    /**
     * 获取单元格上的维度信息（不含虚拟维度成员）
     */
    private Tuple<List<TemplateDim>, List<Object>> getRealDimesionInfo(ReportTemplate template, DimensionInfoBean dimInfoBean, Set<Long> virtualMemberIds) {
        List<TemplateDim> targetTplDimLst = new ArrayList<>(5);
        List<Object> targetTplDimValLst = new ArrayList<>(5);

        // Mapping by dimension id makes Collectors.toMap throw if two template dimensions share an
        // id.
        List<TemplateDim> allTemplateDims = template.getAllTemplateDim();

        // 维度ID到模板维度的映射
        Map<Long, TemplateDim> templateDimMappingRelation =
                allTemplateDims
                        .stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.toMap(o -> o.getDimensionId(), o -> o));

        // Member ids and dimension ids are paired by index. Virtual members and dimensions absent
        // from the template are skipped, and the output keeps the cell's dimension order.
        for (int index = 0; index < dimInfoBean.getMemberIdList().size(); index++) {
            Object memberId = dimInfoBean.getMemberIdList().get(index);
            if (!virtualMemberIds.contains(memberId)) {
                Long dimId = dimInfoBean.getDimensionIdList().get(index);
                TemplateDim templateDim = templateDimMappingRelation.get(dimId);
                if (!Objects.isNull(templateDim)) {
                    targetTplDimValLst.add(memberId);
                    targetTplDimLst.add(templateDim);
                }
            }
        }

        return Tuple.create(targetTplDimLst, targetTplDimValLst);
    }

    /**
     * 明细表中新增数据的行号重新设置
     */
    private void resetReportDataRowValIfDetailTemplate() {

        // Only detail templates append new rows that need renumbering.
        if(planChangeReport.getTemplate().getTemplateType() != TemplateType.DETAIL) {return;}

        // 根据行号排序
        TreeMap<Integer, List<ReportData>> sortedMap = planChangeReport.getReportDataList().stream()
                .filter(ReportChangeData.class::isInstance)
                .filter(item -> item.getRow() > 0)
                .map(reportData -> (ReportChangeData) reportData)
                .filter(reportChangeData -> EmptyUtil.isEmpty(reportChangeData.getOriginalReportDataId()))
                .collect(Collectors.groupingBy(ReportData::getRow, TreeMap::new, Collectors.toList()));
        // 重新设置行号
        int dataStartRow = planChangeReport.getNewDataStartRow();
        // Groups are the new change records (no original data id, row above 0), taken in ascending
        // order of their old row. Each group gets the next row starting from the report's new-data
        // start row and is marked dirty. For example, old rows 7, 7 and 9 with a start of 20
        // become 20, 20 and 21.
        for (Map.Entry<Integer, List<ReportData>> entry : sortedMap.entrySet()) {
            List<ReportData> dataList = entry.getValue();
            for (ReportData data : dataList) {
                data.setRow(dataStartRow);
                data.setDirty(Boolean.TRUE);
            }
            dataStartRow += 1;
        }

    }
}
