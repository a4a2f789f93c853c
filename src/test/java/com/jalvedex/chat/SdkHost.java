package com.jalvedex.chat;

import com.jalvedex.AndroidHost;
import com.jalvedex.PPYInterfaceBase;
import com.jalvedex.Papaya;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.util;

import org.robolectric.RuntimeEnvironment;

import java.util.Vector;

/** The game that hosts the SDK: it initializes the SDK, which logs in with a saved login. */
public final class SdkHost {
	private SdkHost() {
	}

	/** Starts the SDK as the account of a login saved by an earlier run, and waits for its chat session. */
	public static void start(String name, String password) throws Exception {
		AndroidHost.prepare();
		Vector<Object> saved = new Vector<Object>();
		saved.add(name);
		saved.add(IOUtils.md5(password));
		util.write("papayaaccount1", util.dumps(saved));
		// as the game does: the SDK's settings come from its asset game.config
		PPYInterfaceBase.getInstance().initPPYSocial(RuntimeEnvironment.getApplication());
		AndroidHost.await(() -> Papaya.getSession() != null && Papaya.getSession().isLoggedIn()
				&& Papaya.getSession().getChatRooms().size() > 0);
	}

	/** Quits the SDK as the game does on exit, so that its connection thread stops. */
	public static void quit() {
		if (Papaya.isInitialized()) {
			Papaya.quit();
			AndroidHost.idle();
		}
	}
}
