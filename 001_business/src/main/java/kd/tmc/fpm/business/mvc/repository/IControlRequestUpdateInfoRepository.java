/*
 * Declares storage for ControlRequestUpdateInfo entries on top of the base repository. It adds a
 * lookup bounded by a request ID and a synchronize ID, the current minimum init request ID, batch
 * deletion by IDs, and a listing of init entries older than three days.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.List;

import kd.tmc.fpm.business.domain.model.control.ControlRequestUpdateInfo;
import kd.tmc.fpm.business.mvc.repository.impl.IBaseRepository;

/**
 * @Description: 管控中间请求内部的更新信息仓储接口
 */
public interface IControlRequestUpdateInfoRepository extends IBaseRepository<ControlRequestUpdateInfo> {

    List<ControlRequestUpdateInfo> getControlRequestUpdateInfoLessThanRequestId(Long requestId, Long synchronizeCurrId);


    Long getCurrentInitMinRequestId();

    void deleteById(List<Long> deleteIds);

    List<ControlRequestUpdateInfo> queryInitControlRequestUpdateInfoListBeforeThreeDays();
}
