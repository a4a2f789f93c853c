/*
 * Checks the overlay messages that a server reply can carry in its payload list, types 6 and 5,
 * which float over the app. Each test starts a stub server and the SDK. It feeds a reply through
 * UrlRequest.getOriginalString, the same parsing any reply goes through, and waits until
 * AndroidHost finds an OverlayMessage. The overlay's timers run on the main looper, which idleFor
 * moves forward in fake time. That lets the 2000 ms shown in a payload be passed with 2100 ms of
 * idling.
 */
package com.jalvedex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalvedex.AndroidHost;
import com.jalvedex.Sdk;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.time.Duration;

import stubserver.StubServer;

/** The messages that the server's replies carry (payloads 6 and 5), shown over any screen. */
@RunWith(RobolectricTestRunner.class)
public class OverlayMessageTest {
	private StubServer server;
	private Application app;

	@Before
	public void start() throws Exception {
		server = StubServer.start(new File("stubs/server/data"));
		Sdk.start("alice", "apple");
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stop() {
		Sdk.quit();
		server.stop();
	}

	/** A reply of the server that carries payload as the client reads any reply. */
	private static void reply(String payload) {
		// Wraps the payload entries in the reply envelope, with an empty original object and the
		// composite flag at 0.
		UrlRequest.getOriginalString("{\"__COMPOSITE__\":0,\"__ORIGINAL__\":{},\"__PAYLOAD__\":[" + payload + "]}");
	}

	private static OverlayMessage overlay() {
		return AndroidHost.overlay(OverlayMessage.class);
	}

	private static void idleFor(int ms) {
		// Moves the main looper's clock forward and runs every delayed post that falls due in that
		// span.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void messageWithIconOpensItsPage() throws Exception {
		// The icon URL comes second, the text third and the page opened by a tap fourth; the last
		// field, 90, is the alpha read as 0.9 below.
		reply("[6, \"achievementicon?id=1\", \"You unlocked First harvest\", \"static_achievement\", 3000, \"top\", 90]");
		AndroidHost.await(() -> overlay() != null);
		OverlayMessage message = overlay();
		assertEquals("You unlocked First harvest", AndroidHost.find(message, TextView.class).getText().toString());
		LazyImageView icon = AndroidHost.find(message, LazyImageView.class);
		AndroidHost.await(() -> icon.getDrawable() instanceof BitmapDrawable);
		// The bitmap is 16 pixels wide, the width of the icon the server sent.
		assertEquals(16, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		// it floats over the app, which keeps its keys and taps, at the server's alpha
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) message.getLayoutParams();
		int passOn = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		// Masking with passOn checks that both flags are set, whatever other flags the window has.
		assertEquals(passOn, lp.flags & passOn);
		assertEquals(0.9f, lp.alpha, 0.001f);

		message.performClick();
		Intent page = AndroidHost.awaitStarted(WebActivity.class);
		assertEquals("static_achievement", page.getStringExtra("init_url"));
		// The tap both opens the page and removes the overlay.
		assertEquals(null, overlay());
	}

	@Test
	public void titledMessageShowsItsSecondTextThenLeaves() throws Exception {
		// The first text shows for 2000 ms and is then replaced by the second. After another 2000
		// ms the overlay leaves. Each 2100 ms step passes one deadline with room to spare.
		reply("[5, \"\", \"\", \"Bob sent you seeds\", \"\", 2000, \"bottom\", \"Plant them today\"]");
		AndroidHost.await(() -> overlay() != null);
		OverlaySecondTitleMessageView<?> view = AndroidHost.find(overlay(), OverlaySecondTitleMessageView.class);
		assertEquals("Bob sent you seeds", view.getTextView().getText().toString());
		// The payload's title fields are empty, and the title shows the application's label.
		assertEquals(app.getString(app.getApplicationInfo().labelRes), view.getTitleView().getText().toString());
		idleFor(2100);
		assertEquals("Plant them today", view.getTextView().getText().toString());
		assertTrue(overlay() != null);
		idleFor(2100);
		assertEquals(null, overlay());
	}
}
