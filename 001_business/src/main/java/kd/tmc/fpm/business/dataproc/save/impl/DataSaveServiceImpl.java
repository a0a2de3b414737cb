/*
 * Persists domain data through the platform's save helpers and runs parameterized update
 * statements. Entities, entry rows and partial updates are all first converted to dynamic objects
 * by convertToDynamicObject, which also passes through objects that are already dynamic. SQL
 * updates get one parameter array per element from a fill-back callback and run in batches of
 * batchSize. Rows that affect nothing are reported as failed indexes in an UpdateResult. Most
 * methods return an error result instead of throwing; the Throw, transaction and check variants
 * turn failures into business exceptions.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.domain.SqlEntity;
import kd.tmc.fpm.business.dataproc.save.domain.UpdateResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.mvc.converter.control.factory.ConverterFactory;
import kd.tmc.fpm.business.mvc.service.DataParamFillBack;
import kd.tmc.fpm.business.utils.CommonUtils;

/**
 * 数据操作转发器实现：
 * 实体与分录数据经转换器转为动态对象后按实体保存；更新语句以参数方式批量执行并核对每行的更新结果
 */
public class DataSaveServiceImpl implements IDataSaveService {

    private static final Log logger = LogFactory.getLog(DataSaveServiceImpl.class);

    private static final int DEFAULT_BATCH_SIZE = 1000;

    /**
     * 批量执行时每批的语句条数
     */
    private int batchSize = DEFAULT_BATCH_SIZE;

    @Override
    public <T, P> FpmOperateResult<Void> saveEntryData(List<T> entryDataList, P param) {
        return saveEntryData(DBRouteConst.TMC, entryDataList, param, false);
    }

    @Override
    public <T, P> FpmOperateResult<Void> saveEntryDataThrow(List<T> entryDataList, P param) {
        // Same save, but a failed result becomes a business exception whose messages are joined by
        // semicolons.
        FpmOperateResult<Void> result = saveEntryData(entryDataList, param);
        throwIfFailed(result);
        return result;
    }

    /**
     * 分录数据转为分录行后，加入主键为 param 的单据并保存；beUpdate 为 true 时同id的分录行以新值替换
     */
    @Override
    public <T, P> FpmOperateResult<Void> saveEntryData(DBRoute dbRoute, List<T> entryDataList, P param, boolean beUpdate) {
        if (EmptyUtil.isEmpty(entryDataList)) {
            return FpmOperateResult.success();
        }
        try {
            // The converted list drops null inputs and nulls returned by a converter.
            List<DynamicObject> entryRowList = convertToDynamicObject(entryDataList);
            // 按 主实体#分录 分组
            Map<String, List<DynamicObject>> entryRowMap = new LinkedHashMap<>(4);
            for (DynamicObject entryRow : entryRowList) {
                String parentEntityName = entryRow.getDataEntityType().getParent().getName();
                String entryName = entryRow.getDataEntityType().getName();
                entryRowMap.computeIfAbsent(String.join("#", parentEntityName, entryName), k -> new ArrayList<>(16)).add(entryRow);
            }
            List<DynamicObject> saveList = new ArrayList<>(entryRowMap.size());
            for (Map.Entry<String, List<DynamicObject>> entry : entryRowMap.entrySet()) {
                String[] names = entry.getKey().split("#");
                // The same param is used as the primary key for every parent entity type present
                // in the list.
                DynamicObject parent = BusinessDataServiceHelper.loadSingle(param, names[0]);
                if (Objects.isNull(parent)) {
                    // Returns before anything is saved, even if earlier groups were already
                    // prepared.
                    return FpmOperateResult.error(String.format("%s[%s] not exists", names[0], param));
                }
                DynamicObjectCollection entryCollection = parent.getDynamicObjectCollection(names[1]);
                for (DynamicObject entryRow : entry.getValue()) {
                    Object pk = entryRow.getPkValue();
                    // With beUpdate, rows with the same primary key are removed and the new row is
                    // appended. Otherwise an existing row with that key is kept, and the new one
                    // is skipped.
                    if (beUpdate) {
                        entryCollection.removeIf(row -> Objects.equals(row.getPkValue(), pk));
                    } else if (entryCollection.stream().anyMatch(row -> Objects.equals(row.getPkValue(), pk))) {
                        continue;
                    }
                    entryCollection.add(entryRow);
                }
                saveList.add(parent);
            }
            // All parents are saved in a single call after every group is built.
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
            return FpmOperateResult.success();
        } catch (Exception e) {
            // Any exception, including from conversion or loading, becomes an error result
            // carrying the exception message.
            logger.error("保存分录数据失败", e);
            return FpmOperateResult.error(e.getMessage());
        }
    }

