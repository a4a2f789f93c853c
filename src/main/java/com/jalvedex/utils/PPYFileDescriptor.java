package com.jalvedex.utils;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Asset-or-file handle of the older code, which hands in the AssetManager to read bundled files
 * with; everything else is CacheFileDescriptor's.
 */
public class PPYFileDescriptor extends CacheFileDescriptor {
	public PPYFileDescriptor(String assetName) {
		super(assetName);
	}

	public PPYFileDescriptor(File file) {
		super(file);
	}

	@CheckForNull
	public InputStream openInput(AssetManager am) {
		// A file, or an asset without an AssetManager, goes through CacheFileDescriptor's own
		// open.
		if (!isAsset() || am == null) {
			return openInput();
		}
		try {
			return am.open(getAssetName());
		} catch (IOException e) {
			LogUtils.w(e, "Failed to open asset %s", getAssetName());
			return null;
		}
	}

	/**
	 * Size in bytes, -1 when missing. A compressed asset has no fd, so it is measured by reading it.
	 */
	public int length(AssetManager am) {
		if (!isAsset() || am == null) {
			return length();
		}
		AssetFileDescriptor fd = null;
		try {
			// openFd throws for a compressed asset, which sends the count to the read below.
			fd = am.openFd(getAssetName());
			return (int) fd.getLength();
		} catch (IOException e) {
			// The whole asset is read into memory only to count its bytes.
			byte[] data = IOUtils.dataFromStream(openInput(am));
			return data == null ? -1 : data.length;
		} finally {
			IOUtils.close(fd);
		}
	}
}
