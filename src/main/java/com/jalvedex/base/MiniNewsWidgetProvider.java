package com.jalvedex.base;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.Calendar;

/**
 * Home-screen widget that shows the latest news text and the day of the month, and opens
 * EntryActivity when tapped.
 */
public class MiniNewsWidgetProvider extends AppWidgetProvider {
	// Define the Log Tag
	private static final String TAG = "MiniNewsWidgetProvider";
	public static int appwidgetid = -1;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		PapayaConfig.setup(context);
		final int N = appWidgetIds.length;

		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			// Only the last id is kept, so with several widgets the receiver updates just the last
			// one.
			appwidgetid = appWidgetId;
			

			// Create an Intent to launch EntryActivity
			Intent intentC = new Intent(context, EntryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.setAction(Intent.ACTION_MAIN);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					intentC, 0);

			// Get the layout for the App Widget and attach an on-click
			// listener
			// to the news icon
			RemoteViews views = new RemoteViews(context.getPackageName(), RR
					.layout("mininews_widget"));
			views.setOnClickPendingIntent(RR.id("newsicon"), pendingIntent);

			// set the news text
			views.setTextViewText(RR.id("mininews"),
					MiniNewsWidgetService.newsString);
			
			// Day of month only, e.g. "7" on the seventh; the empty-string prefix turns the int
			// into text.
			views.setTextViewText(RR.id("date"),
					""+Calendar.getInstance().getTime().getDate());
			// Tell the AppWidgetManager to perform an update on the current app
			// widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
}
