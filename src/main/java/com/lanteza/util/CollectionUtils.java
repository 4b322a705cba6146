package com.lanteza.util;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class CollectionUtils
{
	public static boolean isEmpty(Collection<?> c)
	{
		return c == null || c.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> m)
	{
		return m == null || m.isEmpty();
	}

	public static int size(Collection<?> c)
	{
		return c == null ? 0 : c.size();
	}

	/**
	 * The greatest key less than or equal to key, or null.
	 */
	public static <V> Long floorKey(TreeMap<Long, V> map, long key)
	{
		return map == null ? null : map.floorKey(key);
	}

	/**
	 * The value of the greatest key less than or equal to key, or null.
	 */
	public static <V> V floorValue(TreeMap<Long, V> map, long key)
	{
		Map.Entry<Long, V> entry = map == null ? null : map.floorEntry(key);
		return entry == null ? null : entry.getValue();
	}
}
