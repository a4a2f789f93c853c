/*
 * Caches app URLs by app ID. A missing ID triggers one request through Papaya.papaya.send with
 * code 602, and the ID is marked pending until put stores the answer. Monitor registration and
 * notifications are delegated to DataStateMonitorList; put does not fire a change itself.
 */
package com.jalvedex.utils;

import com.jalvedex.Papaya;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.HashMap;
import java.util.HashSet;

public class AppUrlInfo implements DataStateProvider {
	@NonNull
	private DataStateMonitorList monitorList = new DataStateMonitorList(this);
	@NonNull
	private HashMap<Integer, String> urls = new HashMap<Integer, String>(20);
	@NonNull
	private HashSet<Integer> pendingIDs = new HashSet<Integer>(10);

	@Override
	public void registerMonitor(DataStateMonitor m) {
		monitorList.registerMonitor(m);
	}

	@Override
	public void unregisterMonitor(DataStateMonitor m) {
		monitorList.unregisterMonitor(m);
	}

	@Override
	public void fireDataStateChanged() {
		monitorList.fireDataStateChanged();
	}

	/**
	 * Returns false for an unknown ID and also starts fetching its URL through get.
	 */
	public boolean contains(int appID) {
		if (urls.containsKey(appID))
			return true;
		get(appID);
		return false;
	}

	@CheckForNull
	public String get(int appID) {
		// A pending ID returns null without sending a second request.
		if (urls.containsKey(appID) || pendingIDs.contains(appID))
			return urls.get(appID);

		// request the app's url; the answer arrives later through put()
		if (Papaya.papaya != null) {
			Papaya.papaya.send(602, Integer.valueOf(appID));
		}
		pendingIDs.add(appID);
		return null;
	}

	public void put(int appID, String url) {
		urls.put(appID, url);
		// Clears the pending mark so the stored URL is now returned by get.
		pendingIDs.remove(appID);
	}
}
