/*
 * Builds a bitmap index from dimension members to dataset rows: each member ID maps to a BitSet
 * whose set bits are the row positions where that member appears, so row sets for members can be
 * combined with BitSet and/or operations.
 */
package kd.tmc.fpm.business.domain.model.index.node;

import java.io.Serializable;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

/**
 * description: 维度成员和数据行号的关系节点
 *
 */
public class MapNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<Long, BitSet> dimAndMemberMap;

    private final int dataCnt;

    public MapNode(int dataCnt) {
        this.dataCnt = dataCnt;
        dimAndMemberMap = new HashMap<>(8);
    }

    public Map<Long, BitSet> getDimAndMemberMap() {
        return dimAndMemberMap;
    }

    public void setDimAndMemberMap(Map<Long, BitSet> dimAndMemberMap) {
        this.dimAndMemberMap = dimAndMemberMap;
    }

    /**
     * @param memberId 维度成员
     * @param idx datasetIndex
     */
    public void addData(Long memberId, Integer idx) {
        // The bitmap is created once per member; dataCnt only sizes it, and higher indexes still
        // grow it.
        BitSet bitSet = this.dimAndMemberMap.computeIfAbsent(memberId, o -> new BitSet(dataCnt));
        bitSet.set(idx);
    }
}
