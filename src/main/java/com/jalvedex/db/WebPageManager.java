/*
 * Keeps the app's web pages in a local SQLite-backed page database, plus an in-memory map for
 * per-session pages, and brings that database up to date with the server. The singleton must be
 * initialized first. On first run it unpacks a bundled gzip copy of the database on a background
 * thread and then asks the server for updates. The updateStatus field tracks that single request,
 * and reaching STATUS_DONE starts the web view controllers. Page lookups check bundled asset HTML
 * first, then session pages for names starting with "__", then the database.
 */
package com.jalvedex.db;

import android.content.Context;
import android.content.res.AssetManager;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.Clearable;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebViewManager;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebPageManager implements Clearable, UrlRequest.RequestDelegate,
    MainThreadCallback {
  // update status
  public static final int STATUS_UNDEFINED = 0;
  public static final int STATUS_IN_PROGRESS = 1;
  public static final int STATUS_DONE = 2;
  private static WebPageManager ourInstance = new WebPageManager();
  /**
   * Fixed set of page names that isSessionLess reports as not needing a session, filled once by
   * the static block below.
   */
  private static HashSet<String> sessionless_pages = new HashSet<String>();
  /**
   * Page names whose HTML is read from the app's assets before any other source in newPageContent;
   * a name such as "foo" maps to "web-resources/foo.html".
   */
  public static HashSet<String> assets_pages = new HashSet<String>();
  /**
   * Holds one of the STATUS_ constants and is reset to STATUS_UNDEFINED by initialize and clear.
   */
  private int updateStatus;
  @CheckForNull
  private WebPageDatabase pageDB;
  private long requestStartTime;
  /**
   * Pages whose names start with "__" live only here, never in the database, and are lost on
   * clear().
   */
  private HashMap<String, String> sessionPages = new HashMap<String, String>();

  static {
    sessionless_pages.add("static_gameengine");
    sessionless_pages.add("static_gameengine.zh_CN");
    sessionless_pages.add("static_localleaderboard");
    sessionless_pages.add("static_localleaderboard.zh_CN");
    sessionless_pages.add("static_welcome");
    sessionless_pages.add("static_welcome.zh_CN");
  }

  public static synchronized WebPageManager getInstance() {
    return ourInstance;
  }

  public static boolean isSessionContent(String name) {
    // For example "__profile" is session content, while "static_welcome" and null are not.
    return name != null && name.startsWith("__");
  }

  public static boolean isSessionLess(String page) {
    return sessionless_pages.contains(page);
  }

  private WebPageManager() {
  }

  public void initialize(@NonNull final Context ctx) {
    // The file name combines the identifier and the social version, so a different version gets
    // its own database file.
    final String dbName = String.format("%s.%s.webpage.db", SocialConfigBase.IDENTIFIER, SocialConfigBase.SOCIAL_VERSION);
    final File dbFile = ctx.getDatabasePath(dbName);
    updateStatus = STATUS_UNDEFINED;
    // With the local page DB disabled, pageDB stays null, and isReady then always reports true.
    if (!PapayaConfigBase.ENABLE_LOCAL_PAGE_DB) {
      return;
    }
    if (!dbFile.exists()) {
      // Unpacking can be slow, so it runs off the calling thread; the database is opened only
      // after the rename, so a half-written file never sits at the final path where the next
      // start's exists() check would find it.
      new Thread() {
        @Override
        public void run() {
          long ts = System.currentTimeMillis();
          final CacheFileDescriptor fileDescriptor = new CacheFileDescriptor(dbName + ".bin");
          final File targetTmp = new File(dbFile.getAbsolutePath() + ".tmp");
          if (IOUtils.decompressGZipToFile(fileDescriptor.openInput(), targetTmp)) {
            if (targetTmp.renameTo(dbFile)) {
              pageDB = new WebPageDatabase(dbName);
              // The first update request is posted to the handler thread rather than sent from
              // this worker thread.
              ViewUtils.runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                  sendUpdateRequest();
                }
              });
            } else {
              LogUtils.e("Failed to rename %s to %s", targetTmp, dbFile);
            }
          } else {
            LogUtils.e("Failed to decompress page db");
          }
          LogUtils.i("decompress db time: %dms", System.currentTimeMillis() - ts);
        }
      }.start();
    } else {
      // An existing database is opened at once, and no update request is sent from here.
      pageDB = new WebPageDatabase(dbName);
      LogUtils.i("Local page db: %d pages, version %d", pageDB.countForTable("page"), pageDB.getVersion());
    }
  }

  public WebPageDatabase getPageDB() {
    return pageDB;
  }

  public int getUpdateStatus() {
    return updateStatus;
  }

  public void setUpdateStatus(int updateStatus) {
    this.updateStatus = updateStatus;
    // Both request callbacks end by setting STATUS_DONE, so the controllers start whether the
    // update succeeded or not.
    if (updateStatus == STATUS_DONE) {
      ViewUtils.runInHandlerThread(new Runnable() {
        @Override
        public void run() {
          WebViewManager.getInstance().startAllControllers();
        }
      });
    }
  }

  public int getVersion() {
    return pageDB != null ? pageDB.getVersion() : -1;
  }

  public void setVersion(int version) {
    if (pageDB != null) {
      pageDB.setVersion(version);
    }
  }

  public void sendUpdateRequest() {
    // The status check stops a second request from going out while one is still pending; a null
    // pageDB means there is no version to report.
    if (pageDB == null || updateStatus == STATUS_IN_PROGRESS) {
      LogUtils.i("skip sendUpdateRequest: page db %s, status %d", pageDB, updateStatus);
      return;
    }
    requestStartTime = System.currentTimeMillis();
    URL url = WebUtils.createURL(LangUtils.format("misc/json_update?version=%d&identifier=%s&db_version=%d",
        SocialConfigBase.SOCIAL_VERSION, SocialConfigBase.IDENTIFIER, pageDB.getVersion()));
    if (url != null) {
      LogUtils.i("sending update request...");
      // The status is set before the request starts, so a checkUpdateRequest arriving meanwhile is
      // ignored.
      setUpdateStatus(STATUS_IN_PROGRESS);
      PPYActivityManager.showOverlayDialog(PPYActivityManager.DIALOG_TYPE_UPDATE);
      UrlRequest request = new UrlRequest(url, false);
      request.connectTimeout = 5000;
      request.readTimeout = 5000;
      request.setRequireSid(false);
      request.setDelegate(this);
      request.start(true);
    } else {
      LogUtils.e("invalid update url");
    }
  }

  public void checkUpdateRequest(Vector data) {
    if (updateStatus == STATUS_IN_PROGRESS || data.size() <= 1 || pageDB == null) {
      return;
    }
    // Index 1 holds the server's page version; for example, with a local version of 12 and data
    // [x, "13"], a new update request is sent.
    int version = LangUtils.intValue(data.get(1));
    if (pageDB.getVersion() != version) {
      sendUpdateRequest();
    }
  }

  @Override
  public void clear() {
    PPYActivityManager.removeOverlayDialog(PPYActivityManager.DIALOG_TYPE_UPDATE);
    updateStatus = STATUS_UNDEFINED;
    // Closing and nulling the database makes later saves and lookups no-ops until initialize runs
    // again.
    if (pageDB != null) {
      pageDB.close();
      pageDB = null;
    }
    sessionPages.clear();
  }

  public boolean isReady() {
    // Lookups are considered ready when no local database is in use, or once the update has
    // finished, whether it succeeded or failed.
    return !PapayaConfigBase.ENABLE_LOCAL_PAGE_DB || pageDB == null || updateStatus == STATUS_DONE;
  }

  @Override
  public synchronized void requestFailed(@CheckForNull UrlRequest request, int statusCode) {
    PPYActivityManager.removeOverlayDialog(PPYActivityManager.DIALOG_TYPE_UPDATE);
    setUpdateStatus(STATUS_DONE);
  }

  @Override
  public synchronized void requestFinished(@CheckForNull UrlRequest request) {
    PPYActivityManager.removeOverlayDialog(PPYActivityManager.DIALOG_TYPE_UPDATE);
    LogUtils.i("got update response. time: %dms", System.currentTimeMillis() - requestStartTime);
    if (request != null && pageDB != null) {
      long ts = System.currentTimeMillis();
      try {
        String content = LangUtils.utf8String(request.getData(), null);
        JSONObject json = WebUtils.parseJsonObject(content);
        // A version of -1 means the response has no version field, and nothing is changed.
        int version = json.optInt("version", -1);
        int oldVersion = pageDB.getVersion();
        if (version != -1 && oldVersion != version) {
          JSONArray updates = json.optJSONArray("updates");
          if (updates != null) {
            // The page changes and the new version are written in one transaction, so the version
            // never advances without its pages.
            pageDB.update("BEGIN TRANSACTION");
            try {
              // The updates array is flat pairs of name and type, hence the step of 2.
              for (int i = 0; i < updates.length(); i += 2) {
                String name = updates.optString(i);
                int type = updates.optInt(i + 1);
                if (name != null) {
                  pageDB.updatePage(name, type);
                }
              }
              pageDB.setVersion(version);
              pageDB.update("END TRANSACTION");
            } catch (Exception e) {
              pageDB.update("ROLLBACK");
              // After rolling back, the exception goes on to the outer catch, which only logs it;
              // the status still becomes DONE below.
              throw e;
            }
            LogUtils.i("updated db from %d to %d, %d updates",
                oldVersion, version, updates.length());
          }
        }
      } catch (Exception e) {
        LogUtils.e(e, "Failed to update pages");
      }
      LogUtils.i("update total time: %d", System.currentTimeMillis() - ts);
    }
    setUpdateStatus(STATUS_DONE);
  }

  public synchronized void savePage(@CheckForNull String name, @CheckForNull String content) {
    if (isSessionContent(name)) {
      saveSessionPage(name, content);
    } else if (pageDB != null) {
      pageDB.savePage(name, content);
    }
  }

  public synchronized void saveSessionPage(@CheckForNull String name, @CheckForNull String content) {
    // Empty names or contents are ignored, so an existing session page cannot be blanked this way.
    if (LangUtils.isEmpty(name) || LangUtils.isEmpty(content)) {
      return;
    }
    sessionPages.put(name, content);
  }

  @CheckForNull
  public synchronized String newPageContent(@CheckForNull String name, boolean respectVersion) {
    String content = null;
    if(assets_pages.contains(name)) {
      try {
        AssetManager assets = Papaya.getApplicationContext().getResources().getAssets();
        content = IOUtils.stringFromStream(assets.open("web-resources/"+name + ".html"));
        // An empty asset file is treated as missing, and the lookup falls through to the session
        // or database source.
        if (LangUtils.isNotEmpty(content)) {
          return content;
        }
      } catch (FileNotFoundException e) {
        LogUtils.i(e, "page not found in assets: %s", name + ".html");
      } catch (Exception e) {
        LogUtils.w(e, "Failed to read page content from assets: %s", name);
      }
    }
    if (isSessionContent(name)) {
      content = sessionPages.get(name);
    } else if (pageDB != null) {
      content = pageDB.newPageContent(name, respectVersion);
    } else {
      content = null;
    }
    return content;
  }

  public synchronized void updatePages(JSONArray data) {
    try {
      // The layout of data is: index 1 is the server version, and index 2 is a flat array of
      // groups of four: name, type, an int, content.
      int serverWebVersion = data.getInt(1);
      if (pageDB != null) {
        LogUtils.i("Begin to update client db: %d", data.length() - 2);
        if (data.length() > 2) {
          JSONArray pages = data.optJSONArray(2);
          pageDB.update("BEGIN TRANSACTION");
          try {
            for (int i = 0; i < pages.length(); i += 4) {
              String name = pages.getString(i);
              int type = pages.getInt(i + 1);
              pages.getInt(i + 2);
              String content = pages.getString(i + 3);
              // Types 1 and 2 go to the web file cache instead of the page database, and only the
              // database writes are covered by the transaction.
              if (type == 1 || type == 2) {
                CacheManagerBase.getWebCache().saveCacheWebFile(name, LangUtils.getBytes(content));
              } else {
                pageDB.savePage(name, content);
              }
            }
          } catch (Exception e) {
            LogUtils.w("Failed to update data: " + e);
            pageDB.update("ROLLBACK");
            // Returning here skips setVersion, so the version stays old after a failed batch.
            return;
          }
          pageDB.update("END TRANSACTION");
        }
        // The version is also stored when data carries no page array.
        pageDB.setVersion(serverWebVersion);
      }
    } catch (Exception e) {
      LogUtils.w("Failed to update database: %s", e);
    }
  }
}
