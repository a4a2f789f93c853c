/*
 * Tests how CheckinWebActivity hands its page to the launcher's games tab. The first launch, with
 * no launcher running, becomes the launcher itself and shows the page once the saved login
 * completes. A second launch, while that launcher runs, passes its page to the launcher, switches
 * it back to the games tab and finishes itself.
 */
package com.jalvedex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.jalvedex.AndroidHost;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.chat.FriendActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubserver.StubServer;

/** The check-in's screen, started as the check-in dialog starts it: the games tab with a page. */
@RunWith(RobolectricTestRunner.class)
public class CheckinWebActivityTest {
	private static Intent checkin(String url) {
		// Builds the intent the way the check-in dialog does: the "game" tab, the page to show
		// there, and flags for a new task that is kept out of recents.
		return new Intent(RuntimeEnvironment.getApplication(), CheckinWebActivity.class).putExtra("active_tab", "game")
				.putExtra("active_tab_url", url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	}

	private static PPYWebView gamesPage() {
		// Read through EntryActivity.instance, so it follows whichever launcher is current.
		return ((PapayaWebActivity) EntryActivity.instance.getCurrentActivity()).getWebViewController().webView();
	}

	@Test
	public void opensThePageInTheGamesTabOfItsOwnLauncherOrOfTheRunningOne() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data"));
		EntryActivity launcher = null;
		try {
			AndroidHost.prepare();
			// With a saved login, the launcher logs in by itself, with no login screen.
			AndroidHost.saveLogin("alice", "apple");
			launcher = (EntryActivity) AndroidHost.launch(checkin("static_more"));
			assertSame(launcher, EntryActivity.instance);
			// The user id becomes non-zero after login, and the friend screen exists once the tabs
			// are built.
			AndroidHost.await(() -> EntryActivity.papaya.userid != 0 && FriendActivity.instance != null);
			assertEquals(EntryActivity.IDX_GAME, launcher.currentIndex);
			Pages.await(CheckinWebActivityTest::gamesPage, "Settings, help");

			// with a launcher running, the page goes to it and the new screen closes
			launcher.setCurrentTab(EntryActivity.IDX_HOME);
			// The home tab is current before this launch, so the switch back to the game tab shows
			// that the new screen moved it.
			CheckinWebActivity second = (CheckinWebActivity) AndroidHost.launch(checkin("static_mycircles"));
			assertTrue(second.isFinishing());
			assertEquals(EntryActivity.IDX_GAME, launcher.currentIndex);
			Pages.await(CheckinWebActivityTest::gamesPage, "Circles of players");
			assertFalse(launcher.isFinishing());
		} finally {
			// launcher stays null if the first launch failed, and then there is nothing to quit.
			if (launcher != null) AndroidHost.quit(launcher);
			server.stop();
		}
	}
}
