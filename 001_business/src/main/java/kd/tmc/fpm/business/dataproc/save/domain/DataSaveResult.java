/*
 * Collects the outcome of a data save: the ids saved, updated and deleted, the main data objects
 * saved and deleted, and a mapping from each source id to the ids produced from it. Callers fill
 * it through the add methods and read it back through getters that return the live collections, so
 * later adds stay visible to anyone holding an earlier reference. Each id set drops duplicates,
 * but nothing stops one id from appearing in more than one set.
 */
package kd.tmc.fpm.business.dataproc.save.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据保存结果
 *
 */
public class DataSaveResult {
    private Set<Long> saveIds;
    private Set<Long> updateIds;
    private Set<Long> deleteIds;
    private Map<Long, List<Long>> sourceIdAndIdMap;
    private List<DynamicObject> deleteMainDataList;
    private List<DynamicObject> saveMainDataList;

    public DataSaveResult() {
        this.saveIds = new HashSet<>(256);
        this.updateIds = new HashSet<>(256);
        this.deleteIds = new HashSet<>(256);
        this.sourceIdAndIdMap = new HashMap<>(32);
        this.deleteMainDataList = new LinkedList<>();
        this.saveMainDataList = new LinkedList<>();
    }

    public void addSaveId(Long saveId) {
        saveIds.add(saveId);
    }

    public void addUpdateId(Long updateId) {
        updateIds.add(updateId);
    }

    public void addDeleteId(Long deleteId) {
        deleteIds.add(deleteId);
    }

    public void addDeleteMainDataList(List<DynamicObject> deleteMainDataList) {
        // Copies the elements of the given list rather than keeping the list itself; passing null
        // throws a NullPointerException.
        this.deleteMainDataList.addAll(deleteMainDataList);
    }

    public void addSaveMainData(DynamicObject saveMainData) {
        this.saveMainDataList.add(saveMainData);
    }

    public void addSourceIdAndIdMapping(Long sourceId, Long id) {
        // Creates an empty list the first time a source id is seen and appends to it on later
        // calls. The lists keep duplicates, so adding (10, 1), then (10, 2), then (10, 2) gives
        // {10=[1, 2, 2]}.
        List<Long> reportDataIdList = this.sourceIdAndIdMap.computeIfAbsent(sourceId, key -> new ArrayList<>(1));
        reportDataIdList.add(id);
    }

    public Map<Long, List<Long>> getSourceIdAndIdMap() {
        return this.sourceIdAndIdMap;
    }
    
    public Set<Long> getSaveIds() {
        return saveIds;
    }

    public Set<Long> getUpdateIds() {
        return updateIds;
    }

    public Set<Long> getDeleteIds() {
        return deleteIds;
    }

    public List<DynamicObject> getDeleteMainDataList() {
        return deleteMainDataList;
    }

    public List<DynamicObject> getSaveMainDataList() {
        return saveMainDataList;
    }

    public boolean containsUpdateId(Long dataId) {
        return this.updateIds.contains(dataId);
    }

    public boolean containsDeleteId(Long dataId) {
        return this.deleteIds.contains(dataId);
    }

    public boolean containsSaveId(Long dataId) {
        return this.saveIds.contains(dataId);
    }
}
