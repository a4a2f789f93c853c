package com.jalvedex.game;

/**
 * A local notification the script asked for: the script function to call with (id, param) when
 * the user taps it.
 */
public class NotificationCallback {
	public int id;
	/**
	 * Kept as an ObjNative, so only the engine can call it.
	 */
	public ObjNative func;
	public Object param;
}
