/*
 * When a stored user id exists, polls a web endpoint every five minutes on a Timer. A non-empty
 * reply is cut to at most 60 characters, kept in the static newsString and broadcast to
 * MiniNewsBroadcastReceiver. The receiver writes that text and the day of the month onto the
 * widget id that MiniNewsWidgetProvider recorded. The static instance and timer let EntryActivity
 * stop polling while it runs and restart it on exit.
 */
package com.jalvedex.base;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.util;

import java.net.URL;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class MiniNewsWidgetService extends Service {

	public static MiniNewsWidgetService instance;
	public static String newsString = "";
	/**
	 * -1 means no stored user, and both startCheckService and getNewsUpdate then return at once.
	 */
	public static int userid = -1;
	public static Timer timernews = null;
	/**
	 * 1000 * 60 * 5 = 300000 ms, five minutes.
	 */
	public static final long CHECK_INTERVAL = 1000*60*5;
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		if(util.exist("papayauserid"))
		{
			userid = Integer.class.cast(util.loads(util.read("papayauserid")));
		}
		startCheckService();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void startCheckService() {
		if(userid == -1)
			return;
		try {
			// Any earlier timer is cancelled so that only one polls.
			if (timernews != null) {
				timernews.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		timernews = new Timer();
		timernews.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				getNewsUpdate();
			}
		}, 0, CHECK_INTERVAL);
	}

	public void getNewsUpdate() {
		if (userid == -1)
			return;
		try {
			URL url = new URL(PapayaConfig.DEFAULT_WEB_HOST + "widgetdailynews?uid="
					+ userid);
			String ret = IOUtils.stringFromStream(url.openStream());

			// An empty reply keeps the previous news and sends no broadcast.
			if (!"".equals(ret)) {
				// For example, a 75-character reply keeps its first 60 characters.
				if (ret.length() > 60)
					ret = ret.substring(0, 60);
				newsString = ret;
				Intent newsIntent = new Intent(this,
						MiniNewsBroadcastReceiver.class);
				sendBroadcast(newsIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopCheckService() {
		if (timernews != null) {
			timernews.cancel();
			timernews = null;
		}
	}

	public static class MiniNewsBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Starts the service if it is not running, so polling resumes.
			if (MiniNewsWidgetService.instance == null){
				PapayaConfig.setup(context);
				context.startService(new Intent(context,
						MiniNewsWidgetService.class));
			}
			// No widget recorded yet, so there is nothing to update.
			if (MiniNewsWidgetProvider.appwidgetid == -1)
				return;
			AppWidgetManager gm = AppWidgetManager.getInstance(context);
			RemoteViews views = new RemoteViews(context.getPackageName(),
					RR.layout("mininews_widget"));
			views.setTextViewText(
					RR.id("mininews"),
					MiniNewsWidgetService.newsString);
			views.setTextViewText(RR.id("date"),
					""+Calendar.getInstance().getTime().getDate());
					gm.updateAppWidget(MiniNewsWidgetProvider.appwidgetid, views);

		}
	}

}
