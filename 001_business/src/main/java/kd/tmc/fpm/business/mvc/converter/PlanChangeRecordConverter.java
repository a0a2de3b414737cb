/*
 * Builds a PlanChangeRecord domain object from a stored change bill held in a DynamicObjectData.
 * convert copies the header fields first. Then, only when entry conversion is requested, it fills
 * the change reports and the adjustment amount list from DataSets carried in the
 * ReportChangeConvertParam. The header must come first because each new PlanChangeReport copies
 * the record's status and report period. Both DataSets are read through once and closed after
 * their loops finish.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.domain.enums.AdjustType;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.report.AdjustAmtInfo;
import kd.tmc.fpm.business.domain.model.report.DynamicObjectData;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeConvertParam;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportRowData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.mvc.converter.control.factory.ConverterFactory;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.utils.DataSetUtil;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

public class PlanChangeRecordConverter implements IConverter<PlanChangeRecord, DynamicObjectData> {

    @Override
    public PlanChangeRecord convert(DynamicObjectData dynamicObjectData) {
        // The trace span covers the whole conversion and is closed by try-with-resources,
        // including when a field read throws.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("PlanChangeRecordConverter");) {
            span.addTag("base information tag.");
            PlanChangeRecord planChangeRecord = new PlanChangeRecord();
            DynamicObject               dynamicObject = dynamicObjectData.getDynamicObject();
            planChangeRecord.setId(dynamicObject.getLong("id"));
            planChangeRecord.setNumber(dynamicObject.getString("billno"));
            planChangeRecord.setCreatorId(dynamicObject.getString("creator"));
            planChangeRecord.setStatus(ITypeEnum.getByNumber(dynamicObject.getString("billstatus"), BillStatus.class));
            // These four reference fields are dereferenced directly, so each must be filled on the
            // stored bill for conversion to succeed.
            planChangeRecord.setSystemId((Long) dynamicObject.getDynamicObject("bodysys").getPkValue());
            planChangeRecord.setReportOrg((Long) dynamicObject.getDynamicObject("reportorg").getPkValue());
            planChangeRecord.setReportType((Long) dynamicObject.getDynamicObject("reporttype").getPkValue());
            planChangeRecord.setReportPeriod((Long) dynamicObject.getDynamicObject("reportperiod").getPkValue());
            String reportIds = dynamicObject.getString("originalreportids");
            // The stored ids are a comma-separated string, e.g. "101,102" gives [101, 102]. A null
            // or empty string gives an empty list, and a non-numeric part throws
            // NumberFormatException.
            final List<Long> originalReportIdList = StringUtils.isEmpty(reportIds) ?
                    Collections.emptyList() :
                    Arrays.stream(reportIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
            planChangeRecord.setOriginalReportIdList(originalReportIdList);
            planChangeRecord.setAdjustType(ITypeEnum.getByNumber(dynamicObject.getString("adjusttype"), AdjustType.class));
            planChangeRecord.setApplyDate(dynamicObject.getDate("applydate"));
            planChangeRecord.setMainReportId(dynamicObject.getLong("mainreportid"));
            planChangeRecord.setPageDimensionType1(dynamicObject.getString("pagedimensiontype1"));
            planChangeRecord.setPageDimensionType2(dynamicObject.getString("pagedimensiontype2"));
            // Without this flag the change report list and the adjustment amount list are left as
            // the new record has them.
            if (dynamicObjectData.isNeedConvertEntry()) {
                span.addTag("populateReportChangeData");
                // This must run after the status and report period setters above, since
                // getNewPlanChangeReport copies both into each change report.
                populateReportChangeData(planChangeRecord, dynamicObjectData);
                span.addTag("populateReportAdjustAmtInfo");
                populateReportAdjustAmtInfo(planChangeRecord, dynamicObjectData);
            }
            return planChangeRecord;
        }
    }

    /**
     * 聚合调整金额信息
     *
     * @param planChangeRecord 变更记录
     * @param dynamicObjectData dy
     */
    private void populateReportAdjustAmtInfo(PlanChangeRecord planChangeRecord, DynamicObjectData dynamicObjectData) {
        // The list is replaced before the null check, so a missing DataSet still leaves an empty
        // list rather than none.
        planChangeRecord.setAdjustAmtInfoList(new ArrayList<>(128));
        DataSet adjustAmtInfoDataSet = dynamicObjectData.getReportChangeConvertParam().getAdjustAmtInfoDataSet();
        if (Objects.isNull(adjustAmtInfoDataSet)) {
            return;
        }
        while (adjustAmtInfoDataSet.hasNext()) {
            Row row = adjustAmtInfoDataSet.next();
            AdjustAmtInfo adjustAmtInfo = ConverterUtils.convert(AdjustAmtInfo.class, row);
            // Rows that ConverterUtils cannot map to an AdjustAmtInfo are skipped rather than
            // added as nulls.
            if (Objects.isNull(adjustAmtInfo)) {
                continue;
            }
            planChangeRecord.getAdjustAmtInfoList().add(adjustAmtInfo);
        }
        DataSetUtil.closeDataSet(adjustAmtInfoDataSet);
    }

    /**
     * 聚合变更报表数据
     *
     * @param planChangeRecord  变更记录
     * @param dynamicObjectData dy
     */
    private void populateReportChangeData(PlanChangeRecord planChangeRecord, DynamicObjectData dynamicObjectData) {
        ReportChangeConvertParam reportChangeConvertParam = dynamicObjectData.getReportChangeConvertParam();
        DataSet mainJsonDetailDataSet = reportChangeConvertParam.getMainJsonDetailDataSet();
        // With no detail DataSet the method returns before any change report is created, even if
        // reports were supplied.
        if (Objects.isNull(mainJsonDetailDataSet)) {
            return;
        }
        List<Report> reports = reportChangeConvertParam.getReports();
        // Appends one PlanChangeReport per original report to the record. The lookup map below is
        // built from that list, so this call must come first.
        initChangeReportForRecord(planChangeRecord, reports);
        Map<Long, List<Dimension>> detailDimensionMap = reportChangeConvertParam.getDetailDimensionMap();
        // The merge function keeps the first report's template when two reports share an id.
        // planChangeReportMap below does the same for change reports.
        Map<Long, ReportTemplate> reportTemplateMap   = reports.stream().collect(Collectors
                .toMap(report -> report.getId(), report -> report.getTemplate(), (a, b) -> a));
        Map<Long, PlanChangeReport> planChangeReportMap = planChangeRecord.getChangeReportList().stream()
                .collect(Collectors.toMap(PlanChangeReport::getReportId, Function.identity(), (a, b) -> a));

        //填充辅助维度数据
        DynamicObjectCollection auxCollection = dynamicObjectData.getAuxEntry();
        // Maps report data id to (auxiliary base data type id to content). A later aux entry with
        // the same type overwrites the earlier one. For example, entries (7, type 3, "A") and (7,
        // type 3, "B") leave {7: {3: "B"}}.
        Map<Long, Map<Long, String>> reportDataAuxMap = new HashMap<>();
        if(!CollectionUtils.isEmpty(auxCollection)){
            for(DynamicObject auxDO:auxCollection){
                long reportDataId = auxDO.getLong("aux_reportdataid");
                if(reportDataAuxMap.containsKey(reportDataId)){
                    reportDataAuxMap.get(reportDataId).put(auxDO.getLong("aux_bdtype.id"),auxDO.getString("aux_content"));
                }else{
                    Map<Long,String> auxValMap = new HashMap<>();
                    auxValMap.put(auxDO.getLong("aux_bdtype.id"),auxDO.getString("aux_content"));
                    reportDataAuxMap.put(reportDataId,auxValMap);
                }
            }
        }
        IConverter<ReportChangeData, ReportRowData> converter = ConverterFactory.getIConverter(ReportChangeData.class, ReportRowData.class);
        while (mainJsonDetailDataSet.hasNext()) {
            Row row = mainJsonDetailDataSet.next();
            // Each row is wrapped with the template and dimension maps so the ReportChangeData
            // converter can resolve it.
            ReportRowData rowData = new ReportRowData(row, reportTemplateMap, detailDimensionMap);
            ReportChangeData changeData = converter.convert(rowData);
            // Auxiliary values are matched by the change data's own id against aux_reportdataid.
            // Rows with no match keep whatever map the converter set.
            if(reportDataAuxMap.containsKey(changeData.getId())){
                changeData.setAuxiliaryValMap(reportDataAuxMap.get(changeData.getId()));
            }
            Long originalReportId = changeData.getOriginalReportId();
            PlanChangeReport changeReport = planChangeReportMap.get(originalReportId);
            // Rows whose original report id is not among the loaded reports are dropped, not
            // collected anywhere.
            if (Objects.isNull(changeReport)) {
                continue;
            }
            changeReport.getReportDataList().add(changeData);
        }
        DataSetUtil.closeDataSet(mainJsonDetailDataSet);
    }


    /**
     * 初始化变更单对原始报表的引用data
     *
     * @param planChangeRecord  变更记录
     * @param reports 原始报表
     */
    private void initChangeReportForRecord(PlanChangeRecord planChangeRecord, List<Report> reports) {
        reports.stream().forEach(report -> planChangeRecord.getChangeReportList().add(getNewPlanChangeReport(report, planChangeRecord)));
    }

    /**
     * The period id comes from the record rather than the report. A null period member list
     * becomes an empty list, so callers can iterate without a null check.
     */
    private PlanChangeReport getNewPlanChangeReport(Report report, PlanChangeRecord planChangeRecord) {
        PlanChangeReport planChangeReport = new PlanChangeReport();
        planChangeReport.setTemplate(report.getTemplate());
        planChangeReport.setRecordBillStatus(planChangeRecord.getStatus());
        planChangeReport.setReportId(report.getId());
        planChangeReport.setReportPeriodType(report.getReportPeriodType());
        planChangeReport.setReportPeriodId(planChangeRecord.getReportPeriod());
        planChangeReport.setPeriodMemberList(Objects.isNull(report.getPeriodMemberList()) ?
                Collections.emptyList() : report.getPeriodMemberList());
        return planChangeReport;
    }

}
