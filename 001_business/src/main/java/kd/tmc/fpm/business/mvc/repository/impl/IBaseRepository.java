/*
 * Defines a generic persistence contract for domain type T. It saves or updates single objects or
 * lists, and deletes or loads by id with the entity name given explicitly; loads also take the
 * target class.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.Collection;
import java.util.List;

public interface IBaseRepository<T> {
    void save(T t);

    void saveAll(List<T> data);

    void update(T t);

    void updateAll(List<T> data);

    void delete(Long dataId, String dataEntityId);

    void deleteAll(Collection<Long> dataIds, String dataEntityId);

    T loadSingle(Long dataId, String dataEntityId, Class<T> clazz);

    List<T> load(Collection<Long> dataIds, String dataEntityId, Class<T> clazz);
}
