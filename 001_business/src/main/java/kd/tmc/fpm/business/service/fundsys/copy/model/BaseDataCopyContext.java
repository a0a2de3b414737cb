/*
 * Keeps, for each thread, lists of copied base-data records keyed by entity type string, each
 * record pairing an old id with a new id and the new object. create() builds a fresh instance and
 * binds it to the calling thread, replacing any instance bound before. get() then returns that
 * bound instance, or null if create() was never called on this thread.
 */
package kd.tmc.fpm.business.service.fundsys.copy.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 线程上下文，每个线程一个实例
 * 存"已经复制过的数据和映射"，key为实体类型
 * </p>
 */
public class BaseDataCopyContext {


    /**
     * One slot per thread, so contexts created on different threads never see each other's map.
     */
    private static ThreadLocal<BaseDataCopyContext> current = new ThreadLocal<>();

    /**
     * Maps an entity type to its copy records; a second put for the same type replaces the earlier
     * list.
     */
    private Map<String, List<CopyBaseDataInfo>> copyBDInfoMap = new HashMap<>();

    private BaseDataCopyContext() {
    }

    /**
     * Call this before get() on the same thread, since get() only reads what create() stored.
     */
    public static BaseDataCopyContext create() {
        BaseDataCopyContext context = new BaseDataCopyContext();
        current.set(context);
        return context;
    }

    public static BaseDataCopyContext get() {
        return current.get();
    }

    public void remove(String key) {
        this.copyBDInfoMap.remove(key);
    }

    public void removeAll() {
        this.copyBDInfoMap.clear();
    }

    public void setCopyBDInfoS(String entityType, List<CopyBaseDataInfo> copyBDInfoS) {
        this.copyBDInfoMap.put(entityType, copyBDInfoS);
    }

    /**
     * Returns null for an entity type that was never set or was removed.
     */
    public List<CopyBaseDataInfo> getCopyBDInfoS(String entityType) {
        return this.copyBDInfoMap.get(entityType);
    }

    /**
     * One copy mapping: the id of the source data, the id given to its copy, and the copied object
     * itself.
     */
    public static class CopyBaseDataInfo {

        private Long oldId;
        private Long newId;
        private Object newObj;

        public CopyBaseDataInfo() {
        }

        public Long getOldId() {
            return oldId;
        }

        public void setOldId(Long oldId) {
            this.oldId = oldId;
        }

        public Long getNewId() {
            return newId;
        }

        public void setNewId(Long newId) {
            this.newId = newId;
        }

        public Object getNewObj() {
            return newObj;
        }

        public void setNewObj(Object newObj) {
            this.newObj = newObj;
        }
    }
}
