// Stand-in for the Android support library's ArraySet: a java.util.Set that keeps its elements
// in the framework's android.util.ArraySet (which is final, so it is wrapped, not extended).
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

public final class ArraySet<E> extends AbstractSet<E> {
	private final android.util.ArraySet<E> set = new android.util.ArraySet<>();

	public ArraySet() {
	}

	@Override
	public boolean add(E e) {
		return set.add(e);
	}

	@Override
	public boolean remove(Object o) {
		return set.remove(o);
	}

	@Override
	public boolean contains(Object o) {
		return set.contains(o);
	}

	@Override
	public void clear() {
		set.clear();
	}

	@Override
	public Iterator<E> iterator() {
		return set.iterator();
	}

	@Override
	public int size() {
		return set.size();
	}
}
