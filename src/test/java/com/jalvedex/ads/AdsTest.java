package com.jalvedex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvedex.AndroidHost;
import com.jalvedex.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import stubserver.StubServer;

/** The ad networks that the SDK's start connects (Papaya and Papaya_Sub), against their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private static boolean logged(String tag, String text) {
		// True if any message logged under the tag contains the text.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
	}

	@Test
	public void sdkStartConnectsTheAdNetworksThatTheGameConfigures() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data"));
		try {
			Sdk.start("alice", "apple");
			// Tapjoy through the wrapper that TapjoyWrapperBase loads by name; AppFlood with a preload
			AndroidHost.await(() -> logged("TapjoyStandIn", "connect requested"));
			assertTrue(logged("AppFloodStandIn", "no ad of type 0 to preload"));
			// game.config names no Chartboost or SponsorPay app, so neither is asked
			assertEquals(0, ShadowLog.getLogsForTag("ChartBoostStandIn").size() + ShadowLog.getLogsForTag("SponsorPayStandIn").size());
		} finally {
			Sdk.quit();
			server.stop();
		}
	}
}
