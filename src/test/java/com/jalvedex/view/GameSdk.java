package com.jalvedex.view;

import android.app.Activity;
import android.app.Application;

import com.jalvedex.AndroidHost;
import com.jalvedex.PPYInterfaceBase;
import com.jalvedex.Papaya;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.WebActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The game's side of the SDK for the tests: the SDK started as the game starts it, logged in with a
 * saved login against the stand-in server, and the SDK's pages opened as the game opens them.
 */
public final class GameSdk {
	/** The script that the app runs once a page has loaded. */
	public static final String LOADED = "if (typeof webappeared != 'undefined') webappeared(true);";

	private GameSdk() {
	}

	/**
	 * Starts the SDK as the game does and waits for the server's credential of the saved login
	 * (name null: none, as on a new device).
	 */
	public static void start(String name, String password) throws Exception {
		AndroidHost.prepare();
		if (name != null) {
			AndroidHost.saveLogin(name, password);
		}
		Application app = RuntimeEnvironment.getApplication();
		PPYInterfaceBase.getInstance().initPPYSocial(app);
		File credential = new File(app.getFilesDir(), SocialConfigBase.FILE_CREDENTIAL);
		AndroidHost.await(credential::exists);
	}

	/** Opens an SDK page (PPYSocial.UI_*) as the game does and returns its web view, loaded. */
	public static PPYWebView open(int ui) throws Exception {
		PPYSocial.showSocial(RuntimeEnvironment.getApplication(), ui);
		Activity page = AndroidHost.launch(AndroidHost.awaitStarted(WebActivity.class));
		AndroidHost.await(() -> scripts().contains(LOADED));
		return AndroidHost.find(page.getWindow().getDecorView(), PPYWebView.class);
	}

	/** The scripts that the app ran in its pages, in order ("javascript:" left out). */
	public static List<String> scripts() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("papaya")) {
			if (item.msg.startsWith("calljs ")) {
				calls.add(item.msg.substring(7));
			}
		}
		return calls;
	}

	public static String lastScript() {
		List<String> calls = scripts();
		return calls.isEmpty() ? null : calls.get(calls.size() - 1);
	}

	/** Quits the SDK, if this test started it, as the game does when it closes. */
	public static void quit() {
		if (Papaya.isInitialized()) {
			Papaya.quit();
			AndroidHost.idle();
		}
	}
}