    @Override
    public <T> FpmOperateResult<Void> saveEntity(T data) {
        return saveEntityList(Collections.singletonList(data));
    }

    @Override
    public <T> FpmOperateResult<Void> saveEntityList(List<T> entityList) {
        return saveEntityList(DBRouteConst.TMC, entityList);
    }

    @Override
    public <T> FpmOperateResult<Void> saveEntityList(DBRoute dbRoute, List<T> entityList) {
        if (EmptyUtil.isEmpty(entityList)) {
            return FpmOperateResult.success();
        }
        try {
            List<DynamicObject> dynamicObjectList = convertToDynamicObject(entityList);
            // Converted objects are saved as given; null inputs were already dropped.
            SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
            return FpmOperateResult.success();
        } catch (Exception e) {
            logger.error("保存实体数据失败", e);
            return FpmOperateResult.error(e.getMessage());
        }
    }

    @Override
    public <T, P> FpmOperateResult<Void> saveEntryDataInTransaction(List<T> entryDataList, P param) {
        return saveEntryDataInTransaction(DBRouteConst.TMC, entryDataList, param);
    }

    @Override
    public <T, P> FpmOperateResult<Void> saveEntryDataInTransaction(DBRoute dbRoute, List<T> entryDataList, P param) {
        // Failure is rethrown inside the callback so processInTransaction sees it as an exception
        // rather than a normal result.
        FpmOperateResult<Void> result = CommonUtils.processInTransaction(() -> {
            FpmOperateResult<Void> saveResult = saveEntryData(dbRoute, entryDataList, param, false);
            throwIfFailed(saveResult);
            return saveResult;
        });
        return result;
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateEntity(T data, Consumer<Set<String>> consumer) {
        return updateEntityList(Collections.singletonList(data), consumer);
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateEntityList(List<T> entityList, Consumer<Set<String>> consumer) {
        return updateEntityList(DBRouteConst.TMC, entityList, consumer);
    }

    /**
     * 只更新 consumer 给出的属性：按主键加载已有数据，复制这些属性后保存
     */
    @Override
    public <T> FpmOperateResult<UpdateResult> updateEntityList(DBRoute dbRoute, List<T> entityList, Consumer<Set<String>> consumer) {
        UpdateResult updateResult = new UpdateResult();
        if (EmptyUtil.isEmpty(entityList)) {
            return FpmOperateResult.success(updateResult);
        }
        Set<String> props = new HashSet<>(8);
        // The consumer fills the set of property names to copy; an empty set still saves the
        // loaded records unchanged.
        consumer.accept(props);
        try {
            List<DynamicObject> dynamicObjectList = convertToDynamicObject(entityList);
            List<DynamicObject> saveList = new ArrayList<>(dynamicObjectList.size());
            for (int i = 0; i < dynamicObjectList.size(); i++) {
                DynamicObject dynamicObject = dynamicObjectList.get(i);
                // Each record is reloaded by the converted object's primary key and entity name.
                DynamicObject dbObject = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), dynamicObject.getDataEntityType().getName());
                if (Objects.isNull(dbObject)) {
                    // The failed index refers to the converted list, which omits null inputs.
                    updateResult.addFailedIndex(i);
                    continue;
                }
                // Only the listed properties are copied onto the loaded record; all other stored
                // values are kept.
                for (String prop : props) {
                    dbObject.set(prop, dynamicObject.get(prop));
                }
                saveList.add(dbObject);
            }
            if (EmptyUtil.isNoEmpty(saveList)) {
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
            }
            // Counts records saved, not database rows affected.
            updateResult.setUpdateCount(saveList.size());
            return FpmOperateResult.success(updateResult);
        } catch (Exception e) {
            logger.error("更新实体数据失败", e);
            return FpmOperateResult.error(e.getMessage());
        }
    }

