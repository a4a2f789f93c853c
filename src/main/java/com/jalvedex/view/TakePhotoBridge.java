package com.jalvedex.view;

import com.jalvedex.web.WebTakePhotoHelper;

/**
 * Entry point for dropping a pending take-photo request on quit, so the web view that asked for the
 * photo is not kept alive.
 */
public class TakePhotoBridge {
	/**
	 * Static entry only; never instantiated.
	 */
	private TakePhotoBridge() {
	}

	public static void clear() {
		WebTakePhotoHelper.clear();
	}
}
