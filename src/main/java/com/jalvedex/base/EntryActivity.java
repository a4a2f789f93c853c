/*
 * Hosts each tab as a child activity of an ActivityGroup and keeps one global instance: a second
 * launch hands its intent's tab request to the running instance and finishes. The first creation
 * stores device identifiers in static fields, pauses or starts the two background services,
 * creates the PapayaThread and the caches, and then opens the game tab followed by any requested
 * tab. The options menu switches tabs, and each title shows a badge value when one is set. Only
 * the primary instance's onDestroy restarts the services' checks and tears down the thread,
 * connection, caches and managers. Numbered dialogs are built on demand and can be shown from any
 * thread.
 */
package com.jalvedex.base;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.jalvedex.Papaya;
import com.jalvedex.chat.FriendActivity;
import com.jalvedex.circles.PapayaCirclesWebActivity;
import com.jalvedex.db.PPYWebDatabaseManager;
import com.jalvedex.db.PPYWebPageManager;
import com.jalvedex.game.GameCache;
import com.jalvedex.game.PapayaGameWebActivity;
import com.jalvedex.home.PapayaHomeWebActivity;
import com.jalvedex.invite.PapayaInviteWebActivity;
import com.jalvedex.more.PapayaMoreWebActivity;
import com.jalvedex.service.PapayaService;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.PPYWebUIHelper;
import com.jalvedex.web.PapayaOtherWebActivity;
import com.jalvedex.web.PapayaWebActivity;
import com.jalvedex.web.PapayaWebCache;
import com.jalvedex.web.PapayaWebViewManager;

import java.util.HashMap;
import java.util.Vector;

public class EntryActivity extends ActivityGroup {
	/**
	 * Indexes into subs; indexes 0 to 5 also index TAB_NAMES and TAB_TITLES and serve as menu item
	 * ids.
	 */
	public static final int IDX_HOME = 0;
	public static final int IDX_GAME = 1;
	public static final int IDX_FRIEND = 2;
	public static final int IDX_CIRCLE = 3;
	public static final int IDX_INVITE = 4;
	public static final int IDX_MORE = 5;
	public static final int IDX_OTHER = 6;

	/**
	 * Set by the first creation and cleared in its onDestroy; a non-null value marks later
	 * launches as second activities.
	 */
	public static EntryActivity instance;
	/**
	 * Created in doInit and set to null in doQuit.
	 */
	public static PapayaThread papaya = null;
	public static String deviceId = null;
	public static String deviceName = null;
	public static String modelName = null;
	public static String versionName = null;

	public int currentIndex;
	public Vector<TitleActivity> childs = new Vector<TitleActivity>();
	/**
	 * True for a launch that only forwarded its intent; such a launch skips all teardown.
	 */
	private boolean secondActivity;
	/**
	 * Assigned only when dialog 1 is built; updateProgress depends on that.
	 */
	ProgressBar syncProgress;

	/**
	 * Tab names of PPYActivityManager.openPRIALink and the pages, by tab index.
	 */
	private static final String[][] TAB_NAMES = { { "home" }, { "games", "game" }, { "friends", "friend" },
			{ "circle", "circles" }, { "invite" }, { "more" } };
	/**
	 * Same order as TAB_NAMES, so onPrepareOptionsMenu can use one index for both.
	 */
	private static final String[] TAB_TITLES = { "base_menu_home", "base_menu_games", "base_menu_imchat",
			"base_menu_circle", "base_menu_invite", "base_menu_more" };
	private final HashMap<String, String> localBadgeValues = new HashMap<String, String>();

	/**
	 * The message for dialog 6; showInfo sets it before that dialog is shown.
	 */
	public String info = null;
	public MediaPlayer msgPlayer = null;
	private PPYWebUIHelper _uiHelper = new PPYWebUIHelper();
	private PapayaWebCache _webCache;
	private GameCache _gameCache;
	private PPYAvatarCache _avatarCache;

