/*
 * Indexes data IDs by dimension members for multi-dimension lookup. Each data ID gets a dense
 * index on first add, and for each dimension a MapNode keeps member BitSets over those indexes. A
 * query intersects the BitSets of its dimension members, and the set bits map back to data IDs.
 */
package kd.tmc.fpm.business.domain.model.index;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.index.node.MapNode;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class ReportDataIndexQueryMap<T> {

	private Map<Long, MapNode> dimensionMap;
	private Map<T, Integer> dataIdToIdxMap;
	private List<T> dataIdList;
	private final int dataCnt;

	public ReportDataIndexQueryMap(int dataCnt) {
		this.dataCnt = dataCnt;
		this.dimensionMap = new HashMap<>(8);
		this.dataIdToIdxMap = new HashMap<>(dataCnt);
		this.dataIdList = new ArrayList<>(dataCnt);
	}

	public void addData(List<TemplateDim> dimList, List<Object> dimValList, T dataId) {
		for (int i = 0; i < dimList.size(); i++) {
			TemplateDim dim = dimList.get(i);
			Long dimensionId = dim.getDimensionId();
			// Detail dimensions are not indexed. Values of the other dimensions are cast to Long
			// and pair with dimList by position, so a non-Long value throws ClassCastException.
			if (dim.getDimType() != DimensionType.DETAILDIM) {
				Long memberId = (Long) dimValList.get(i);
				this.addData(dimensionId, memberId, dataId);
			}
		}
	}

	public void addData(Long dimensionId, Long memberId, T dataId) {
		MapNode mapNode = dimensionMap.computeIfAbsent(dimensionId, key -> {
			return new MapNode(dataCnt);
		});

		// Reuses the index of a data ID already seen, so one ID added under many dimensions shares
		// one bit position.
		Integer idx = dataIdToIdxMap.get(dataId);
		if (idx == null) {
			dataIdList.add(dataId);
			idx = dataIdList.size() - 1;
			dataIdToIdxMap.put(dataId, idx);
		}

		mapNode.addData(memberId, idx);
	}

	/**
	 * Sums the set bits over every member BitSet of every dimension.
	 */
	public long getCardinality() {
		long cnt = 0;
		for (MapNode value : dimensionMap.values()) {
			for (BitSet bitSet : value.getDimAndMemberMap().values()) {
				cnt += bitSet.cardinality();
			}
		}
		return cnt;
	}

	public long getDataReportDataCnt() {
		return dataIdList.size();
	}

	public T find(DimensionInfoBean dimensionInfo) {
		BitSet bitSet = combine(dimensionInfo);
		if (bitSet == null) {
			return null;
		}
		int idx = bitSet.nextSetBit(0);
		// 如果找到了，返回第一个满足条件的值
		if (idx != -1) {
			return dataIdList.get(idx);
		}

		return null;
	}

	public List<T> findList(DimensionInfoBean dimensionInfo) {
		BitSet bitSet = combine(dimensionInfo);
		int idx = 0;
		List<T> resultList = new LinkedList<>();
		if (bitSet == null) {
			return resultList;
		}
		for (int i = bitSet.nextSetBit(idx); i >= 0; i = bitSet.nextSetBit(i + 1)) {
			T data = dataIdList.get(i);
			resultList.add(data);
		}
		return resultList;
	}


	/**
	 * The member ID is parsed from its string form, so numeric Integer or String members also
	 * match. Example: member BitSets {0,1} and then {0} give {0}, with the first ORed into the
	 * empty set and the rest ANDed. An unknown dimension or member gives null, and an empty
	 * dimension list gives an empty BitSet.
	 */
	private BitSet combine(DimensionInfoBean dimensionInfo) {
		BitSet bitSet = new BitSet(dataCnt);

		for (int i = 0; i < dimensionInfo.getDimensionIdList().size() ; i++) {
			Long dimensionId = dimensionInfo.getDimensionIdList().get(i);
			Long memberId = Long.valueOf(dimensionInfo.getMemberIdList().get(i).toString());

			MapNode node = dimensionMap.get(dimensionId);
			if (node == null) {
				// 找不到，不继续判断了
				return null;
			}

			BitSet curBitSet = node.getDimAndMemberMap().get(memberId);
			if (curBitSet == null) {
				// 找不到，不继续判断了
				return null;
			}
			if (i == 0) {
				bitSet.or(curBitSet);
			} else {
				bitSet.and(curBitSet);
			}
		}

		return bitSet;
	}

}