    /**
     * 按 SqlEntity 生成更新语句：update 表 set 字段1=?,字段2=? [where 条件1=? and 条件2=?]
     */
    @Override
    public <T> FpmOperateResult<UpdateResult> update(SqlEntity<T> entityList, DataParamFillBack<T, List<Object>> fillBack) {
        // Built outside the try block so it can be logged with the failure.
        String sql = buildUpdateSql(entityList);
        try {
            UpdateResult updateResult = executeUpdate(entityList.getDbRoute(), sql, entityList.getEntityList(), fillBack);
            return FpmOperateResult.success(updateResult);
        } catch (Exception e) {
            logger.error("执行更新失败：" + sql, e);
            return FpmOperateResult.error(e.getMessage());
        }
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> update(Constants updateSql, List<T> entityList, DataParamFillBack<T, List<Object>> fillBack) {
        try {
            UpdateResult updateResult = executeUpdate(updateSql.getDbRoute(), updateSql.getSql(), entityList, fillBack);
            return FpmOperateResult.success(updateResult);
        } catch (Exception e) {
            logger.error("执行更新失败：" + updateSql.getSql(), e);
            return FpmOperateResult.error(e.getMessage());
        }
    }

    @Override
    public <T> void updateAndCheckResult(Constants sql, List<T> entityList, DataParamFillBack<T, List<Object>> fillBack) {
        // Adapts the statement holder to SqlInfo so both overloads share one checking path.
        updateAndCheckResult(new SqlInfo() {
            @Override
            public String getSql() {
                return sql.getSql();
            }

            @Override
            public DBRoute getDbRoute() {
                return sql.getDbRoute();
            }
        }, entityList, fillBack);
    }

    /**
     * 执行更新，任一数据没有更新到记录时抛出异常
     */
    @Override
    public <T> void updateAndCheckResult(SqlInfo sql, List<T> entityList, DataParamFillBack<T, List<Object>> fillBack) {
        // Any element whose statement affected no row makes the whole call throw, with the count
        // of failed elements in the message.
        UpdateResult updateResult = updateBySqlInfo(sql, entityList, fillBack);
        if (updateResult.hasFailed()) {
            List<Integer> failedIndexList = updateResult.getFailedIndexList();
            logger.error("数据更新失败，语句：{}，失败的数据下标：{}", sql.getSql(), failedIndexList);
            throw new KDBizException(String.format(ResManager.loadKDString("数据已被修改，更新失败，失败条数：%s", "DataSaveServiceImpl_0", "tmc-fpm-business", new Object[0]),
                    failedIndexList.size()));
        }
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateSingle(Constants updateSql, T data, DataParamFillBack<T, List<Object>> fillBack) {
        // The result's failed indexes can only be 0 for this single element.
        return update(updateSql, Collections.singletonList(data), fillBack);
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateInTransaction(SqlEntity<T> entityList, DataParamFillBack<T, List<Object>> fillBack) {
        String sql = buildUpdateSql(entityList);
        // Success is wrapped inside the callback; an exception from executeUpdate propagates into
        // processInTransaction.
        return CommonUtils.processInTransaction(() ->
                FpmOperateResult.success(executeUpdate(entityList.getDbRoute(), sql, entityList.getEntityList(), fillBack)));
    }

    @Override
    public <T> FpmOperateResult<UpdateResult> updateInTransaction(Constants updateSql, List<T> entityList, DataParamFillBack<T, List<Object>> fillBack) {
        return CommonUtils.processInTransaction(() ->
                FpmOperateResult.success(executeUpdate(updateSql.getDbRoute(), updateSql.getSql(), entityList, fillBack)));
    }

    @Override
    public <T> UpdateResult updateBySqlInfo(SqlInfo updateSql, List<T> entityList, DataParamFillBack<T, List<Object>> fillBack) {
        return executeUpdate(updateSql.getDbRoute(), updateSql.getSql(), entityList, fillBack);
    }

    @Override
    public void batchExecuteSize(int batchSize) {
        // Zero or negative values restore the default of 1000.
        this.batchSize = batchSize > 0 ? batchSize : DEFAULT_BATCH_SIZE;
    }

    /**
     * 每条数据由 fillBack 填充一组参数，按批执行；影响行数为0的数据记为失败
     */
    private <T> UpdateResult executeUpdate(DBRoute dbRoute, String sql, List<T> entityList, DataParamFillBack<T, List<Object>> fillBack) {
        UpdateResult updateResult = new UpdateResult();
        if (EmptyUtil.isEmpty(entityList)) {
            return updateResult;
        }
        // The fill-back must add parameters in placeholder order; for statements built here that
        // means the set fields first, then the condition fields.
        List<Object[]> paramList = new ArrayList<>(entityList.size());
        for (T entity : entityList) {
            List<Object> params = new ArrayList<>(8);
            fillBack.accept(entity, params);
            paramList.add(params.toArray());
        }
        int updateCount = 0;
        // For example, 2500 elements with batchSize 1000 run as [0,1000), [1000,2000) and
        // [2000,2500).
        for (int start = 0; start < paramList.size(); start += batchSize) {
            List<Object[]> batch = paramList.subList(start, Math.min(start + batchSize, paramList.size()));
            int[] results = DB.executeBatch(dbRoute, sql, batch);
            for (int i = 0; i < batch.size(); i++) {
                // A null result array, or one shorter than the batch, counts the missing entries
                // as 0 rows.
                int count = Objects.nonNull(results) && i < results.length ? results[i] : 0;
                if (count <= 0) {
                    // The failed index is global: the element at position 5 in the third batch
                    // above is recorded as 2005.
                    updateResult.addFailedIndex(start + i);
                } else {
                    updateCount += count;
                }
            }
        }
        updateResult.setUpdateCount(updateCount);
        return updateResult;
    }

    private <T> String buildUpdateSql(SqlEntity<T> sqlEntity) {
        // For example, update fields "famount, fstatus" and condition field "fid" on entity t
        // give: update t set famount=?,fstatus=? where fid=?
        String setClause = splitFields(sqlEntity.getUpdateFields()).stream()
                .map(field -> field + "=?")
                .collect(Collectors.joining(","));
        StringBuilder sql = new StringBuilder("update ").append(sqlEntity.getEntityName()).append(" set ").append(setClause);
        List<String> conditionFields = splitFields(sqlEntity.getConditionFields());
        // The where clause is added only when it is requested and at least one condition field
        // remains after splitting.
        if (sqlEntity.isNeedCondition() && EmptyUtil.isNoEmpty(conditionFields)) {
            sql.append(" where ").append(conditionFields.stream().map(field -> field + "=?").collect(Collectors.joining(" and ")));
        }
        return sql.toString();
    }

    private List<String> splitFields(String fields) {
        if (EmptyUtil.isEmpty(fields)) {
            return Collections.emptyList();
        }
        // Comma-separated names are trimmed, and blank entries are dropped, so "a, ,b" yields a
        // and b.
        return Arrays.stream(fields.split(",")).map(String::trim).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private <T> List<DynamicObject> convertToDynamicObject(List<T> dataList) {
        List<DynamicObject> result = new ArrayList<>(dataList.size());
        IConverter<DynamicObject, T> converter = null;
        Class<?> converterSourceClass = null;
        for (T data : dataList) {
            if (Objects.isNull(data)) {
                continue;
            }
            if (data instanceof DynamicObject) {
                result.add((DynamicObject) data);
                continue;
            }
            // The converter is fetched again only when the element class differs from the previous
            // one; a list that alternates classes fetches a converter for each change.
            if (Objects.isNull(converter) || !Objects.equals(converterSourceClass, data.getClass())) {
                converter = ConverterFactory.getIConverter(DynamicObject.class, data.getClass());
                converterSourceClass = data.getClass();
            }
            DynamicObject dynamicObject = converter.convert(data);
            // A null conversion is dropped, so the result can be shorter than the input.
            if (Objects.nonNull(dynamicObject)) {
                result.add(dynamicObject);
            }
        }
        return result;
    }

    private void throwIfFailed(FpmOperateResult<?> result) {
        if (result.isSuccess()) {
            return;
        }
        // All messages of the failed result are joined with semicolons into one exception.
        throw new KDBizException(String.join(";", result.getMessageList()));
    }
}
