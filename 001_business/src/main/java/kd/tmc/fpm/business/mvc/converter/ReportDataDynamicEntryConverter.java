/*
 * Writes one ReportData into an existing entry row, which is either a main-dimension row or a
 * detail row. The constructor picks the mode once from the row's entity type name. For
 * maindimentry rows, convert then fills amounts and non-detail dimensions; for other rows, it
 * fills the link id, remark and detail dimensions. Dimension property names come from
 * ReportPoConverter.TYPE_MAPPING_MAP, and custom dimensions are placed through the system's
 * storage sequence.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.StringUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.EntryReportData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.service.dimension.impl.CustomDimSeqServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 将方案报表数据填充到分录DynamicObject对象
 */
public class ReportDataDynamicEntryConverter implements IConverter<DynamicObject, EntryReportData> {

    /**
     * Target row, written in place and returned by convert.
     */
    private DynamicObject entryDy;
    /**
     * True only when entryDy belongs to the maindimentry entity.
     */
    private boolean mainEntry;

    public ReportDataDynamicEntryConverter() {
    }

    public ReportDataDynamicEntryConverter(DynamicObject entryDy) {
        this.entryDy = entryDy;
        this.mainEntry = Objects.equals(entryDy.getDataEntityType().getName(), "maindimentry");
    }

    @Override
    public DynamicObject convert(EntryReportData entryReportData) {
        ReportData reportData = entryReportData.getReportData();
        if (mainEntry) {
            // The system id is also copied onto the report data so fillCustomDimVal can find the
            // system's custom dimension layout.
            entryDy.set("system", entryReportData.getSystemId());
            reportData.setSystemId(entryReportData.getSystemId());
            convertMainEntry(reportData);
            return entryDy;
        }

        convertDetailEntry(reportData);
        return this.entryDy;
    }

    private void convertMainEntry(ReportData reportData) {
        entryDy.set("id", reportData.getId());
        entryDy.set("orgplanamt", reportData.getOriginalPlanAmt());
        entryDy.set("reportplanamt", reportData.getReportPlanAmt());
        entryDy.set("planreferenceamt", reportData.getPlanReferenceAmt());
        entryDy.set("planamt", reportData.getPlanAmt());
        entryDy.set("realamt", reportData.getActAmt());
        entryDy.set("lockamt", reportData.getLockAmt());
        entryDy.set("version", reportData.getVersion());
        entryDy.set("origindatarow", reportData.getRow());
        entryDy.set("origindatacol", reportData.getCol());
        entryDy.set("effectflag", reportData.isEffectFlag());
        entryDy.set("offsetamt", reportData.getOffsetAmt());
        entryDy.set("entryreportperiod", reportData.getReportPeriodId());
        entryDy.set("maintable", reportData.isMainTable() ? "1" : "0");
        entryDy.set("amountunit", Objects.isNull(reportData.getAmountUnit()) ? "" : reportData.getAmountUnit().getNumber());
        // smartgelflag is only ever set to true here; an empty source list leaves its current
        // value unchanged.
        if (CollectionUtils.isNotEmpty(reportData.getSourceIdList())) {
            entryDy.set("smartgelflag", Boolean.TRUE);
        }
        processMainDim(reportData);
    }

    /**
     * Metric and detail dimensions are skipped. Custom dimensions go through fillCustomDimVal,
     * other types go to their mapped property, and unmapped types are ignored.
     */
    private void processMainDim(ReportData reportData) {
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();

        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            DimensionType dimType = templateDim.getDimType();

            if (dimType.isMetric() || dimType.isDetailDim()) {
                continue;
            }
            Object value = dimValList.get(i);
            if (dimType.isCustomDim()) {
                fillCustomDimVal(value, templateDim, reportData.getSystemId());
            } else {
                String entrySignByDimType = getEntrySignByDimType(dimType.getNumber());
                if (!StringUtils.isEmpty(entrySignByDimType)) {
                    entryDy.set(entrySignByDimType, value);
                }
            }
        }
    }

    /**
     * One lookup serves both dimension type numbers and detail dimension type numbers.
     */
    private static String getEntrySignByDimType(String number) {
        return ReportPoConverter.TYPE_MAPPING_MAP.get(number);
    }

    /**
     * Unlike the adjust record, the report row stores a custom dimension as an fpm_member object
     * carrying only the id taken from value. The property is chosen by
     * seq2ReportCustomPropertyMap.
     */
    private void fillCustomDimVal(Object value, TemplateDim templateDim, Long systemId) {
        if (EmptyUtil.isEmpty(systemId)) {
            throw new KDBizException(ResManager.loadKDString("填充自定义维度时缺少体系ID",
                    "ReportDataDynamicEntryConverter_0", "tmc-fpm-business"));
        }

        ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
        Map<Long, Integer> customDimSeqMap = iCustomDimSeqService.loadCustomDimSeqMap(systemId);
        Integer storeSeq = customDimSeqMap.get(templateDim.getDimensionId());
        String storeProperty = CustomDimSeqServiceImpl.seq2ReportCustomPropertyMap.get(storeSeq);
        DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_member");
        dynamicObject.set("id", value);
        entryDy.set(storeProperty, dynamicObject);
    }

    private void convertDetailEntry(ReportData reportData) {
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();
        // maindimdataid ties this detail row to the main row with the same report data id.
        entryDy.set("maindimdataid", reportData.getId());
        entryDy.set("remark", reportData.getRemark());
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            DimensionType dimType = templateDim.getDimType();
            if (!dimType.isDetailDim()) {
                continue;
            }
            DetailDimType detailDimType = templateDim.getDetailDimType();
            String entrySignByDimType = getEntrySignByDimType(detailDimType.getNumber());
            if (EmptyUtil.isEmpty(entrySignByDimType)) {
                continue;
            }

            Object value = dimValList.get(i);
            if (detailDimType.isExtraField()) {
                fillExtraField(value, entrySignByDimType);
            } else {
                entryDy.set(entrySignByDimType, value);
            }
        }
    }

    /**
     * Date values in extra fields are stored as epoch milliseconds; any other value is written as
     * is.
     */
    private void fillExtraField(Object value, String entrySignByDimType) {
        if (value instanceof Date) {
            value = ((Date) value).getTime();
        }
        entryDy.set(entrySignByDimType, value);
    }
}
