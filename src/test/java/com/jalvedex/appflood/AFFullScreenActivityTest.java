/*
 * Builds AFFullScreenActivity with the isFull and isPortrait extras that the SDK sets, and checks
 * that the portrait flag requests sensor portrait. It then runs queued main-looper work and
 * expects the screen to be finishing, since no ad can be shown.
 */
package com.jalvedex.appflood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.jalvedex.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ad SDK's full-screen ad, as the SDK starts it; its stand-in has no ad to show. */
@RunWith(RobolectricTestRunner.class)
public class AFFullScreenActivityTest {
	@Test
	public void anAdThatCannotShowClosesItsScreen() throws Exception {
		AndroidHost.prepare();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AFFullScreenActivity.class)
				.putExtra("isFull", true).putExtra("isPortrait", true);
		AFFullScreenActivity screen = Robolectric.buildActivity(AFFullScreenActivity.class, intent).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, screen.getRequestedOrientation());
		// Finishing is checked only after the queued work has run.
		AndroidHost.idle();
		assertTrue(screen.isFinishing());
	}
}
