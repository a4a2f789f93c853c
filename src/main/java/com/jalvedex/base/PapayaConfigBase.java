package com.jalvedex.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.jalvedex.game.GameConfig;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Settings of the SDK; PapayaConfig, the stand-alone app's settings, extends it, so both read one
 * set of values. The server is named by the application meta-data "host", either "name" or
 * "name:port": the socket connects to the name on PapayaThread.serverport and the web pages live
 * under http://name[:port]/a/. Until setup has read the meta-data the placeholder host stands.
 */
public class PapayaConfigBase {
	private static final String META_HOST = "host";

	public static String DEFAULT_HOST;
	public static String DEFAULT_WEB_PREFIX;
	public static String DEFAULT_WEB_ADDRESS;
	public static String DEFAULT_WEB_HOST;
	public static String DEFAULT_WEB_GAME_RES;
	public static URL DEFAULT_WEB_URL;
	public static URL DEFAULT_CDN_WEB_URL;

	static {
		// A placeholder until setup reads the meta-data, so the DEFAULT_ fields are never null.
		setServer("app-server.example");
	}

	public static final boolean DEV_BUILD = false;
	public static final boolean ENABLE_WEB_DEBUG = false;
	public static final boolean ENABLE_WEB_REMOTE_LOG = false;
	public static final boolean ENABLE_LOCAL_PAGE_DB = true;
	public static final boolean DEFAULT_WEBVIEW_REUSABLE = true;
	public static final boolean ENABLE_CHECKIN = true;
	public static boolean ENABLE_OFFLINE_NOTIFICATION = true;
	/**
	 * A game of the maker ships com.jalvedex.PPYInterface; an app that only embeds the SDK does not.
	 */
	public static final boolean IS_PAPAYA_GAME = LangUtils.existClass("com.jalvedex.PPYInterface");

	public static final String SUB_VERSION = "android";
	/**
	 * The client model the chat server knows this client by, the same as PapayaThread.model.
	 */
	public static final int CHAT_MODEL = 6;
	/**
	 * Not final: it can be changed at run time.
	 */
	public static int VERSION = 137;
	public static String LANG = PPYSocial.LANG_EN;
	public static String SOURCE = "market";
	public static String PACKAGE_NAME;
	public static CharSequence APP_LABEL = "";
	public static int MANIFEST_VERSION_CODE;
	public static String MANIFEST_VERSION_NAME;

	// set from game.config (GameConfig) or the manifest (PapayaConfig.setup)
	public static int CLIENTTYPE;
	public static String INIT_GAME_URL;
	public static String TAB_GAME_LABEL;
	public static String FACEBOOK_APPID;
	public static String MARKET_LINK_FORMAT;

	protected PapayaConfigBase() {
	}

	/**
	 * Takes the language and region from the SDK configuration when PPYSocial has one, else the
	 * device language.
	 */
	public static void setup(Context ctx) {
		PPYSocial.Config cfg = SocialInternalBase.getInstance().getSocialConfig();
		// With no SDK configuration, the language is "auto", so the device language is used, with
		// no region.
		setup(ctx, cfg == null ? PPYSocial.LANG_AUTO : cfg.getPreferredLanguage(),
				cfg == null ? null : cfg.getSNSRegion());
	}

	/**
	 * Reads the package, label, versions and the application meta-data "host" and "source", then
	 * sets up RR. One server setting serves every region; a language of "auto" picks the device
	 * language.
	 */
	public static void setup(Context ctx, String lang, PPYSNSRegion region) {
		PACKAGE_NAME = ctx.getPackageName();
		PackageManager pm = ctx.getPackageManager();
		try {
			// Without GET_META_DATA, metaData stays null and "host" and "source" are never read.
			ApplicationInfo info = pm.getApplicationInfo(PACKAGE_NAME, PackageManager.GET_META_DATA);
			APP_LABEL = pm.getApplicationLabel(info);
			Bundle meta = info.metaData;
			if (meta != null) {
				String host = meta.getString(META_HOST);
				// An empty host keeps the current server.
				if (LangUtils.isNotEmpty(host)) {
					setServer(host);
				}
				String source = meta.getString("source");
				if (LangUtils.isNotEmpty(source)) {
					SOURCE = source;
				} else if (LangUtils.isNotEmpty(GameConfig.SOURCE_NAME)) {
					SOURCE = GameConfig.SOURCE_NAME;
				}
			}
			PackageInfo pi = pm.getPackageInfo(PACKAGE_NAME, 0);
			MANIFEST_VERSION_CODE = pi.versionCode;
			MANIFEST_VERSION_NAME = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.e(e, "Failed to read the package info of %s", PACKAGE_NAME);
		}
		LANG = languageOf(lang);
		RR.setup(ctx);
		LogUtils.i("server %s, web %s, lang %s", DEFAULT_HOST, DEFAULT_WEB_HOST, LANG);
	}

	/**
	 * "name" or "name:port"; the port only applies to the web addresses.
	 */
	private static void setServer(String server) {
		int colon = server.indexOf(':');
		DEFAULT_HOST = colon < 0 ? server : server.substring(0, colon);
		DEFAULT_WEB_PREFIX = "http://" + server + "/";
		// The plain and CDN web addresses are the same prefix.
		DEFAULT_WEB_ADDRESS = DEFAULT_WEB_PREFIX;
		DEFAULT_WEB_HOST = DEFAULT_WEB_PREFIX + "a/";
		DEFAULT_WEB_GAME_RES = DEFAULT_WEB_HOST + "getgameresource?path=";
		try {
			DEFAULT_WEB_URL = new URL(DEFAULT_WEB_HOST);
			DEFAULT_CDN_WEB_URL = new URL(DEFAULT_WEB_ADDRESS);
		} catch (MalformedURLException e) {
			// On a bad setting, the string fields already hold the new server while the URL fields
			// keep the old one.
			LogUtils.e(e, "Invalid server setting %s", server);
		}
	}

	private static String languageOf(String lang) {
		if (LangUtils.isNotEmpty(lang) && !PPYSocial.LANG_AUTO.equals(lang)) {
			return lang;
		}
		String device = Locale.getDefault().getLanguage();
		// Every Chinese locale maps to zh_CN; German and Russian are kept; any other language
		// becomes English.
		if ("zh".equals(device)) {
			return PPYSocial.LANG_ZH_CN;
		} else if (PPYSocial.LANG_DE.equals(device) || PPYSocial.LANG_RU.equals(device)) {
			return device;
		}
		return PPYSocial.LANG_EN;
	}
}
