/*
 * Builds a single "maindimentry" row of a new "fpm_report" object from one MainEntryReportData.
 * fillMainEntry copies amounts, flags, period and source ids. After that, each template dimension
 * is paired by index with its value. Metric and detail dimensions are skipped. Custom dimensions
 * are written to a property chosen from their storage sequence for the report's system. Every
 * other type goes to the "<sign>_id" field, where the sign comes from
 * ReportPoConverter.TYPE_MAPPING_MAP. The method returns the entry row, not the parent report.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.StringUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.sumplan.MainEntryReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.service.dimension.impl.CustomDimSeqServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.helper.StringHelper;

/**
 * description: 主子分录模型对象 -> 动态对象（明细数据）
 *
 */
public class MainEntryReportDataDynamicConverter implements IConverter<DynamicObject, MainEntryReportData> {

    /**
     * A null model gives null. Otherwise every call creates its own new report object.
     */
    @Override
    public DynamicObject convert(MainEntryReportData reportData) {
        if (Objects.isNull(reportData)) {
            return null;
        }
        DynamicObject mainDimEntry = getDynamicObject();
        // 填充分录
        fillEntry(mainDimEntry, reportData);
        return mainDimEntry;
    }

    /**
     * 填充数据
     */
    private void fillEntry(DynamicObject mainEntry, MainEntryReportData reportData) {
        // 主分录填充
        this.fillMainEntry(mainEntry, reportData);
        // 所有要填充到报表中的维度
        List<TemplateDim> dimList = reportData.getDimList();
        // 对应的维度值
        List<Object> dimValList = reportData.getDimValList();

        // dimList and dimValList are matched by position. dimValList must have at least as many
        // items as dimList, or get(i) throws IndexOutOfBoundsException.
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            Object value = dimValList.get(i);
            DimensionType dimType = templateDim.getDimType();
            // 指标维和明细维不填充
            if (DimensionType.METRIC.getNumber().equals(dimType.getNumber()) ||
                    Objects.equals(DimensionType.DETAILDIM.getNumber(), dimType.getNumber())) {
                // Metric and detail dimensions are never written to the row.
                continue;
            }
            // 自定义维度
            if (DimensionType.CUSTOM.getNumber().equals(dimType.getNumber())) {
                // The system id is needed here because custom dimension storage slots are looked
                // up per system.
                fillCustomDimVal(mainEntry, value, templateDim, reportData.getSystemId());
            } else {
                // 动态设置分录名称值
                String entrySignByDimType = getEntrySignByDimType(dimType.getNumber());
                // A dimension type with no mapping is skipped silently, so its value is lost
                // rather than raising an error.
                if (StringUtils.isEmpty(entrySignByDimType)) {
                    continue;
                }
                // For a mapped sign s, the value is written to the property "s_id".
                mainEntry.set(String.join("_", entrySignByDimType, "id"), value);
            }
        }
    }

    /**
     * 填充自定义维度维值
     */
    private void fillCustomDimVal(DynamicObject entryDy, Object value, TemplateDim templateDim, Long systemId) {
        // A missing system id stops the whole conversion with a business exception, because the
        // storage slot cannot be found without it.
        if (EmptyUtil.isEmpty(systemId)) {
            // 填充自定义维度时缺少体系ID
            throw new KDBizException(ResManager.loadKDString("填充自定义维度时缺少体系ID", "ReportDataDynamicEntryConverter_0", "tmc-fpm-business", new Object[0]));
        }

        ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
        // 查询自定义维度维值存储序号
        Map<Long, Integer> customDimSeqMap = iCustomDimSeqService.loadCustomDimSeqMap(systemId);
        Integer storeSeq = customDimSeqMap.get(templateDim.getDimensionId());
        // 获取对应的属性名
        String storeProperty = CustomDimSeqServiceImpl.seq2ReportCustomPropertyMap.get(storeSeq);
        // 创建对应的成员对象
        DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_member");
        dynamicObject.set("id", value);
        entryDy.set(storeProperty, dynamicObject);
    }

    /**
     * 根据Dim维度类型编码获取对应分录的编码名称
     */
    private static String getEntrySignByDimType(String number) {
        return ReportPoConverter.TYPE_MAPPING_MAP.get(number);
    }

    /**
     * 填充主分录
     */
    private void fillMainEntry(DynamicObject mainEntry, MainEntryReportData reportData) {
        // Copies the row's own fields, starting with the id and the system reference.
        mainEntry.set("id", reportData.getId());
        mainEntry.set(String.join("_", "system", "id"), reportData.getSystemId());
        // 添加数据
        mainEntry.set("orgplanamt", reportData.getOriginalPlanAmt());
        mainEntry.set("reportplanamt", reportData.getReportPlanAmt());
        mainEntry.set("planreferenceamt", reportData.getPlanReferenceAmt());
        mainEntry.set("planamt", reportData.getPlanAmt());
        mainEntry.set("realamt", reportData.getActAmt());
        mainEntry.set("lockamt", reportData.getLockAmt());
        mainEntry.set("version", reportData.getVersion());
        mainEntry.set("origindatarow", reportData.getRow());
        mainEntry.set("origindatacol", reportData.getCol());
        mainEntry.set("effectflag", reportData.isEffectFlag());
        mainEntry.set("offsetamt", reportData.getOffsetAmt());
        mainEntry.set(String.join("_", "entryreportperiod", "id"), reportData.getReportPeriodId());
        // The boolean flag is stored as the text "1" or "0".
        mainEntry.set("maintable", (reportData.isMainTable() ? "1" : "0"));
        // A null amount unit is stored as "", otherwise as the unit's number.
        mainEntry.set("amountunit", (reportData.getAmountUnit() == null ? "" : reportData.getAmountUnit().getNumber()));
        // 记录来源流程ID
        if (reportData.getSourceIdList() != null) {
            // For example, source ids [11, 22] become "11,22". The full string goes to
            // sourceid_tag, and sourceid gets the result of StringHelper.subString with 50 and
            // ",".
            String sourceIdStr = String.join(",", reportData.getSourceIdList().stream().map(item -> item.toString()).collect(Collectors.toList()));
            mainEntry.set("sourceid_tag", sourceIdStr);
            mainEntry.set("sourceid", StringHelper.subString(sourceIdStr, 50, ","));
        } else {
            // With no source list, both fields get a single space.
            mainEntry.set("sourceid", " ");
            mainEntry.set("sourceid_tag", " ");
        }
    }

    /**
     * 创建动态对象并获取其主子分录
     */
    private DynamicObject getDynamicObject() {
        // The report object is created only to obtain a new row in its "maindimentry" collection.
        DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_report");
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("maindimentry");
        return dynamicObjectCollection.addNew();
    }
}
