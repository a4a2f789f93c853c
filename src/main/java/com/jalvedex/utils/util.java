package com.jalvedex.utils;

import android.content.Context;

import com.jalvedex.PPYApplication;
import com.jalvedex.Papaya;
import com.jalvedex.chat.vCard;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * Value codec of the socket protocol and of the app's private record store, plus small helpers of
 * the older client code.
 * <p>
 * Codec: a value is one tag byte then its payload; numbers and lengths are big-endian.
 * <pre>
 * 'N'                      null
 * 'I' int32                Integer (Short and Byte are written as Integer)
 * 'L' int64                Long
 * 'D' float64              Double (Float is written as Double)
 * 'T' / 'F'                Boolean true / false
 * 'S' int32 n, n bytes     String, UTF-8
 * 'B' int32 n, n bytes     byte[]
 * 'V' int32 n, n values    List or Object[]; read back as a Vector
 * 'i' int32 n, n int32     int[]
 * 's' int32 n, n values    String[] (each value 'S' or 'N')
 * 'H' int32 n, n pairs     Hashtable (key value key value ...)
 * 'M' int32 n, n pairs     any other Map; read back as a HashMap
 * </pre>
 * A socket frame is a 4-byte big-endian length followed by dumps() of a Vector [cmd, args...].
 * The codec uses no Android class, so a plain Java server can use it as well.
 * <p>
 * Records: exist/read/write/del keep named byte records as files in the app's private folder.
 */
public final class util {
	/**
	 * Folder under the app's private data; renaming it leaves every stored record behind.
	 */
	private static final String RECORD_DIR = "potp_records";

	private util() {}

	// ---- codec

