/*
 * Strategy contract: one method resolves a scheme's main organisation ids, the other returns the
 * user the gathering runs as.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather.impl;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;

public interface ICollectStrategy {

    Set<Long> getMainOrgSet(IntelligentGatherScheme scheme);

    /**
     * 获取工作用户
     */
    DynamicObject getUser();

}
