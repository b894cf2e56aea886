/*
 * A set backed by an ArrayList, so iteration follows insertion order; duplicates are skipped by
 * equals, each check scanning the whole list.
 */
package uy.com.jalriria.plugin.groupmanager;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class PatternSet<E> extends AbstractSet<E>
{
	List<E> array;

	public PatternSet()
	{
		array = new ArrayList<E>();

	}

	public PatternSet(Collection<? extends E> col)
	{
		this();
		for (E e : col)
		{
			if (!array.contains(e))
			{
				array.add(e);
			}
		}

	}

	public int size()
	{
		return array.size();
	}

	public Iterator<E> iterator()
	{
		return array.iterator();
	}

	/**
	 * Returns false and leaves the order unchanged when an equal element is already present.
	 */
	public boolean add(E e)
	{
		if (!array.contains(e))
		{
			array.add(e);
			return true;
		}
		return false;
	}

}
