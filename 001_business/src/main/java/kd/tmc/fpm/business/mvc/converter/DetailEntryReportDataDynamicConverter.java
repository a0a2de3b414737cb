/*
 * Builds one detail-entry row of a new "fpm_report" object from a DetailEntryReportData. The row
 * takes the data's id and remark. It then walks the template dimensions and their values, paired
 * by index, and writes each detail dimension's value to the field that
 * ReportPoConverter.TYPE_MAPPING_MAP gives for its detail type.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.sumplan.DetailEntryReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * 将明细分录报表数据转换为新建报表下的明细分录动态对象
 */
public class DetailEntryReportDataDynamicConverter implements IConverter<DynamicObject, DetailEntryReportData> {

    /**
     * Detail types whose field holds a base-data reference; their field name gets an "_id" suffix
     * so the value is written as an id.
     */
    private static final Set<DetailDimType> BASE_DATA_PROP;

    static {
        Set<DetailDimType> set = new HashSet<>(16);
        set.add(DetailDimType.COUNTERPARTY_NAME);
        set.add(DetailDimType.BANK_CATE);
        set.add(DetailDimType.BUSINESS_PARTNER);
        set.add(DetailDimType.BANK_ACCOUNT);
        BASE_DATA_PROP = Collections.unmodifiableSet(set);
    }


    @Override
    public DynamicObject convert(DetailEntryReportData reportData) {
        if (Objects.isNull(reportData)) {
            return null;
        }
        DynamicObject detailEntry = getDynamicObject();
        detailEntry.set("id", reportData.getId());
        // The same id fills both id and maindimdataid.
        detailEntry.set("maindimdataid", reportData.getId());
        detailEntry.set("remark", reportData.getRemark());
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();
        // dimValList is read at the same index as dimList, so it must be at least as long.
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            Object value = dimValList.get(i);
            DimensionType dimType = templateDim.getDimType();
            // Non-detail dimensions are skipped, as are detail types with no field mapping.
            if (Objects.equals(DimensionType.DETAILDIM.getNumber(), dimType.getNumber())) {
                DetailDimType detailDimType = templateDim.getDetailDimType();
                String entrySignByDimType = getEntrySignByDimType(detailDimType.getNumber());
                if (entrySignByDimType != null) {
                    // Date values of extra fields are stored as epoch milliseconds.
                    if (DetailDimType.isExtraField(detailDimType) && value instanceof Date) {
                        value = ((Date) value).getTime();
                    }
                    if (BASE_DATA_PROP.contains(detailDimType)) {
                        // For example, a BANK_ACCOUNT dimension mapped to field F is written to
                        // F_id.
                        entrySignByDimType = String.join("_", entrySignByDimType, "id");
                    }
                    detailEntry.set(entrySignByDimType, value);
                }
            }
        }
        return detailEntry;
    }

    private static String getEntrySignByDimType(String number) {
        return ReportPoConverter.TYPE_MAPPING_MAP.get(number);
    }

    /**
     * Each call creates a new report object and returns its single new row, so rows from separate
     * calls belong to separate report objects.
     */
    private DynamicObject getDynamicObject() {
        DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_report");
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("detailentry");
        DynamicObject entry = dynamicObjectCollection.addNew();
        return entry;

    }

}
