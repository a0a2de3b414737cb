/*
 * Listener called with the event when a dimension match succeeds.
 */
package kd.tmc.fpm.business.mvc.service.dimmapping;

import kd.tmc.fpm.business.domain.model.match.DimMatchEvent;

/**
 * 维度匹配成功后通知
 */
public interface IDimMatchSuccessListener extends IDimMatchListener {

    void success(DimMatchEvent dimMatchEvent);
}
