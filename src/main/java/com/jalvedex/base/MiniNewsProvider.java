/*
 * Serves the live folder as one row built on each query, so the row's description always shows the
 * news text current at query time. query answers only URIs that end in "news" and fills a
 * single-row MatrixCursor from rowName, rowDescription and rowIcon. Subclasses change the row by
 * overriding those three methods, as startPapayaProvider does. The insert, update and delete
 * methods change nothing.
 */
package com.jalvedex.base;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.LiveFolders;

/**
 * Read-only live folder of the daily news that MiniNewsWidgetService fetches: content://AUTHORITY/news
 * gives one row whose intent opens EntryActivity. PapayaConfig.setup sets AUTHORITY from the
 * application meta-data "foldernews".
 */
public class MiniNewsProvider extends ContentProvider {
	public static String AUTHORITY;
	public static Uri newsUri;

	private static final String[] COLUMNS = { LiveFolders._ID, LiveFolders.NAME, LiveFolders.DESCRIPTION,
			LiveFolders.INTENT, LiveFolders.ICON_PACKAGE, LiveFolders.ICON_RESOURCE };

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A URI with another last segment, or with no path at all, gets null instead of a cursor;
		// getType uses the same test.
		if (!"news".equals(uri.getLastPathSegment())) {
			return null;
		}
		Context ctx = getContext();
		// RR must be set up before the string and drawable lookups below use it.
		RR.setup(ctx);
		Intent open = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(ctx, EntryActivity.class);
		MatrixCursor cursor = new MatrixCursor(COLUMNS, 1);
		// Values follow the order of COLUMNS: the intent is stored as its URI string, and the icon
		// as a full resource name built from rowIcon, such as the "newscn" drawable when LANG is
		// zh_CN.
		cursor.addRow(new Object[] { 1, rowName(ctx), rowDescription(), open.toUri(0), ctx.getPackageName(),
				ctx.getResources().getResourceName(RR.drawable(rowIcon())) });
		return cursor;
	}

	/**
	 * startPapayaProvider overrides this and the next two methods to give the app label, an empty
	 * description and the "icon" drawable.
	 */
	protected String rowName(Context ctx) {
		return ctx.getString(RR.string("base_folder_name"));
	}

	protected String rowDescription() {
		return MiniNewsWidgetService.newsString;
	}

	protected String rowIcon() {
		return "zh_CN".equals(PapayaConfig.LANG) ? "newscn" : "news";
	}

	@Override
	public String getType(Uri uri) {
		return "news".equals(uri.getLastPathSegment()) ? "vnd.android.cursor.dir/vnd.papaya.news" : null;
	}

	/**
	 * The folder is read-only: nothing is inserted, updated or deleted.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
