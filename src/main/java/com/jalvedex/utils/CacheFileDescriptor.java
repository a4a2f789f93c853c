/*
 * Wraps either an Android asset path or a filesystem File behind one handle, and the asset flag
 * set by the constructor picks the branch each operation takes. Reads go through openInput, sizes
 * through length, and playback through setMediaDataSource and loadSound. Asset branches open an
 * AssetFileDescriptor per call and close it in a finally block. Writing, removing, moving and
 * mkdir act only on files and return false for assets. fromPriaContentUrl decides between the two
 * kinds from a URL prefix.
 */
package com.jalvedex.utils;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.system.Os;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.Papaya;
import com.jalvedex.base.StorageCache;
import com.jalvedex.web.WebConstants;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class CacheFileDescriptor {
	private File file;
	private boolean asset;
	private String assetName;
	
	@NonNull
	public static CacheFileDescriptor fromPriaContentUrl(@NonNull String url) {
		return url.startsWith("file:///android_asset/") ? new CacheFileDescriptor(url.substring("file:///android_asset/".length())) : new CacheFileDescriptor(CacheManagerBase.getWebCache().getRelativeFile(url.substring(WebConstants.CONTENT_WEB_CACHE_PREFIX.length())));
	}
	
	public CacheFileDescriptor(String assetName) {
		this.assetName = assetName;
		asset = true;
	}
	
	public CacheFileDescriptor(File file) {
		this.file = file;
		asset = false;
	}
	
	public CacheFileDescriptor(File path, String name) {
		file = new File(path, name);
		asset = false;
	}
	
	@CheckForNull
	private InputStream openAssetInput() {
		if (asset && assetName != null)
		{
			try {
				return Papaya.getApplicationContext().getAssets().open(assetName);
			} catch (IOException e) {
				LogUtils.w(e, "Failed to openAssetInput %s", assetName);
			}
		}
		else
		{
			LogUtils.w("not an asset fd");
		}
		return null;
	}
	
	@CheckForNull
	private InputStream openFileInput() {
		if (!asset && file != null)
		{
			try {
				// Opening can still throw FileNotFoundException. That is logged and the caller
				// gets null, as it does for an asset descriptor.
				IOUtils.mkdirs(file);
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				LogUtils.w(e, "failed to open input");
			}
		}
		else
		{
			LogUtils.w("not a valid file fd");
		}
		return null;
	}
	
	@CheckForNull
	public InputStream openInput()
	{
		return asset ? openAssetInput() : openFileInput();
	}
	
	public boolean exist(StorageCache cache)
	{
		// Asset existence is decided by the supplied StorageCache, not by opening the asset.
		return asset ? cache.isInAssets(assetName) : file.exists();
	}
	
	public int isDirectory()
	{
		// Returns an int flag rather than a boolean: 1 only for an existing file directory, and 0
		// for every asset.
		return (!asset && file.isDirectory()) ? 1 : 0;
	}
	
	public int assetLength()
	{
		if (asset && assetName != null) {
			AssetFileDescriptor fd = null;
			try {
				fd = Papaya.getApplicationContext().getAssets().openFd(assetName);
				// The asset length is narrowed to int. Any failure to open the asset falls through
				// to -1.
				int result = (int) fd.getLength();
				return result;
			} catch (Exception e) {
				LogUtils.e(e, "Failed to get assetLength %s", assetName);
			} finally {
				if (fd != null) {
					try {
						fd.close();
					} catch (IOException e) {
						LogUtils.w(e, "Failed to close fd");
					}
				}
			}
		}
		return -1;
	}
	
	public int length()
	{
		// Gives -1 both for a missing file and for an asset that cannot be opened, so callers
		// cannot tell the two apart.
		return asset ? assetLength() : file.exists() ? (int)file.length() : -1;
	}
	
	public boolean writeData(byte[] d)
	{
		boolean ret = false;
		
		if (!asset)
		{
			// The file is created first. If createNewFile reports false, for example because
			// another writer created it in between, false is returned and nothing is written.
			if (!file.exists()) {
				try {
					if (!file.createNewFile())
						return ret;
				} catch (IOException e) {
					LogUtils.e("create new file %s failed", file.getAbsolutePath());
					return ret;
				}
			}
			
			ret = IOUtils.writeBytesToFile(file, d);  
		}
		
		return ret;
	}
	
	public boolean remove()
	{
		return !asset ? file.delete() : false;
	}
	
	public static boolean move(CacheFileDescriptor src, CacheFileDescriptor tar)
	{
		// Refuses to overwrite: an existing target, or either side being an asset, gives false
		// without touching src.
		return (!src.asset && !tar.asset && !tar.file.exists()) ? src.file.renameTo(tar.file) : false;
	}
	
	public static boolean copy(CacheFileDescriptor src, CacheFileDescriptor tar)
	{
		// The whole source is read into memory and written in one call, so an asset can be copied
		// to a file but never the reverse.
		return !tar.asset ? tar.writeData(IOUtils.dataFromStream(src.openInput())) : false;
	}
	
	public boolean mkdir(int createsub)
	{
		// A createsub above zero also creates missing parent directories, and an existing path
		// returns false.
		return (!asset && !file.exists()) ? (createsub > 0 ? file.mkdirs() : file.mkdir()) : false;
	}
	
	/**
	 * File children are wrapped relative to this directory. An unreadable directory gives an empty
	 * Vector.
	 */
	public Vector subFiles()
	{
		Vector ret = new Vector();
		String[] subs;
		
		if (!asset)
		{
			subs = file.list();
			if (subs != null)
			{
				for (int i=0; i<subs.length; i++)
					ret.add(new CacheFileDescriptor(file, subs[i]));
			}
		}
		else
		{
			try
			{
				subs = Papaya.getApplicationContext().getAssets().list(assetName);
				if (subs != null)
				{
					for (int i=0; i<subs.length; i++)
						ret.add(new CacheFileDescriptor(assetName.length() == 0 ? subs[i] : assetName + "/" + subs[i]));
				}					
			}
			catch (IOException e)
			{
			}
		}
		
		return ret;
	}
	
	public boolean setMediaDataSource(MediaPlayer mp)
	{
		boolean succ = true;
		if (!asset)
		{
			InputStream instream = openInput();
			if (instream != null)
			{
				try
				{
					// The cast holds because openFileInput only returns a FileInputStream. The
					// stream is closed once setDataSource returns, as the finally block shows.
					mp.setDataSource(((FileInputStream)instream).getFD());
				}
				catch (IllegalArgumentException e)
				{
					LogUtils.e("failed to set media player data source");
					succ = false;
				}
				catch (IllegalStateException e)
				{
					LogUtils.e("failed to set media player data source");
					succ = false;
				}
				catch (Exception e)
				{
					LogUtils.e("failed to set media player data source");					
					succ = false;
				}
				finally
				{
					IOUtils.close(instream);
				}
			}
			else
			{
				succ = false;
			}
		}
		else
		{
			AssetFileDescriptor fd = null;			
			try {
				fd = Papaya.getApplicationContext().getAssets().openFd(assetName);				
				// An asset descriptor points into a larger file, so the start offset and length
				// are needed to play just this asset.
				mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());									
            } catch (Exception e) {
            	LogUtils.e(e, "Failed to get asset filedescriptor %s", assetName);
            	succ = false;
			} finally {
				if (fd != null){
					try {
						fd.close();
					} catch (IOException e) {
						LogUtils.w(e, "Failed to close fd");
					}
				}				
			}
		}
		
		return succ;
	}
	
	public int loadSound(SoundPool sp, int priority)
	{
		int ret = 0;
		
		if (!asset) {
			try {
				// SoundPool.load returns the sound ID, and ret stays 0 if loading throws.
				ret = sp.load(file.getAbsolutePath(), priority);				
			} catch(Exception e) {
				LogUtils.e("Failed to load file :%s", file.getAbsoluteFile());				
			}					
		} else {
			AssetFileDescriptor fd = null;			
			try {
				fd = Papaya.getApplicationContext().getAssets().openFd(assetName);
				ret = sp.load(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength(), priority);
            } catch (Exception e) {
            	LogUtils.e(e, "Failed to get asset filedescriptor %s", assetName);
			} finally {
				if (fd != null){
					try {
						fd.close();
					} catch (IOException e) {
						LogUtils.w(e, "Failed to close fd");
					}
				}				
			}
		}
		
		return ret;
	}
	
	public boolean isAsset() {
		return asset;
	}

	public String getAssetName() {
		return assetName;
	}
	
	/**
	 * A copy of the descriptor, which the caller closes (Os.close): what it was copied from is
	 * closed here, so no finalizer closes it under the caller.
	 */
	public FileDescriptor getFileDescriptor()
	{
		if (!asset)
		{
			InputStream instream = openInput();
			if (instream != null)
			{
				try {
					// Os.dup yields a new descriptor number, so closing the stream in finally
					// leaves the returned one open.
					return Os.dup(((FileInputStream)instream).getFD());
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					IOUtils.close(instream);
				}
			}
		}
		else
		{
			AssetFileDescriptor fd = null;
			try {
				fd = Papaya.getApplicationContext().getAssets().openFd(assetName);
				return Os.dup(fd.getFileDescriptor());
			} catch (Exception e) {
				LogUtils.e(e, "Failed to get asset filedescriptor %s", assetName);
			} finally {
				// The asset descriptor is closed the same way after duplication, and a failure
				// falls through to return null.
				IOUtils.close(fd);
			}
		}
		return null;
	}
}
