/*
 * Describes how one optional dimension is updated, through an update flag, a method name and an
 * index. A static helper resets the flag on every entry of a relation map.
 */
package kd.tmc.fpm.business.service.interior.offset.model;

import java.util.Map;

import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class OptionalDimSetValInfo {

    /** 是否需要更新辅助维 */
    private Boolean update;

    /** 辅助维更新方法 */
    private String methodName;

    /** 待取值的index */
    private int index;

    /**
     * Only the method name is set here, so update stays null and index stays 0 until their setters
     * run.
     */
    public OptionalDimSetValInfo(String methodName) {
        this.methodName = methodName;
    }

    public Boolean getUpdate() {
        return update;
    }

    public void setUpdate(Boolean update) {
        this.update = update;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Sets update to FALSE on the OptionalDimSetValInfo in every pair. The keys and the Integer
     * halves are left alone, and a null or empty map does nothing.
     */
    public static void clearUpdateMark(Map<Long, Pair<Integer, OptionalDimSetValInfo>> relationMap) {
        if (EmptyUtil.isNoEmpty(relationMap)) {
            for (Map.Entry<Long, Pair<Integer, OptionalDimSetValInfo>> relationEntry : relationMap.entrySet()) {
                Pair<Integer, OptionalDimSetValInfo> pair = relationEntry.getValue();
                OptionalDimSetValInfo dimMapping = pair.getValue();
                dimMapping.setUpdate(Boolean.FALSE);
            }
        }
    }

}
