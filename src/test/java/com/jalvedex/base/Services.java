package com.jalvedex.base;

import com.jalvedex.AndroidHost;
import com.jalvedex.service.PapayaService;

/** Starting and stopping the app's services in the tests. */
public final class Services {
	private Services() {
	}

	/**
	 * AndroidHost.runStartedServices, again when Robolectric's "Broadcast already finished" (see
	 * AndroidHost.idle) breaks off a service's start while PapayaService's claims are delivered.
	 */
	public static void runStarted() throws Exception {
		for (int i = 0; i < 10; i++) {
			try {
				AndroidHost.runStartedServices();
				return;
			} catch (IllegalStateException e) {
				if (!"Broadcast already finished".equals(e.getMessage())) {
					throw e;
				}
			}
		}
	}

	/** Stops the services that are running, as Android does when the process ends. */
	public static void stopAll() {
		if (PapayaService.instance != null) {
			PapayaService.instance.onDestroy();
		}
		if (MiniNewsWidgetService.instance != null) {
			MiniNewsWidgetService.instance.stopCheckService();
			MiniNewsWidgetService.instance.onDestroy();
		}
	}
}