	/**
	 * The order must match the IDX_* constants, because setCurrentTab indexes this array directly.
	 */
	Class[] subs = new Class[] {
			PapayaHomeWebActivity.class,
			PapayaGameWebActivity.class,
			FriendActivity.class,
			PapayaCirclesWebActivity.class,
			PapayaInviteWebActivity.class,
			PapayaMoreWebActivity.class,
			PapayaOtherWebActivity.class,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		secondActivity = instance != null;
		if (secondActivity) {
			// a tab asked for by PPYActivityManager.openPRIALink goes to the running instance
			instance.showTab(getIntent());
			finish();
			return;
		}
		// Paired with destroyHandler at the end of doQuit.
		ViewUtils.prepareHandler();
		instance = this;
		PapayaConfig.setup(this);

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A null identifier becomes "", so the static fields are never null after creation.
		deviceId = tm.getDeviceId();
		if (deviceId == null)
			deviceId = "";
		deviceName = tm.getSubscriberId();
		if (deviceName == null)
			deviceName = "";
		modelName = android.os.Build.DEVICE;
		versionName = Build.VERSION.RELEASE;
		LogUtils.d("EntryActivity is ready. ID: %s %s NAME: %s %s VERSION: %s",
				deviceId, deviceName, Build.DEVICE, Build.HOST, versionName);

		// start notifying service
		if (PapayaService.instance == null) {
			// A service that is already running only has its check timer stopped while this screen
			// is open; onDestroy starts it again.
			startService(new Intent(this, PapayaService.class));
		} else
			PapayaService.instance.stopCheckService();

		// start mini news service
		if (MiniNewsWidgetService.instance == null) {
			startService(new Intent(this, MiniNewsWidgetService.class));
		} else
			MiniNewsWidgetService.instance.stopCheckService();
		doInit();
		PPYWebPageManager.getInstance().sendUpdateRequest();
		// Requested before setCurrentTab, which calls setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The game tab opens first so that some tab shows even when the intent names none; showTab
		// may then switch away.
		setCurrentTab(IDX_GAME);
		showTab(getIntent());
		checkReason();

		try {
			// A failed creation is caught and leaves msgPlayer null.
			msgPlayer = MediaPlayer.create(EntryActivity.instance, RR
					.drawable("msg"));
		} catch (Exception e) {
			LogUtils.w(e, "play audio error,e:%s", e.toString());
			msgPlayer = null;
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		PapayaWebViewManager.getInstance().freeWebViews();
		LogUtils.e("onLowMemory");
	}

	/**
	 * @return the IDX_* of a tab name, or -1 for a name that no tab has
	 */
	public static int getTabIndex(String tabName) {
		// For example, "games" and "game" both give 1. A null name matches nothing and gives -1.
		for (int i = 0; i < TAB_NAMES.length; i++) {
			for (String name : TAB_NAMES[i]) {
				if (name.equals(tabName)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Switches to the tab of the extra "active_tab" and opens "active_tab_url" in it when it is a
	 * web tab.
	 */
	private void showTab(Intent intent) {
		// An unknown or missing tab name leaves the current tab unchanged.
		int idx = getTabIndex(intent.getStringExtra("active_tab"));
		if (idx >= 0) {
			setCurrentTab(idx);
			String url = intent.getStringExtra("active_tab_url");
			Activity current = getCurrentActivity();
			if (url != null && url.length() > 0 && current instanceof PapayaWebActivity) {
				((PapayaWebActivity) current).openUrl(url);
			}
		}
	}

	/**
	 * The badge of a tab shows after its menu title; an empty value removes it.
	 */
	public void setLocalBadgeValue(String tabName, String value) {
		if (value == null || value.length() == 0) {
			localBadgeValues.remove(tabName);
		} else {
			localBadgeValues.put(tabName, value);
		}
	}

	public void refreshBadgeValues() {
		// Makes onPrepareOptionsMenu run again, so the titles pick up new badge values.
		invalidateOptionsMenu();
	}

	/**
	 * A local value wins over the app-wide one of Papaya.getTabBadgeValues.
	 */
	private String badgeValue(int idx) {
		// Names are tried in TAB_NAMES order, and each name checks its local value before the
		// app-wide one; the first non-null value is returned.
		for (String name : TAB_NAMES[idx]) {
			String value = localBadgeValues.get(name);
			if (value == null && Papaya.getTabBadgeValues() != null) {
				value = Papaya.getTabBadgeValues().getLabel(name);
			}
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		for (int i = 0; i < TAB_TITLES.length; i++) {
			// Lookup by index works because onCreateOptionsMenu uses the IDX values as item ids.
			MenuItem item = menu.findItem(i);
			String badge = badgeValue(i);
			if (item != null) {
				String title = getString(RR.string(TAB_TITLES[i]));
				// For example, a badge "3" turns the games title into that title followed by "
				// (3)".
				item.setTitle(badge == null ? title : title + " (" + badge + ")");
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public void setCurrentTab(int idx) {
		LogUtils.d("switch tab %d", idx);
		currentIndex = idx;
		LocalActivityManager m = getLocalActivityManager();
		String currentId = m.getCurrentId();
		String futureId = "papaya" + idx;
		// When the same tab is requested again, the running child is kept and the content is not
		// replaced.
		if (currentId == null || !currentId.equals(futureId)) {
			// idx must be between 0 and 6 or the subs lookup throws.
			Window w = m.startActivity(futureId, new Intent(this, subs[idx]));
			View v = w.getDecorView();
			// The child's whole decor view becomes this group's content.
			setContentView(v);
		}
	}

	// Forwards every key except MENU to the current child activity
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false leaves MENU to the default handling instead of the child.
		if (keyCode == KeyEvent.KEYCODE_MENU)
			return false;
		LocalActivityManager m = getLocalActivityManager();
		Activity a = m.getCurrentActivity();
		if (a != null)
        {
			a.dispatchKeyEvent(event);
        }
		// Other keys count as handled even when no child is current.
		return true;
	}

	public void doInit() {
		if (papaya == null) {
			papaya = new PapayaThread();
			// the caches register with the thread, which polls the web cache from its first round
			setupCaches();
			papaya.start();
		} else {
			LogUtils.w("papaya instance is not null??");
			// Cache setup is repeated because closeCaches may have left the caches null;
			// setupCaches does nothing when they exist.
			setupCaches();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!secondActivity) {
			// Assumes both services are running; their checks resume once this screen is gone.
			PapayaService.instance.startCheckService();
			MiniNewsWidgetService.instance.startCheckService();
			doQuit();
			instance = null;
		}
	}

	public void checkReason() {
		if (this.getIntent().getBooleanExtra("showmail", false)) {
			showMailWindow();
		}
	}

	public void showMailWindow() {
		this.setCurrentTab(IDX_HOME);
		PapayaHomeWebActivity.instance()
				.openUrl(PapayaHomeWebActivity
						.instance().getWebServerPrefix()
						+ "static_mail");
	}

	public void doQuit() {
		// The stop flag is set first; state is saved and a 200 ms pause passes before the
		// connection is closed.
		papaya.needquit = true;
		try {
			papaya.saverms();
			try {
				Thread.sleep(200);
			} catch (InterruptedException ie) {
				// ignore
			}
			if (papaya.con != null) {
				papaya.con.close();
				papaya.con = null;
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed to saverms");
		}
		// Each teardown step has its own try, so one failure does not skip the steps after it.
		try {
			closeCaches();
		} catch (Exception e) {
			LogUtils.e(e, "Failed to close caches");
		}
		try {
			PapayaWebViewManager.getInstance().clear();
		} catch (Exception e) {
			LogUtils.e(e, "Failed to clear PapayaWebViewManager");
		}
		try {
			PPYWebDatabaseManager.getInstance().clear();
		} catch (Exception e) {
			LogUtils.e(e, "Failed to clear PPYWebDatabaseManager");
		}
		try {
			PPYWebPageManager.getInstance().clear();
		} catch (Exception e) {
			LogUtils.e(e, "Failed to clear PPYWebPageManager");
		}
		ViewUtils.destroyHandler();
		// Lets a later doInit start a fresh thread.
		papaya = null;
	}

	public void clearCaches() {
		// Dialog 5 stays up while the caches clear and for at least one second more.
		showDialog(5);
		new Thread(new Runnable() {
			public void run() {
				_webCache.clearCache();
				_gameCache.clearCache();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// ignore
				}
				dismissDialog(5);
			}
		}).start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwarded to the current child, which is assumed to exist.
		getLocalActivityManager().getCurrentActivity()
				.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Item ids are the IDX values, so onOptionsItemSelected passes them straight to
		// setCurrentTab.
		menu.add(0, IDX_HOME, 0, RR.string("base_menu_home"))
				.setIcon(RR.drawable("menu_home"));
		menu.add(0, IDX_GAME, 0, RR.string("base_menu_games"))
				.setIcon(RR.drawable("menu_games"));
		menu.add(0, IDX_FRIEND, 0, RR.string("base_menu_imchat"))
				.setIcon(RR.drawable("menu_chat"));
		menu.add(0, IDX_CIRCLE, 0, RR.string("base_menu_circle"))
				.setIcon(RR.drawable("menu_circle"));
		menu.add(0, IDX_INVITE, 0, RR.string("base_menu_invite"))
				.setIcon(RR.drawable("menu_invite"));
		menu.add(0, IDX_MORE, 0, RR.string("base_menu_more"))
				.setIcon(RR.drawable("menu_more"));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		setCurrentTab(item.getItemId());
		return true;
	}

	public PPYWebUIHelper getUIHelper() {
		return _uiHelper;
	}

	public PapayaWebCache getWebCache() {
		return _webCache;
	}

	public GameCache getGameCache() {
		return _gameCache;
	}

	public PPYAvatarCache getAvatarCache() {
		return _avatarCache;
	}

	public void setupCaches() {
		// The three caches are created and closed together, so checking one is enough. The web
		// cache and the game cache share one directory name.
		if (_webCache == null) {
			_webCache = new PapayaWebCache("papaya_cache", this);
			_webCache.initCache();
			_gameCache = new GameCache("papaya_cache", this);
			_gameCache.initCache();
			_avatarCache = new PPYAvatarCache("papaya_avatar", this);
			_avatarCache.initCache();
		}
	}

	public void closeCaches() {
		if (_webCache != null) {
			_webCache.close();
			// Nulled so that setupCaches can create the cache again.
			_webCache = null;
		}
		if (_gameCache != null) {
			_gameCache.close();
			_gameCache = null;
		}
		if (_avatarCache != null) {
			_avatarCache.close();
			_avatarCache = null;
		}
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			LayoutInflater factory = LayoutInflater.from(this);
			final View photoView = factory.inflate(RR.layout("progress"), null);
			syncProgress = (ProgressBar) photoView
					.findViewById(RR.id("progress_horizontal"));
			// updateProgress values are on a scale of 0 to 200.
			syncProgress.setMax(200);
			syncProgress.setProgress(0);
			final AlertDialog b = new AlertDialog.Builder(this).setView(
					photoView).create();
			b.setCancelable(false);
			return b;
		case 2:
			ProgressDialog c = new ProgressDialog(this);
			// The title depends on whether the thread has logged in before.
			if (papaya.logged)
				c.setTitle(RR.string("base_reconnect"));
			else
				c.setTitle(RR.string("base_connect"));
			c.setMessage(papaya.funnyfact);
			c.setCancelable(false);
			return c;
		case 3:
			ProgressDialog lg = new ProgressDialog(this);
			lg.setTitle(RR.string("base_login"));
			lg
					.setMessage(papaya.funnyfact);
			lg.setCancelable(false);
			return lg;
		case 4:
			return new AlertDialog.Builder(this).setMessage(
					RR.string("base_tryconnect")).setPositiveButton(
					RR.string("base_yes"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Connecting runs off the UI thread. After a successful connect, it
							// logs in (or retries the login when already logged in) and unpauses
							// the thread.
							new Thread() {
								public void run() {
									if (papaya.connect()) {
										if (papaya.logged)
											papaya.trylogin();
										else
											papaya.login();
										papaya.paused = false;
									}
								};
							}.start();
						}

					}).setNegativeButton(RR.string("base_no"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							finish();
						}
					}).create();
		case 5:
			ProgressDialog ca = new ProgressDialog(this);
			ca.setTitle(RR.string("base_entry_clear"));
			ca.setMessage(getString(RR.string("base_entry_wait")));
			ca.setCancelable(false);				
			return ca;
		case 6:
			return new AlertDialog.Builder(this).setMessage(info)
					.setPositiveButton(RR.string("base_ok"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// removeDialog, not dismiss, drops the built dialog so the
									// next showInfo builds a new one with the current info.
									removeDialog(6);
								}
							}).setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									removeDialog(6);
								}
							}).create();
		}
		return null;
	}
	
	public void showDialogOnUiThread(final int dlg) {
		// Callers may be on any thread; the dialog is shown on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				showDialog(dlg);
			}
		});
	}
	
	public void removeDialogOnUiThread(final int dlg) {
		runOnUiThread(new Runnable() {
			public void run() {
				removeDialog(dlg);
			}
		});
	}
	
	public void showInfo(String message) {
		info = message;
		showDialogOnUiThread(6);
	}	
	
	public void updateProgress(int progress) {
		// Throws if dialog 1 has never been created, since syncProgress is still null then.
		syncProgress.setProgress(progress);
	}
}
