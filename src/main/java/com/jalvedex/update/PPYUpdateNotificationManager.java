/*
 * Shows the download progress as a single ongoing status-bar notification. Every call to
 * updateNotify uses the same id, so each call replaces the last one, and cancelNotify removes it.
 */
package com.jalvedex.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.jalvedex.Papaya;

/**
 * Status-bar progress of the update download of PPYUpdateService.
 */
public class PPYUpdateNotificationManager {
	private static final int NOTIFICATION_ID = 0x0bda7e;
	private static final String CHANNEL = "papaya_update";
	private final Context context;
	private final NotificationManager manager;

	public PPYUpdateNotificationManager(Context ctx) {
		context = ctx;
		manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// From API 26 a notification must name a channel, so the channel is created here, before
		// the first updateNotify.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, Papaya.getString("update_title"),
					NotificationManager.IMPORTANCE_LOW));
		}
	}

	/**
	 * @param percent 0 to 100
	 */
	public void updateNotify(int percent) {
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, CHANNEL)
				: new Notification.Builder(context);
		// The maximum is 100, so percent 40 fills 40% of the bar and the text ends in " 40%".
		// Ongoing keeps the user from swiping the notification away.
		builder.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(Papaya.getString("update_title"))
				.setContentText(Papaya.getString("web_updating") + " " + percent + "%")
				.setProgress(100, percent, false)
				.setOngoing(true);
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	public void cancelNotify() {
		manager.cancel(NOTIFICATION_ID);
	}
}
