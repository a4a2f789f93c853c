package com.jalvedex;

import android.content.Context;
import android.media.MediaPlayer;

import com.jalvedex.base.RR;
import com.jalvedex.utils.LogUtils;

/**
 * Prepares the message sound of the SDK once per process, as EntryActivity does for the older
 * app with its msgPlayer.
 */
public class SoundManager {
	/**
	 * Stays null when loading failed, so the next initialize tries again.
	 */
	private static MediaPlayer messagePlayer;

	/**
	 * Synchronized so that two callers never create two players.
	 */
	public static synchronized void initialize(Context ctx) {
		if (messagePlayer == null) {
			try {
				// MediaPlayer.create gives null for a resource it cannot play
				messagePlayer = MediaPlayer.create(ctx, RR.drawableID("msg"));
			} catch (Exception e) {
				LogUtils.w(e, "Failed to load the message sound");
			}
		}
	}
}
