/*
 * Posts a status-bar notification from the values held in a ZongNotification. The caller fills in
 * the holder, then calls send, which builds the notification, wraps the holder's intent in a
 * PendingIntent that launches an activity, and hands the result to the system NotificationManager.
 */
package com.telnerix.android.engine.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class ZongNotificationManager {
	/**
	 * Every notification is posted under this one id, so each send replaces the one shown before
	 * it.
	 */
	private static final int ZONG_NOTIFICATION_ID = 4;

	public void send(ZongNotification zn) {
		String ns = Context.NOTIFICATION_SERVICE;

		long when = System.currentTimeMillis();
		// Every holder field is read here; a null context or intent ends in a NullPointerException
		// further down.
		Context context = zn.getAppContext();

		int icon = zn.getIconId();
		CharSequence tickerText = zn.getTickerText();

		CharSequence contentTitle = zn.getContentTitle();
		CharSequence contentText = zn.getContentText();

		Intent notificationIntent = zn.getNotificationIntent();

		final Notification notification = new Notification(icon, tickerText,
				when);

		// This replaces any flags already on the caller's intent. A new task is needed because the
		// activity is started from the notification, outside any existing activity task.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(ns);

		mNotificationManager.notify(ZONG_NOTIFICATION_ID, notification);
	}

	/**
	 * A mutable value holder with no checks; send reads all six fields, so all of them must be set
	 * first.
	 */
	public static class ZongNotification {
		Context appContext;
		int iconId;
		CharSequence tickerText;
		CharSequence contentTitle;
		CharSequence contentText;
		Intent notificationIntent;

		public Context getAppContext() {
			return appContext;
		}

		public void setAppContext(Context appContext) {
			this.appContext = appContext;
		}

		public int getIconId() {
			return iconId;
		}

		public void setIconId(int iconId) {
			this.iconId = iconId;
		}

		public CharSequence getTickerText() {
			return tickerText;
		}

		public void setTickerText(CharSequence tickerText) {
			this.tickerText = tickerText;
		}

		public CharSequence getContentTitle() {
			return contentTitle;
		}

		public void setContentTitle(CharSequence contentTitle) {
			this.contentTitle = contentTitle;
		}

		public CharSequence getContentText() {
			return contentText;
		}

		public void setContentText(CharSequence contentText) {
			this.contentText = contentText;
		}

		public Intent getNotificationIntent() {
			return notificationIntent;
		}

		public void setNotificationIntent(Intent notificationIntent) {
			this.notificationIntent = notificationIntent;
		}
	}
}
