/*
 * Turns a SourceIdEntryData, which pairs a report data id with a source document id, into a new
 * row of the sourceidentry collection of an fpm_report object. Each call creates a fresh
 * fpm_report object, adds one row to it and returns that row with a newly generated global long
 * id.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.sumplan.SourceIdEntryData;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * @Description 单据源id转换器
 * 
 */
public class SourceIdEntryDataDynamicConverter implements IConverter<DynamicObject, SourceIdEntryData> {

    @Override
    public DynamicObject convert(SourceIdEntryData sourceIdEntryData) {
        if (Objects.isNull(sourceIdEntryData)) {
            return null;
        }

        // The row belongs to the new parent's collection, so the parent object stays reachable
        // through the row.
        DynamicObject sourceIdEntry = getDynamicObject();
        sourceIdEntry.set("rdi_reportdataid", sourceIdEntryData.getReportDataId());
        sourceIdEntry.set("sourcedocid", sourceIdEntryData.getSourceId());
        // The id is generated from the database's global sequence, so each call gives a new id.
        sourceIdEntry.set("id", DB.genGlobalLongId());
        return sourceIdEntry;
    }

    private DynamicObject getDynamicObject() {
        DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_report");
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sourceidentry");
        return dynamicObjectCollection.addNew();
    }
}
