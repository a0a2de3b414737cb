/*
 * Reads and writes inspection log records of the "fpm_inspection_log" entity. A write converts a
 * BaseLog into a DynamicObject and runs the "save" operation on it. Header queries, by one config
 * id or a list of them, load only LOG_HEAD_SELECT_PROPS and map each row to BaseLog. The bill
 * inspection query filters by config ids and an execution date range, reloads the full rows, and
 * converts them with AmtExceptionInfoPOConverter into AmtConsistencyLog. Each query returns an
 * empty list, not null, when nothing matches.
 */
package kd.tmc.fpm.business.mvc.repository.inspection.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtConsistencyLog;
import kd.tmc.fpm.business.domain.model.inspection.log.BaseLog;
import kd.tmc.fpm.business.mvc.converter.inspection.AmtExceptionInfoPOConverter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.inspection.IInspectionLogRepository;
import kd.tmc.fpm.common.property.InspectionLogProp;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

public class InspectionLogRepository implements IInspectionLogRepository {
    @Override
    public void insert(BaseLog log) {
        DynamicObject dynamicObject = ConverterUtils.convert(DynamicObject.class, log);
        // The converted row is wrapped in a one-element array because the operate helper works on
        // arrays of entity rows; default options are used.
        TmcOperateServiceHelper.execOperate("save", "fpm_inspection_log", new DynamicObject[]{dynamicObject}, OperateOption.create());
    }

    @Override
    public List<BaseLog> queryLogByConfigIds(List<Long> configIds) {
        // Fails fast through FpmAssertUtil on an empty id list, before any "in" filter is built
        // from it.
        FpmAssertUtil.isNotEmpty(configIds, "configIds id is null");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fpm_inspection_log", InspectionLogProp.LOG_HEAD_SELECT_PROPS,
                new QFilter[]{new QFilter("inspection_config", "in", configIds)});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return Lists.newArrayListWithCapacity(0);
        }
        return Arrays.stream(dynamicObjects).map(item -> ConverterUtils.convert(BaseLog.class, item)).collect(Collectors.toList());
    }

    @Override
    public List<BaseLog> queryLogByConfig(Long configId) {
        // Same guard as the list query, but for a single id, which must not be null.
        FpmAssertUtil.isNotNull(configId, "config id is null");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fpm_inspection_log", InspectionLogProp.LOG_HEAD_SELECT_PROPS,
                new QFilter[]{new QFilter("inspection_config", "=", configId)});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return Lists.newArrayListWithCapacity(0);
        }
        return Arrays.stream(dynamicObjects).map(item -> ConverterUtils.convert(BaseLog.class, item)).collect(Collectors.toList());
    }

    @Override
    public List<AmtConsistencyLog> queryBillInspectionLogByParam(List<Long> configIds, Date executeTimeStart, Date executeTimeEnd) {
        FpmAssertUtil.isNotEmpty(configIds, "configIds is null");
        // Both date bounds are inclusive (">=" and "<="), so a log executed exactly at
        // executeTimeEnd is kept. This first load selects only ids, to find the matching rows
        // cheaply.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fpm_inspection_log", "id",
                new QFilter[]{new QFilter("inspection_config", "in", configIds),
                        new QFilter("execdate", ">=", executeTimeStart),
                        new QFilter("execdate", "<=", executeTimeEnd)});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return Lists.newArrayListWithCapacity(0);
        }
        // These are log ids taken from the matched rows, not config ids. They drive a second load
        // of the full log rows through the entity's metadata, so the converter gets complete data.
        Object[] configIdProps = Arrays.stream(dynamicObjects).map(item -> item.getLong("id")).toArray();
        DynamicObject[] configObjs = BusinessDataServiceHelper.load(configIdProps, EntityMetadataCache.getDataEntityType("fpm_inspection_log"));
        if (configObjs == null || configObjs.length == 0) {
            return Lists.newArrayListWithCapacity(0);
        }
        AmtExceptionInfoPOConverter converter = new AmtExceptionInfoPOConverter();
        // The capacity is only a starting size taken from the config count. The list grows to
        // however many logs were loaded, for example three configs with ten matching logs gives
        // ten entries.
        List<AmtConsistencyLog> result = new ArrayList<>(configIds.size());
        for (DynamicObject configObj : configObjs) {
            // Rows are converted one at a time and keep the order in which the load returned them.
            AmtConsistencyLog convert = converter.convert(configObj);
            result.add(convert);
        }
        return result;
    }
}
