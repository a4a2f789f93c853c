package com.jalvedex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalvedex.AndroidHost;
import com.jalvedex.game.PapayaGameWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {
	@Test
	public void launcherShowsGameTabAndConnectsToConfiguredHost() throws Exception {
		try (ServerSocket server = new ServerSocket(PapayaThread.serverport, 5, InetAddress.getByName("127.0.0.1"))) {
			// accept() gives up after 15 seconds with a SocketTimeoutException, which fails the
			// test when no connection comes.
			server.setSoTimeout(15000);
			AndroidHost.prepare();
			EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();

			assertEquals(EntryActivity.IDX_GAME, entry.currentIndex);
			assertTrue(entry.getLocalActivityManager().getCurrentActivity() instanceof PapayaGameWebActivity);
			try (Socket client = server.accept()) {
				assertNotNull(client);
			}
			AndroidHost.quit(entry);
		}
	}
}
