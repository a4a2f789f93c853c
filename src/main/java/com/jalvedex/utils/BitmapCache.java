/*
 * A least-recently-used cache: each get and put counts as a use, and once the size passes the
 * capacity the entry unused for longest is dropped.
 */
package com.jalvedex.utils;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps by key, keeping the most recently used ones up to a capacity.
 */
public class BitmapCache {
	private final LinkedHashMap<String, Bitmap> map;

	public BitmapCache() {
		this(32);
	}

	public BitmapCache(final int capacity) {
		// The true argument selects access order. With capacity 2, putting a and b, getting a,
		// then putting c evicts b.
		map = new LinkedHashMap<String, Bitmap>(capacity + 1, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
				return size() > capacity;
			}
		};
	}

	public synchronized Bitmap get(String key) {
		return key == null ? null : map.get(key);
	}

	public synchronized void put(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) map.put(key, bitmap);
	}

	public synchronized void clear() {
		map.clear();
	}
}
