/*
 * Loads fpm_inoutcollect records with a fixed field list and converts them into InoutCollect
 * objects, either by id or by related plan report ids. Saving converts each domain object back
 * into a DynamicObject and runs the entity's "save" operation on them all together.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IInoutCollectRepository;
import kd.tmc.fpm.common.property.InOutPlanCollectProp;

/**
 * 收支计划归集
 */
public class InoutCollectRepository implements IInoutCollectRepository {

    @Override
    public InoutCollect load(Long id) {
        // The single-id load delegates to the list version and returns null when nothing is found.
        List<InoutCollect> load = load(Collections.singletonList(id));
        return CollectionUtils.isEmpty(load) ? null : load.get(0);
    }

    @Override
    public List<InoutCollect> load(List<Long> ids) {
        // The query uses an "in" filter on id, so ids with no record are simply absent from the
        // result.
        DynamicObject[] load = BusinessDataServiceHelper.load("fpm_inoutcollect", InOutPlanCollectProp.SELECT_FIELDS,
                new QFilter[]{new QFilter("id", "in", ids)});
        return ConverterUtils.convert(InoutCollect.class, Arrays.stream(load).collect(Collectors.toList()));
    }

    @Override
    public void save(List<InoutCollect> inoutCollectList) {
        // Each InoutCollect is converted into a DynamicObject before the batch operation.
        List<DynamicObject> objectList =inoutCollectList.stream().map(inoutCollect -> ConverterUtils.convert(DynamicObject.class,inoutCollect)).collect(Collectors.toList());
        // This goes through the entity's "save" operation with default options rather than writing
        // rows directly.
        TmcOperateServiceHelper.execOperate("save", "fpm_inoutcollect",objectList.toArray(new DynamicObject[0]),
                OperateOption.create());
    }

    @Override
    public List<InoutCollect> loadByReportId(Set<Long> reportIds) {
        // The filter is on the entry field entry_relateplanreportid, so a record matches when any
        // of its entries refers to one of the given report ids.
        DynamicObject[] load = BusinessDataServiceHelper.load("fpm_inoutcollect", InOutPlanCollectProp.SELECT_FIELDS,
                new QFilter[]{new QFilter("entryentity.entry_relateplanreportid", "in", reportIds)});
        return ConverterUtils.convert(InoutCollect.class, Arrays.stream(load).collect(Collectors.toList()));
    }
}
