/*
 * Groups shared integer and string constants for web pages: nested interfaces for page animations,
 * dialog kinds, alert icons, upload kinds and intent request codes, plus cache URL prefixes,
 * request kinds, connection limits, timeouts and connection types. The private constructor keeps
 * it from being instantiated.
 */
package com.jalvedex.web;

public class WebConstants {

	public static interface PageAnimation {
		public static final int Page_Normal = 0;
		public static final int Page_SlideIn_Right = 1;
		public static final int Page_SlideIn_Left = 2;
		public static final int Page_SlideIn_Bottom = 3;
		public static final int Page_SlideIn_Top = 4;
		public static final int Page_Slide_New = 5;
		public static final int Page_Back = 6;
		public static final int Page_Refresh = 7;
	}

	public static final String PROTOCOL_CACHE_BUNDLE = "papaya_cache_bundle";
	public static final String PROTOCOL_CACHE_CSS = "papaya_cache_css";
	public static final String PROTOCOL_CACHE_FILE = "papaya_cache_file";

	/**
	 * Begins with a double-quote character followed by the prefix shared by the three
	 * PROTOCOL_CACHE names above.
	 */
	public static final String PROTOCOL_CACHE_PREFIX = "\"papaya_cache";
	/**
	 * Not final, unlike its neighbours, so it can be reassigned at run time.
	 */
	public static String CONTENT_WEB_CACHE_PREFIX = "content://com.jalvedex.package.webcache/cache/";
	public static final String CONTENT_WEB_BUNDLE_PREFIX = "file:///android_asset/";

	public static interface Dialog {
		int Dialog_Loading = 0;
		int Dialog_Alert = 1;
	}

	public static interface AlertIcon {
		/**
		 * -1 lies outside the 0-based range of the icon values.
		 */
		int None = -1;
		int Check = 0;
		int Warn = 1;
		int Help = 2;
	};

	public static final int REQUEST_FILE = 0;
	public static final int REQUEST_CSS = 1;
	public static final int REQUEST_FORM = 2;

	public static final int K_HTTP_CONNECTION_MAX = 2;
	public static final int K_TCP_REQUEST_MAX = 2;

	/**
	 * Timeouts are in milliseconds.
	 */
	public static final int K_HTTP_CONNECTION_TIMEOUT = 15 * 1000; // 15 seconds
	public static final int K_TCP_CONNECTION_TIMEOUT = 60 * 1000; // 60 seconds

	public static final int CONNECTION_HTTP = 0;
	public static final int CONNECTION_TCP = 1;

	public static interface Upload {
		int PHOTO = 0x123456;
		int CHANGEHP = 0x12345;
	};

	public static interface IntentRequest {
		int CHANGEHP_CAMERA = 1;
		int CHANGEHP_PICS = 2;
		int UPLOAD_CAMERA = 3;
		int UPLOAD_PICS = 4;
		int ADDRESSBOOK = 5;
		int COUNTRIESCODE = 6;
		int SUBMITSCORE_COUNTRYCODE = 7;
	};

	private WebConstants() {
	}
}
