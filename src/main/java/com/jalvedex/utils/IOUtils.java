package com.jalvedex.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.jalvedex.CacheManagerBase;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * File and stream helpers. Reading helpers close the stream they are given and return null
 * (false for writes) after logging instead of throwing.
 */
public final class IOUtils {
	/** Asset folder holding the photo filters' resources, copied by loadResToSDCard. */
	private static final String FILTER_RES_ASSETS = "ppy_res_image";

	private IOUtils() {}

	/**
	 * Base64 text (as the server sends it) to bytes.
	 */
	public static final class Base64 {
		private Base64() {}

		@CheckForNull
		public static byte[] decode(String s) {
			if (s == null) return null;
			// Malformed text makes Android's decoder throw IllegalArgumentException, which becomes
			// null here. Null text also gives null.
			try {
				return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
			} catch (IllegalArgumentException e) {
				LogUtils.w(e, "Failed to decode base64");
				return null;
			}
		}
	}

	public static void close(Closeable c) {
		if (c != null) {
			try {
				// Failures are only logged, so this can run in finally blocks without replacing an
				// earlier exception.
				c.close();
			} catch (Exception e) {
				LogUtils.w(e, "Failed to close %s", c);
			}
		}
	}

	// ---- hashes

	/**
	 * Lower-case hex md5 of the UTF-8 bytes of s.
	 */
	public static String md5(String s) {
		// Null is hashed as the empty string, so md5(null) equals md5("").
		return md5(LangUtils.getBytes(s == null ? "" : s));
	}

