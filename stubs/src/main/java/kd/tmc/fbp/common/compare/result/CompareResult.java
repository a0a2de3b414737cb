package kd.tmc.fbp.common.compare.result;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the treasury base library's compare result: the ids of the source rows and of the
 * target rows that matched each other.
 */
public class CompareResult {

    private final Set<Object> srcIdSet = new LinkedHashSet<>();
    private final Set<Object> tarIdSet = new LinkedHashSet<>();

    public CompareResult() {
    }

    public CompareResult(Object srcId, Object tarId) {
        srcIdSet.add(srcId);
        tarIdSet.add(tarId);
    }

    public Set<Object> getSrcIdSet() {
        return srcIdSet;
    }

    public Set<Object> getTarIdSet() {
        return tarIdSet;
    }

    @Override
    public String toString() {
        return srcIdSet + "->" + tarIdSet;
    }
}
