package com.jalvedex.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.checkin.CheckinPlugin;
import com.jalvedex.checkin.CheckinUtil;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Background service that runs the enabled plugins on one low-priority thread. When several
 * packages embed it, plugins are negotiated over ordered broadcasts so that only one package keeps
 * each plugin group active. The stand-alone app starts it as its notifying service: EntryActivity
 * stops the checks while it is open and starts them again when it closes, and PapayaThread shows
 * the unread mail count through it.
 */
public class PapayaService extends Service {
	public static PapayaService instance;
	/**
	 * The user of the stand-alone app (PapayaThread), for the checks made without an SDK session.
	 */
	public static int userid = 0;
	private static final int NOTIFICATION_MAIL = 0xba11;
	private List<PPYServicePlugin> plugins;
	private BroadcastReceiver pauseReceiver;
	private boolean paused = false;
	private boolean needquit = false;
	private String userName;
	private String packageName;
	private int retryCount;
	private static final int MAX_RETRY_COUNT = 3;
	private static final String BROADCASTPERMISSION = "com.jalvedex.service.PERMISSION";
	private long sleepLength = 0;
	private static final int MAX_SLEEP_LENGTH = 60 * 1000;
	private PPYResultReceiver resultReceiver;

	private PPYPluginGroupManager groupManager;

	private Map<String, PPYPluginReceiver> receivers;
	private Thread serviceThread = null;

	private static boolean papaya_initialzed = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Recomputes the wait interval and wakes the service thread so that a newly active plugin is
	 * ticked right away instead of after the old, possibly longer, wait.
	 */
	private synchronized void activePlugin(PPYServicePlugin plugin) {
		plugin.activate();
		calculateSleepLength();
		if (serviceThread != null) {
			synchronized (serviceThread) {
				serviceThread.notify();
			}
		}
	}

	private synchronized void deactivePlugin(PPYServicePlugin plugin) {
		plugin.deactivate();
		calculateSleepLength();
	}

	private static SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * Returns true if the local plugin wins over the other one: a newer
	 * version wins first, then a higher priority, then a later timestamp.
	 */
	private static boolean comparePriority(int thisPriority,
			String thisTimeStamp, String thisVersion, int otherPriority,
			String otherTimeStamp, String otherVersion) throws ParseException {
		// The version check runs first and returns early. Priority and timestamp are compared only
		// when the versions are equal or either one is null.
		boolean ret = true;
		if (thisVersion != null && otherVersion != null) {
			// This is a plain lexicographic String comparison, so "10" sorts before "9".
			int versionCmpResult = thisVersion.compareTo(otherVersion);
			if (versionCmpResult > 0) {
				ret = true;
				return ret;
			} else if (versionCmpResult < 0) {
				ret = false;
				return ret;
			}
		}

		if (thisPriority > otherPriority) {
			ret = true;
		} else if (thisPriority < otherPriority) {
			ret = false;
		} else {
			// Both timestamps must parse with sdf. A null or malformed value throws, and the
			// caller then leaves the plugin state unchanged.
			Date thisDate = sdf.parse(thisTimeStamp);
			Date otherDate = sdf.parse(otherTimeStamp);
			if (thisDate.after(otherDate)) {
				ret = true;
			} else {
				// Equal timestamps count as a loss for the local side.
				ret = false;
			}
		}
		return ret;
	}

	private static final String BUNDLE_KEY_PRIORITY = "PRIORITY";
	private static final String BUNDLE_KEY_PACKAGENAME = "PACKAGENAME";
	private static final String BUNDLE_KEY_USERNAME = "USERNAME";
	private static final String BUNDLE_KEY_TIMESTAMP = "TIMESTAMP";
	private static final String BUNDLE_KEY_VERSION = "VERSION";
	private static final int BROADCAST_RESULT_OK = 0;
	private static final int BROADCAST_RESULT_FAILED = 1;

	/**
	 * Stops the service once more than MAX_RETRY_COUNT wakeups in a row pass with no active
	 * plugin. With a limit of 3, stopSelf runs on the fourth idle wakeup. Any wakeup with an
	 * active plugin resets the count.
	 */
	private boolean quitServiceWhenEnoughRetry() {
		boolean ret = false;
		if (hasPluginActived()) {
			retryCount = 0;
		} else {
			retryCount++;
		}
		if (retryCount > MAX_RETRY_COUNT) {
			stopSelf();
			ret = true;
		}
		return ret;
	}

