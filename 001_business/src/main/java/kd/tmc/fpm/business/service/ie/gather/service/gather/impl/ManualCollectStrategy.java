/*
 * Collection strategy for manually started gathering. It narrows the organisations given at
 * construction to those the scheme allows, and fails when none remain. The working user is the one
 * in the current request context.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather.impl;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.model.ApplyOrg;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;

public class ManualCollectStrategy implements ICollectStrategy {

    /**
     * 组织集合
     */
    private Set<Long> orgs;

    /**
     * The set passed in is kept as given; getMainOrgSet may later replace the field with a
     * filtered copy.
     */
    public ManualCollectStrategy(Set<Long> orgs) {
        this.orgs = orgs;
    }

    @Override
    public Set<Long> getMainOrgSet(IntelligentGatherScheme schema) {

        // Example: orgs {1, 2, 3} and scheme apply orgs {2, 3, 4} leave {2, 3}. If the scheme
        // lists no apply orgs, orgs stays as passed in.
        List<ApplyOrg> applyOrgs = schema.getApplyOrgs();
        // 如果为空，根据插件校验代表着全部组织都适用
        if (EmptyUtil.isNoEmpty(applyOrgs)) {
            //  采集方案适用组织
            Set<Long> schemeApplyOrgIds =
                applyOrgs.stream()
                    .filter(Objects::nonNull)
                    .map(ApplyOrg::getOrgId)
                    .collect(Collectors.toSet());
            //  适用组织 & 采集器组织
            orgs = orgs
                .stream()
                .filter(Objects::nonNull)
                .filter(
                    org -> schemeApplyOrgIds.contains(org)).collect(Collectors.toSet());
        }

        // This throws when the intersection is empty, and also when no apply orgs are set and the
        // constructor got an empty or null set.
        if (EmptyUtil.isEmpty(orgs)) {
            throw new KDBizException(
                ResManager.loadKDString("异常：符合要求的使用组织为空，请检查采集方案配置的适用组织",
                    "ManualCollectStrategy_0", "tmc-fpm-business", new Object[0]));
        }

        // The field itself now holds the narrowed set, so later calls start from it.
        return orgs;
    }

    @Override
    public DynamicObject getUser() {

        // The id is read from the request context and the bos_user record is loaded through the
        // cache.
        Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
        DynamicObject currUser = BusinessDataServiceHelper.loadSingleFromCache(currentUserId,
            "bos_user");

        return currUser;
    }
}
