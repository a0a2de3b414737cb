/*
 * Turns one adjust-report data row (a Row plus per-report template and detail-dimension maps) into
 * a ReportChangeData. Amounts and flags are read from main_entryentity columns. Main and then
 * detail dimensions are appended as two parallel lists, one of template dimensions and one of
 * values. fillMainDimensionData must run first because only it creates those lists when they are
 * absent. Both fill steps look up the template by the original report id, so that id must be set
 * before them. Custom main dimensions go through dealCustomMember, and the final dimension count
 * against the template decides the auxiliary flag.
 */
package kd.tmc.fpm.business.mvc.converter.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.constant.ReportConstant;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportRowData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.service.dimension.impl.CustomDimSeqServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class ReportChangeDataConverter implements IConverter<ReportChangeData, ReportRowData> {

    @Override
    public ReportChangeData convert(ReportRowData rowData) {
        Row row = rowData.getRow();
        ReportChangeData reportChangeData = new ReportChangeData();
        // Columns are addressed as entry.field, and the original report id read here keys the
        // template map used by both fill steps and the auxiliary check, so it must come before
        // them.
        reportChangeData.setId(row.getLong(getEntryEntireFieldName("main_entryentity", "id")));
        reportChangeData.setOriginalReportId(row.getLong(getEntryEntireFieldName("main_entryentity", "main_originalreportid")));
        reportChangeData.setReportId(row.getLong(getEntryEntireFieldName("main_entryentity", "main_originalreportid")));
        reportChangeData.setOriginalReportDataId(row.getLong(getEntryEntireFieldName("main_entryentity", "main_originalreportdataid")));
        // Main dimensions are filled before detail ones, which creates the dimension lists and
        // puts main entries ahead of detail entries in them.
        fillMainDimensionData(reportChangeData, rowData);
        reportChangeData.setPlanAmt(row.getBigDecimal(getEntryEntireFieldName("main_entryentity", "main_planamt")));
        reportChangeData.setOriginalPlanAmt(row.getBigDecimal(getEntryEntireFieldName("main_entryentity", "main_originalplanamt")));
        reportChangeData.setLockAmt(row.getBigDecimal(getEntryEntireFieldName("main_entryentity", "main_lockamt")));
        reportChangeData.setActAmt(row.getBigDecimal(getEntryEntireFieldName("main_entryentity", "main_realamt")));
        reportChangeData.setCurrentAdjustAmt(row.getBigDecimal(getEntryEntireFieldName("main_entryentity", "main_currentadjustamt")));
        reportChangeData.setAdjustedPlanAmt(row.getBigDecimal(getEntryEntireFieldName("main_entryentity", "main_adjustedplanamt")));
        reportChangeData.setRow(row.getInteger(getEntryEntireFieldName("main_entryentity", "main_origindatarow")));
        reportChangeData.setCol(row.getInteger(getEntryEntireFieldName("main_entryentity", "main_origindatacol")));
        reportChangeData.setEffectFlag(row.getBoolean(getEntryEntireFieldName("main_entryentity", "main_effectflag")));
        reportChangeData.setReportPeriodId(row.getLong(getEntryEntireFieldName("main_entryentity", "main_reportperiod")));
        reportChangeData.setMainTable(row.getBoolean(getEntryEntireFieldName("main_entryentity", "main_maintable")));
        reportChangeData.setAmountUnit(AmountUnit.getByNumber(row.getString(getEntryEntireFieldName("main_entryentity", "main_amountunit"))));
        reportChangeData.setRemark(row.getString(getEntryEntireFieldName("detail_entryentity", "detail_remark")));
        fillDetailDimensionData(reportChangeData, rowData);
        // 维度少于模板维度(不含计划金额)时标记为辅助信息
        ReportTemplate reportTemplate = rowData.getReportTemplateMap().get(reportChangeData.getOriginalReportId());
        // Plan amount is left out of the template count. For example, a template with six
        // dimensions, one of them plan amount, needs five collected dimensions, and a row that
        // yielded only four is flagged auxiliary.
        List<TemplateDim> tplDimList = reportTemplate.getAllTemplateDim().stream()
                .filter(item -> item.getDetailDimType() != DetailDimType.PLAN_AMOUNT)
                .collect(Collectors.toList());
        if (reportChangeData.getDimList().size() < tplDimList.size()) {
            reportChangeData.setAuxiliaryInfo(true);
        } else {
            reportChangeData.setAuxiliaryInfo(false);
        }
        return reportChangeData;
    }

    /**
     * Builds the qualified column name, e.g. ("main_entryentity", "id") gives
     * "main_entryentity.id".
     */
    private static String getEntryEntireFieldName(String entryName, String fieldName) {
        return String.join(".", entryName, fieldName);
    }

    /**
     * 填充明细维度字段
     */
    private void fillDetailDimensionData(ReportChangeData reportChangeData, ReportRowData rowData) {
        // 维度字段添加的集合
        List<TemplateDim> dimList = reportChangeData.getDimList();
        // Appends to the lists created in fillMainDimensionData, so it relies on that method
        // having run first.
        List<Object> dimValueList = reportChangeData.getDimValList();
        // 获取汇报表原本维度字段
        List<Dimension> detailDimList = rowData.getDetailDimMap().getOrDefault(reportChangeData.getOriginalReportId(), Collections.emptyList());
        Row row = rowData.getRow();
        ReportTemplate reportTemplate = rowData.getReportTemplateMap().get(reportChangeData.getOriginalReportId());
        // Each mapped detail type number is kept only if the template has a detail dimension of
        // that type. Entries follow the mapping's iteration order, and a null value is still
        // appended, unlike in the main-dimension pass.
        for (Map.Entry<String, String> entry : ReportConstant.DETAIL_DIM_ENTRY_ENTIRE_NAME_MAPPING_MAP.entrySet()) {
            String detailNumber = entry.getKey();
            String fieldName = entry.getValue();
            Object value = row.get(fieldName);
            List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
            Optional<TemplateDim> dimOptional = allTemplateDim.stream()
                            .filter(Objects::nonNull)
                            .filter(o -> o.getDimType() == DimensionType.DETAILDIM && o.getDetailDimType().getNumber().equals(detailNumber))
                            .findAny();
            if (!dimOptional.isPresent()) {
                continue;
            }
            TemplateDim templateDim = dimOptional.get();
            // get() throws when the report's detail dimension list holds no dimension with the
            // template dimension's id, so that list must cover every detail dimension the template
            // uses.
            Dimension dimension = detailDimList.stream()
                    .filter(item -> Objects.equals(item.getId(), templateDim.getDimensionId()))
                    .findFirst().get();
            MemberType memberType = dimension.getMemberType();
            // Extra-code values arrive as strings and are typed by the dimension's member type. A
            // date member is read as epoch milliseconds into a Date, and a base-data member
            // becomes a Long id ("42" gives 42L). Null, blank or other member types keep the raw
            // value.
            if (DetailDimType.isExtraCode(detailNumber) && value != null && !StringUtils.isEmpty(value.toString())) {
                if (MemberType.DATE == memberType) {
                    value = new Date(Long.parseLong(value.toString()));
                } else if (MemberType.BASE_DATA == memberType) {
                    value = Long.valueOf(value.toString());
                }
            }
            dimList.add(templateDim);
            dimValueList.add(value);
        }
    }


    /**
     * 填充主维度字段
     */
    private void fillMainDimensionData(ReportChangeData reportChangeData, ReportRowData rowData) {
        // Only the dimension list is checked. When it is null both lists are set through
        // getFilterNull, which keeps a value list that already exists.
        if (Objects.isNull(reportChangeData.getDimList())) {
            reportChangeData.setDimList(getFilterNull(reportChangeData.getDimList()));
            reportChangeData.setDimValList(getFilterNull(reportChangeData.getDimValList()));
        }
        // 维度字段添加的集合
        List<TemplateDim> dimList = reportChangeData.getDimList();
        List<Object> dimValueList = reportChangeData.getDimValList();
        Row row = rowData.getRow();
        Long originalReportId = reportChangeData.getOriginalReportId();
        ReportTemplate reportTemplate = rowData.getReportTemplateMap().get(originalReportId);
        // Non-detail template dimensions grouped by dimension type number; dealCustomMember reads
        // only the custom group.
        Map<String, List<TemplateDim>> templateMainDimMap = reportTemplate.getAllTemplateDim().stream()
                .filter(item -> item.getDimType() != DimensionType.DETAILDIM)
                .filter(Objects::nonNull).collect(Collectors.groupingBy(o -> o.getDimType().getNumber()));
        for (Map.Entry<String, String> entry : ReportConstant.MAIN_DIM_ENTRY_ENTIRE_NAME_MAPPING_MAP.entrySet()) {
            // Custom dimensions are consumed wholly by dealCustomMember. For every other type, an
            // empty value or a type missing from the template adds nothing.
            if (dealCustomMember(row, dimList, templateMainDimMap, dimValueList, reportTemplate, entry)) continue;
            String dimensionNumber = entry.getKey();
            String fieldName = entry.getValue();
            Object value = row.get(fieldName);
            if (EmptyUtil.isEmpty(value)) continue;
            Optional<TemplateDim> dimOptional = reportTemplate.getAllTemplateDim().stream()
                    .filter(Objects::nonNull)
                    .filter(o -> o.getDimType().getNumber().equals(dimensionNumber))
                    .findAny();
            if (!dimOptional.isPresent()) {
                continue;
            }
            dimList.add(dimOptional.get());
            dimValueList.add(value);
        }
    }

    /**
     * Handles only the mapping entry whose key is the custom type number and returns true for it,
     * so the caller skips generic handling; any other entry returns false with nothing added. That
     * entry's value is a comma-separated list of qualified columns, each read separately.
     */
    private static boolean dealCustomMember(Row rowData, List<TemplateDim> dimList, Map<String, List<TemplateDim>> templateDimMap, List<Object> dimValList, ReportTemplate reportTemplate, Map.Entry<String, String> mainDimEntry) {
        // 自定义维度
        if (DimensionType.CUSTOM.getNumber().equals(mainDimEntry.getKey())) {
            String widgetSignStr = mainDimEntry.getValue();
            String[] widgetSigns = widgetSignStr.split(",");
            List<TemplateDim> templateDimList = templateDimMap.get(mainDimEntry.getKey());
            for (String widgetSign : widgetSigns) {
                Object value = rowData.get(widgetSign);
                // By operator precedence this reads (null or 0L) and FIXED, or null. A null value
                // is always skipped, while 0L is skipped only for fixed templates and kept for
                // other template types.
                if ((value == null || value.equals(0L)) && TemplateType.FIXED == reportTemplate.getTemplateType() || Objects.isNull(value)) {
                    continue;
                }
                if (CollectionUtils.isEmpty(templateDimList)) {
                    continue;
                }
                TemplateDim templateDim = null;
                if (!CollectionUtils.isEmpty(templateDimList)) {
                    templateDim = templateDimList.get(0);
                }
                if (templateDim == null) {
                    continue;
                }
                String[] properties = widgetSign.split("\\.");
                // The field part after the dot gives the custom property's sequence index. The
                // body system's sequence map turns that index into a dimension id, and the map is
                // loaded again for each column.
                Integer adjustReportCustomPropertyIndex = CustomDimSeqServiceImpl.adjustReportCustomProperty2SeqMap.get(properties[1]);
                ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
                Long systemId = rowData.getLong(getEntryEntireFieldName("main_entryentity", "main_bodysys"));
                Map<Integer, Long> seqCustomDimMap = iCustomDimSeqService.loadSeqCustomDimMap(systemId);
                Long dimId = seqCustomDimMap.get(adjustReportCustomPropertyIndex);
                // Only template custom dimensions with that id are added, and contains() stops one
                // dimension being added twice when several columns resolve to it.
                for (TemplateDim dim : templateDimList) {
                    if (dimList.contains(dim) || !Objects.equals(dimId, dim.getDimensionId())) continue;
                    dimList.add(dim);
                    dimValList.add(value);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the list itself when present, otherwise a new small ArrayList.
     */
    private <T> List<T> getFilterNull(List<T> list) {
        return Objects.isNull(list) ? new ArrayList<>(2) : list;
    }
}
