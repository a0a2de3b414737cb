/*
 * Keeps a dimension-to-member assignment as two parallel lists, where position i of each list
 * forms one pair. The add, replace and remove methods find a dimension by its index in the id list
 * and change the member list at that same index, which keeps the pairs aligned. Lookups that miss
 * return 0L rather than null. equals and hashCode compare the pairs as a set, so two beans holding
 * the same pairs in a different order are equal.
 */
package kd.tmc.fpm.common.bean;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;

public class DimensionInfoBean {

	/**
	 * dimensionIdList.get(i) pairs with memberIdList.get(i); both lists must stay the same length.
	 */
	private List<Long> dimensionIdList;
	private List<Object> memberIdList;

	public DimensionInfoBean() {
		this.dimensionIdList = new LinkedList<>();
		this.memberIdList = new LinkedList<>();
	}

	/**
	 * New lists are built, but the member objects inside are shared with this bean.
	 */
	public DimensionInfoBean copy() {
		return of(new ArrayList<>(this.dimensionIdList), new ArrayList<>(this.memberIdList));
	}

	/**
	 * Appends pairs without the duplicate check that addDimensionInfo makes, so a dimension can
	 * appear twice; getDimValueMap then keeps the later member.
	 */
	public static DimensionInfoBean concat(DimensionInfoBean... beans) {
		DimensionInfoBean infoBean = new DimensionInfoBean();
		for (DimensionInfoBean bean : beans) {
			infoBean.getDimensionIdList().addAll(bean.getDimensionIdList());
			infoBean.getMemberIdList().addAll(bean.getMemberIdList());
		}
		return infoBean;
	}

	/**
	 * Stores the given lists as they are, so later changes by the caller show up in this bean.
	 */
	public DimensionInfoBean(List<Long> dimensionIdList, List<Object> memberIdList) {
		this.dimensionIdList = dimensionIdList;
		this.memberIdList = memberIdList;
	}

	public static DimensionInfoBean of(List<Long> dimensionIdList, List<Object> memberIdList) {
		DimensionInfoBean bean = new DimensionInfoBean(dimensionIdList, memberIdList);
		return bean;
	}

	public List<Long> getDimensionIdList() {
		return dimensionIdList;
	}

	public void setDimensionIdList(List<Long> dimensionIdList) {
		this.dimensionIdList = dimensionIdList;
	}

	public List<Object> getMemberIdList() {
		return memberIdList;
	}

	public void setMemberIdList(List<Object> memberIdList) {
		this.memberIdList = memberIdList;
	}

	/**
	 * Does nothing when the member is empty or the dimension is already present, so the first
	 * member added for a dimension wins.
	 */
	public void addDimensionInfo(Long dimensionId, Object memberId) {
		if (EmptyUtil.isEmpty(memberId)) {
			return;
		}
		if (this.dimensionIdList.contains(dimensionId)) {
			return;
		}
		this.dimensionIdList.add(dimensionId);
		this.memberIdList.add(memberId);
	}

	/**
	 * Returns the replaced member, or 0L when the dimension was absent. Example: with pairs (5→A),
	 * replacing 5 with B returns A, while replacing 7 with C adds (7→C) and returns 0L. An empty
	 * newVal for a missing dimension adds nothing.
	 */
	public Object replaceValueIfContains(Long dimensionId, Object newVal) {
		int index = this.dimensionIdList.indexOf(dimensionId);
		if (index == -1) {
			this.addDimensionInfo(dimensionId, newVal);
			return 0L;
		}
		return this.memberIdList.set(index, newVal);
	}

	/**
	 * Removes the same index from both lists, so the remaining pairs stay aligned; returns 0L when
	 * the dimension is missing.
	 */
	public Object removeDimensionInfo(Long dimensionId) {
		int index = this.dimensionIdList.indexOf(dimensionId);
		if (index == -1) {
			return 0L;
		}
		this.dimensionIdList.remove(index);
		return this.memberIdList.remove(index);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		DimensionInfoBean that = (DimensionInfoBean) o;
		return Objects.equals(this.getDimValueMap(), that.getDimValueMap());
	}

	public Map<Long, Object> getDimValueMap() {
		Map<Long, Object> dimValueMap = new HashMap<>(this.dimensionIdList.size());
		for (int i = 0; i < this.dimensionIdList.size(); i++) {
			dimValueMap.put(this.dimensionIdList.get(i), this.memberIdList.get(i));
		}
		return dimValueMap;
	}

	public boolean containsMemberId(Object memberId) {
		return this.memberIdList.contains(memberId);
	}

	public Object getMemberByDimensionId(Long dimensionId) {
		int index = this.dimensionIdList.indexOf(dimensionId);
		// A missing dimension gives 0L, which a caller cannot tell apart from a stored member of
		// 0L.
		return index == -1 ? 0L : this.memberIdList.get(index);
	}

	@Override
	public int hashCode() {
		Map<Long, Object> dimValueMap = this.getDimValueMap();
		// Sorting by dimension id makes the hash independent of insertion order, to match equals.
		// Example: pairs (9→X),(2→Y) and (2→Y),(9→X) both hash [2,9] with [Y,X].
		List<Long> sortDimIdList = this.dimensionIdList.stream().sorted(Comparator.comparing(Long::longValue)).collect(Collectors.toList());
		List<Object> sortMemberIdList = sortDimIdList.stream().map(dimValueMap::get).collect(Collectors.toList());
		return Objects.hash(sortDimIdList, sortMemberIdList);
	}

	@Override
	public String toString() {
		return "DimensionInfoBean{" +
				"dimensionIdList=" + dimensionIdList +
				", memberIdList=" + memberIdList +
				'}';
	}
}
