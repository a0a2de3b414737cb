/*
 * Reads the control trace records linked to business bills by querying the trace entity on its
 * bill id field and converting the rows into domain objects. Saving and loading by id come from
 * the generic base repository.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillControlTraceIdInfo;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IBillControlTraceIdInfoRepository;
import kd.tmc.fpm.common.property.ControlTraceInfoProp;

public class BillControlTraceIdInfoRepository extends BaseRepository<BillControlTraceIdInfo> implements IBillControlTraceIdInfoRepository {
    @Override
    public List<BillControlTraceIdInfo> loadByBusinessBillIds(Collection<Long> billIds) {
        // A null or empty id collection returns an empty list without querying.
        if (EmptyUtil.isEmpty(billIds)) {
            return Collections.emptyList();
        }
        // Fetches only the columns in ControlTraceInfoProp.QUERY_FIELDS, using an "in" filter so
        // one query covers all the ids.
        DynamicObjectCollection query = QueryServiceHelper.query("fpm_controltraceinfo", ControlTraceInfoProp.QUERY_FIELDS, new QFilter[]{new QFilter("businessbillid", "in", billIds)});
        return ConverterUtils.convertList(BillControlTraceIdInfo.class, query);
    }
}
