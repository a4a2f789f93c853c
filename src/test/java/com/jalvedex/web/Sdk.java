package com.jalvedex.web;

import android.content.Intent;

import com.jalvedex.AndroidHost;
import com.jalvedex.PPYInterfaceBase;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.social.PPYSocial;

import org.robolectric.RuntimeEnvironment;

/** The SDK as a game starts it: initWithConfig (the app's own config), then showSocial. */
final class Sdk {
	private Sdk() {
	}

	/** Starts the SDK logged in as the saved account and opens the WebActivity of a social screen. */
	static WebActivity show(String name, String password, int ui) throws Exception {
		AndroidHost.prepare();
		AndroidHost.saveLogin(name, password);
		PPYInterfaceBase.getInstance().initPPYSocial(RuntimeEnvironment.getApplication());
		PPYSocial.showSocial(RuntimeEnvironment.getApplication(), ui);
		return launch(AndroidHost.awaitStarted(WebActivity.class));
	}

	static WebActivity launch(Intent intent) throws Exception {
		return (WebActivity) AndroidHost.launch(intent);
	}

	static PPYWebView top(WebActivity a) {
		return a.webViewController.getTopWebView();
	}

	/** Quits the SDK as its exit does, so that the next test starts it anew. */
	static void quit() {
		if (Papaya.isInitialized()) {
			Papaya.quit();
			AndroidHost.idle();
			GATrackWrapperBase.destroy();
		}
	}
}
