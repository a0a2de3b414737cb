/*
 * Reads inspection configurations from the "fpm_inspection_config" entity and turns each stored
 * row into an InspectionConfig domain object through ConverterUtils. A single config is loaded
 * directly by primary key. Listing the enabled configs of a system takes two queries: the first
 * fetches only ids, the second reloads the full rows by those ids.
 */
package kd.tmc.fpm.business.mvc.repository.inspection.impl;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.inspection.InspectionConfig;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.inspection.IInspectionConfigRepository;

public class InspectionConfigRepository implements IInspectionConfigRepository {
    @Override
    public InspectionConfig load(Long id) {
        DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(id, "fpm_inspection_config");
        InspectionConfig inspectionConfig = ConverterUtils.convert(InspectionConfig.class, dynamicObject);
        return inspectionConfig;
    }

    @Override
    public List<InspectionConfig> queryEnableConfigBySystemId(Long systemId) {
        // The first query filters on the body system and an enable flag of "1" and selects only
        // "id". Full rows are then loaded by id so that the converter sees every field. If either
        // step finds nothing, the method returns an empty, zero-capacity list rather than null.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fpm_inspection_config", "id",
                new QFilter[]{new QFilter("bodysys", "=", systemId), new QFilter("enable", "=", "1")});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return Lists.newArrayListWithCapacity(0);
        }
        // Each primary key is cast to Long, so the entity's key has to be a long id or the cast
        // throws.
        Object[] configIds = Arrays.stream(dynamicObjects).map(item -> (Long) item.getPkValue()).toArray();
        DynamicObject[] configObjs = BusinessDataServiceHelper.load(configIds, EntityMetadataCache.getDataEntityType("fpm_inspection_config"));
        if (configObjs == null || configObjs.length == 0) {
            return Lists.newArrayListWithCapacity(0);
        }
        return Arrays.stream(configObjs).map(item -> {
            return ConverterUtils.convert(InspectionConfig.class, item);
        }).collect(Collectors.toList());
    }
}
