package com.jalvedex.view;

import android.widget.BaseAdapter;

/**
 * List adapter that drops data-change notifications while paused; resuming always sends one, so
 * the view catches up with every change made meanwhile.
 */
public abstract class BasePausableAdapter extends BaseAdapter implements PausableAdapter {
	protected boolean paused;

	@Override
	public boolean isPaused() {
		return paused;
	}

	@Override
	public void setPaused(boolean paused) {
		this.paused = paused;
		if (!paused) {
			// This works only because paused was cleared just above; the override drops calls
			// while it is set. It is sent even when nothing changed.
			notifyDataSetChanged();
		}
	}

	@Override
	public void notifyDataSetChanged() {
		if (!paused) {
			super.notifyDataSetChanged();
		}
	}
}