	private boolean hasPluginActived() {
		boolean ret = false;
		for (PPYServicePlugin plugin : plugins) {
			synchronized (plugin) {
				if (plugin.isActive()) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		ViewUtils.initialize();
		needquit = false;
		// This runs on every start, including restarts of a service that is already running.
		AppManager.initialize(Papaya.getApplicationContext());
		// A non-null thread means the service is already set up, so a repeated start only clears
		// the pause.
		if (serviceThread == null) {
			// This flag is static, so the config setup runs once per process, not once per service
			// instance.
			if (!papaya_initialzed) {
				papaya_initialzed = true;
				CheckinUtil.setupConfig(getApplicationContext());
			}
			groupManager = new PPYPluginGroupManager();
			initPlugins();
			// Receivers must be registered after initPlugins, because one receiver is created for
			// each plugin in the list.
			initReceivers();
			packageName = getPackageName();
			userName = "sampleuser";
			registerForSystemNotifacation();
			serviceThread = new ServiceThread();
			serviceThread.setPriority(Thread.MIN_PRIORITY);
			serviceThread.start();
		} else {
			resumeProcessWatcher();
		}
	}

	/**
	 * The interval is the shortest sleep length among active plugins, capped at MAX_SLEEP_LENGTH
	 * (60000 ms). With no active plugin it stays at 60000.
	 */
	public void calculateSleepLength() {
		sleepLength = MAX_SLEEP_LENGTH;
		synchronized (plugins) {
			for (PPYServicePlugin plugin : plugins) {
				if (plugin.isActive() && sleepLength > plugin.getSleepLength()) {
					sleepLength = plugin.getSleepLength();
				}
			}
		}
	}

	/**
	 * Sends an ordered broadcast to the plugin's group action, carrying this package's claim.
	 * Other instances can set a failure result code. If the result is still OK when it reaches
	 * resultReceiver, the plugin is activated here.
	 */
	public void sendActivateBroadcast(PPYServicePlugin plugin) {
		String action = groupManager.getActionString(plugin.getName());
		Intent broadcastIntent = new Intent(action);
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_KEY_PRIORITY,
				groupManager.getPriority(plugin.getName()));
		bundle.putString(BUNDLE_KEY_PACKAGENAME, packageName);
		bundle.putString(BUNDLE_KEY_USERNAME, userName);
		bundle.putString(BUNDLE_KEY_VERSION, plugin.getVersion());
		bundle.putString(BUNDLE_KEY_TIMESTAMP, getLastTimestamp());
		getApplicationContext().sendOrderedBroadcast(broadcastIntent, null,
				resultReceiver, null, BROADCAST_RESULT_OK, null, bundle);
	}

	@Override
	public void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		if (receivers != null) {
			for (PPYPluginReceiver receiver : receivers.values()) {
				unregisterReceiver(receiver);
			}
			receivers = null;
			unregisterForSystemNotification();
		}
		// needquit is set before the notify so that the woken thread sees it and leaves its loop.
		needquit = true;
		if (this.serviceThread != null) {
			synchronized (this.serviceThread) {
				this.serviceThread.notify();
			}
			this.serviceThread = null;
		}
		// If a plugin is still active, the service is restarted right away.
		if (hasPluginActived()) {
			startService(new Intent(getApplicationContext(),
					PapayaService.class));
		}
	}

	private void initPlugins() {
		this.plugins = new ArrayList<PPYServicePlugin>();
		if (PapayaConfig.ENABLE_CHECKIN) {
			CheckinPlugin cPlugin = new CheckinPlugin(getApplicationContext());
			plugins.add(cPlugin);
		}
		if (PapayaConfig.ENABLE_OFFLINE_NOTIFICATION) {
			OffLineNotificationPlugin offlinePlugin = new OffLineNotificationPlugin(getApplicationContext());
			plugins.add(offlinePlugin);
		}
	}

	private void initReceivers() {
		this.resultReceiver = new PPYResultReceiver();
		this.receivers = new HashMap<String, PPYPluginReceiver>();
		for (PPYServicePlugin plugin : plugins) {
			String action = groupManager.getActionString(plugin.getName());
			PPYPluginReceiver receiver = new PPYPluginReceiver();
			IntentFilter filter = new IntentFilter(action);
			// Only broadcasters holding BROADCASTPERMISSION can reach these receivers.
			registerReceiver(receiver, filter, BROADCASTPERMISSION, null);
			receivers.put(plugin.getName(), receiver);
		}
	}

