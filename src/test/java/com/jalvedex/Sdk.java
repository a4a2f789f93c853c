package com.jalvedex;

import android.app.Activity;
import android.content.Intent;

import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.analytics.internal.PPYAnalyticsTracker;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.util;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.WebActivity;
import com.jalvedex.web.WebScriptBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The social SDK as its hosts start it: the game, whose activity calls PPYInterface.initPPYSocial
 * (PPYSocial.initWithConfig with the game's own game.config), or a screen of the SDK, whose
 * PPYActivityManager.onCreated starts it; it logs in with a login saved by an earlier run
 * (AndroidHost.saveLogin) against the stand-in server.
 */
public final class Sdk {
	private Sdk() {
	}

	/**
	 * Starts the SDK as the game does, logged in as the account (name null: no saved login, as on a
	 * new device), and waits for its login; returns the game's activity.
	 */
	public static Activity start(String name, String password) throws Exception {
		AndroidHost.prepare();
		if (name != null) {
			AndroidHost.saveLogin(name, password);
		}
		// A plain Activity stands for the game.
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		PPYInterfaceBase.getInstance().initPPYSocial(game);
		awaitLogin();
		return game;
	}

	/** Opens a web screen of the SDK on page, which starts the SDK when it does not run yet. */
	public static WebActivity open(String page) throws Exception {
		AndroidHost.prepare();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra(WebActivity.EXTRA_INIT_URL, page);
		return Robolectric.buildActivity(WebActivity.class, i).setup().get();
	}

	/** Opens the SDK's home screen, which starts the SDK logged in as the account, and waits for its login. */
	public static WebActivity openLoggedIn(String name, String password) throws Exception {
		// The login is saved before the screen opens, because opening it starts the SDK, which
		// reads the saved login.
		AndroidHost.saveLogin(name, password);
		WebActivity a = open("static_home");
		awaitLogin();
		return a;
	}

	/**
	 * Waits for the SDK's login: its web session (json_login), then its socket session ([600]) with
	 * the chat rooms that the client asks for once logged in.
	 */
	private static void awaitLogin() throws InterruptedException {
		// Chat rooms are asked for only after the socket login, so they are the last sign of it.
		AndroidHost.await(() -> SocialSessionInternal.getInstance().isConnected() && Papaya.getSession() != null
				&& Papaya.getSession().isLoggedIn() && Papaya.getSession().getChatRooms().size() > 0);
	}

	/** Opens a social screen (PPYSocial.UI_*) as the game does, and returns it once its page has loaded. */
	public static WebActivity show(int ui) throws Exception {
		PPYSocial.showSocial(RuntimeEnvironment.getApplication(), ui);
		WebActivity a = (WebActivity) AndroidHost.launch(AndroidHost.awaitStarted(WebActivity.class));
		// The app logs that script once the page has loaded.
		AndroidHost.await(() -> AndroidHost.scripts().contains(AndroidHost.PAGE_LOADED));
		return a;
	}

	/** The script bridge of the screen's page ("Papaya" to the page's script). */
	public static WebScriptBase script(Activity a) throws InterruptedException {
		return AndroidHost.awaitView(a, PPYWebView.class).getWebScript();
	}

	/**
	 * Quits the SDK and forgets its login on this device (its credential and the mark of an
	 * earlier logout), as another device would start.
	 */
	public static void otherDevice() {
		quit();
		// Without the credential file and the logout mark, the next start has no earlier login to
		// go by.
		IOUtils.deleteFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), SocialConfigBase.FILE_CREDENTIAL));
		util.del("papayaaccountlogout");
	}

	/**
	 * Quits the SDK (when it runs) as its exit does, so that its connection thread and the analytics
	 * dispatch of this app stop and the next start is a new one; the billing object, which holds
	 * this test's application, goes with it.
	 */
	public static void quit() {
		try {
			if (Papaya.isInitialized()) {
				Papaya.quit();
				// The main looper runs what quit posted before the analytics object goes.
				AndroidHost.idle();
				GATrackWrapperBase.destroy();
				// its last dispatch ends on the main looper, which the next test replaces
				AndroidHost.await(() -> !(Boolean) ReflectionHelpers.getField(PPYAnalyticsTracker.getInstance(), "dispatching"));
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		} finally {
			// Runs even when the SDK never started or its quit failed, so the next test's billing
			// object holds that test's application.
			ReflectionHelpers.setStaticField(PPYBillingManager.class, "billing", null);
		}
	}
}
