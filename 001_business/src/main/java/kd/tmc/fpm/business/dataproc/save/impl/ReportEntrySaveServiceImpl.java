/*
 * Keeps a plan report's data entries in step with a list of ReportData: it copies head fields onto
 * the report object, inserts main and detail rows per report, updates amounts by statement, and
 * merges data into the report object's main, detail, aux and source-id entry collections. All
 * direct database writes go through the dataSaveService obtained once in the constructor.
 * saveOrUpdateReportData assigns ids to new data and returns a DataSaveResult whose delete ids
 * saveOrUpdateRemarkEntry and saveOrUpdateSourceIdEntry use to skip removed rows. So those two
 * need that result and should run after it on the same entity.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.IReportEntrySaveService;
import kd.tmc.fpm.business.dataproc.save.domain.DataSaveResult;
import kd.tmc.fpm.business.dataproc.save.domain.UpdateResult;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.DetailEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.MainEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.SourceIdEntryData;
import kd.tmc.fpm.business.mvc.converter.ReportPoConverter;
import kd.tmc.fpm.business.mvc.service.DataParamFillBack;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.enums.ReportPlanChangeStatusEnum;

/**
 * 编制数据（报表分录）保存：主维度分录、明细分录、辅助信息分录与来源id分录
 */
public class ReportEntrySaveServiceImpl implements IReportEntrySaveService {

    /**
     * Obtained once from FpmServiceFactory and used by every method that writes straight to the
     * database: saveEntryDataThrow, updateAndCheckResult, updateBySql and updateBySqlInfo.
     */
    private IDataSaveService dataSaveService;

