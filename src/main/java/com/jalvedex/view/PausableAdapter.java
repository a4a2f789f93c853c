package com.jalvedex.view;

/**
 * An adapter whose view refreshes can be held back, for example while its list is off screen.
 */
public interface PausableAdapter {
	public boolean isPaused();

	/**
	 * Unpausing is expected to refresh the view once for every change made while paused.
	 */
	public void setPaused(boolean paused);
}
