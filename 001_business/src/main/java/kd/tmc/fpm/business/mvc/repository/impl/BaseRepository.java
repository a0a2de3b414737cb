/*
 * Generic repository that maps domain objects to and from platform DynamicObject records through
 * ConverterUtils. Writes go through checkAndProcess, which skips empty input and otherwise runs
 * the work in a transaction. Inserts use the platform "save" operation and fail on a bad result.
 * Updates load the stored record, let the stored copy merge the incoming object, and save the
 * merged result.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.service.IUpdateEntity;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.utils.CommonUtils;

public class BaseRepository<T> implements IBaseRepository<T> {

    protected static final Log logger = LogFactory.getLog(BaseRepository.class);

    @Override
    public void save(T t) {
        // The supplier returns null because callers need only its side effect.
        checkAndProcess(t, () -> {
            logger.info("保存对象：{}", t);
            DynamicObject dynamicObject = ConverterUtils.convert(DynamicObject.class, t);
            // The entity type name comes from the converted object itself, so T's converter
            // decides which entity is saved.
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", dynamicObject.getDataEntityType().getName(), new DynamicObject[]{dynamicObject}, OperateOption.create());
            if (!operationResult.isSuccess()) {
                throw new KDBizException(operationResult.getMessage());
            }
            return null;
        });
    }

    @Override
    public void saveAll(List<T> entities) {
        checkAndProcess(entities, () -> {
            // Logs a sublist of at most ten entries to keep large batches out of the log.
            logger.info("批量保存对象：{}", CommonUtils.getSubListForSize(entities, 10));
            List<DynamicObject> dynamicObjectList = ConverterUtils.convertList(DynamicObject.class, entities);
            // The first record's entity type is used for the whole batch, so all entities must map
            // to one entity type. get(0) is reached only after checkAndProcess has let non-empty
            // input through.
            DynamicObject dynamicObject = dynamicObjectList.get(0);
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", dynamicObject.getDataEntityType().getName(), dynamicObjectList.toArray(new DynamicObject[]{}), OperateOption.create());
            if (!operationResult.isSuccess()) {
                throw new KDBizException(operationResult.getMessage());
            }
            return null;
        });
    }

    @Override
    public void update(T t) {
        checkAndProcess(t, () -> {
            // Objects that cannot merge are skipped with only a log line, so the caller gets no
            // error.
            if (!(t instanceof IUpdateEntity)) {
                logger.info("待更新对象：{}没有实现IUpdateEntity接口", t);
                return null;
            }
            logger.info("更新对象：{}", t);
            DynamicObject convert = ConverterUtils.convert(DynamicObject.class, t);
            // Loads the stored record by the converted primary key, then rebuilds it as the same
            // class as t. The cast to IUpdateEntity holds because that class already passed the
            // instanceof check.
            DynamicObject dbObj = BusinessDataServiceHelper.loadSingle(convert.getPkValue(), convert.getDataEntityType().getName());

            T dbT = (T) ConverterUtils.convert(t.getClass(), dbObj);
            IUpdateEntity<T> updateEntity = (IUpdateEntity<T>) dbT;
            // The stored copy absorbs the incoming values, so fields that update() leaves alone
            // keep their stored values.
            updateEntity.update(t);

            convert = ConverterUtils.convert(DynamicObject.class, dbT);
            // Saved with SaveServiceHelper rather than the "save" operation, so no OperationResult
            // is checked here.
            SaveServiceHelper.save(new DynamicObject[]{convert});
            return null;
        });
    }

    @Override
    public void updateAll(List<T> entities) {
        checkAndProcess(entities, () -> {
            // Only the first element is type-checked, so the batch must share one class.
            if (!(entities.get(0) instanceof IUpdateEntity)) {
                logger.info("批量更新待更新的对象：{}没有实现IUpdateEntity接口", entities.get(0).getClass());
                return null;
            }

            List<DynamicObject> dynamicObjectList = ConverterUtils.convertList(DynamicObject.class, entities);
            // One batch load for all primary keys, using the first record's entity type.
            DynamicObject[] load = BusinessDataServiceHelper.load(dynamicObjectList.stream().map(DataEntityBase::getPkValue).toArray(),
                    EntityMetadataCache.getDataEntityType(dynamicObjectList.get(0).getDataEntityType().getName()));
            if (EmptyUtil.isEmpty(load)) {
                return null;
            }

            // Indexes the loaded rows by primary key. If a key appears twice, the first row is
            // kept.
            Map<Object, DynamicObject> dynamicObjectMap = Arrays.stream(load).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity(), (a, b) -> a));
            List<DynamicObject> dyList = new ArrayList<>(dynamicObjectMap.size());
            // Pairs each entity with its stored row by position. For example, entities A (pk 1)
            // and B (pk 2) give i=0 merging A into row 1 and i=1 merging B into row 2, and both
            // merged rows are then saved in a single call.
            for (int i = 0; i < entities.size(); i++) {
                DynamicObject dbObj = dynamicObjectMap.get(dynamicObjectList.get(i).getPkValue());
                T t = entities.get(i);
                T dbT = (T) ConverterUtils.convert(t.getClass(), dbObj);
                IUpdateEntity<T> updateEntity = (IUpdateEntity<T>) dbT;
                updateEntity.update(t);
                dyList.add(ConverterUtils.convert(DynamicObject.class, dbT));
            }

            SaveServiceHelper.save(dyList.toArray(new DynamicObject[]{}));
            return null;
        });
    }

    @Override
    public void delete(Long id, String entityName) {
        // Deletes skip the empty check and run directly in a transaction.
        CommonUtils.inTransaction(() -> {
            logger.info("删除：{}，id：{}", entityName, id);
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityName), new Object[]{id});
            return null;
        });
    }

    @Override
    public void deleteAll(Collection<Long> ids, String entityName) {
        CommonUtils.inTransaction(() -> {
            logger.info("批量删除：{}，id：{}", entityName, ids);
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityName), ids.toArray());
            return null;
        });
    }

    @Override
    public T loadSingle(Long id, String entityName, Class<T> clazz) {
        logger.info("查询对象：{}，id:{}", entityName, id);
        return ConverterUtils.convert(clazz, BusinessDataServiceHelper.loadSingle(id, entityName));
    }

    @Override
    public List<T> load(Collection<Long> ids, String entityName, Class<T> clazz) {
        logger.info("查询对象：{}，ids:{}", entityName, ids);
        return ConverterUtils.convertList(clazz, Arrays.stream(BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityName))).collect(Collectors.toList()));
    }

    /**
     * Returns null without work when o is empty. Otherwise it runs the supplier inside
     * CommonUtils.inTransaction and returns its result.
     */
    protected T checkAndProcess(Object o, Supplier<T> supplier) {
        if (EmptyUtil.isEmpty(o)) {
            return null;
        }
        return CommonUtils.inTransaction(supplier);
    }
}