	private void registerForSystemNotifacation() {
		pauseReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// When the screen turns off, the thread stops at its next loop check until
				// resumeProcessWatcher notifies it.
				pauseProcessWatcher();
			}
		};
		registerReceiver(pauseReceiver, new IntentFilter(
				Intent.ACTION_SCREEN_OFF));

	}

	private void unregisterForSystemNotification() {
		if (pauseReceiver != null) {
			unregisterReceiver(pauseReceiver);
		}
	}

	protected void resumeProcessWatcher() {
		paused = false;
		if (this.serviceThread != null) {
			synchronized (serviceThread) {
				serviceThread.notify();
			}
		}
	}

	protected void pauseProcessWatcher() {
		paused = true;
	}

	private class ServiceThread extends Thread {
		@Override
		public void run() {
			// The tick argument is the time elapsed since the last wait began, so it includes both
			// the sleep and any early wakeup.
			long sleepstart = System.currentTimeMillis();
			System.currentTimeMillis();
			try {
				while (true) {
					if (needquit) {
						break;
					}
					// The pause check happens once per pass. The thread waits on its own monitor,
					// which is the one that resume, activation and onDestroy notify.
					if (paused) {
						synchronized (this) {
							this.wait();
						}
					}
					for (PPYServicePlugin plugin : plugins) {
						synchronized (plugin) {
							if (plugin.isActive()) {
								plugin.tick(System.currentTimeMillis()
										- sleepstart);
							} else {
								// An inactive plugin asks for activation again on every pass,
								// which may result in repeated broadcasts.
								sendActivateBroadcast(plugin);
							}
						}
					}
					// sleepLength is 0 only before the first calculation. A wait of 0 would block
					// until notified.
					if (sleepLength == 0) {
						calculateSleepLength();
					}
					sleepstart = System.currentTimeMillis();
					synchronized (this) {
						this.wait(sleepLength);
					}
					if (quitServiceWhenEnoughRetry()) {
						break;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Receives the final result of this service's own ordered activation broadcast.
	 */
	private class PPYResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String groupName = groupManager.getGroupNameFromAction(intent
					.getAction());
			Bundle resultExtras = this.getResultExtras(false);
			if (resultExtras != null) {
				resultExtras.getInt(BUNDLE_KEY_PRIORITY);
				resultExtras.getString(BUNDLE_KEY_PACKAGENAME);
				resultExtras.getString(BUNDLE_KEY_USERNAME);
				resultExtras.getString(BUNDLE_KEY_TIMESTAMP);
				int receiverResultCode = this.getResultCode();
				PPYServicePlugin plugin = getPluginByGroup(groupName);
				// A result code that is still OK means no other instance claimed precedence for
				// the group.
				if (receiverResultCode == BROADCAST_RESULT_OK) {
					activePlugin(plugin);
				}
			}
		}
	}

	/**
	 * Handles activation broadcasts from other packages in the same plugin group.
	 */
	private class PPYPluginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String groupName = groupManager.getGroupNameFromAction(intent
					.getAction());
			Bundle resultExtras = this.getResultExtras(false);
			if (resultExtras != null) {
				int bundlePriority = resultExtras.getInt(BUNDLE_KEY_PRIORITY);
				String bundlePackageName = resultExtras
						.getString(BUNDLE_KEY_PACKAGENAME);
				resultExtras.getString(BUNDLE_KEY_USERNAME);
				String bundleVersion = resultExtras
						.getString(BUNDLE_KEY_VERSION);
				String bundleTimeStamp = resultExtras
						.getString(BUNDLE_KEY_TIMESTAMP);
				this.getResultCode();

				PPYServicePlugin plugin = getPluginByGroup(groupName);
				// This service's own broadcast is ignored so that an instance never competes with
				// itself.
				if (!packageName.equals(bundlePackageName)) {

					int priority = groupManager.getPriority(plugin.getName());
					String localTimeStamp = getLastTimestamp();
					String version = plugin.getVersion();

					try {
						if (comparePriority(priority, localTimeStamp, version,
								bundlePriority, bundleTimeStamp, bundleVersion)) {
							// The local instance wins, so the sender is told to fail and this
							// instance stays as it is.
							setResultCode(BROADCAST_RESULT_FAILED);
						} else {
							// The remote instance wins, so the local plugin is deactivated and the
							// broadcast passes through unchanged.
							if (plugin.isActive()) {
								deactivePlugin(plugin);
							}
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Returns null when no plugin belongs to the group.
	 */
	private PPYServicePlugin getPluginByGroup(String groupName) {
		for (PPYServicePlugin plugin : plugins) {
			if (groupName.equals(groupManager.getGroupName(plugin.getName()))) {
				return plugin;
			}
		}
		return null;
	}

	private String getLastTimestamp() {
		return sdf.format(PPYActivityManager.getLastResumeDate());
	}

	public void startCheckService() {
		resumeProcessWatcher();
	}

	public void stopCheckService() {
		pauseProcessWatcher();
	}

	/**
	 * Shows the unread mail count in the status bar; tapping it opens the mail page. A count of 0
	 * removes it.
	 */
	public void showNotification(int unreadMail) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (unreadMail <= 0) {
			nm.cancel(NOTIFICATION_MAIL);
			return;
		}
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel("papaya", getString(RR.string("base_notify_pmail")),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, "papaya");
		} else {
			builder = new Notification.Builder(this);
		}
		Intent open = new Intent(this, EntryActivity.class).putExtra("showmail", true);
		builder.setSmallIcon(RR.drawable("notify"))
				.setContentTitle(getString(RR.string("base_notify_pmail")))
				.setContentText(getString(RR.string("base_notify_mailtip")))
				.setNumber(unreadMail)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, open,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		nm.notify(NOTIFICATION_MAIL, builder.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		if (userid == 0 && util.exist("papayauserid")) {
			// started without the launcher (after a boot): its user as its last login saved it
			userid = Integer.class.cast(util.loads(util.read("papayauserid")));
		}
		// The service starts itself from onCreate so that it runs in started mode and is not tied
		// to any binding.
		Intent startIntent = new Intent(getApplicationContext(), this.getClass());
		startService(startIntent);
	}
}
