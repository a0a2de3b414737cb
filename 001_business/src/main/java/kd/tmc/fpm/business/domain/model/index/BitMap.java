/*
 * Keeps an inverted index from keys to values. Each distinct value gets a dense integer index on
 * first add, and each key owns a BitSet whose set bits mark its values. findOne and findList
 * intersect the BitSets of several keys to get the values linked to all of them, while getKeys
 * scans every key for one value's bit.
 */
package kd.tmc.fpm.business.domain.model.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BitMap<K, V> implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Maps each value to its bit position; valueList holds the inverse, so
	 * valueList.get(valueIndex.get(v)) is v.
	 */
	private final Map<V, Integer> valueIndex;
	private final List<V> valueList;
	/**
	 * Only an initial sizing hint for each BitSet and the index structures; BitSet grows past it
	 * as needed.
	 */
	private final int capacity;
	private final Map<K, BitSet> bitSetMap;
	private int currentIndex;

	public BitMap() {
		this(16);
	}

	public BitMap(int capacity) {
		this.capacity = capacity;
		this.valueIndex = new HashMap<>(capacity);
		this.bitSetMap = new HashMap<>(16);
		this.valueList = new ArrayList<>(capacity);
		this.currentIndex = 0;
	}

	public void addValue(final K k, final V v) {
		if (EmptyUtil.isEmpty(v)) {
			return;
		}
		if (EmptyUtil.isEmpty(k)) {
			return;
		}

		// A new value takes the next index (the third distinct value gets 2) and is appended to
		// valueList at that same position.
		Integer index = valueIndex.get(v);
		if (Objects.isNull(index)) {
			index = currentIndex;
			currentIndex++;
			valueIndex.put(v, index);
			valueList.add(v);
		}

		BitSet bitSet = bitSetMap.computeIfAbsent(k, key -> new BitSet(capacity));
		bitSet.set(index);
	}

	public void addValue(final Set<K> keys, final V v) {
		for (K k : keys) {
			this.addValue(k, v);
		}
	}

	public Set<K> getKeys(final V v) {
		Integer integer = valueIndex.get(v);
		if (Objects.isNull(integer)) {
			return new HashSet<>(8);
		}
		if (integer < 0) {
			throw new KDBizException("value: " + v + " is not exists");
		}
		Set<K> keys = new HashSet<>(16);
		for (Map.Entry<K, BitSet> entry : bitSetMap.entrySet()) {
			BitSet bitSet = entry.getValue();
			if (bitSet.get(integer)) {
				keys.add(entry.getKey());
			}
		}
		return keys;
	}

	public boolean removeAll(final Set<K> keys, final V v) {
		boolean result = false;
		for (K k : keys) {
			result = remove(k, v) || result;
		}
		return result;
	}

	/**
	 * Returns true whenever key and value are both known, even if the bit was already clear. The
	 * value stays indexed and still counts in values() and isEmpty().
	 */
	public boolean remove(final K k, final V v) {
		if (EmptyUtil.isEmpty(v)) {
			return false;
		}
		if (EmptyUtil.isEmpty(k)) {
			return false;
		}
		Integer integer = valueIndex.get(v);
		if (Objects.isNull(integer)) {
			return false;
		}
		BitSet bitSet = bitSetMap.get(k);
		if (Objects.isNull(bitSet)) {
			return false;
		}
		bitSet.set(integer, false);
		return true;
	}

	public V findOne(final Set<K> keys) {
		BitSet bitSet = getBitSet(keys);
		if (bitSet == null) {
			return null;
		}
		int idx = bitSet.nextSetBit(0);
		// 如果找到了，返回第一个满足条件的值
		if (idx != -1) {
			return valueList.get(idx);
		}

		return null;
	}

	public List<V> findList(final Set<K> keys) {
		BitSet bitSet = getBitSet(keys);
		int idx = 0;
		List<V> resultList = new LinkedList<>();
		if (bitSet == null) {
			return resultList;
		}
		// Walks set bits in ascending index order, so values come back in the order they were
		// first added.
		for (int i = bitSet.nextSetBit(idx); i >= 0; i = bitSet.nextSetBit(i + 1)) {
			V data = valueList.get(i);
			resultList.add(data);
		}
		return resultList;
	}

	public Set<V> values() {
		return new HashSet<>(valueList);
	}

	public boolean isEmpty() {
		return EmptyUtil.isEmpty(this.valueList);
	}

	/**
	 * Builds a new BitSet: the first key's set is ORed in as a copy and later ones are ANDed, so
	 * stored sets stay untouched. A key with no BitSet gives null, and an empty key set gives an
	 * empty BitSet.
	 */
	private BitSet getBitSet(final Set<K> keys) {
		BitSet bitSet = new BitSet(capacity);
		BitSet currentBitSet = null;
		boolean first = false;
		for (K k : keys) {
			if (currentBitSet == null) {
				// 证明是第一次了
				first = true;
			}

			currentBitSet = bitSetMap.get(k);
			// 如果不存在，证明无法找到
			if (currentBitSet == null) {
				return null;
			}
			if (first) {
				bitSet.or(currentBitSet);
				first = false;
			} else {
				bitSet.and(currentBitSet);
			}
		}
		return bitSet;
	}
}
