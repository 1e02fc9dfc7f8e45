/*
 * Cycles through a list endlessly, starting over from the first element whenever the underlying
 * iterator runs out.
 */
package com.valdalia.iwi.util;

import java.util.Iterator;
import java.util.List;

public class CircularListIterator<T> implements Iterator<T> {
	private List<T> internalList;
	private Iterator<T>	iterator;
	
	public CircularListIterator(List<T> list) {
		internalList = list;
		iterator = internalList.iterator();
	}
	
	@Override
	public boolean hasNext() {
		// True for any non-empty list, so a loop on hasNext never ends by itself.
		return !internalList.isEmpty();
	}

	@Override
	public T next() {
		if (!iterator.hasNext()) {
			iterator = internalList.iterator();
		}
		return iterator.next();
	}

	@Override
	public void remove() {
		iterator.remove();
	}
}
