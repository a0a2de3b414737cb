/*
 * Converts a list of plan change reports into an fpm_reportplan_adjust record, loading it by
 * record id when it exists or creating a new one. convert first reconciles the main, detail and
 * auxiliary entries with the dirty ReportChangeData items of every report, then rebuilds the
 * adjust-amount entry from scratch. The rows are linked by the report data id: a main row's id
 * equals its detail row's detail_maindimdataid and its aux rows' aux_reportdataid. That id must
 * therefore be settled in fillMainEntryField before the detail and aux rows are written. Custom
 * dimension values reach entry properties through the per-system storage sequence from
 * ICustomDimSeqService.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.constant.ReportConstant;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.AdjustAmtInfo;
import kd.tmc.fpm.business.domain.model.report.ListPlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.service.dimension.impl.CustomDimSeqServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class PlanChangeReportDynamicCollectionConverter implements IConverter<DynamicObject, ListPlanChangeReport> {

    @Override
    public DynamicObject convert(ListPlanChangeReport listPlanChangeReport) {
        // An existing record keeps its stored entries, which the fill steps below reconcile
        // against the incoming data rather than discard.
        DynamicObject dynamicObject = getChangeRecord(listPlanChangeReport.getRecordId());

        List<PlanChangeReport> reportList = listPlanChangeReport.getReportList();
        fillMainAndDetailEntryData(dynamicObject, reportList);
        // This step runs even when reportList is empty, so the adjust entry is always rebuilt
        // while the main entries may be left as they were.
        fillAdjustAmountInfoEntryData(dynamicObject, listPlanChangeReport.getAdjustAmtInfoList());
        return dynamicObject;
    }

    /**
     * Discards every existing adjust row and writes one row per AdjustAmtInfo, so a null or empty
     * list leaves the entry empty. Currency and the two custom page members come from the
     * combination key, and the amount unit is stored by its number.
     */
    private void fillAdjustAmountInfoEntryData(DynamicObject dynamicObject, List<AdjustAmtInfo> adjustAmtInfoList) {
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("adjust_entryentity");
        clearEntry(dynamicObjectCollection);
        if (CollectionUtils.isEmpty(adjustAmtInfoList)) {
            return;
        }
        for (AdjustAmtInfo adjustAmtInfo : adjustAmtInfoList) {
            DynamicObject amtAdjustInfoEntry = dynamicObjectCollection.addNew();
            amtAdjustInfoEntry.set("adjust_currency", adjustAmtInfo.getCombinationKey().getCurrencyId());
            amtAdjustInfoEntry.set("adjust_custompage1", adjustAmtInfo.getCombinationKey().getCustomPageDimensionMember1());
            amtAdjustInfoEntry.set("adjust_custompage2", adjustAmtInfo.getCombinationKey().getCustomPageDimensionMember2());
            amtAdjustInfoEntry.set("adjust_amtunit", adjustAmtInfo.getAmountUnit().getNumber());
            amtAdjustInfoEntry.set("adjust_adjustsumamtin", adjustAmtInfo.getAdjustSumAmtIn());
            amtAdjustInfoEntry.set("adjust_adjustsumamtout", adjustAmtInfo.getAdjustSumAmtOut());
            amtAdjustInfoEntry.set("adjust_adjustsumamtbal", adjustAmtInfo.getAdjustSumAmtBal());

        }
    }

    /**
     * Varargs helper: a null array is ignored, otherwise each supplied collection is cleared in
     * place.
     */
    private void clearEntry(DynamicObjectCollection... dynamicObjectCollections) {
        if (Objects.isNull(dynamicObjectCollections)) {
            return;
        }
        for (DynamicObjectCollection dynamicObjectCollection : dynamicObjectCollections) {
            dynamicObjectCollection.clear();
        }
    }

    /**
     * Reconciles the three report-data entries with the incoming change data. Rows whose report
     * data id is absent from the input are dropped, clean items are skipped, deleted items lose
     * their rows, and dirty items either update their existing main/detail pair or get a new pair.
     * For example, with stored ids {1,2} and dirty items 2 and 3, row 1 is removed, row 2 is
     * updated in place and a new pair is added for 3.
     */
    private void fillMainAndDetailEntryData(DynamicObject dynamicObject, List<PlanChangeReport> reportList) {
        DynamicObjectCollection mainDynamicObjectCollection = dynamicObject.getDynamicObjectCollection("main_entryentity");
        DynamicObjectCollection detailDynamicObjectCollection = dynamicObject.getDynamicObjectCollection("detail_entryentity");
        DynamicObjectCollection auxDynamicObjectCollection = dynamicObject.getDynamicObjectCollection("auxentry");

        // These lookups are built before the removal below and map existing rows by primary key
        // and by detail_maindimdataid. Collectors.toMap throws IllegalStateException when two rows
        // share a key, so each id may appear on at most one row per entry.
        Map<Object, DynamicObject> mainEntryDataMappingMap = mainDynamicObjectCollection.stream()
                .collect(Collectors.toMap(o -> o.getPkValue(), Function.identity()));
        Map<Long, DynamicObject> detailEntryDataMappingMap = detailDynamicObjectCollection.stream()
                .collect(Collectors.toMap(o -> o.getLong("detail_maindimdataid"), Function.identity()));


        if (CollectionUtils.isEmpty(reportList)) {
            //传入的方案报表为空时，不做任何操作
            return;
        }
        // Only ReportChangeData items take part, both here and in the removal step; other
        // ReportData subtypes in a report's data list are ignored.
        List<ReportChangeData> reportChangeDataList = reportList.stream()
                .flatMap(report -> report.getReportDataList().stream())
                .filter(ReportChangeData.class::isInstance)
                .map(reportData -> (ReportChangeData) reportData)
                .collect(Collectors.toList());

        // The id set comes from all change items, dirty or not, so rows for unchanged items
        // survive the removal below.
        Set<Long> reportDataIdSet = reportChangeDataList.stream().map(ReportData::getId).collect(Collectors.toSet());

        // Main rows are matched on their own id, detail rows on detail_maindimdataid and aux rows
        // on aux_reportdataid, and all three hold the same report data id.
        removeEntryDataIfNotInReportDataList(mainDynamicObjectCollection, "id", reportDataIdSet);
        removeEntryDataIfNotInReportDataList(detailDynamicObjectCollection, "detail_maindimdataid", reportDataIdSet);
        removeEntryDataIfNotInReportDataList(auxDynamicObjectCollection, "aux_reportdataid", reportDataIdSet);

        for (ReportChangeData reportChangeData : reportChangeDataList) {
            //只有为脏数据的时候才能修改
            if (reportChangeData.isDirty() == null || !reportChangeData.isDirty()) {
                continue;
            }
            DynamicObject mainEntry = null;
            DynamicObject detailEntry = null;
            // A null id is never a map key, so items without an id get a new pair of rows; their
            // id is generated later in fillMainEntryField.
            if (!mainEntryDataMappingMap.containsKey(reportChangeData.getId())) {
                //分录中不存在改动数据时，新增一条数据
                mainEntry = mainDynamicObjectCollection.addNew();
                detailEntry = detailDynamicObjectCollection.addNew();
            } else {
                //否则取出修改
                mainEntry = mainEntryDataMappingMap.get(reportChangeData.getId());
                detailEntry = detailEntryDataMappingMap.get(reportChangeData.getId());
            }
            //如果当前的reportdata是被删除的，则删除其在分录上存在的数据，不再进行其他操作
            if (reportChangeData.isDelete()) {
                // A pair that was just added is removed again here, so a deleted item with no
                // stored rows leaves nothing behind; aux rows are not touched by this branch.
                mainDynamicObjectCollection.remove(mainEntry);
                detailDynamicObjectCollection.remove(detailEntry);
                continue;
            }

            // fillMainEntryField must run first because it may assign a new id to the item, which
            // fillDetailEntryField and fillAuxEntry then use as the link.
            fillMainEntryField(dynamicObject, reportChangeData, mainEntry);
            fillDetailEntryField(dynamicObject, reportChangeData, detailEntry);
            List<TemplateDim> dimList = reportChangeData.getDimList();
            List<Object> dimValList = reportChangeData.getDimValList();
            Object value = null;
            // dimList and dimValList are parallel: the value at index i belongs to the dimension
            // at index i.
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                value = dimValList.get(i);
                DimensionType dimType = templateDim.getDimType();

                if (DimensionType.DETAILDIM.getNumber().equals(dimType.getNumber())) {
                    DetailDimType detailDimType = templateDim.getDetailDimType();
                    // Detail dimension types with no mapped property are skipped. Extra fields
                    // holding a Date are stored as epoch milliseconds; for example, a Date 1000 ms
                    // after the epoch becomes 1000L.
                    if (ReportConstant.TYPE_MAPPING_MAP.get(detailDimType.getNumber()) != null) {
                        if (DetailDimType.isExtraField(detailDimType) && value instanceof Date) {
                            value = ((Date) value).getTime();
                        }
                        detailEntry.set(ReportConstant.TYPE_MAPPING_MAP.get(detailDimType.getNumber()), value);
                    }

                } else if (DimensionType.CUSTOM.getNumber().equals(dimType.getNumber())) {
                    // Custom dimensions have no fixed column: the record's bodysys id selects
                    // which adjust-report property holds this dimension.
                    fillCustomDimVal(mainEntry, value, templateDim, dynamicObject.getDynamicObject("bodysys").getLong("id"));
                } else {
                    // All other dimension types are written to the main row property mapped from
                    // the dimension type number.
                    mainEntry.set(ReportConstant.TYPE_MAPPING_MAP.get(dimType.getNumber()), value);
                }
            }
            fillAuxEntry(reportChangeData, auxDynamicObjectCollection);
        }
    }

    /**
     * For each auxiliary type id k with content v, looks for an aux row carrying this item's id
     * and type k. A matching row is overwritten even when v is empty, while a missing row is
     * created only for non-empty v. A null or empty map changes nothing.
     */
    private void fillAuxEntry(ReportChangeData reportChangeData, DynamicObjectCollection auxDynamicObjectCollection) {
        Map<Long, String> auxiliaryValMap = reportChangeData.getAuxiliaryValMap();
        if (MapUtils.isNotEmpty(auxiliaryValMap)) {
            auxiliaryValMap.forEach((k, v) -> {
                Optional<DynamicObject> dynamicObjectOpt = auxDynamicObjectCollection.stream()
                        .filter(dy  -> reportChangeData.getId().compareTo(dy.getLong("aux_reportdataid")) == 0)
                        .filter(dy -> k.compareTo(dy.getDynamicObject("aux_bdtype").getLong("id")) == 0)
                        .findAny();
                if (dynamicObjectOpt.isPresent()) {
                    DynamicObject dynamicObject = dynamicObjectOpt.get();
                    dynamicObject.set("aux_reportdataid", reportChangeData.getId());
                    dynamicObject.set("aux_bdtype", k);
                    dynamicObject.set("aux_content", v);
                } else if (EmptyUtil.isNotEmpty(v)){
                    DynamicObject dynamicObject = auxDynamicObjectCollection.addNew();
                    dynamicObject.set("aux_reportdataid", reportChangeData.getId());
                    dynamicObject.set("aux_bdtype", k);
                    dynamicObject.set("aux_content", v);
                }
            });
        }
    }

    /**
     * Links the detail row to its main row by the report data id and copies the remark.
     */
    private void fillDetailEntryField(DynamicObject dynamicObject, ReportChangeData reportChangeData, DynamicObject detailEntry) {
        detailEntry.set("detail_maindimdataid", reportChangeData.getId());
        detailEntry.set("detail_remark", reportChangeData.getRemark());
    }

    /**
     * Assigns a global long id when the item has none and writes it back to the item, so later
     * steps and the caller see the same id. maintable is stored as "1" or "0", and a missing
     * amount unit as an empty string.
     */
    private void fillMainEntryField(DynamicObject dynamicObject, ReportChangeData reportChangeData, DynamicObject mainEntry) {
        if (EmptyUtil.isEmpty(reportChangeData.getId())) {
            reportChangeData.setId(DB.genGlobalLongId());
        }
        mainEntry.set("id", reportChangeData.getId());
        mainEntry.set("main_originalreportid", reportChangeData.getOriginalReportId());
        mainEntry.set("main_originalreportdataid", reportChangeData.getOriginalReportDataId());
        mainEntry.set("main_bodysys", dynamicObject.getDynamicObject("bodysys"));
        mainEntry.set("main_planamt", reportChangeData.getPlanAmt());
        mainEntry.set("main_originalplanamt", reportChangeData.getOriginalPlanAmt());
        mainEntry.set("main_lockamt", reportChangeData.getLockAmt());
        mainEntry.set("main_realamt", reportChangeData.getActAmt());
        mainEntry.set("main_currentadjustamt", reportChangeData.getCurrentAdjustAmt());
        mainEntry.set("main_adjustedplanamt", reportChangeData.getAdjustedPlanAmt());
        mainEntry.set("main_origindatarow", reportChangeData.getRow());
        mainEntry.set("main_origindatacol", reportChangeData.getCol());
        mainEntry.set("main_effectflag", reportChangeData.isEffectFlag());
        mainEntry.set("main_maintable", reportChangeData.isMainTable() ? "1" : "0");
        mainEntry.set("main_amountunit", Objects.isNull(reportChangeData.getAmountUnit()) ? "" : reportChangeData.getAmountUnit().getNumber());
        mainEntry.set("main_reportperiod", reportChangeData.getReportPeriodId());
    }

    /**
     * Returns the stored fpm_reportplan_adjust record with this id if one exists, otherwise a new
     * empty object of that entity, so convert works for both saved and unsaved records.
     */
    private DynamicObject getChangeRecord(Long id) {
        boolean exists = TmcDataServiceHelper.exists(id, "fpm_reportplan_adjust");
        DynamicObject changeReportDynamicObject;
        if (exists) {
            changeReportDynamicObject = TmcDataServiceHelper.loadSingle(id, "fpm_reportplan_adjust");
        } else {
            changeReportDynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_reportplan_adjust");
        }
        return changeReportDynamicObject;
    }

    /**
     * Removes in place every row whose id property, read with getLong, is not in reportDataIdSet.
     */
    private void removeEntryDataIfNotInReportDataList(DynamicObjectCollection entry, String reportDataIdProp, Set<Long> reportDataIdSet) {
        entry.removeIf(dy -> {
            Long reportDataId = dy.getLong(reportDataIdProp);
            return !reportDataIdSet.contains(reportDataId);
        });
    }
    
    /**
     * Resolves the storage column for a custom dimension. The system's map gives the dimension's
     * sequence number, seq2AdjustReportCustomPropertyMap turns that number into a property name,
     * and that property receives the raw value. The sequence map is loaded again for each custom
     * value.
     */
    private void fillCustomDimVal(DynamicObject mainEntry, Object value, TemplateDim templateDim, Long systemId) {
        // A missing system id stops the conversion with a business exception.
        if (EmptyUtil.isEmpty(systemId)) {
            throw new KDBizException(ResManager.loadKDString("填充自定义维度时缺少体系ID",
                    "PlanChangeReportDynamicCollectionConverter_0", "tmc-fpm-business"));
        }
        
        ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
        Map<Long, Integer> customDimSeqMap = iCustomDimSeqService.loadCustomDimSeqMap(systemId);
        Integer storeSeq = customDimSeqMap.get(templateDim.getDimensionId());
        String storeProperty = CustomDimSeqServiceImpl.seq2AdjustReportCustomPropertyMap.get(storeSeq);
        mainEntry.set(storeProperty, value);
    }
}
