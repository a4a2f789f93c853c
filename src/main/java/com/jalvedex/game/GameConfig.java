/*
 * Loads the "game.config" asset into a key-value map and copies its entries into public static
 * fields, here and in PapayaConfig and PapayaConfigBase, so the rest of the app reads settings as
 * globals. `initialize` must run before any of these fields are read. A missing `base_url`, a
 * `base_url` that `WebUtils.createURL` rejects, or an empty `social_key` aborts with
 * `IllegalArgumentException`. Most other keys simply stay null when absent. `url` resolves
 * relative paths against `BASE_URL`, so it also depends on `initialize` having succeeded.
 */
package com.jalvedex.game;

import android.content.Context;

import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.WebUtils;

import java.net.URL;
import java.util.Map;

/**
 * Configuration file of game engine
 */
public class GameConfig {

  private GameConfig() {
  }

  public static String BASE_URL_STRING;
  public static URL BASE_URL;
  public static String SOCIAL_KEY;
  public static String TAPJOY_KEY;
  public static String TAPJOY_SECRET;
  public static String TAPJOY_REGISTER;
  public static String SR_KEY;
  public static String CHARTBOOST_APP_ID;
  public static String CHARTBOOST_APP_SIGNATURE;
  public static String SPONSORPAY_APP_ID;
  public static String SPONSORPAY_APP_ID_FOR_DOWNLOAD;
  public static String APPFLOOD_ID;
  public static String APPFLOOD_SECRET;
  public static String FLURRY_KEY;
  public static String GA_KEY;
  public static String GA_GAME_KEY;
  public static String VERSION_CODE;
  public static boolean IN_APP_BILLING;
  /**
   * Starts as true, but `initialize` overwrites it: afterwards it is true only when `skip_reg` is
   * exactly "1", so a missing key turns it off.
   */
  public static boolean SKIP_REGISTER = true;
  public static String SETTINGS_URL;

  public static PPYSNSRegion REGION;

  public static String SOURCE_NAME;

  public static String G6PAY_APPID, G6PAY_SECRET;

  public static void initialize(Context context) throws Exception {
    Map<String, String> config = IOUtils.mapFromStream(context.getAssets().open("game.config"), null);
    BASE_URL_STRING = config.get("base_url");
    if (BASE_URL_STRING == null) {
      throw new IllegalArgumentException("invalid game.config, base_url is empty");
    }
    BASE_URL = WebUtils.createURL(BASE_URL_STRING);
    if (BASE_URL == null) {
      throw new IllegalArgumentException("invalid game.config, invalid base_url value: " + BASE_URL_STRING);
    }
    String region = config.get("region");
    // The match ignores case, so "China" and "CHINA" both select CHINA. An empty, missing or any
    // other value falls back to GLOBAL.
    if (!LangUtils.isEmpty(region) && region.toLowerCase().equals(PPYSNSRegion.CHINA.region.toLowerCase())) {
      REGION = PPYSNSRegion.CHINA;
    } else {
      REGION = PPYSNSRegion.GLOBAL;
    }
    SOCIAL_KEY = config.get("social_key");
    if (LangUtils.isEmpty(SOCIAL_KEY)) {
      throw new IllegalArgumentException("invalid game.config, social_key is empty");
    }
    SKIP_REGISTER = "1".equals(config.get("skip_reg"));
    SETTINGS_URL = config.get("wallpaper_settings_url");
    VERSION_CODE = config.get("version_code");
    // `getInt` returns 0 for a missing key, so an absent `version` leaves `PapayaConfig.VERSION`
    // at whatever value it already had.
    int version = getInt(config, "version");
    if (version != 0) {
      PapayaConfig.VERSION = version;
    }
    SOURCE_NAME = config.get("source");
    // Both a missing and an empty `source` become "market".
    if (LangUtils.isEmpty(SOURCE_NAME)) {
      SOURCE_NAME = "market";
    }
    // Unlike `initurl` and `facebook_appid` below, `tab_name` is assigned unconditionally, so a
    // missing key sets the label to null.
    PapayaConfig.TAB_GAME_LABEL = config.get("tab_name");
    TAPJOY_KEY = config.get("tapjoy_key");
    TAPJOY_SECRET = config.get("tapjoy_secret");
    TAPJOY_REGISTER = config.get("tapjoy_register");
    CHARTBOOST_APP_ID = config.get("chartboost_app_id");
    CHARTBOOST_APP_SIGNATURE = config.get("chartboost_app_signature");
    PapayaConfigBase.CLIENTTYPE = getInt(config, "clientType");
    PapayaConfigBase.MARKET_LINK_FORMAT = config.get("market_link_format");
    IN_APP_BILLING = getInt(config, "enable_in_app_billing", 0) > 0;
    FLURRY_KEY = config.get("flurry_key");
    GA_KEY = config.get("ga_key");
    GA_GAME_KEY = config.get("ga_game_key");
    APPFLOOD_ID = config.get("appflood_id");
    APPFLOOD_SECRET = config.get("appflood_secret");
    SPONSORPAY_APP_ID = config.get("SPONSORPAY_APP_ID");
    SPONSORPAY_APP_ID_FOR_DOWNLOAD = config.get("SPONSORPAY_APP_ID_FOR_DOWNLOAD");
    SR_KEY = config.get("sr_key");
    G6PAY_APPID = config.get("g6pay_appid");
    G6PAY_SECRET = config.get("g6pay_secret");

    // These two keys only override the existing `PapayaConfigBase` defaults when present, so a
    // missing key keeps the built-in value.
    String gameurl = config.get("initurl");
    if (gameurl != null) {
      PapayaConfigBase.INIT_GAME_URL = gameurl;
    }
    String fbid = config.get("facebook_appid");
    if (fbid != null) {
      PapayaConfigBase.FACEBOOK_APPID = fbid;
    }
  }

  public static int getInt(Map map, String key) {
    return getInt(map, key, 0);
  }

  /**
   * The value is cast to String and parsed. A non-numeric entry throws `NumberFormatException`,
   * which propagates out of `initialize`. For example, "2" gives 2 and a missing key gives
   * `defaultValue`.
   */
  public static int getInt(Map map, String key, int defaultValue) {
    Object value = map.get(key);
    if (value != null) {
      return Integer.parseInt((String) value);
    }
    return defaultValue;
  }

  /**
   * Resolves `relative` against `BASE_URL` through `WebUtils.createURL`, so it must not be used
   * before `initialize` has set `BASE_URL`.
   */
  public static URL url(String relative) {
    return WebUtils.createURL(relative, BASE_URL);
  }
}
