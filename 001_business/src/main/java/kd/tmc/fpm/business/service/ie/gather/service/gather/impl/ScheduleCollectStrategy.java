/*
 * Collection strategy for scheduled gathering. Its organisations come only from the scheme's apply
 * orgs, and it returns null rather than throwing when none are set. The working user is read from
 * the current request context, as in the manual strategy.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather.impl;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.model.ApplyOrg;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;

public class ScheduleCollectStrategy implements ICollectStrategy {

    @Override
    public Set<Long> getMainOrgSet(IntelligentGatherScheme schema) {

        List<ApplyOrg> applyOrgs = schema.getApplyOrgs();
        // 如果为空，根据插件校验代表着全部组织都适用
        Set<Long> orgs = null;
        if (EmptyUtil.isNoEmpty(applyOrgs)) {
            //  采集方案适用组织
            orgs = applyOrgs.stream()
                .filter(Objects::nonNull)
                .map(ApplyOrg::getOrgId)
                .collect(Collectors.toSet());
        }

        // Example: apply orgs with ids 5 and 7 return {5, 7}; no apply orgs returns null.
        return orgs;
    }

    @Override
    public DynamicObject getUser() {

        // The user id is taken from the request context and the bos_user record is loaded through
        // the cache.
        Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
        DynamicObject currUser = BusinessDataServiceHelper.loadSingleFromCache(currentUserId,
            "bos_user");

        return currUser;
    }
}
