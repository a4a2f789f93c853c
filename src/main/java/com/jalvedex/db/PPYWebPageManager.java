/*
 * Owns the local page database and keeps it in step with the server. On first creation it unpacks
 * a gzipped copy bundled in assets into the database directory and then opens it. When a
 * connection comes up it sends request 106 with its page version, and updatePagesFromResponse
 * applies the answer, saving changed pages and marking the update Done. Done tells every existing
 * web view controller to open its start page. Status moves from Undefined to In_Progress to Done,
 * and drops back to Undefined if the connection is lost mid-update.
 */
package com.jalvedex.db;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PPYConnectionDelegate;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.utils.Clearable;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.PPYFileDescriptor;
import com.jalvedex.web.PPYWebViewController;

import java.io.File;
import java.util.Vector;

public class PPYWebPageManager implements Clearable, PPYConnectionDelegate {
  public static final class UpdateStatus {
    public static final int Undefined = 0; // not ready
    public static final int In_Progress = 1; // updating
    public static final int Done = 2; // loading done
  }

  private static PPYWebPageManager ourInstance;
  private PPYWebPageDatabase _pageDb; // the database contains web pages
  private int _updateStatus; // one of the values from UpdateStatus

  public static synchronized PPYWebPageManager getInstance() {
    if (ourInstance == null) {
      ourInstance = new PPYWebPageManager();
    }
    return ourInstance;
  }

  private PPYWebPageManager() {
    if (PapayaConfig.ENABLE_LOCAL_PAGE_DB) {
      File dbFile = EntryActivity.instance.getDatabasePath(PapayaConfig.packageName + ".webpage.db");
      if (!dbFile.exists()) {
        PPYFileDescriptor fd = new PPYFileDescriptor(PapayaConfig.packageName + ".webpage.db.bin");
        LogUtils.d("asset db length %d", fd.length(EntryActivity.instance.getAssets()));
        // The asset is decompressed to a .tmp file and renamed only on success, so an interrupted
        // unpack leaves no partial file under the real name for the exists check to accept on a
        // later start.
        File targetTmp = new File(dbFile.getAbsolutePath() + ".tmp");
        if (IOUtils.decompressGZipToFile(fd.openInput(EntryActivity.instance.getAssets()), targetTmp)) {
          if (!targetTmp.renameTo(dbFile)) {
            LogUtils.e("Failed to rename %s to %s", targetTmp, dbFile);
          }
        } else {
          LogUtils.e("Failed to decompress page db");
        }
      }
      // Checks again because unpacking may have failed; without a database, the page methods below
      // do nothing or return null or -1.
      if (dbFile.exists()) {
        _pageDb = new PPYWebPageDatabase(PapayaConfig.packageName + ".webpage.db");
        LogUtils.w("Local page db: %d pages, version %d", _pageDb.countForTable("page"), _pageDb.getVersion());
      } else {
        LogUtils.w("Can't find the page db, request from remote in future");
      }
    }
    if (EntryActivity.papaya != null) {
      EntryActivity.papaya.addConnectionDelegate(this);
    }
  }

  public PPYWebPageDatabase getPageDb() {
    return _pageDb;
  }

  public int getUpdateStatus() {
    return _updateStatus;
  }

  public void setUpdateStatus(int updateStatus) {
    _updateStatus = updateStatus;
    // Only Done has a side effect: each registered controller is asked to open its initial URL
    // while the controller list is locked.
    if (_updateStatus == UpdateStatus.Done) {
      // immediately load init url for all the created controllers
      synchronized (PPYWebViewController.instances) {
        for (int i = 0; i < PPYWebViewController.instances.size(); i++) {
          PPYWebViewController c = PPYWebViewController.instances.get(i);
          c.openInitUrlIfPossible();
        }
      }
    }
  }

  // page db related
  public String newPageContent(String name) {
    return _pageDb != null ? _pageDb.newPageContent(name) : null;
  }

  public void savePage(String name,String content, int type, int version) {
    if (_pageDb != null) {
      _pageDb.savePage(name, content, type, version);
    }
  }

  public int getVersion() {
    return _pageDb != null ? _pageDb.getVersion() : -1;
  }

  public void setVersion(int version) {
    if (_pageDb != null) {
      _pageDb.setVersion(version);
    }
  }

