/*
 * Finds collect log rows whose createtime is strictly earlier than a given time. It either counts
 * them or loads at most a limit of them as CollectLog objects carrying id, bill number and
 * creation time. Both methods assert their arguments are present and share the same single
 * less-than filter.
 */
package kd.tmc.fpm.business.mvc.service.smartcollect.impl;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.model.smartcollect.CollectLog;
import kd.tmc.fpm.business.mvc.service.smartcollect.CollectLogQueryService;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;
import kd.tmc.fpm.common.property.GatherLoggerProp;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

public class CollectLogQueryServiceImpl implements CollectLogQueryService {

    @Override
    public int countCollectLogsByEndTime(Date endTime) {
        FpmAssertUtil.isNotNull(endTime, "endTime is null");
        // Strict less_than means a row created exactly at endTime is not counted.
        return FpmDataServiceHelper.count("fpm_collectlog",new QFilter[]{
                new QFilter("createtime", QCP.less_than, endTime)
        });
    }

    @Override
    public List<CollectLog> queryCollectLogsByEndTime(Date endTime, Integer limit) {
        FpmAssertUtil.isNotNull(endTime, "endTime is null");
        FpmAssertUtil.isNotNull(limit, "limit is null");
        // No sort field is given, so the limit caps the row count without picking rows by
        // createtime.
        DynamicObject[] collectLogIds = BusinessDataServiceHelper.load(
                "fpm_collectlog",
                GatherLoggerProp.HEAD_PROP,
                new QFilter[]{
                        new QFilter("createtime", QCP.less_than, endTime)
                },
                "",
                limit);
        if (collectLogIds == null || collectLogIds.length == 0) {
            // When nothing matches, an empty list is returned rather than null.
            return Lists.newArrayListWithCapacity(0);
        }
        return Arrays.stream(collectLogIds)
                .map(this::convert)
                .collect(Collectors.toList());
    }
    public  CollectLog convert(DynamicObject dynamicObject) {
        // 将 DynamicObject 转换为 CollectLog 对象
        CollectLog collectLog = new CollectLog();
        // The cast assumes the entity key is a Long; any other key type would throw
        // ClassCastException.
        collectLog.setId((Long)dynamicObject.getPkValue());
        collectLog.setBillNo(dynamicObject.getString("billno"));
        collectLog.setCreateTime(dynamicObject.getDate("createtime"));
        return collectLog;
    }
}
