/*
 * Stores several values per key as an ArrayList in a HashMap; put creates a key's list on its
 * first value and appends afterwards. size and isEmpty count keys, not values, while keySize
 * counts one key's values.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MultiMap<K, V>
{
	HashMap<K, ArrayList<V>> lists = new HashMap<K, ArrayList<V>>();
	
	/**
	 * Returns the stored list itself, so changes to it change the map; null for absent keys.
	 */
	public ArrayList<V> get(K key)
	{
		return lists.get(key);
	}	
	
	public boolean isEmpty()
	{
		return lists.isEmpty();
	}
	
	public int put(K key, V val)
	{
		if (lists.containsKey(key))
		{
			ArrayList<V> list = lists.get(key);	
			list.add(val);
			return list.size();
		}
		else
		{
			ArrayList<V> list = new ArrayList<V>();	
			list.add(val);
			lists.put(key, list);	
			return list.size();
		}
	}

	public void putAll(Map<K, ArrayList<V>> m) 
	{
		for(K key : m.keySet())
		{
			for(V val : m.get(key))
			{
				put(key, val);
			}
		}
	}
	
	public ArrayList<V> remove(K key)
	{
		return lists.remove(key);
	}
	
	public int size()
	{
		return lists.size();
	}
	
	public int keySize(K key)
	{
		if (lists.containsKey(key))
		{
			ArrayList<V> list = lists.get(key);
			if (list != null)
			{
				return list.size();
			}
		}
		return 0;
	}
	
	public boolean containsKey(K key)
	{
		return lists.containsKey(key);
	}
	
	public void clear()
	{
		lists.clear();
	}
	
	public Set<K> keySet()
	{
		return lists.keySet();
	}
	
	/**
	 * Removes only the first equal value; the key stays even when its list becomes empty.
	 */
	public boolean remove(K key, V val)
	{
		ArrayList<V> list = lists.get(key);
		if (list != null)
		{
			return list.remove(val);
		}
		return false;
	}
	
}
