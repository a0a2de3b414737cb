/*
 * Loads plan change records of entity fpm_reportplan_adjust as PlanChangeRecord domain objects and
 * saves them back through the "save" operation. Every load path reads the header fields and then
 * calls getDynamicObjectData. That method decides which report ids apply (given ones or those
 * parsed from originalreportids) and loads those reports trimmed to one period. It maps detail
 * dimensions to each report by system and, when entries are wanted, attaches the adjustment-amount
 * and joined main/detail entry DataSets. ConverterUtils then turns the resulting DynamicObjectData
 * into the record. The query-DTO load only collects matching ids and reuses the id-collection
 * load.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.DynamicObjectData;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeConvertParam;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.converter.DimensionPOConverter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IPlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.dto.PlanChangeReportQDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.utils.DataSetUtil;
import kd.tmc.fpm.common.property.ReportPlanAdjustProp;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

import org.apache.commons.collections.CollectionUtils;

/**
 * 预算调整主表Repository
 *
 */
public class PlanChangeRepository implements IPlanChangeRepository {
    /**
     * Shared by every call of getReportList to load simplified reports; this class holds no other
     * state.
     */
    private ReportRepository reportRepository = new ReportRepository();

    @Override
    public PlanChangeRecord load(Long id) {
        // Passes no report ids, so getDynamicObjectData parses the record's originalreportids and
        // always builds the entry DataSets.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "fpm_reportplan_adjust",
                ReportPlanAdjustProp.HEAD_SELECT_FIELDS);
        return ConverterUtils.convert(PlanChangeRecord.class, this.getDynamicObjectData(dynamicObject, true));
    }

    @Override
    public List<PlanChangeRecord> load(Collection<Long> ids) {
        // Defaults onlyQueryMain to false, so each record is built from all of its original
        // reports.
        return load(ids, false);
    }

    @Override
    public List<PlanChangeRecord> load(Collection<Long> ids, boolean onlyQueryMain) {
        // Defaults needConvertEntry to true, so the adjustment and main/detail entry DataSets are
        // always built on this path.
        return load(ids, onlyQueryMain, true);
    }

    @Override
    public List<PlanChangeRecord> load(Collection<Long> ids, boolean onlyQueryMain, boolean needConvertEntry) {

        // Loads all requested headers in one query; ids with no stored record simply yield no
        // element in the result.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fpm_reportplan_adjust",
                ReportPlanAdjustProp.HEAD_SELECT_FIELDS, new QFilter[]{new QFilter("id", "in", ids)});

        // without onlyQueryMain the original report ids of the record are used
        return Arrays.stream(dynamicObjects)
                .map(dynamicObject -> this.getDynamicObjectData(dynamicObject, needConvertEntry, onlyQueryMain ? new Long[]{dynamicObject.getLong("mainreportid")} : null))
                .map(dynamicObjectData -> ConverterUtils.convert(PlanChangeRecord.class, dynamicObjectData))
                .collect(Collectors.toList());
    }

    @Override
    public List<PlanChangeRecord> load(PlanChangeReportQDTO qDto) {
        // Each non-null criterion adds one filter; when both reportPeriodId and reportPeriodIdList
        // are set, both filters are applied. With nothing set, no filter restricts the query.
        List<QFilter> qFilterList = new ArrayList<>(16);

        if (qDto.getBodySysId() != null) {
            qFilterList.add(new QFilter("bodysys", "=", qDto.getBodySysId()));
        }

        if (qDto.getReportPeriodId() != null) {
            qFilterList.add(new QFilter("reportperiod", "=", qDto.getReportPeriodId()));
        }

        if (!CollectionUtils.isEmpty(qDto.getReportPeriodIdList())) {
            qFilterList.add(new QFilter("reportperiod", "in", qDto.getReportPeriodIdList()));
        }

        if (qDto.getReportOrgId() != null) {
            qFilterList.add(new QFilter("reportorg", "=", qDto.getReportOrgId()));
        }

        // Only the id field is read here; full headers are loaded again by load(idSet), and
        // collecting into a set drops duplicate ids.
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_reportplan_adjust", "id", qFilterList.toArray(new QFilter[0]));

        Set<Long> idSet = Arrays
                .stream(ids)
                .map(item -> item.getLong("id")).collect(Collectors.toSet());
        // Uses the defaults: all original reports and converted entries.
        return this.load(idSet);
    }

    @Override
    public PlanChangeRecord load(Long id, Long reportId) {
        // The tags mark the three steps for tracing; try-with-resources closes the span even when
        // loading or converting throws.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(PlanChangeRepository.class.getSimpleName())) {
            span.addTag("PlanChangeRecord_load_step1");
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "fpm_reportplan_adjust",
                    ReportPlanAdjustProp.HEAD_SELECT_FIELDS);
            span.addTag("PlanChangeRecord_load_step2");
            // The single reportId replaces the record's originalreportids, so only that one report
            // is loaded and only its main entries are queried.
            DynamicObjectData dynamicObjectData = this.getDynamicObjectData(dynamicObject, true, reportId);
            span.addTag("PlanChangeRecord_load_step3");
            PlanChangeRecord planChangeRecord = ConverterUtils.convert(PlanChangeRecord.class, dynamicObjectData);
            return planChangeRecord;
        }
    }


    @Override
    public Long save(PlanChangeRecord changeRecord) {
        DynamicObject dynamicObject = ConverterUtils.convert(DynamicObject.class, changeRecord);
        OperationResult operationResult = TmcOperateServiceHelper.execOperate(
                "save",
                "fpm_reportplan_adjust",
                new DynamicObject[]{dynamicObject},
                OperateOption.create());
        List<Object> successPkIds = operationResult.getSuccessPkIds();

        // Returns 0L, not null, when no primary key came back (for example a failed save), so
        // callers must test for 0. Otherwise the first id is returned, which is the only submitted
        // object.
        Long id = CollectionUtils.isEmpty(successPkIds) ? 0L : (Long) successPkIds.get(0);
        return id;
    }

    private List<Report> getReportList(Long... reportIdArr) {
        // The set drops duplicate ids before the reports are loaded.
        Set<Long> reportIds = new HashSet<>(Arrays.asList(reportIdArr));
        // Template, period type, period members and company members are requested because the
        // trimming below and the converter read them.
        ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
        reportNeedPropDTO.setNeedTemplate(true);
        reportNeedPropDTO.setNeedReportPeriodType(true);
        reportNeedPropDTO.setNeedPeriodMember(true);
        reportNeedPropDTO.setNeedCompanyMember(true);
        List<Report> reportList = reportRepository.loadSimpleReport(reportIds, reportNeedPropDTO);

        //移除其他期间，只保留修改的日期类型期间
        for (Report report : reportList) {
            List<PeriodMember> periodMemberList = report.getPeriodMemberList();
            // Keeps only the first period member, e.g. [p1, p2, p3] becomes [p1]; empty or
            // single-element lists are left as they are. The singleton list is immutable, so later
            // add calls on it throw UnsupportedOperationException.
            if (CollectionUtils.isNotEmpty(periodMemberList) && periodMemberList.size() > 1) {
                report.setPeriodMemberList(Collections.singletonList(periodMemberList.get(0)));
            }
            ReportTemplate template = report.getTemplate();
            // Only the first PERIOD-type template dimension is trimmed, and the report's own
            // template object is modified in place.
            Optional<TemplateDim> first = template.getAllTemplateDim().stream()
                    .filter(templateDim -> templateDim.getDimType() == DimensionType.PERIOD).findFirst();
            if (first.isPresent()) {
                TemplateDim templateDim = first.get();
                List<Long> memberScope = templateDim.getMemberScope();
                if (CollectionUtils.isNotEmpty(memberScope) && memberScope.size() > 1) {
                    // Trims the member scope to its first member id, matching the single period
                    // member kept above.
                    templateDim.setMemberScope(Collections.singletonList(memberScope.get(0)));
                }
            }
        }
        return reportList;
    }

    /**
     * Gathers everything the converter needs into one DynamicObjectData: the header object, its
     * reports, the detail dimensions per report, the auxentry collection and, when
     * needConvertEntry is set, the entry DataSets.
     */
    private DynamicObjectData getDynamicObjectData(DynamicObject dynamicObject,
                                                   boolean needConvertEntry,
                                                   Long... reportIds) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("getDynamicObjectData")) {
            span.addTag("getDynamicObjectData_step1");
            ReportChangeConvertParam.ReportChangeQueryParamBuilder builder = ReportChangeConvertParam.builder();
            // Passing a literal null as the varargs gives a null array, which is how load(ids,
            // false, ...) reaches this branch. Here "101,102" would become [101, 102]; a
            // non-numeric part makes Long.valueOf throw NumberFormatException.
            if (Objects.isNull(reportIds) || reportIds.length == 0) {
                List<Long> reportIdList = Arrays.stream(dynamicObject.getString("originalreportids").split(","))
                        .map(Long::valueOf).collect(Collectors.toList());
                reportIds = reportIdList.toArray(new Long[0]);
            }

            span.addTag("getDynamicObjectData_step2");
            // Reports are loaded even when entries are not converted, because the builder always
            // needs them.
            List<Report> reportList = getReportList(reportIds);

            span.addTag("getDynamicObjectData_step3");
            Map<Long, List<Dimension>> detailDimensionMap = getDetailDimensionMap(reportList);

            Long recordId = (Long) dynamicObject.getPkValue();

            if (needConvertEntry) {
                // The main entries are limited to the resolved report ids, so a single-report load
                // only sees that report's rows.
                builder.adjustAmtInfoDataSet(getAdjustAmtInfoDataSet(recordId))
                        .mainJsonDetailDataSet(getMainJsonDetailDataSet(recordId, Arrays.asList(reportIds)));
            }

            builder.reports(reportList)
                    .detailDimensionMap(detailDimensionMap);
            span.addTag("getDynamicObjectData_step4");
            // needConvertEntry is passed along as well, so the data object knows whether the entry
            // DataSets were set on the parameter.
            DynamicObjectData dynamicObjectData = new DynamicObjectData(dynamicObject, builder.build(),
                    needConvertEntry, dynamicObject.getDynamicObjectCollection("auxentry"));
            return dynamicObjectData;
        }
    }

    /**
     * Groups the reports by system id, finds the detail plan field definitions of those systems,
     * converts them to detail dimensions, and maps each report id to its system's list. For
     * example, with R1 and R2 in system S1, R3 in S2, and definitions only for S1, the result is
     * {R1: dimsS1, R2: dimsS1}, and R3 has no entry.
     */
    private Map<Long, List<Dimension>> getDetailDimensionMap(List<Report> reports) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("getDetailDimensionMap")) {
            Map<Long, List<Report>> systemReportListMap = reports.stream()
                    .collect(Collectors.groupingBy(Report::getSystemId));

            span.addTag("getDetailDimensionMap_step1");
            // The first query reads only ids; the full objects are loaded next with the entity's
            // metadata so that DimensionPOConverter gets complete data.
            DynamicObjectCollection detailDimColl = QueryServiceHelper.query("fpm_detailplanfields",
                    "id",
                    new QFilter[]{
                            new QFilter("bodysys", "in", systemReportListMap.keySet())
                    });
            if (CollectionUtils.isEmpty(detailDimColl)) {
                // With no definitions for any system, every caller gets an immutable empty map.
                return Collections.emptyMap();
            }
            span.addTag("getDetailDimensionMap_step2");
            List<Object> detailIdList = detailDimColl.stream()
                    .map(e -> e.get("id"))
                    .collect(Collectors.toList());
            DynamicObject[] detailDimPO = TmcDataServiceHelper.load(detailIdList.toArray(),
                    MetadataServiceHelper.getDataEntityType("fpm_detailplanfields"));

            List<Dimension> dimensionList = DimensionPOConverter.convertToDetailDimension(detailDimPO);
            Map<Long, List<Dimension>> systemDetailFieldListMap = dimensionList.stream()
                    .collect(Collectors.groupingBy(Dimension::getSystemId));
            span.addTag("getDetailDimensionMap_step3");
            // Reports of the same system share one dimension list instance; computeIfAbsent keeps
            // the first value if a report id recurs.
            Map<Long, List<Dimension>> map = new HashMap<>(reports.size());
            for (Map.Entry<Long, List<Dimension>> entry : systemDetailFieldListMap.entrySet()) {
                Long systemId = entry.getKey();
                List<Report> reportList = systemReportListMap.getOrDefault(systemId, Collections.emptyList());
                for (Report report : reportList) {
                    map.computeIfAbsent(report.getId(), (key) -> entry.getValue());
                }
            }
            return map;
        }
    }

    /**
     * Reads the main entry rows of the record that belong to the given original reports, then
     * reads the detail rows whose detail_maindimdataid points to those rows. It joins them on the
     * main entry id and returns the joined DataSet open; both source DataSets are closed here.
     */
    private DataSet getMainJsonDetailDataSet(Long recordId, List<Long> reportIds) {
        QFilter qFilter = new QFilter("id", "=", recordId)
                .and(new QFilter(String.join(".", "main_entryentity", "main_originalreportid"), "in", reportIds));

        // Adds the header id to the selected fields, and each field is prefixed with the entry
        // name, e.g. "main_entryentity.id".
        Set<String> fieldSet = new HashSet<>(ReportPlanAdjustProp.SELECT_MAIN_ENTRY_FIELDS);
        fieldSet.add("id");

        DataSet mainEntryDataSet = QueryServiceHelper.queryDataSet("reportAdjust.queryMainData",
                "fpm_reportplan_adjust",
                fieldSet.stream()
                        .map(field -> String.join(".", "main_entryentity", field))
                        .collect(Collectors.joining(",")),
                new QFilter[]{qFilter}, "");

        String mainIdProp = String.join(".", "main_entryentity", "id");
        // Iterates over a copy so that mainEntryDataSet stays unread for the join below.
        DataSet mainEntryIdDS = mainEntryDataSet.copy().select(mainIdProp);

        Set<Long> mainEntryIds = new HashSet<>(128);
        while (mainEntryIdDS.hasNext()) {
            Row next = mainEntryIdDS.next();
            Long mainId = next.getLong(mainIdProp);
            mainEntryIds.add(mainId);
        }

        String mainDataEntryId = String.join(".", "detail_entryentity", "detail_maindimdataid");
        // Detail rows are filtered only by the collected main entry ids, so no other detail rows
        // reach the join.
        DataSet detailEntryDataSet = QueryServiceHelper.queryDataSet("reportAdjust.queryDetailData",
                "fpm_reportplan_adjust",
                ReportPlanAdjustProp.SELECT_DETAIL_ENTRY_FIELDS.stream()
                        .map(name -> String.join(".", "detail_entryentity", name))
                        .collect(Collectors.joining(",")),
                new QFilter[]{new QFilter(mainDataEntryId, "in", mainEntryIds)}, "");

        // Keeps every selected column of both sides in the joined result.
        DataSet dataSet = mainEntryDataSet.join(detailEntryDataSet)
                .on(mainIdProp, mainDataEntryId)
                .select(DataSetUtil.getSelectFields(mainEntryDataSet).split(","),
                        DataSetUtil.getSelectFields(detailEntryDataSet).split(",")
                )
                .finish();
        // Closes the two source DataSets once the join has finished.
        DataSetUtil.closeDataSet(mainEntryDataSet, detailEntryDataSet);

        return dataSet;
    }

    /**
     * Selects the header id plus the adjust_entryentity fields of one record and returns the
     * DataSet open for the converter to read.
     */
    private DataSet getAdjustAmtInfoDataSet(Long recordId) {
        QFilter qFilter = new QFilter("id", "=", recordId);

        DataSet adjustAmtInfoDataSet = QueryServiceHelper.queryDataSet("reportAdjust.queryAdjustAmtInfoData",
                "fpm_reportplan_adjust",
                "id,"
                        + ReportPlanAdjustProp.SELECT_ADJUST_ENTRY_FIELDS.stream()
                        .map(field -> String.join(".", "adjust_entryentity", field))
                        .collect(Collectors.joining(",")),
                new QFilter[]{qFilter}, "");
        return adjustAmtInfoDataSet;
    }

}
