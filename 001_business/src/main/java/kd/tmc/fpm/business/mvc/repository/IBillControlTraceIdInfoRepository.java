/*
 * Declares the repository contract for BillControlTraceIdInfo records. It adds one bulk lookup
 * keyed by a collection of business bill IDs to the operations inherited from IBaseRepository.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.Collection;
import java.util.List;

import kd.tmc.fpm.business.domain.model.control.BillControlTraceIdInfo;
import kd.tmc.fpm.business.mvc.repository.impl.IBaseRepository;

public interface IBillControlTraceIdInfoRepository extends IBaseRepository<BillControlTraceIdInfo> {

    List<BillControlTraceIdInfo> loadByBusinessBillIds(Collection<Long> businessBillIds);
}
