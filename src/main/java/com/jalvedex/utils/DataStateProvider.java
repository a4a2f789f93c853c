package com.jalvedex.utils;

/**
 * Data whose changes monitors can follow.
 */
public interface DataStateProvider {
	void registerMonitor(DataStateMonitor monitor);

	void unregisterMonitor(DataStateMonitor monitor);

	/**
	 * Tells every monitor registered at the moment of the call.
	 */
	void fireDataStateChanged();
}
