/*
 * Notifies the monitors of one provider. Each fire copies the monitor list under the lock, then
 * calls each monitor outside it. A monitor that returns true is unregistered.
 */
package com.jalvedex.utils;

/**
 * The monitors of one provider, weakly held. Monitors that are MainThreadCallbacks are called on
 * the main thread, the others on the firing thread.
 */
public class DataStateMonitorList {
	private final DataStateProvider owner;
	private final WeakArrayList<DataStateMonitor> monitors = new WeakArrayList<DataStateMonitor>(4);

	public DataStateMonitorList(DataStateProvider owner) {
		this.owner = owner;
	}

	public synchronized void registerMonitor(DataStateMonitor m) {
		if (m != null && !monitors.contains(m)) {
			monitors.add(m);
		}
	}

	public synchronized void unregisterMonitor(DataStateMonitor m) {
		monitors.remove(m);
	}

	public void fireDataStateChanged() {
		WeakArrayList<DataStateMonitor> copy;
		synchronized (this) {
			// Calling from a copy lets monitors register or unregister during the loop without
			// breaking it.
			copy = new WeakArrayList<DataStateMonitor>(monitors.size());
			copy.addAll(monitors);
		}
		for (int i = 0, size = copy.size(); i < size; i++) {
			final DataStateMonitor m = copy.get(i);
			// A monitor that has already been collected is skipped.
			if (m == null) continue;
			if (m instanceof MainThreadCallback) {
				// This call is posted, so such a monitor may run after fireDataStateChanged has
				// returned.
				ViewUtils.runInHandlerThread(new Runnable() {
					public void run() {
						notifyMonitor(m);
					}
				});
			} else {
				notifyMonitor(m);
			}
		}
	}

	private void notifyMonitor(DataStateMonitor m) {
		try {
			if (m.onDataStateChanged(owner)) {
				unregisterMonitor(m);
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed to notify monitor %s", m);
		}
	}
}
