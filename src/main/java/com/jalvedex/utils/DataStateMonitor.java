package com.jalvedex.utils;

/**
 * Told when a DataStateProvider it is registered with changes.
 */
public interface DataStateMonitor {
	/**
	 * @return true to be unregistered from the provider, false to keep being told
	 */
	boolean onDataStateChanged(DataStateProvider provider);
}
