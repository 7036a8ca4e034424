package net.dalmedex.icescenegraph.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Maps keys of seven ints, such as the bits of a vertex position and its two UV pairs, to values.
 */
public class IntHashMap {

	/**
	 * A key of seven int slots, compared slot by slot.
	 */
	public static class HashKey {
		public int[] keys = new int[7];

		public void clearKey() {
			Arrays.fill(keys, 0);
		}

		@Override
		public boolean equals(Object o) {
			return (o instanceof HashKey) && Arrays.equals(keys, ((HashKey)o).keys);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(keys);
		}
	}

	private HashMap<HashKey, Object> map = new HashMap<HashKey, Object>();

	public Object get(HashKey key) {
		return map.get(key);
	}

	/**
	 * The key is copied, so a caller may reuse its key object for the next call.
	 */
	public void put(HashKey key, Object value) {
		HashKey copy = new HashKey();
		copy.keys = key.keys.clone();
		map.put(copy, value);
	}

	/**
	 * @return a new list of the values, which the caller may change.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getValues() {
		return new ArrayList<Object>(map.values());
	}
}
