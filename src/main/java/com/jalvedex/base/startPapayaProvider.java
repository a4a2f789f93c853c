package com.jalvedex.base;

import android.content.Context;
import android.net.Uri;

/**
 * Live folder with one row that starts the app: content://AUTHORITY/news, named by the app label.
 * PapayaConfig.setup sets AUTHORITY from the application meta-data "papayastart".
 */
public class startPapayaProvider extends MiniNewsProvider {
	/**
	 * These fields hide those of MiniNewsProvider, so each provider keeps its own authority and
	 * URI.
	 */
	public static String AUTHORITY;
	public static Uri newsUri;

	@Override
	protected String rowName(Context ctx) {
		return ctx.getPackageManager().getApplicationLabel(ctx.getApplicationInfo()).toString();
	}

	@Override
	protected String rowDescription() {
		return "";
	}

	@Override
	protected String rowIcon() {
		// The app's own icon resource, in place of the news icon.
		return "icon";
	}
}
