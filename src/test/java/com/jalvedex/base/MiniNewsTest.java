/*
 * Logs alice in against StubServer, quits the launcher, then puts up the mini news widget through
 * Robolectric's widget manager and runs the started services so the news reaches it. It checks the
 * widget's text and date, and that its icon opens EntryActivity. It then queries the two
 * live-folder content providers for their rows. The finally block quits all activities and stops
 * the server, whatever fails.
 */
package com.jalvedex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.LiveFolders;
import android.view.View;
import android.widget.TextView;

import com.jalvedex.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.util.Calendar;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MiniNewsTest {
	@Test
	public void theWidgetShowsTheDailyNewsOfTheUserWhoLoggedInLast() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data"));
		try {
			AndroidHost.stopServices(); // as in a new process
			EntryActivity entry = AndroidHost.startLoggedIn("alice", "apple");
			AndroidHost.quit(entry);
			Context app = RuntimeEnvironment.getApplication();
			// the home screen puts the widget up, and the launcher had started the news service
			ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
			int id = widgets.createWidget(MiniNewsWidgetProvider.class, RR.layout("mininews_widget"));
			AndroidHost.runStartedServices();
			// This view is kept for the click below; the polling reads the view afresh from the
			// manager each time.
			View widget = widgets.getViewFor(id);
			AndroidHost.await(() -> "Your tomatoes are ripe.".equals(text(widgets.getViewFor(id), "mininews")));
			// String.valueOf gives the day without padding, so the 7th of the month reads "7".
			assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), text(widgets.getViewFor(id), "date"));
			widget.findViewById(RR.id("newsicon")).performClick();
			// Takes the intent that the click started.
			Intent open = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(EntryActivity.class.getName(), open.getComponent().getClassName());

			// the live folders of the home screen
			ContentResolver resolver = app.getContentResolver();
			try (Cursor news = resolver.query(MiniNewsProvider.newsUri, null, null, null, null)) {
				assertTrue(news.moveToFirst());
				assertEquals(app.getString(RR.string("base_folder_name")), news.getString(news.getColumnIndex(LiveFolders.NAME)));
				assertEquals("Your tomatoes are ripe.", news.getString(news.getColumnIndex(LiveFolders.DESCRIPTION)));
				// The INTENT column holds an intent URI; parsing it shows which activity the row
				// opens.
				assertEquals(EntryActivity.class.getName(), Intent.parseUri(news.getString(news.getColumnIndex(LiveFolders.INTENT)), 0)
						.getComponent().getClassName());
			}
			try (Cursor start = resolver.query(startPapayaProvider.newsUri, null, null, null, null)) {
				assertTrue(start.moveToFirst());
				assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString(),
						start.getString(start.getColumnIndex(LiveFolders.NAME)));
			}
			AndroidHost.stopServices();
		} finally {
			AndroidHost.quitAll();
			server.stop();
		}
	}

	/**
	 * Looks the view up by resource name through RR.id; findViewById yields null for an absent id,
	 * and the call then fails here.
	 */
	private static String text(View widget, String id) {
		return ((TextView) widget.findViewById(RR.id(id))).getText().toString();
	}
}
