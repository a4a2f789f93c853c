package com.jalvedex.base;

import android.content.Context;
import android.os.Environment;

import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Base for a key/value cache kept as files under dir; subclasses map keys to file names and open
 * and close whatever sits on top.
 */
public abstract class StorageCache {

	protected Context context;
	protected String cacheDirName;
	protected File dir;
	protected boolean closed = true;
	
	protected StorageCache(String cacheDirName, Context context) {
		this.cacheDirName = cacheDirName;
		this.context = context;
	}
	
	public Context getContext() {
		return context;
	}
	
	public String getCacheDirName() {
		return cacheDirName;
	}
	
	/**
	 * Get cache directory
	 * @return File object representing the cache directory
	 */
	@NonNull
	public File getCacheDir() {
		return dir;
	} 
	
	/**
	 * Initialize the cache
	 * 
	 * Prepares the cache directory and the underlying cache software
	 * 
	 * @return true if success, false otherwise
	 */
	public boolean initCache() {
		// dir must be chosen before the existence check below; closed becomes false even when the
		// result is false.
		prepareCacheDir();
		closed = false;
		// doInitCache only runs when the directory exists.
		return IOUtils.exist(dir) && doInitCache();
	}
	
	/**
	 * Clear the cache
	 * @return always true
	 */
	public boolean clearCache() {
		IOUtils.clearDir(dir);
		return true;
	}
	
	/* Lower-level key/value storage interface */

	/**
	 * Save the value bytes to a cache file named key
	 * 
	 * @param key
	 * 		The key
	 * @param value
	 * 		The value
	 * @return
	 * 		true if success, false otherwise
	 */
	public boolean saveBytesWithKey(String key, byte[] value) {
		return IOUtils.writeBytesToFile(getCacheFile(key), value);
	}
	
	//skip moving an old flat file if the last move was less than interval ms ago
	static final int interval = 50;
	private long lasttime = 0;
	/**
	 * Files live in a subdirectory named after the first two characters of the store name, e.g.
	 * "ab12" maps to dir/ab/ab12, so store names need at least two characters. A file still at
	 * dir/ab12 is moved into place on first access.
	 */
	private File getKeyFile(String key) {
		String subKey = key.substring(0,2);
		File oldFile = new File(dir, key);
		File subDir = new File(dir, subKey);
		File newFile = new File(subDir, key);
		if(oldFile.exists() && oldFile.isFile()) {
			// At most one move per interval ms; inside that window the old flat file is used where
			// it is.
			if (System.currentTimeMillis()-lasttime < interval) {
				return oldFile;
			}
			if (LogUtils.D) LogUtils.w("oldFile is file, copy to newfile old %s new %s", oldFile.getAbsolutePath(), newFile.getAbsolutePath());
			try {
				InputStream is = new FileInputStream(oldFile);
				IOUtils.writeStreamToFile(newFile, is);
				IOUtils.deleteFile(oldFile);
				if (LogUtils.D) LogUtils.d("delete file %s", oldFile.getAbsolutePath());
			} catch (FileNotFoundException e) {
				LogUtils.e(e, "get cache file error key = %s", key);
			}
			// The timestamp is updated even when opening the old file failed.
			lasttime = System.currentTimeMillis();
			return newFile;
		}
		return newFile;
	}
	
	/**
	 * Get the cache file corresponding to the key
	 * 
	 * @param key
	 * 		The key
	 * @return
	 * 		Cache file, may not exist
	 */
	public File getCacheFile(String key) {		
		String fileName = keyToStoreName(key);
		return getKeyFile(fileName);
	}
	
	public File getRelativeFile(String relativePath) {
		return new File(dir.getAbsolutePath() + "/" + relativePath);
	}
	
	public String getUriPath(File file) {
		// Gives the path relative to dir, without the separator, so file must lie under dir; null
		// gives "".
		return (file == null) ? "" : file.getAbsolutePath().substring(dir.getAbsolutePath().length()+1);	
	}
	
	@CheckForNull
	public byte[] loadBytesWithKey(String key) {
		return IOUtils.dataFromFile(getCacheFile(key));
	}
	
	/**
	 * Is this resource in assets
	 */
	public abstract boolean isInAssets(String relativePath);
	
	/**
	 * Close the cache, any access after this call might result in IO error
	 */
	public void close() {
		doClose();
		closed = true;
	}
	
	protected void prepareCacheDir() {
		if (SysUtils.EXTERNAL_STORAGE_WRITABLE) {
			dir = new File(Environment.getExternalStorageDirectory(), cacheDirName);
			// External storage needs the directory made here; getDir creates the private one
			// itself.
			if (!dir.exists()) dir.mkdirs();
			LogUtils.i("cache dir in external storage");
		} else {		
			dir = context.getDir(cacheDirName, Context.MODE_PRIVATE);
			LogUtils.i("cache dir in phone storage");
		}
		
		if (!dir.exists())
			LogUtils.w("cache dir %s, doesn't exist", dir);
	}
	
	protected abstract boolean doInitCache();
	protected abstract String keyToStoreName(String key);	
	protected abstract void doClose();
}
