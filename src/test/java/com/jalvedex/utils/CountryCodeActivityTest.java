/*
 * Checks the full round trip of the country picker. A link on the home page asks for a country,
 * the picker activity returns a dialling code, and that code reaches the same web page as a
 * JavaScript call. A stub server serves the data while AndroidHost logs in and drives the
 * launcher. The test triggers the request through the page's web view controller, builds the
 * picker from the recorded intent and taps a row. It then replays the result into the launcher
 * under the home tab's id. The finally block closes every activity and then the stub server, even
 * when an assertion fails.
 */
package com.jalvedex.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ComponentCaller;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.jalvedex.AndroidHost;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.home.PapayaHomeWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CountryCodeActivityTest {
	@Test
	public void theCountryPickedGoesBackToThePageThatAsked() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data"));
		try {
			EntryActivity entry = AndroidHost.startLoggedIn("alice", "apple");
			// Selecting the home item creates the home tab's activity, so
			// PapayaHomeWebActivity.instance() is read only after this click.
			Shadows.shadowOf((Activity) entry).clickMenuItem(EntryActivity.IDX_HOME);
			PapayaHomeWebActivity home = PapayaHomeWebActivity.instance();
			// Waits until the home window holds a WebView, because the page is looked up there
			// again at the end.
			AndroidHost.await(() -> AndroidHost.find(home.getWindow().getDecorView(), WebView.class) != null);
			// the page's link papaya://showcountry~setCountry
			home.getWebViewController().shouldOverrideUrlLoading(null, "papaya://showcountry~setCountry");
			// The request for a result is read from the launcher's shadow, not from the home
			// activity's.
			ShadowActivity.IntentForResult asked = Shadows.shadowOf((Activity) entry).getNextStartedActivityForResult();
			assertEquals(CountryCodeActivity.class.getName(), asked.intent.getComponent().getClassName());
			// The result must come back with this same request code, 6, when it is replayed below.
			assertEquals(6, asked.requestCode);

			// setup() runs create, start and resume, so the country list is filled before it is
			// searched.
			CountryCodeActivity picker = Robolectric.buildActivity(CountryCodeActivity.class, asked.intent).setup().get();
			ListView list = picker.findViewById(com.jalvedex.base.RR.id("countries"));
			int japan = -1;
			for (int i = 0; i < list.getCount(); i++) {
				// The trailing space stops a longer name that begins with "Japan" from matching.
				// If several rows match, the last one wins.
				if (list.getItemAtPosition(i).toString().startsWith("Japan ")) japan = i;
			}
			Shadows.shadowOf(list).performItemClick(japan);
			Intent result = Shadows.shadowOf(picker).getResultIntent();
			// Tapping the row both sets RESULT_OK and puts the code "81" into the result intent as
			// a string extra.
			assertEquals(Activity.RESULT_OK, Shadows.shadowOf(picker).getResultCode());
			assertEquals("81", result.getStringExtra(CountryCodeActivity.EXTRA_CCODE));

			// Android hands the result to the tab that asked, by its id in the launcher
			ReflectionHelpers.callInstanceMethod(Activity.class, entry, "dispatchActivityResult",
					ClassParameter.from(String.class, "papaya" + EntryActivity.IDX_HOME), ClassParameter.from(int.class, asked.requestCode),
					ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, result),
					ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "result"));
			// After the result is dispatched, the page receives a javascript: URL. It calls
			// setCountry, the name after the "~" in the link, with the country name and code.
			WebView page = AndroidHost.find(home.getWindow().getDecorView(), WebView.class);
			assertEquals("javascript:setCountry('Japan', '81')", Shadows.shadowOf(page).getLastLoadedUrl());
		} finally {
			AndroidHost.quitAll();
			server.stop();
		}
	}
}
