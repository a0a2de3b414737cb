/*
 * Collects the outcome of an update: a count set by the caller and the indexes of failed items,
 * with hasFailed true once any index is added.
 */
package kd.tmc.fpm.business.dataproc.save.domain;

import java.util.ArrayList;
import java.util.List;

public class UpdateResult {

    private int updateCount;

    private List<Integer> failedIndexList = new ArrayList<>(16);

    public int getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(int updateCount) {
        this.updateCount = updateCount;
    }

    public void addFailedIndex(int index) {
        failedIndexList.add(index);
    }

    public boolean hasFailed() {
        return !failedIndexList.isEmpty();
    }

    /**
     * Returns the live list, so additions made through it change hasFailed.
     */
    public List<Integer> getFailedIndexList() {
        return failedIndexList;
    }
}