  public void updatePagesFromResponse(Vector data) {
    LogUtils.w("update from server");
    try {
      int serverWebVersion = LangUtils.intValue(data.get(1));
      // Layout: index 1 is the server version, and an optional index 2 is a flat list of name,
      // type, version, bytes groups, so 8 entries hold 2 pages. Pages with null bytes are skipped,
      // and types 1 and 2 are also written to the web cache. Nothing is saved when the versions
      // already match.
      if (_pageDb != null && serverWebVersion != _pageDb.getVersion()) {
        if (data.size() > 2) {
          Vector pages = (Vector)data.get(2);
          for (int i = 0; i < pages.size(); i += 4) {
            String name = (String)pages.get(i);
            int type = LangUtils.intValue(pages.get(i + 1));
            int version = LangUtils.intValue(pages.get(i + 2));
            byte[] bytes = (byte[])pages.get(i + 3);
            if (bytes != null) {
              String content = IOUtils.decodeData(bytes, "UTF-8");
              _pageDb.savePage(name, content, type, version);
              if (type == 1 || type == 2) {
                EntryActivity.instance.getWebCache().saveCacheWebFile(name, bytes);
              }
            }
          }
        }
        LogUtils.d("updated page version from %d to %d", _pageDb.getVersion(), serverWebVersion);
        _pageDb.setVersion(serverWebVersion);
      }
    } catch (Exception e) {
      LogUtils.e(e, "Failed to updatePagesFromResponse");
    }
    // Reached even after an exception or an unchanged version, so once a response arrives the
    // controllers are always told to load.
    setUpdateStatus(UpdateStatus.Done);
  }

  public void sendUpdateRequest() {
    // before the socket exists nothing can be sent; onConnectionEstablished asks then
    if (EntryActivity.papaya != null && EntryActivity.papaya.con != null && _pageDb != null) {
      LogUtils.w("send page db update request");
      EntryActivity.papaya.send(106,
          PapayaConfig.packageName, EntryActivity.papaya.version, _pageDb.getVersion());
      // In_Progress makes checkUpdateRequest skip further requests until the response or a lost
      // connection changes the status.
      setUpdateStatus(UpdateStatus.In_Progress);
    }
  }

  // responses
  public void checkUpdateRequest(Vector data) {
    // Ignores notices while an update is running or when there is no database; otherwise a
    // differing server version sends a new request, even after Done.
    if (_updateStatus != UpdateStatus.In_Progress && data.size() > 1 && _pageDb != null) {
      int serverVersion = LangUtils.intValue(data.get(1));
      if (_pageDb.getVersion() != serverVersion) {
        sendUpdateRequest();
      }
    }
  }

  // clearable
  @Override
  public void clear() {
    // The database is closed and nulled before the singleton is dropped, so any reference still
    // held gets null or -1 from the page methods.
    if (EntryActivity.papaya != null) {
      EntryActivity.papaya.removeConnectionDelegate(this);
    }

    if (_pageDb != null) {
      _pageDb.close();
      _pageDb = null;
    }
    ourInstance = null;
  }

  // connection delegate
  @Override
  public void onConnectionEstablished() {
    // Only the first connection, or a reconnect after an interrupted update, sends a request; once
    // Done, later changes arrive through checkUpdateRequest.
    if (_updateStatus == UpdateStatus.Undefined) {
      sendUpdateRequest();
    } else {
      LogUtils.w("other update status %d", _updateStatus);
    }
  }

  @Override
  public synchronized void onConnectionLost() {
    // Resetting to Undefined lets the next onConnectionEstablished retry the request.
    if (_updateStatus == UpdateStatus.In_Progress) {
      setUpdateStatus(UpdateStatus.Undefined);
    }
  }

  @Override
  public void onSessionIdUpdated(String old, String current) {
  }


  public boolean isReady() {
    // Not ready only when the feature is on, a database is open and the update is not yet Done;
    // with no database it reports ready at once.
    boolean ret = !(PapayaConfig.ENABLE_LOCAL_PAGE_DB && _pageDb != null && _updateStatus != UpdateStatus.Done);
    LogUtils.w("page db ready %b", ret);
    return ret;
  }
}
