package com.jalvedex.base;

import android.content.Context;

/**
 * Avatar cache whose keys are used unchanged as file names, in a private directory.
 */
public class PPYAvatarCache extends PapayaStorageCache {
	protected PPYAvatarCache(String cacheDirName, Context context) {
		super(cacheDirName, context);
	}

	@Override
	protected boolean doInitCache() {
		return true;
	}

	@Override
	protected void doClose() {
	}

	@Override
	protected void prepareCacheDir() {
		_cacheDir = _context.getDir(_cacheDirName, Context.MODE_PRIVATE);
	}

	@Override
	protected String keyToStoreName(String key) {
		return key;
	}
}
