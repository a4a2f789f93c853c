/*
 * Keeps items through weak references in an ArrayList; add, addAll, remove, contains, size and
 * isEmpty sweep out slots whose referent is gone before acting, while get and clear do not, so an
 * index taken before a sweep can shift.
 */
package com.jalvedex.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * List of weakly held items. get(i) gives null for an item that was collected; cleared slots are
 * dropped on add, remove, contains, size and isEmpty.
 */
public class WeakArrayList<T> {
	private final ArrayList<WeakReference<T>> refs;

	public WeakArrayList() {
		this(10);
	}

	public WeakArrayList(int capacity) {
		refs = new ArrayList<WeakReference<T>>(capacity);
	}

	private void purge() {
		// Walks from the last slot down so that removing slot i leaves the indices still to visit
		// unchanged.
		for (int i = refs.size() - 1; i >= 0; i--) {
			if (refs.get(i).get() == null) refs.remove(i);
		}
	}

	private int indexOf(Object o) {
		for (int i = 0; i < refs.size(); i++) {
			// Matches by identity (==), not equals, so an equal but distinct object is not found.
			if (refs.get(i).get() == o) return i;
		}
		return -1;
	}

	public void add(T item) {
		purge();
		if (item != null) refs.add(new WeakReference<T>(item));
	}

	public void addAll(WeakArrayList<? extends T> other) {
		purge();
		// Reads the other list's slots directly without purging it, skipping any whose referent is
		// already gone.
		for (int i = 0; i < other.refs.size(); i++) {
			T item = other.refs.get(i).get();
			if (item != null) refs.add(new WeakReference<T>(item));
		}
	}

	public boolean remove(Object item) {
		purge();
		int i = indexOf(item);
		if (i >= 0) refs.remove(i);
		return i >= 0;
	}

	public boolean contains(Object item) {
		purge();
		return indexOf(item) >= 0;
	}

	public T get(int index) {
		return index >= 0 && index < refs.size() ? refs.get(index).get() : null;
	}

	public int size() {
		purge();
		return refs.size();
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	public void clear() {
		refs.clear();
	}
}
