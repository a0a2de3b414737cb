/*
 * Listener called with the event when a dimension match fails.
 */
package kd.tmc.fpm.business.mvc.service.dimmapping;

import kd.tmc.fpm.business.domain.model.match.DimMatchEvent;

/**
 * 维度匹配失败后通知
 */
public interface IDimMatchFailedLister extends IDimMatchListener {

    void failed(DimMatchEvent dimMatchEvent);
}
