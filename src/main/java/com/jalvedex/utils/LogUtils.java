package com.jalvedex.utils;

import android.util.Log;

/**
 * Facade over android.util.Log under the tag "papaya". Messages are printf-style formats; a
 * message with no arguments is logged as it is, so a literal '%' in it is safe.
 */
public final class LogUtils {
	private static final String TAG = "papaya";

	/** Debug output enabled; callers test it before building costly messages. */
	public static final boolean D = true;
	/** Verbose output enabled. */
	public static final boolean V = false;
	/** Debug-time warnings (dw) enabled. */
	public static final boolean DW = true;

	private LogUtils() {}

	public static void v(String fmt, Object... args) {
		Log.v(TAG, message(fmt, args));
	}

	public static void d(String fmt, Object... args) {
		// D and DW are compile-time constants, so when one is false the compiler drops the guarded
		// call.
		if (D) Log.d(TAG, message(fmt, args));
	}

	public static void d(Throwable t, String fmt, Object... args) {
		if (D) Log.d(TAG, message(fmt, args), t);
	}

	public static void i(String fmt, Object... args) {
		Log.i(TAG, message(fmt, args));
	}

	public static void i(Throwable t, String fmt, Object... args) {
		Log.i(TAG, message(fmt, args), t);
	}

	public static void w(String fmt, Object... args) {
		Log.w(TAG, message(fmt, args));
	}

	public static void w(Throwable t, String fmt, Object... args) {
		Log.w(TAG, message(fmt, args), t);
	}

	public static void e(String fmt, Object... args) {
		Log.e(TAG, message(fmt, args));
	}

	public static void e(Throwable t, String fmt, Object... args) {
		Log.e(TAG, message(fmt, args), t);
	}

	public static void dw(String fmt, Object... args) {
		if (DW) Log.w(TAG, message(fmt, args));
	}

	public static void dw(Throwable t, String fmt, Object... args) {
		if (DW) Log.w(TAG, message(fmt, args), t);
	}

	/**
	 * Marks a script call whose feature this client does not carry; the caller's name is logged.
	 */
	public static void warnIncomplete() {
		Log.w(TAG, "incomplete implementation: " + callerName());
	}

	public static void missedFeature(String feature) {
		Log.w(TAG, "missed feature: " + feature + " (" + callerName() + ")");
	}

	private static String callerName() {
		// The Throwable is made only to read the stack. The index below counts frames from here,
		// so another helper between a public method and callerName would shift it.
		StackTraceElement[] trace = new Throwable().getStackTrace();
		// [0] callerName, [1] warnIncomplete/missedFeature, [2] their caller
		if (trace.length > 2) {
			return trace[2].getClassName() + "." + trace[2].getMethodName();
		}
		return "unknown";
	}

	private static String message(String fmt, Object... args) {
		// A null format logs the text "null". Formatting goes through LangUtils.format, so a bad
		// format never throws from a log call.
		return fmt == null ? "null" : LangUtils.format(fmt, args);
	}
}
