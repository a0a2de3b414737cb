/*
 * Plain holder pairing a source id with two string-keyed maps, one of id lists and one of
 * DynamicObject lists; setters store the given references as is, and every field stays null until
 * set.
 */
package kd.tmc.fpm.common.result;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ReferenceResult {
    /*用户账号id*/
    private Object sourceId;
    /* 用户查询的id map */
    private Map<String, List<Object>> referenceObjIdMap;
    /* 用户查询的实体实例 */
    private Map<String, List<DynamicObject>> referenceObjMap;

    public Object getSourceId() {
        return sourceId;
    }

    public void setSourceId(Object sourceId) {
        this.sourceId = sourceId;
    }

    public Map<String, List<Object>> getReferenceObjIdMap() {
        return referenceObjIdMap;
    }

    /**
     * The id map and the object map are set independently; nothing here keeps their keys or list
     * lengths in step.
     */
    public void setReferenceObjIdMap(Map<String, List<Object>> referenceObjIdMap) {
        this.referenceObjIdMap = referenceObjIdMap;
    }

    public Map<String, List<DynamicObject>> getReferenceObjMap() {
        return referenceObjMap;
    }

    public void setReferenceObjMap(Map<String, List<DynamicObject>> referenceObjMap) {
        this.referenceObjMap = referenceObjMap;
    }
}
