package com.jalvedex.chat;

import android.app.Service;
import android.content.Intent;

import com.jalvedex.AndroidHost;
import com.jalvedex.PPYInterfaceBase;
import com.jalvedex.Papaya;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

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

	/**
	 * Runs the service that the app asked for last of the type, as Android would (the others
	 * asked for are left out).
	 */
	public static void runService(Class<? extends Service> type) {
		Intent intent;
		do {
			intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!type.getName().equals(intent.getComponent().getClassName()));
		Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	/** Quits the SDK as the game does on exit, so that its connection thread stops. */
	public static void quit() {
		if (Papaya.isInitialized()) {
			Papaya.quit();
			AndroidHost.idle();
		}
	}
}