	public static byte[] dumps(Object o) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			dump(new DataOutputStream(bos), o);
		} catch (IOException e) {
			// a ByteArrayOutputStream does not fail
			throw new IllegalStateException(e);
		}
		return bos.toByteArray();
	}

	private static void dump(DataOutputStream os, Object o) throws IOException {
		if (o == null) {
			os.writeByte('N');
		} else if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
			os.writeByte('I');
			os.writeInt(((Number) o).intValue());
		} else if (o instanceof Long) {
			os.writeByte('L');
			os.writeLong((Long) o);
		} else if (o instanceof Double || o instanceof Float) {
			os.writeByte('D');
			os.writeDouble(((Number) o).doubleValue());
		} else if (o instanceof Boolean) {
			os.writeByte((Boolean) o ? 'T' : 'F');
		} else if (o instanceof String) {
			// The length written is the UTF-8 byte count, not the char count: "é" is one char but
			// two bytes.
			byte[] b = ((String) o).getBytes("UTF-8");
			os.writeByte('S');
			os.writeInt(b.length);
			os.write(b);
		} else if (o instanceof byte[]) {
			byte[] b = (byte[]) o;
			os.writeByte('B');
			os.writeInt(b.length);
			os.write(b);
		} else if (o instanceof List) {
			List<?> l = (List<?>) o;
			os.writeByte('V');
			os.writeInt(l.size());
			for (Object item : l) {
				dump(os, item);
			}
		} else if (o instanceof int[]) {
			int[] a = (int[]) o;
			os.writeByte('i');
			os.writeInt(a.length);
			for (int v : a) {
				os.writeInt(v);
			}
		} else if (o instanceof String[]) {
			String[] a = (String[]) o;
			os.writeByte('s');
			os.writeInt(a.length);
			for (String v : a) {
				dump(os, v);
			}
		} else if (o instanceof Object[]) {
			// String[] was taken by the 's' branch above, since it is an Object[] too; other
			// arrays go out as a List and come back as a Vector.
			dump(os, Arrays.asList((Object[]) o));
		} else if (o instanceof Map) {
			Map<?, ?> m = (Map<?, ?>) o;
			// A Hashtable keeps its own tag so loads() rebuilds the same type; every other Map
			// comes back as a HashMap.
			os.writeByte(o instanceof Hashtable ? 'H' : 'M');
			os.writeInt(m.size());
			for (Map.Entry<?, ?> e : m.entrySet()) {
				dump(os, e.getKey());
				dump(os, e.getValue());
			}
		} else {
			// Any other type, a Set or a Character for instance, throws rather than writing bytes
			// loads() cannot read.
			throw new IllegalArgumentException("util.dumps cannot write " + o.getClass().getName());
		}
	}

	/**
	 * The value dumps() wrote; throws IllegalArgumentException on malformed data.
	 */
	@CheckForNull
	public static Object loads(byte[] data) {
		// null data gives null, the same result as an encoded 'N'.
		if (data == null) return null;
		return loads(new ByteArrayInputStream(data));
	}

	/**
	 * Reads exactly one value from the stream.
	 */
	@CheckForNull
	public static Object loads(InputStream is) {
		try {
			return load(new DataInputStream(is));
		} catch (IOException e) {
			throw new IllegalArgumentException("util.loads: truncated data", e);
		}
	}

	private static Object load(DataInputStream is) throws IOException {
		// read(), not readByte(), so an exhausted stream yields -1 and reaches the EOFException
		// case below.
		int tag = is.read();
		switch (tag) {
		case 'N':
			return null;
		case 'I':
			// Boxed to Integer, so a value written from a Short or Byte comes back as Integer.
			return is.readInt();
		case 'L':
			return is.readLong();
		case 'D':
			return is.readDouble();
		case 'T':
			return Boolean.TRUE;
		case 'F':
			return Boolean.FALSE;
		case 'S':
			return new String(readBytes(is), "UTF-8");
		case 'B':
			return readBytes(is);
		case 'V': {
			int n = readCount(is);
			// Capacity capped at 1024 so a large count from malformed data allocates nothing up
			// front; a short stream then fails with EOF.
			Vector<Object> v = new Vector<Object>(Math.min(n, 1024));
			for (int i = 0; i < n; i++) {
				v.addElement(load(is));
			}
			return v;
		}
		case 'i': {
			int n = readCount(is);
			int[] a = new int[Math.min(n, 1024)];
			for (int i = 0; i < n; i++) {
				// Grows by doubling but never past n: n = 3000 gives lengths 1024, 2048, 3000.
				if (i == a.length) a = Arrays.copyOf(a, Math.min(n, 2 * a.length));
				a[i] = is.readInt();
			}
			return a;
		}
		case 's': {
			int n = readCount(is);
			String[] a = new String[Math.min(n, 1024)];
			for (int i = 0; i < n; i++) {
				if (i == a.length) a = Arrays.copyOf(a, Math.min(n, 2 * a.length));
				// Each element must be 'S' or 'N'; any other tag fails this cast with
				// ClassCastException.
				a[i] = (String) load(is);
			}
			return a;
		}
		case 'H':
		case 'M': {
			int n = readCount(is);
			Map<Object, Object> m = tag == 'H' ? new Hashtable<Object, Object>() : new HashMap<Object, Object>();
			for (int i = 0; i < n; i++) {
				Object k = load(is);
				Object val = load(is);
				// a Hashtable holds no null, so such entries stay out
				if (tag == 'M' || (k != null && val != null)) {
					m.put(k, val);
				}
			}
			return m;
		}
		// The stream ended where a tag was expected; loads() turns this into
		// IllegalArgumentException.
		case -1:
			throw new EOFException();
		default:
			throw new IllegalArgumentException("util.loads: unknown tag " + tag);
		}
	}

	private static int readCount(DataInputStream is) throws IOException {
		int n = is.readInt();
		// The count is a signed int32, so a count of 2^31 or more arrives negative and is refused
		// here.
		if (n < 0) throw new IllegalArgumentException("util.loads: negative length " + n);
		return n;
	}

	private static byte[] readBytes(DataInputStream is) throws IOException {
		int n = readCount(is);
		// Read in chunks of at most 1024 so memory grows only with bytes actually received: n =
		// 2500 reads 1024, 1024, 452.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(n, 1024));
		byte[] buf = new byte[Math.min(n, 1024)];
		while (n > 0) {
			int k = Math.min(n, buf.length);
			is.readFully(buf, 0, k);
			bos.write(buf, 0, k);
			n -= k;
		}
		return bos.toByteArray();
	}

	// ---- record store

	@CheckForNull
	private static File recordFile(String name) {
		Context ctx = Papaya.getApplicationContext();
		// Falls back to the application instance when Papaya has no context yet.
		if (ctx == null) ctx = PPYApplication.getInstance();
		// With no context or an empty name exist() is false and write() and del() do nothing.
		if (ctx == null || LangUtils.isEmpty(name)) {
			LogUtils.w("no record store for %s", name);
			return null;
		}
		// getDir creates the folder on first use.
		return new File(ctx.getDir(RECORD_DIR, Context.MODE_PRIVATE), name);
	}

	public static boolean exist(String name) {
		File f = recordFile(name);
		return f != null && f.isFile();
	}

	@CheckForNull
	public static byte[] read(String name) {
		return IOUtils.dataFromFile(recordFile(name));
	}

	public static void write(String name, byte[] data) {
		File f = recordFile(name);
		// null data writes nothing and leaves an existing record as it is.
		if (f != null && data != null) {
			IOUtils.writeBytesToFile(f, data);
		}
	}

	public static void del(String name) {
		File f = recordFile(name);
		// A record that does not exist counts as deleted and logs nothing.
		if (f != null && f.exists() && !f.delete()) {
			LogUtils.w("Failed to delete record %s", name);
		}
	}

	// ---- text and hashes

	@CheckForNull
	public static String utf8_decode(Object o) {
		return LangUtils.utf8_decode(o);
	}

	@CheckForNull
	public static byte[] utf8_encode(String s) {
		return LangUtils.utf8_encode(s);
	}

	/**
	 * Lower-case hex md5 of data, as ASCII bytes.
	 */
	public static byte[] getmd5(byte[] data) {
		// null is hashed as the empty array.
		return LangUtils.getBytes(IOUtils.md5(data == null ? new byte[0] : data));
	}

	// ---- contact sorting

	private static String sortKey(vCard v, int by) {
		Object o = v.ui == null ? null : v.ui.get(by);
		String s = utf8_decode(o);
		if (LangUtils.isEmpty(s)) s = v.getname();
		// Lower-cased so the order ignores case; a card with neither field nor name gets "" and
		// sorts first.
		return s == null ? "" : s.toLowerCase();
	}

	/**
	 * True when a sorts after b by the ui field by (the name when that field is empty).
	 */
	public static boolean getfield(vCard a, vCard b, int by) {
		return sortKey(a, by).compareTo(sortKey(b, by)) > 0;
	}

	/**
	 * Inserts v into the sorted range all[lo..hi] before the first card that sorts after it.
	 */
	public static void bsort(int lo, int hi, vCard v, int by, Vector all) {
		// hi is an inclusive index, so all must already hold a card at hi; v is placed after cards
		// with an equal key.
		while (lo < hi) {
			int mid = (lo + hi) / 2;
			if (getfield((vCard) all.elementAt(mid), v, by)) {
				hi = mid;
			} else {
				lo = mid + 1;
			}
		}
		// The loop never tests the slot it ends on when that slot is hi itself, so it is checked
		// here. Keys [a, c], v = b: lo ends at 1, c sorts after b, insert at 1; v = d: lo becomes
		// 2, insert at the end.
		if (lo == hi && !getfield((vCard) all.elementAt(lo), v, by)) {
			lo++;
		}
		all.insertElementAt(v, lo);
	}

	/**
	 * Equal values (byte arrays by content); with emptyAsNull an empty string or array equals null.
	 */
	public static boolean same(Object a, Object b, boolean emptyAsNull) {
		if (emptyAsNull) {
			a = isEmptyValue(a) ? null : a;
			b = isEmptyValue(b) ? null : b;
		}
		// Two nulls are equal; null never equals a value.
		if (a == null || b == null) return a == b;
		// Only byte arrays compare by content; other arrays still compare by identity through
		// equals().
		if (a instanceof byte[] && b instanceof byte[]) return Arrays.equals((byte[]) a, (byte[]) b);
		return a.equals(b);
	}

	private static boolean isEmptyValue(Object o) {
		return (o instanceof CharSequence && ((CharSequence) o).length() == 0)
				|| (o instanceof byte[] && ((byte[]) o).length == 0);
	}

	public static Hashtable copy(Hashtable h) {
		// A null table gives an empty one; the copy is shallow, so keys and values are shared.
		return h == null ? new Hashtable() : new Hashtable(h);
	}

	/**
	 * Where to cut s so that its first line holds at most j characters and ends at a word: after
	 * the last space before j, or j when there is none.
	 */
	public static int wrapword(String s, int j) {
		// A null string, or j that is not positive or is at or past the end, comes back as j.
		if (s == null || j >= s.length() || j <= 0) return j;
		// A space at j already ends the first line there.
		if (s.charAt(j) == ' ') return j;
		int space = s.lastIndexOf(' ', j - 1);
		// space > 0, so a space at index 0 is never a cut point. "hello world", j = 8: the last
		// space before 8 is at 5, so the cut is 6 and the first line is "hello ".
		return space > 0 ? space + 1 : j;
	}

	// ---- binary

	/**
	 * CRC-32 of data[off..off+len) as 4 big-endian bytes (the PNG chunk checksum).
	 */
	public static byte[] crc32(byte[] data, int off, int len) {
		CRC32 crc = new CRC32();
		crc.update(data, off, len);
		byte[] b = new byte[4];
		// getValue() holds 32 unsigned bits in a long; the int cast keeps the same bits.
		writeInt((int) crc.getValue(), b, 0);
		return b;
	}

	public static int[] resize(int[] a, int n) {
		// A shorter n truncates, a longer one pads with zeros; null gives a zeroed array of length
		// n.
		return a == null ? new int[n] : Arrays.copyOf(a, n);
	}

	public static byte[] resize(byte[] a, int n) {
		return a == null ? new byte[n] : Arrays.copyOf(a, n);
	}

	public static int readInt(byte[] b, int off) {
		// Each byte is masked with 0xff so a negative byte does not sign-extend into the higher
		// bits.
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	public static void writeInt(int v, byte[] b, int off) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}
}
