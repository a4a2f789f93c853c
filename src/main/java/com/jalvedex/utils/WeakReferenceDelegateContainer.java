package com.jalvedex.utils;

import java.lang.ref.WeakReference;

/**
 * Holds a delegate weakly, so that an object waiting for work does not keep it alive.
 */
public class WeakReferenceDelegateContainer<D> {
	private WeakReference<D> delegateRef;

	public D getDelegate() {
		return delegateRef == null ? null : delegateRef.get();
	}

	public void setDelegate(D delegate) {
		// A null delegate clears the slot, so getDelegate() returns null rather than an old
		// referent.
		delegateRef = delegate == null ? null : new WeakReference<D>(delegate);
	}
}
