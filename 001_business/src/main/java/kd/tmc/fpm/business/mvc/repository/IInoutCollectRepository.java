/*
 * Declares loading of InoutCollect entries by one ID, by a list of IDs or by a set of report IDs,
 * and saving of them as a batch.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;

/**
 * @Description: 资金池仓储接口
 */
public interface IInoutCollectRepository {

    InoutCollect load(Long id);

    List<InoutCollect> load(List<Long> ids);

    void save(List<InoutCollect> inoutCollectList);

    List<InoutCollect> loadByReportId(Set<Long> ids);
}
