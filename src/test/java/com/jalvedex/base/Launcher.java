package com.jalvedex.base;

import com.jalvedex.AndroidHost;
import com.jalvedex.Papaya;

/** The launcher as the tests start it. */
public final class Launcher {
	private Launcher() {
	}

	/**
	 * The launcher logged in as Alice once the login's own screen work has run too (it switches
	 * tabs), which AndroidHost.startLoggedIn does not wait for when a FriendActivity of an earlier
	 * test is still about.
	 */
	public static EntryActivity aliceLoggedIn() throws Exception {
		EntryActivity entry = AndroidHost.startLoggedIn("alice", "apple");
		AndroidHost.await(() -> EntryActivity.papaya.all.size() == 2); // Bob and Carol
		AndroidHost.idle();
		return entry;
	}

	/** Quits what a test left running, the SDK and the launcher, so that the next test starts anew. */
	public static void quitAll() {
		if (Papaya.isInitialized()) {
			Papaya.quit();
			AndroidHost.idle();
		}
		if (EntryActivity.instance != null && EntryActivity.papaya != null) {
			AndroidHost.quit(EntryActivity.instance);
		}
		EntryActivity.instance = null;
	}
}
