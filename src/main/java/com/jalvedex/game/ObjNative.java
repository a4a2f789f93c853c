package com.jalvedex.game;

/**
 * A function or value of the running game script, made by the native engine when the script
 * hands one to Java (an HTTP callback, a notification callback). Java only keeps it and gives it
 * back through GameEngine.callfunc and GameEngine.touchobj.
 */
public class ObjNative {
	/**
	 * The engine's reference to the script value; only the native engine reads it.
	 */
	private final long ref;

	public ObjNative(long ref) {
		// ref is final, so the object always refers to the same script value.
		this.ref = ref;
	}

	@Override
	public String toString() {
		// Shows ref in hex for logs; for example, ref 255 gives "ObjNative@ff".
		return "ObjNative@" + Long.toHexString(ref);
	}
}
