package com.jalvedex.social;

import android.app.Activity;
import android.content.Intent;

import com.jalvedex.AndroidHost;
import com.jalvedex.Papaya;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.util;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.WebActivity;
import com.jalvedex.web.WebScriptBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The SDK's host in this app: a screen that reports to PPYActivityManager, whose onCreated starts
 * the SDK (PPYInterface.initPPYSocial) as a game's call of PPYSocial.initWithConfig would.
 */
public final class SdkHost {
	private SdkHost() {
	}

	/** Opens a web screen of the SDK on page, which starts the SDK. */
	public static WebActivity start(String page) throws Exception {
		AndroidHost.prepare();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra(WebActivity.EXTRA_INIT_URL, page);
		return Robolectric.buildActivity(WebActivity.class, i).setup().get();
	}

	/** Starts the SDK with a saved login and waits for its web session and its socket session. */
	public static WebActivity startLoggedIn(String name, String password) throws Exception {
		AndroidHost.saveLogin(name, password);
		WebActivity a = start("static_home");
		AndroidHost.await(() -> SocialSessionInternal.getInstance().isConnected() && Papaya.getSession().isLoggedIn());
		return a;
	}

	/**
	 * Quits the SDK and forgets its login on this device (its credential and the mark of an
	 * earlier logout), as another device would start.
	 */
	public static void otherDevice() {
		quit();
		IOUtils.deleteFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), SocialConfigBase.FILE_CREDENTIAL));
		util.del("papayaaccountlogout");
	}

	/** The script bridge of the screen's page ("Papaya" to the page's script). */
	public static WebScriptBase script(Activity a) throws InterruptedException {
		return AndroidHost.awaitView(a, PPYWebView.class).getWebScript();
	}

	/** Quits the SDK (when it runs). */
	public static void quit() {
		try {
			AndroidHost.quitSdk();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
