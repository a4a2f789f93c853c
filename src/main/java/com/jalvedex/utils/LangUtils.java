/*
 * Static helpers that the rest of the code calls instead of repeating null checks and try/catch
 * blocks. Reflection, string, number and list helpers each return a fallback value such as null,
 * def, "" or -1 when input is missing or malformed. The number converters first turn byte arrays
 * into text through utf8String and then parse it with the same trimming rules, and the sget
 * helpers feed their element through them. The two object pools are the only shared state; each is
 * locked on its own list, and a caller pairs each acquire with at most one release.
 */
package com.jalvedex.utils;

import android.content.Context;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

/**
 * Language helpers: reflection, null-safe string and number conversion, safe list access and
 * small pools of string builders and byte buffers.
 */
public final class LangUtils {
	/**
	 * Each pool keeps at most four entries; a release into a full pool drops the object for the
	 * garbage collector.
	 */
	private static final int POOL_SIZE = 4;
	/**
	 * Builders whose capacity grew past 65536 chars and arrays longer than 65536 bytes are not
	 * pooled, so one large job does not keep that memory alive.
	 */
	private static final int MAX_POOLED_CAPACITY = 64 * 1024;
	/**
	 * Every read or write of these lists happens inside synchronized on the list itself, because
	 * any thread may acquire or release.
	 */
	private static final ArrayList<StringBuilder> builderPool = new ArrayList<StringBuilder>(POOL_SIZE);
	private static final ArrayList<byte[]> bytesPool = new ArrayList<byte[]>(POOL_SIZE);

	private LangUtils() {}

	// ---- reflection