	public static String md5(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				// Each byte becomes two hex digits, high half first. The & 0xf drops sign
				// extension, so byte -1 gives "ff". The result is always 32 characters.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			// Every Java platform must provide MD5, so this exception means a broken runtime, not
			// bad input.
			throw new IllegalStateException("md5 is not available", e);
		}
	}

	// ---- files

	/**
	 * True when the file or folder is there.
	 */
	public static boolean exist(File f) {
		return f != null && f.exists();
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static boolean deleteFile(File f) {
		if (f == null || !f.exists()) return false;
		// The folder is emptied first because File.delete() fails on a folder that is not empty.
		if (f.isDirectory()) clearDir(f);
		return f.delete();
	}

	/**
	 * Creates the folders above f, so that f can be written.
	 */
	public static boolean mkdirs(File f) {
		if (f == null) return false;
		File parent = f.getParentFile();
		return parent == null || parent.isDirectory() || parent.mkdirs();
	}

	/**
	 * Deletes everything inside dir and keeps dir.
	 */
	public static void clearDir(File dir) {
		// listFiles() gives null for a non-folder or an unreadable one, and then nothing is
		// deleted.
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			deleteFile(f);
		}
	}

	@CheckForNull
	public static byte[] dataFromFile(File f) {
		// A missing file or a folder gives null without logging.
		if (f == null || !f.isFile()) return null;
		try {
			return dataFromStream(new FileInputStream(f));
		} catch (IOException e) {
			LogUtils.w(e, "Failed to read %s", f);
			return null;
		}
	}

	public static boolean writeBytesToFile(File f, byte[] data) {
		// Null data gives false. writeStreamToFile() closes the wrapping stream.
		return data != null && writeStreamToFile(f, new ByteArrayInputStream(data));
	}

	public static boolean writeStreamToFile(File f, InputStream is) {
		if (f == null || is == null) return false;
		FileOutputStream os = null;
		try {
			// The result is ignored: a missing folder shows up as an IOException from
			// FileOutputStream.
			mkdirs(f);
			os = new FileOutputStream(f);
			copy(is, os);
			return true;
		} catch (IOException e) {
			LogUtils.e(e, "Failed to write %s", f);
			return false;
		} finally {
			close(os);
			// The input is closed even after a failure, so callers must not reuse it.
			close(is);
		}
	}

	public static boolean saveBitmap(Bitmap bitmap, File f, Bitmap.CompressFormat format, int quality) {
		if (bitmap == null || f == null) return false;
		FileOutputStream os = null;
		try {
			mkdirs(f);
			os = new FileOutputStream(f);
			// compress() reports its own failure as false. The bitmap stays with the caller and is
			// not recycled.
			return bitmap.compress(format, quality, os);
		} catch (IOException e) {
			LogUtils.e(e, "Failed to save bitmap to %s", f);
			return false;
		} finally {
			close(os);
		}
	}

	// ---- streams

	private static void copy(InputStream is, OutputStream os) throws IOException {
		// The pooled buffer is handed back in finally, even when read or write throws.
		byte[] buf = LangUtils.acquireBytes(8192);
		try {
			int n;
			while ((n = is.read(buf)) != -1) {
				os.write(buf, 0, n);
			}
		} finally {
			LangUtils.releaseBytes(buf);
		}
	}

	@CheckForNull
	public static byte[] dataFromStream(InputStream is) {
		if (is == null) return null;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			copy(is, os);
			return os.toByteArray();
		} catch (IOException e) {
			LogUtils.w(e, "Failed to read stream");
			return null;
		} finally {
			close(is);
		}
	}

	@CheckForNull
	public static String stringFromStream(InputStream is) {
		return decodeData(dataFromStream(is), "UTF-8");
	}

	@CheckForNull
	public static String decodeData(byte[] data, String charset) {
		if (data == null) return null;
		try {
			// A null charset means UTF-8.
			return new String(data, charset == null ? "UTF-8" : charset);
		} catch (UnsupportedEncodingException e) {
			LogUtils.w(e, "Unknown charset %s", charset);
			// An unknown charset falls back to the platform default.
			return new String(data);
		}
	}

	/**
	 * Adds each non-empty, trimmed line of the stream to lines.
	 */
	public static void linesFromStream(InputStream is, Collection<String> lines) {
		if (is == null) return;
		try {
			// Always read as UTF-8, whatever the platform default is.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0) lines.add(line);
			}
		} catch (IOException e) {
			// On a read error, the lines read so far stay in the collection.
			LogUtils.w(e, "Failed to read lines");
		} finally {
			close(is);
		}
	}

	/**
	 * Reads "key=value" lines (blank lines and lines starting with '#' skipped) into map, or into a
	 * new map when map is null, and returns it.
	 */
	public static Map<String, String> mapFromStream(InputStream is, Map<String, String> map) throws IOException {
		if (map == null) map = new HashMap<String, String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				int eq = line.indexOf('=');
				// eq <= 0 skips lines with no '=' or with an empty key. "a=b=c" gives key "a" and
				// value "b=c". A repeated key keeps its last value.
				if (line.length() == 0 || line.startsWith("#") || eq <= 0) continue;
				map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		} finally {
			close(is);
		}
		return map;
	}

	// ---- compression

	public static boolean decompressGZipToFile(InputStream is, File f) {
		if (is == null) return false;
		try {
			// GZIPInputStream reads the header in its constructor, so data that is not gzip fails
			// here. The input is then closed below, because writeStreamToFile() never received it.
			return writeStreamToFile(f, new GZIPInputStream(is));
		} catch (IOException e) {
			LogUtils.e(e, "Failed to decompress to %s", f);
			close(is);
			return false;
		}
	}

	@CheckForNull
	public static byte[] decompressZlib(InputStream is) {
		// Expects zlib data, not gzip. A read failure gives null, and the stream is closed.
		return is == null ? null : dataFromStream(new InflaterInputStream(is));
	}

	// ---- stores and resources

	/**
	 * A record of the protocol's private store (see util), decoded; null when absent or unreadable.
	 */
	@CheckForNull
	public static Object loadPotpStorage(String name) {
		try {
			// Any exception from reading or decoding the record gives null.
			byte[] data = util.exist(name) ? util.read(name) : null;
			return data == null ? null : util.loads(data);
		} catch (Exception e) {
			LogUtils.w(e, "Failed to load storage %s", name);
			return null;
		}
	}

	/**
	 * Copies the photo filters' resources (asset folder ppy_res_image) into ppy_res_image/ of the
	 * web cache folder, where the native filters read them; files already there are kept.
	 */
	public static void loadResToSDCard(Context ctx) {
		File target = new File(CacheManagerBase.getWebCache().getCacheDir(), FILTER_RES_ASSETS);
		AssetManager assets = ctx.getAssets();
		try {
			String[] names = assets.list(FILTER_RES_ASSETS);
			if (names == null) return;
			for (String name : names) {
				File f = new File(target, name);
				// Files already there are never overwritten, even if the asset has changed.
				if (!f.exists()) {
					writeStreamToFile(f, assets.open(FILTER_RES_ASSETS + "/" + name));
				}
			}
		} catch (IOException e) {
			// An exception from list() or open() stops the remaining copies. A failed write is
			// logged and the loop goes on.
			LogUtils.w(e, "Failed to copy filter resources");
		}
	}
}