    public ReportEntrySaveServiceImpl() {
        this.dataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);
    }

    /**
     * 更新报表头上随编制变化的信息（名称、状态、单据状态等），不处理分录
     */
    @Override
    public void updateReportHead(Report report, DynamicObject obj) {
        // With either side null, nothing is written and the call is silently a no-op.
        if (Objects.isNull(report) || Objects.isNull(obj)) {
            return;
        }
        // Each field is copied only when the report has a value, so a null or empty field keeps
        // whatever the object already holds.
        if (EmptyUtil.isNoEmpty(report.getName())) {
            obj.set("name", report.getName());
        }
        if (Objects.nonNull(report.getReportStatus())) {
            obj.set("planstatus", report.getReportStatus().getVal());
        }
        if (Objects.nonNull(report.getReportPlanType())) {
            obj.set("reportplantype", report.getReportPlanType().getNumber());
        }
        if (Objects.nonNull(report.getInitFlag())) {
            obj.set("initflag", report.getInitFlag());
        }
        if (EmptyUtil.isNoEmpty(report.getInformantErId())) {
            obj.set("informant", report.getInformantErId());
        }
        if (Objects.nonNull(report.getChangeStatus())) {
            // The change status is mapped by enum constant name, so each of its constants must
            // also exist in ReportPlanChangeStatusEnum, or valueOf throws
            // IllegalArgumentException.
            obj.set("changestatus", ReportPlanChangeStatusEnum.valueOf(report.getChangeStatus().name()).getValue());
        }
        // A null process status, or any status other than SAVE, SUBMIT and AUDIT, leaves
        // billstatus unchanged.
        ReportProcessStatus processStatus = report.getProcessStatus();
        if (processStatus == ReportProcessStatus.SAVE) {
            obj.set("billstatus", BillStatusEnum.SAVE.getValue());
        } else if (processStatus == ReportProcessStatus.SUBMIT) {
            obj.set("billstatus", BillStatusEnum.SUBMIT.getValue());
        } else if (processStatus == ReportProcessStatus.AUDIT) {
            obj.set("billstatus", BillStatusEnum.AUDIT.getValue());
        }
    }

    /**
     * 新增编制数据：按报表把主维度分录与明细分录写入对应报表
     */
    @Override
    public void saveReportData(List<ReportData> reportDataList, Long systemId) {
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        // Groups by report id and keeps the order in which each report first appears; a ReportData
        // with a null report id makes groupingBy throw NullPointerException.
        Map<Long, List<ReportData>> reportDataMap = reportDataList.stream()
                .collect(Collectors.groupingBy(ReportData::getReportId, LinkedHashMap::new, Collectors.toList()));
        for (Map.Entry<Long, List<ReportData>> entry : reportDataMap.entrySet()) {
            List<MainEntryReportData> mainEntryReportDataList = new ArrayList<>(entry.getValue().size());
            List<DetailEntryReportData> detailEntryReportDataList = new ArrayList<>(entry.getValue().size());
            for (ReportData reportData : entry.getValue()) {
                // Each data item gives one main row and one detail row, both carrying the data's
                // id; only the main row gets the system id.
                MainEntryReportData mainEntryReportData = new MainEntryReportData(reportData);
                mainEntryReportData.setId(reportData.getId());
                mainEntryReportData.setSystemId(systemId);
                mainEntryReportDataList.add(mainEntryReportData);
                DetailEntryReportData detailEntryReportData = new DetailEntryReportData(reportData);
                detailEntryReportData.setId(reportData.getId());
                detailEntryReportDataList.add(detailEntryReportData);
            }
            // For each report, main rows are saved before its detail rows, one call per entry
            // type.
            dataSaveService.saveEntryDataThrow(mainEntryReportDataList, entry.getKey());
            dataSaveService.saveEntryDataThrow(detailEntryReportDataList, entry.getKey());
        }
    }

    /**
     * 更新已有编制数据的各项金额
     */
    @Override
    public void updateReportData(List<ReportData> reportDataList, Long reportId) {
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        // The lambda builds one parameter list per row: the six amounts in this order and then the
        // id last, so the order must match the parameters the statement constant expects.
        dataSaveService.updateAndCheckResult(IDataSaveService.Constants.SUM_REPORT_REPORT_DATA_UPDATE_BY_SDK, reportDataList, (t, d) -> {
            d.add(t.getPlanAmt());
            d.add(t.getReportPlanAmt());
            d.add(t.getOriginalPlanAmt());
            d.add(t.getPlanReferenceAmt());
            d.add(t.getLockAmt());
            d.add(t.getActAmt());
            d.add(t.getId());
        });
    }

    /**
     * 把编制数据写入报表对象的分录：已有的分录行更新，没有的新增，报表中不在本次数据中的行删除；
     * 未变更（dirty 为 false）的数据不处理
     */
    @Override
    public DataSaveResult saveOrUpdateReportData(List<ReportData> reportDataList, DynamicObject reportEntity) {
        DataSaveResult dataSaveResult = new DataSaveResult();
        DynamicObjectCollection mainDimDataEntrys = reportEntity.getDynamicObjectCollection("maindimentry");
        DynamicObjectCollection detailDataEntrys = reportEntity.getDynamicObjectCollection("detailentry");
        DynamicObjectCollection auxEntrys = reportEntity.getDynamicObjectCollection("auxentry");
        DynamicObjectCollection sourceIdSaveEntrys = reportEntity.getDynamicObjectCollection("sourceidentry");
        // Data without an id is new and adds nothing here, so an existing row survives only if its
        // id is among the incoming ids. Example: rows {1,2,3} and data ids {2,3,null} delete row
        // 1, keep 2 and 3, and the null-id item gets a new row below. An empty list deletes every
        // row.
        Set<Long> idSet = reportDataList.stream().map(ReportData::getId).filter(Objects::nonNull).collect(Collectors.toSet());
        // 删除不在本次数据中的分录行
        List<DynamicObject> deleteMainDataList = mainDimDataEntrys.stream()
                .filter(row -> !idSet.contains(row.getLong("id")))
                .collect(Collectors.toList());
        // Deleted ids and rows are recorded before removal so later steps can skip them through
        // containsDeleteId.
        deleteMainDataList.forEach(row -> dataSaveResult.addDeleteId(row.getLong("id")));
        dataSaveResult.addDeleteMainDataList(deleteMainDataList);
        mainDimDataEntrys.removeAll(deleteMainDataList);
        // Child rows are dropped by their link to a main data id, not by the deleted list, so
        // child rows whose main id is absent from the incoming data go as well.
        detailDataEntrys.removeIf(row -> !idSet.contains(row.getLong("maindimdataid")));
        auxEntrys.removeIf(row -> !idSet.contains(row.getLong("aux_reportdataid")));
        sourceIdSaveEntrys.removeIf(row -> !idSet.contains(row.getLong("rdi_reportdataid")));

        // Index the surviving rows by id; the merge function keeps the first of any duplicate
        // instead of letting toMap throw IllegalStateException.
        Map<Long, DynamicObject> mainRowMap = mainDimDataEntrys.stream()
                .collect(Collectors.toMap(row -> row.getLong("id"), Function.identity(), (a, b) -> a));
        Map<Long, DynamicObject> detailRowMap = detailDataEntrys.stream()
                .collect(Collectors.toMap(row -> row.getLong("maindimdataid"), Function.identity(), (a, b) -> a));
        // Aux rows are indexed by data id and then by base data type key; rows without a type are
        // left out, and the first row for each pair wins.
        Map<Long, Map<Long, DynamicObject>> auxRowMap = new HashMap<>(16);
        for (DynamicObject auxRow : auxEntrys) {
            DynamicObject bdType = auxRow.getDynamicObject("aux_bdtype");
            if (Objects.isNull(bdType)) {
                continue;
            }
            // The type's primary key value is cast to Long, so it must be a Long.
            auxRowMap.computeIfAbsent(auxRow.getLong("aux_reportdataid"), k -> new HashMap<>(4))
                    .putIfAbsent((Long) bdType.getPkValue(), auxRow);
        }
        // The system id comes from the report's bodysys.id and is used to load the custom
        // dimension sequence map once for all rows.
        Long systemId = reportEntity.getLong(String.join(".", "bodysys", "id"));
        Map<Long, Integer> customDimSeqMap = FpmServiceFactory.getBizService(ICustomDimSeqService.class).loadCustomDimSeqMap(systemId);
        for (ReportData reportData : reportDataList) {
            // A new item gets a global id, written back into the ReportData, so the remark and
            // source-id methods see the same id afterwards.
            if (Objects.isNull(reportData.getId())) {
                reportData.setId(DB.genGlobalLongId());
            }
            Long reportDataId = reportData.getId();
            // Data is skipped only when it is explicitly not dirty and already has a main row. A
            // null dirty flag, or a clean item with no row, is still written.
            if (Objects.nonNull(reportData.isDirty()) && !reportData.isDirty() && mainRowMap.containsKey(reportDataId)) {
                continue;
            }
            DynamicObject mainEntry = mainRowMap.get(reportDataId);
            // A missing main row is created and reported as a save; an existing one is reported as
            // an update.
            if (Objects.isNull(mainEntry)) {
                mainEntry = mainDimDataEntrys.addNew();
                mainEntry.set("id", reportDataId);
                dataSaveResult.addSaveId(reportDataId);
                dataSaveResult.addSaveMainData(mainEntry);
            } else {
                dataSaveResult.addUpdateId(reportDataId);
            }
            // An existing detail row is found by its maindimdataid; if none exists, a blank one is
            // added for the converter to fill.
            DynamicObject detailEntry = detailRowMap.get(reportDataId);
            if (Objects.isNull(detailEntry)) {
                detailEntry = detailDataEntrys.addNew();
            }
            // Passes this item's aux row map (null when it has none) together with the whole aux
            // and source-id collections, so the converter can reuse or add rows.
            ReportPoConverter.rDConvToEntry(systemId, reportData, mainEntry, detailEntry, auxRowMap.get(reportDataId),
                    auxEntrys, sourceIdSaveEntrys, customDimSeqMap);
            // Records each source id against this data id, so the result maps source documents to
            // the rows built from them.
            if (EmptyUtil.isNoEmpty(reportData.getSourceIdList())) {
                reportData.getSourceIdList().forEach(sourceId -> dataSaveResult.addSourceIdAndIdMapping(sourceId, reportDataId));
            }
        }
        return dataSaveResult;
    }

    /**
     * 按编制数据更新明细分录上的备注，没有明细行的数据新增一行
     */
    @Override
    public void saveOrUpdateRemarkEntry(List<ReportData> reportDataList, DataSaveResult saveResult, DynamicObject reportEntity) {
        DynamicObjectCollection detailDataEntrys = reportEntity.getDynamicObjectCollection("detailentry");
        // Detail rows are keyed by maindimdataid, and the first row wins on duplicates.
        Map<Long, DynamicObject> detailRowMap = detailDataEntrys.stream()
                .collect(Collectors.toMap(row -> row.getLong("maindimdataid"), Function.identity(), (a, b) -> a));
        for (ReportData reportData : reportDataList) {
            Long reportDataId = reportData.getId();
            // Data without an id, or whose row was deleted in the earlier save, gets no remark
            // row.
            if (Objects.isNull(reportDataId) || saveResult.containsDeleteId(reportDataId)) {
                continue;
            }
            DynamicObject detailEntry = detailRowMap.get(reportDataId);
            // A new detail row is created only for a non-empty remark, but an existing row always
            // gets the remark overwritten, so an empty remark clears it.
            if (Objects.isNull(detailEntry)) {
                if (EmptyUtil.isEmpty(reportData.getRemark())) {
                    continue;
                }
                detailEntry = detailDataEntrys.addNew();
                detailEntry.set("maindimdataid", reportDataId);
                // Registering the new row means a second item with the same id reuses it instead
                // of adding another row.
                detailRowMap.put(reportDataId, detailEntry);
            }
            detailEntry.set("remark", reportData.getRemark());
        }
    }

    /**
     * 按编制数据的来源id维护来源id分录：补充缺少的来源，删除数据已不再引用的来源
     */
    @Override
    public void saveOrUpdateSourceIdEntry(List<ReportData> reportDataList, DataSaveResult saveResult, DynamicObject reportEntity) {
        DynamicObjectCollection sourceIdSaveEntrys = reportEntity.getDynamicObjectCollection("sourceidentry");
        // Maps each kept data id to the source ids it should have. An empty list means all its
        // source rows go, and a repeated data id keeps the last list.
        Map<Long, List<Long>> dataSourceIdMap = new HashMap<>(reportDataList.size());
        for (ReportData reportData : reportDataList) {
            if (Objects.isNull(reportData.getId()) || saveResult.containsDeleteId(reportData.getId())) {
                continue;
            }
            dataSourceIdMap.put(reportData.getId(), EmptyUtil.isEmpty(reportData.getSourceIdList())
                    ? new ArrayList<>(0) : reportData.getSourceIdList());
        }
        // A row is removed only when its data id is in this call and its source id is no longer
        // wanted. Example: data 7 wants [a,b], and rows (7,a),(7,c),(8,c) exist. Then (7,c) is
        // removed, (8,c) stays because 8 is not in this call, and (7,b) is added below.
        sourceIdSaveEntrys.removeIf(row -> {
            List<Long> sourceIds = dataSourceIdMap.get(row.getLong("rdi_reportdataid"));
            return Objects.nonNull(sourceIds) && !sourceIds.contains(row.getLong("sourcedocid"));
        });
        // The data id and source id are joined with # to form one key per existing pair.
        Set<String> existKeys = sourceIdSaveEntrys.stream()
                .map(row -> row.getLong("rdi_reportdataid") + "#" + row.getLong("sourcedocid"))
                .collect(Collectors.toCollection(HashSet::new));
        for (Map.Entry<Long, List<Long>> entry : dataSourceIdMap.entrySet()) {
            for (Long sourceId : entry.getValue()) {
                // add returns false for a pair that already exists or that repeats within the same
                // list, so each pair is written once.
                if (!existKeys.add(entry.getKey() + "#" + sourceId)) {
                    continue;
                }
                DynamicObject sourceIdEntry = sourceIdSaveEntrys.addNew();
                sourceIdEntry.set("rdi_reportdataid", entry.getKey());
                sourceIdEntry.set("sourcedocid", sourceId);
            }
        }
    }

    /**
     * 新增编制数据的来源id分录
     */
    @Override
    public void saveSourceIdEntry(List<ReportData> reportDataList) {
        // Rows are grouped per report in first-seen order, so the save below runs once per report.
        Map<Long, List<SourceIdEntryData>> reportSourceIdMap = new LinkedHashMap<>(4);
        for (ReportData reportData : reportDataList) {
            if (EmptyUtil.isEmpty(reportData.getSourceIdList())) {
                continue;
            }
            List<SourceIdEntryData> list = reportSourceIdMap.computeIfAbsent(reportData.getReportId(), k -> new ArrayList<>(16));
            // Duplicate source ids are removed only within one item's list, so two items with the
            // same source still get a row each.
            reportData.getSourceIdList().stream().distinct()
                    .forEach(sourceId -> list.add(new SourceIdEntryData(reportData.getReportId(), reportData.getId(), sourceId)));
        }
        reportSourceIdMap.forEach((reportId, list) -> dataSaveService.saveEntryDataThrow(list, reportId));
    }

    /**
     * Runs the given statement over the rows, with fillBack building each row's parameter list,
     * and returns the service's UpdateResult.
     */
    @Override
    public UpdateResult updateReportData(List<ReportData> reportDataList, Long reportId, String sql, DataParamFillBack<ReportData, List<Object>> fillBack) {
        return dataSaveService.updateBySql(sql, reportDataList, fillBack);
    }

    /**
     * Same as the other overload, but the statement and its details come packed in a SqlInfo.
     */
    @Override
    public UpdateResult updateReportData(List<ReportData> reportDataList, Long reportId, IDataSaveService.SqlInfo sql, DataParamFillBack<ReportData, List<Object>> fillBack) {
        return dataSaveService.updateBySqlInfo(sql, reportDataList, fillBack);
    }
}