	public static boolean existClass(String name) {
		try {
			// Any Throwable counts as absent, including linkage errors from a class that is
			// present but cannot load.
			Class.forName(name);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	@CheckForNull
	public static Object newInstance(String name) {
		try {
			return Class.forName(name).newInstance();
		} catch (Throwable e) {
			LogUtils.e(e, "Failed to newInstance %s", name);
			return null;
		}
	}

	/**
	 * Instantiates subName when that class is in the build, else baseName.
	 */
	@CheckForNull
	public static Object newSubClassInstance(String subName, String baseName) {
		// Checking first avoids the error log from newInstance when subName is absent; if subName
		// loads but cannot be constructed, baseName is tried next.
		if (existClass(subName)) {
			Object o = newInstance(subName);
			if (o != null) return o;
		}
		return newInstance(baseName);
	}

	// ---- strings

	/**
	 * String.format in Locale.US (digits stay ASCII in URLs); a bad format is returned with its
	 * arguments appended instead of throwing.
	 */
	@NonNull
	public static String format(String fmt, Object... args) {
		if (fmt == null) return "";
		// With no arguments the text is returned untouched, so "50%" stays "50%" instead of
		// failing as a format.
		if (args == null || args.length == 0) return fmt;
		try {
			return String.format(Locale.US, fmt, args);
		} catch (IllegalFormatException e) {
			LogUtils.w(e, "Bad format %s", fmt.replace("%", "%%"));
			// For example format("%d", "x") gives "%d [x]".
			return fmt + " " + Arrays.toString(args);
		}
	}

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(CharSequence s) {
		return s != null && s.length() > 0;
	}

	@CheckForNull
	public static String emptyAsNull(String s) {
		return isEmpty(s) ? null : s;
	}

	@NonNull
	public static String nullAsEmpty(CharSequence s) {
		return s == null ? "" : s.toString();
	}

	public static String nonNullString(String s, String def) {
		return s == null ? def : s;
	}

	/**
	 * A null separator joins with nothing, and a null element adds no text but still gets its
	 * separators: "," over {"a", null, "b"} gives "a,,b".
	 */
	public static String concatStrings(String separator, String[] strings) {
		if (strings == null) return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < strings.length; i++) {
			if (i > 0 && separator != null) sb.append(separator);
			if (strings[i] != null) sb.append(strings[i]);
		}
		return sb.toString();
	}

	public static boolean equal(Object a, Object b) {
		// a == b also covers two nulls; equal(null, "") is false.
		return a == b || (a != null && a.equals(b));
	}

	// ---- numbers

	public static int intValue(Object o) {
		return intValue(o, 0);
	}

	/**
	 * Numbers are truncated, booleans give 1/0, strings and UTF-8 bytes are parsed; anything else
	 * gives def.
	 */
	public static int intValue(Object o, int def) {
		// Number.intValue truncates, so 3.9 gives 3.
		if (o instanceof Number) return ((Number) o).intValue();
		if (o instanceof Boolean) return ((Boolean) o) ? 1 : 0;
		// Decoded text falls through to the CharSequence branch; if decoding yields null, neither
		// branch matches and def is returned.
		if (o instanceof byte[]) o = utf8String((byte[]) o, null);
		if (o instanceof CharSequence) return parseInt(o.toString(), def);
		return def;
	}

	public static long longValue(Object o, long def) {
		if (o instanceof Number) return ((Number) o).longValue();
		if (o instanceof Boolean) return ((Boolean) o) ? 1 : 0;
		if (o instanceof byte[]) o = utf8String((byte[]) o, null);
		if (o instanceof CharSequence) {
			try {
				// Trimmed first, so " 42 " gives 42, while "1.5" or an empty string gives def.
				return Long.parseLong(o.toString().trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	/**
	 * -1 when s is not a number.
	 */
	public static int parseInt(String s) {
		return parseInt(s, -1);
	}

	public static int parseInt(String s, int def) {
		if (s == null) return def;
		try {
			// " 7 " gives 7; "7.0" and out-of-range text such as "3000000000" give def.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	// ---- safe list access

	@CheckForNull
	public static Object sget(List<?> list, int index) {
		// Out-of-range indexes and a null list give null instead of throwing.
		if (list == null || index < 0 || index >= list.size()) return null;
		return list.get(index);
	}

	/**
	 * def when the index is out of range, the element is null or it is not of def's class.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T sget(List<?> list, int index, T def) {
		Object o = sget(list, index);
		if (o == null) return def;
		// The check uses def's runtime class: with def Integer 0 and a Long element 5 the result
		// is 0. With a null def there is no check, so the element is returned whatever its type.
		if (def != null && !def.getClass().isInstance(o)) return def;
		return (T) o;
	}

	public static int sgetInt(List<?> list, int index) {
		// The element goes through intValue, so a string element "12" gives 12 and a missing one
		// gives 0.
		return intValue(sget(list, index), 0);
	}

	public static int sgetInt(List<?> list, int index, int def) {
		return intValue(sget(list, index), def);
	}

	public static long sgetLong(List<?> list, int index, long def) {
		return longValue(sget(list, index), def);
	}

	// ---- bytes and text

	public static String utf8String(byte[] data, String def) {
		if (data == null) return def;
		try {
			return new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return def;
		}
	}

	@CheckForNull
	public static byte[] getBytes(String s) {
		if (s == null) return null;
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform's default charset.
			return s.getBytes();
		}
	}

	/**
	 * Text of an engine value: UTF-8 bytes are decoded, other values give their toString.
	 */
	@CheckForNull
	public static String utf8_decode(Object o) {
		if (o == null) return null;
		if (o instanceof byte[]) return utf8String((byte[]) o, null);
		return o.toString();
	}

	@CheckForNull
	public static byte[] utf8_encode(String s) {
		return getBytes(s);
	}

	@CheckForNull
	public static String stringValue(Object o) {
		return utf8_decode(o);
	}

	@NonNull
	public static String objectToString(Object o) {
		String s = utf8_decode(o);
		return s == null ? "" : s;
	}

	public static String toString(Object[] array) {
		// deepToString prints nested arrays by content instead of by identity.
		return array == null ? "null" : Arrays.deepToString(array);
	}

	public static String toString(Object o, String def) {
		return o == null ? def : o.toString();
	}

	// ---- pools

	@NonNull
	public static StringBuilder acquireStringBuilder(int capacity) {
		synchronized (builderPool) {
			int n = builderPool.size();
			if (n > 0) {
				// The most recently released builder is reused; ensureCapacity grows it only when
				// it is smaller than asked.
				StringBuilder sb = builderPool.remove(n - 1);
				sb.ensureCapacity(capacity);
				return sb;
			}
		}
		// Math.max keeps the capacity at least 16, so a zero or negative request still makes a
		// valid builder.
		return new StringBuilder(Math.max(capacity, 16));
	}

	/**
	 * Returns the builder's content and takes the builder back into the pool.
	 */
	public static String releaseStringBuilder(StringBuilder sb) {
		if (sb == null) return null;
		// The text is copied out before setLength(0) clears the builder. The caller must stop
		// using sb after this, since another thread may take it from the pool.
		String s = sb.toString();
		sb.setLength(0);
		if (sb.capacity() <= MAX_POOLED_CAPACITY) {
			synchronized (builderPool) {
				if (builderPool.size() < POOL_SIZE) builderPool.add(sb);
			}
		}
		return s;
	}

	@NonNull
	public static byte[] acquireBytes(int size) {
		synchronized (bytesPool) {
			for (int i = bytesPool.size() - 1; i >= 0; i--) {
				// The returned array can be longer than size, and its old contents are not
				// cleared: acquireBytes(100) may return a pooled 4096-byte array, so callers go by
				// size, not length.
				if (bytesPool.get(i).length >= size) return bytesPool.remove(i);
			}
		}
		return new byte[size];
	}

	public static void releaseBytes(byte[] bytes) {
		if (bytes == null || bytes.length > MAX_POOLED_CAPACITY) return;
		synchronized (bytesPool) {
			if (bytesPool.size() < POOL_SIZE) bytesPool.add(bytes);
		}
	}

	public static void clear() {
		// The two locks are taken one after the other and never nested.
		synchronized (builderPool) {
			builderPool.clear();
		}
		synchronized (bytesPool) {
			bytesPool.clear();
		}
	}

	// ---- device

	/**
	 * The ANDROID_ID that SysUtils reads ("emulator" when the device has none).
	 */
	public static String getDeviceID(Context ctx) {
		// SysUtils is initialized with ctx only on first use; afterwards the stored value is
		// returned.
		if (SysUtils.ANDROID_ID == null) {
			SysUtils.initialize(ctx);
		}
		return SysUtils.ANDROID_ID;
	}
}
