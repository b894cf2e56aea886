/*
 * Maps regex patterns to values: entries sit in insertion order in a PatternSet, and lookups test
 * a string against each pattern in turn, so the first full match wins.
 */
package uy.com.jalriria.plugin.groupmanager;

import java.util.AbstractMap;
import java.util.Map;
import java.util.regex.Pattern;

public class PatternMap<P extends Pattern, V> extends AbstractMap<P,V>
{

	private PatternSet<Map.Entry<P,V>> patterns;
	
	public PatternMap()
	{
		patterns = new PatternSet<Map.Entry<P,V>>();
	}
	
	public PatternMap(Map<? extends P,? extends V> map)
	{
		this();
		for(Map.Entry<? extends P,? extends V> entry : map.entrySet())
		{
			patterns.add(new Entry<P, V>(entry.getKey(), entry.getValue()));
		}
	}
	public PatternSet<Map.Entry<P,V>> entrySet()
	{
		return patterns;
	}
	
	public boolean containsKey(String pattern)
	{
		for(Map.Entry<P,V> entry :  patterns)
		{
			if(entry.getKey().matcher(pattern).matches())
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Null input or no full match gives null; e.g. with [a-z]+ added before .*, "abc" yields the
	 * first value.
	 */
	public V get(String pattern)
	{
		if(pattern != null)
		{
			for(Map.Entry<P,V> entry :  patterns)
			{
				if(entry.getKey().matcher(pattern).matches())
				{
					return entry.getValue();
				}
			}
		}
		return null;
	}
	
	/**
	 * Always appends, since entries compare by identity, and returns the given value rather than
	 * any value already stored for an equal pattern.
	 */
	public V put(P pat, V value)
	{
		Entry<P,V> entry = new Entry<P, V>(pat, value);
		patterns.add(entry);
		return value;
	}
	
	private class Entry<K, L> implements Map.Entry<K,L>
	{
		private K key;
		private L value;

		public Entry(K key, L value)
		{
			this.key = key;
			this.value = value;
		}
		
		public K getKey()
		{
			return key;
		}

		public L getValue()
		{
			return value;
		}

		public L setValue(L value)
		{
			this.value = value;
			return value;
		}
		
	}
}
