package com.lanteza.util;

import java.util.TreeMap;

public class TreeMapUtils
{
	/**
	 * The least key greater than or equal to key, or null.
	 */
	public static <K, V> K ceilingKey(TreeMap<K, V> map, K key)
	{
		return map == null ? null : map.ceilingKey(key);
	}

	/**
	 * A copy of the entries from fromKey to toKey, which the map can be changed under.
	 */
	public static <K, V> TreeMap<K, V> subMapCopy(TreeMap<K, V> map, K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
	{
		return new TreeMap<K, V>(map.subMap(fromKey, fromInclusive, toKey, toInclusive));
	}
}
