/*
 * Deletes collect log records of entity fpm_collectlog by primary key in one call, after asserting
 * that the id list is not empty.
 */
package kd.tmc.fpm.business.mvc.service.smartcollect.impl;

import java.util.List;

import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fpm.business.mvc.service.smartcollect.CollectLogService;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

public class CollectLogServiceImpl implements CollectLogService {
    @Override
    public void batchDeleteCollectLogs(List<Long> collectLogIds) {
        FpmAssertUtil.isNotEmpty(collectLogIds, "id list is empty");
        // The Long ids become an Object array because the delete helper takes its keys as
        // Object[].
        Object[] pks = collectLogIds.toArray();
        DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("fpm_collectlog"),pks);
    }
}
