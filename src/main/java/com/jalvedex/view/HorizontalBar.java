package com.jalvedex.view;

import android.content.Context;
import android.widget.AbsoluteLayout;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * The tab bar of the web script, joined to PPYHorizontalBar: the bar itself is the PPY bar's
 * delegate and passes each tap on to a delegate typed for this class.
 */
public class HorizontalBar extends PPYHorizontalBar implements PPYHorizontalBar.Delegate {
	public static interface Delegate {
		public void barButtonClicked(HorizontalBar sender, int index, JSONObject context);
	}

	/**
	 * Held weakly, as PPYHorizontalBar holds its own delegate.
	 */
	private WeakReference<Delegate> _barDelegateRef;

	public HorizontalBar(Context context, AbsoluteLayout.LayoutParams layoutParams) {
		super(context, layoutParams);
		// The bar is its own PPY delegate and forwards each tap in barButtonClicked below.
		super.setDelegate((PPYHorizontalBar.Delegate) this);
	}

	/**
	 * Overloads the PPY setter rather than replacing it; only the delegate that taps are forwarded
	 * to changes.
	 */
	public void setDelegate(Delegate delegate) {
		_barDelegateRef = delegate == null ? null : new WeakReference<Delegate>(delegate);
	}

	@Override
	public void barButtonClicked(PPYHorizontalBar sender, int index, JSONObject context) {
		// An unset or collected delegate means the tap is dropped silently.
		Delegate delegate = _barDelegateRef != null ? _barDelegateRef.get() : null;
		if (delegate != null) {
			// Passes this, not sender, so the receiver gets the HorizontalBar type.
			delegate.barButtonClicked(this, index, context);
		}
	}
}
