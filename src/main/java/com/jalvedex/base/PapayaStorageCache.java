/*
 * Base class for a file-backed byte cache. Subclasses choose the directory, map keys to file names
 * and manage their own open and close state. This class reads and writes byte arrays as files
 * under that directory. initCache must run first, because _cacheDir is only set by
 * prepareCacheDir.
 */
package com.jalvedex.base;

import android.content.Context;

import com.jalvedex.utils.IOUtils;

import java.io.File;

public abstract class PapayaStorageCache {
  protected File _cacheDir;
  protected String _cacheDirName;
  protected Context _context;
  /**
   * Starts true, is cleared by initCache and is set again by close.
   */
  protected boolean _closed = true;

  protected PapayaStorageCache(String cacheDirName, Context context) {
    _cacheDirName = cacheDirName;
    _context = context;
  }

  public Context getContext() {
    return _context;
  }

  public String getCacheDirName() {
    return _cacheDirName;
  }

  public File getCacheDir() {
    return _cacheDir;
  }

  protected abstract void prepareCacheDir();

  protected abstract boolean doInitCache();

  protected abstract String keyToStoreName(String key);

  protected abstract void doClose();

  public boolean initCache() {
    prepareCacheDir();
    _closed = false;
    // Reports success only when the directory exists and the subclass init succeeds; _closed is
    // cleared even when this returns false.
    return (IOUtils.exist(_cacheDir)) && (doInitCache());
  }

  public boolean clearCache() {
    IOUtils.clearDir(_cacheDir);
    return true;
  }

  public boolean saveBytesWithKey(String key, byte[] data) {
    return saveBytes(keyToStoreName(key), data);
  }

  /**
   * The file name is used exactly as given; unlike saveBytesWithKey, it is not passed through
   * keyToStoreName.
   */
  public boolean saveBytes(String filename, byte[] data) {
    File cacheFile = new File(_cacheDir, filename);
    return IOUtils.writeBytesToFile(cacheFile, data);
  }

  public byte[] loadBytesWithKey(String key) {
    File cacheFile = new File(_cacheDir, keyToStoreName(key));
    return IOUtils.dataFromFile(cacheFile);
  }

  public void close() {
    doClose();
    _closed = true;
  }
}
