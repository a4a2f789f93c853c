package com.jalvedex.view;

import android.content.Context;

/**
 * Platform horizontal scroll view that reports every scroll change to a delegate, so a bar can
 * refresh its arrows while the content moves.
 */
public class HorizontalScrollView extends android.widget.HorizontalScrollView {
	public static interface Delegate {
		public void scrollChanged(int l, int t, int oldl, int oldt);
	}

	/**
	 * Held strongly; set it to null when the listener goes away, or this view keeps it alive.
	 */
	private Delegate _delegate;

	public HorizontalScrollView(Context context) {
		super(context);
	}

	public void setDelegate(Delegate delegate) {
		_delegate = delegate;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (_delegate != null) {
			_delegate.scrollChanged(l, t, oldl, oldt);
		}
	}
}
