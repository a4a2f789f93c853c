package com.jalvedex.web;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.db.Database;
import com.jalvedex.db.WebDatabaseManager;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the files of the web cache to the web views as content://&lt;authority&gt;/cache/&lt;path&gt;
 * (WebConstants.CONTENT_WEB_CACHE_PREFIX), read only. It also keeps the global settings that
 * native code shares with the pages (the key-value table of the global setting database).
 */
public class PapayaWebContentProvider extends ContentProvider {
	private static final String CACHE_PATH = "/cache/";

	@CheckForNull
	public static String queryProvider(String key) {
		Database db = WebDatabaseManager.getInstance().settingDB();
		// Null when there is no setting database, the same as a missing key.
		return db != null ? db.newKV(key) : null;
	}

	public static void savePorvider(String key, String value) {
		Database db = WebDatabaseManager.getInstance().settingDB();
		if (db != null) {
			// Without a setting database the value is dropped, with only a warning logged.
			db.kvSave(key, value);
		} else {
			LogUtils.w("no setting database for %s", key);
		}
	}

	@Override
	public boolean onCreate() {
		// There is nothing to set up; true lets the provider load.
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = cacheFile(uri);
		if (file == null || !file.isFile()) {
			throw new FileNotFoundException(uri.toString());
		}
		// The file is opened read only, whatever mode was asked for.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/**
	 * The file of a cache uri, inside the cache directory of a running web cache: the SDK's
	 * (CacheManagerBase) or the launcher's (EntryActivity), which both use this authority; null for
	 * any other uri or a file that neither holds.
	 */
	@CheckForNull
	private static File cacheFile(Uri uri) {
		String path = uri.getPath();
		// Only "/cache/" paths are served; any other path gets FileNotFoundException in openFile.
		if (path == null || !path.startsWith(CACHE_PATH)) {
			return null;
		}
		// The SDK's cache is tried first; the first directory holding the file wins, and a cache
		// that is not running is skipped.
		File[] dirs = {
				CacheManagerBase.getWebCache() != null ? CacheManagerBase.getWebCache().getCacheDir() : null,
				EntryActivity.instance != null && EntryActivity.instance.getWebCache() != null
						? EntryActivity.instance.getWebCache().getCacheDir() : null };
		for (File dir : dirs) {
			if (dir == null) {
				continue;
			}
			try {
				File base = dir.getCanonicalFile();
				// Canonical paths resolve ".." and symbolic links before the check below.
				File file = new File(base, path.substring(CACHE_PATH.length())).getCanonicalFile();
				// The separator in the prefix check keeps the file inside base: "/cache/../x" is
				// refused, and a sibling directory whose name starts with base's name does not
				// match.
				if (file.getPath().startsWith(base.getPath() + File.separator) && file.isFile()) {
					return file;
				}
			} catch (IOException e) {
				// A path that cannot be resolved only skips this directory.
				LogUtils.w(e, "bad cache uri %s", uri);
			}
		}
		return null;
	}

	/** Cache files are stored under hashed names, so their type is not known. */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	// The provider shares files only; it has no table to query or change.

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
