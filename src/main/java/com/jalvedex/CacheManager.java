/*
 * Adds a game cache next to the base web cache. initInstance opens "game_cache" after the base
 * caches. destroySelf closes it after them. Clearing wipes both caches on a worker thread while
 * the clear-cache overlay shows.
 */
package com.jalvedex;

import android.content.Context;

import com.jalvedex.game.GameCache;

public class CacheManager extends CacheManagerBase {
	private static GameCache gameCache;

	@Override
	public void initInstance(Context ctx) {
		super.initInstance(ctx);
		// Stored in a static field, so getGameCache returns null until the manager is initialized.
		gameCache = new GameCache("game_cache", ctx);
		gameCache.initCache();
	}

	@Override
	protected void destroySelf() {
		super.destroySelf();
		if (gameCache != null) {
			gameCache.close();
		}
	}

	@Override
	protected void instanceClearCaches() {
		PPYActivityManager.showOverlayDialog(PPYActivityManager.DIALOG_TYPE_CLEAR_CACHE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				webCache.clearCache();
				gameCache.clearCache();
				PPYActivityManager.removeOverlayDialog(PPYActivityManager.DIALOG_TYPE_CLEAR_CACHE);
			}
		}).start();
	}

	public static GameCache getGameCache() {
		return gameCache;
	}
}
