/*
 * Forwards each provider call to a DataStateMonitorList that belongs to this provider, and that
 * list holds and calls the monitors.
 */
package com.jalvedex.utils;

/**
 * DataStateProvider keeping its monitors in a DataStateMonitorList.
 */
public abstract class AbstractDataStateProvider implements DataStateProvider {
	private transient DataStateMonitorList monitorList;

	/**
	 * The list is made on first use under the lock, so threads racing on their first call share
	 * one list. After deserialization the transient field is null and the list is made again.
	 */
	private synchronized DataStateMonitorList monitors() {
		if (monitorList == null) {
			monitorList = new DataStateMonitorList(this);
		}
		return monitorList;
	}

	public void registerMonitor(DataStateMonitor monitor) {
		monitors().registerMonitor(monitor);
	}

	public void unregisterMonitor(DataStateMonitor monitor) {
		monitors().unregisterMonitor(monitor);
	}

	public void fireDataStateChanged() {
		monitors().fireDataStateChanged();
	}
}
