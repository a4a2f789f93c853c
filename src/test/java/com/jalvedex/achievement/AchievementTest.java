/*
 * Checks the achievement list and icon downloads of PPYSocial and PPYAchievement against
 * StubServer, logged in as alice. Game records every delegate callback in arrival order, and
 * next() waits for one result and removes the oldest, pairing each call with its answer. @Before
 * starts the server and the SDK, and @After quits the SDK and stops the server.
 */
package com.jalvedex.achievement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;

import com.jalvedex.AndroidHost;
import com.jalvedex.Sdk;
import com.jalvedex.social.PPYSocial;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The game's achievement calls through the SDK, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AchievementTest {
	private StubServer server;

	/** What the SDK hands back to the game. */
	static class Game implements PPYAchievementDelegate {
		/**
		 * Holds lists, achievements, Booleans, bitmaps, or "failed" for a failure; each caller
		 * casts the result to the type it asked for.
		 */
		final List<Object> results = new ArrayList<Object>();

		public void onListSuccess(List<PPYAchievement> achievements) {
			results.add(achievements);
		}

		public void onLoadSuccess(PPYAchievement achievement) {
			results.add(achievement);
		}

		public void onListFailed() {
			results.add("failed");
		}

		public void onUnlockSuccess(Boolean ret) {
			results.add(ret);
		}

		public void onDownloadIconSuccess(Bitmap bitmap) {
			results.add(bitmap);
		}

		Object next() throws InterruptedException {
			AndroidHost.await(() -> !results.isEmpty());
			return results.remove(0);
		}
	}

	@Before
	public void start() throws Exception {
		server = StubServer.start(new File("stubs/server/data"));
		Sdk.start("alice", "apple");
	}

	@After
	public void stop() {
		Sdk.quit();
		server.stop();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void gameShowsTheIconsOfItsAchievements() throws Exception {
		Game game = new Game();
		PPYSocial.listAchievements(game);
		List<PPYAchievement> list = (List<PPYAchievement>) game.next();
		assertEquals("First harvest", list.get(0).getTitle());
		list.get(0).downloadIcon(false, game);
		Bitmap first = (Bitmap) game.next();
		list.get(1).downloadIcon(false, game);
		Bitmap second = (Bitmap) game.next();
		assertEquals(16, first.getWidth());
		// Different top-left pixels show that the two icons are distinct images rather than one
		// image reused.
		assertNotEquals(first.getPixel(0, 0), second.getPixel(0, 0));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void downloadedIconComesFromTheCacheAndTheServerGoneFailsTheRest() throws Exception {
		Game game = new Game();
		PPYSocial.listAchievements(game);
		PPYAchievement second = ((List<PPYAchievement>) game.next()).get(1);
		second.downloadIcon(true, game);
		int colour = ((Bitmap) game.next()).getPixel(0, 0);

		server.stop();
		second.downloadIcon(true, game);
		// The result is taken without waiting, so with the server stopped this call must deliver
		// the kept icon before downloadIcon returns.
		assertEquals(colour, ((Bitmap) game.results.remove(0)).getPixel(0, 0));
		// With false, the icon is requested from the stopped server, and the failure arrives
		// through onListFailed.
		second.downloadIcon(false, game);
		assertEquals("failed", game.next());
		PPYSocial.listAchievements(game);
		assertEquals("failed", game.next());
	}
}
