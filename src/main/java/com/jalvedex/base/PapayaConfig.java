/*
 * Holds app-wide static settings, filled once from the host package's manifest meta-data. setup
 * first runs the base setup and records the package name. It then copies meta-data values into
 * fields here and in WebConstants, MiniNewsProvider and startPapayaProvider. It calls RR.setup
 * last because RR resolves resource classes from the packageName assigned here.
 */
package com.jalvedex.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.web.WebConstants;

public class PapayaConfig extends PapayaConfigBase {
  public static final String TAG = "papaya";
  public static final String lang = "en";
  public static final boolean DEBUG = false;

  /**
   * Computed once when the class loads, from the version values available at that moment.
   */
  public static final String DEFAULT_WEB_SUFFIX = LangUtils.format("__m=%s&__v=%d", SUB_VERSION, VERSION);

  public static final String ASSETS_GAME = "game-resources";
  public static final String ASSETS_WEB = "web-resources";

  public static String packageName;
  public static String idstr;
  public static String initgameurl;

  public static void setup(Context context) {
    PapayaConfigBase.setup(context);
    packageName = context.getPackageName();
    try {
      ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName,
          PackageManager.GET_META_DATA);
      Bundle bundle = info.metaData;
      idstr = bundle.getString("idstr");
      WebConstants.CONTENT_WEB_CACHE_PREFIX = "content://" + bundle.getString("webcache") + "/cache/";
      // The same initial URL goes into both the inherited INIT_GAME_URL and this class's own
      // initgameurl.
      INIT_GAME_URL = initgameurl = bundle.getString("initurl");
      CLIENTTYPE = bundle.getInt("clientType");
      MiniNewsProvider.AUTHORITY = bundle.getString("foldernews");
      MiniNewsProvider.newsUri = Uri.parse("content://" + MiniNewsProvider.AUTHORITY + "/news");
      startPapayaProvider.AUTHORITY = bundle.getString("papayastart");
      startPapayaProvider.newsUri = Uri.parse("content://" + startPapayaProvider.AUTHORITY + "/news");
    } catch (PackageManager.NameNotFoundException e) {
      // If the package lookup fails, the meta-data fields keep their previous values, but RR.setup
      // below still runs.
      LogUtils.e(e, "Failed to getApplicationInfo");
    }
    RR.setup();
  }
  
  private PapayaConfig() {
  }
}
