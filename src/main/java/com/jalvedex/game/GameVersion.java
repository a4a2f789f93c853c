/*
 * Keeps the installed version number of each game per language, and tracks at most one active
 * download view. The nested map is loaded lazily by ensureMap on the first read, write or clear.
 * Every change writes the whole map back through util.dumps and util.write. startDownload fills
 * the single download slot, and downloadFinished or downloadFailed empties it. Only
 * downloadFinished also records the new version.
 */
package com.jalvedex.game;

import android.view.ViewGroup;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.util;
import com.jalvedex.view.GameDownloadView;

import java.util.Hashtable;

public class GameVersion {
  private Hashtable<Integer, Hashtable<String, Integer>> _versionMap;
  private GameDownloadView _downloadView = null;

  /**
   * Returns -1 when either the game id or the language has no entry. For example, a game stored
   * only for "en" gives -1 for "fr".
   */
  public synchronized int getLocalVersion(int gameId, String language) {
    ensureMap();
    int result = -1;
    Hashtable<String, Integer> map = _versionMap.get(gameId);
    if (map != null && map.containsKey(language))
      result = map.get(language);
    return result;
  }

  public synchronized void setLocalVersion(int gameId, String language, int version) {
    ensureMap();
    Hashtable<String, Integer> map = _versionMap.get(gameId);
    if (map == null) {
      map = new Hashtable<String, Integer>();
      _versionMap.put(gameId, map);
    }
    map.put(language, version);
    LogUtils.d("update game version %d, %s, %d", gameId, language, version);
    // The whole map is written to storage after each single update, so the stored copy never lags
    // behind memory.
    saveStorage();
  }

  public synchronized void saveStorage() {
    util.write("papayagameversion", util.dumps(_versionMap));
  }

  /**
   * Returns false without touching the current session while one exists. The slot stays taken
   * until downloadFinished or downloadFailed sets it back to null.
   */
  public synchronized boolean startDownload(int gameId, String jsonVersion, String location) {
    if (_downloadView != null) {
      LogUtils.w("Won't start a new download session, a session in processing...");
      return false;
    }
    _downloadView = new GameDownloadView(EntryActivity.instance);
    _downloadView.startDownload(gameId, jsonVersion, location);
    return true;
  }

  /**
   * When no session exists, nothing is attached and only a warning is logged.
   */
  public void showDownloadView(ViewGroup parentView, ViewGroup.LayoutParams params) {
    if (_downloadView != null) {
      LogUtils.d("show downloadView");
      _downloadView.setLayoutParams(params);
      ViewUtils.addView(parentView, _downloadView);
    } else
      LogUtils.w("no download session");
  }

  public boolean hasDownloadView() {
    return _downloadView != null;
  }

  public GameDownloadView getDownloadView() {
    return _downloadView;
  }

  public void downloadFinished(int gameid, String language, int version) {
    _downloadView = null;
    setLocalVersion(gameid, language, version);
  }

  public void downloadFailed(int gameid, String language) {
    _downloadView = null;
  }

  /**
   * If the stored data is absent, reads as null or fails to deserialize, the map starts empty.
   * Callers can therefore rely on _versionMap being non-null afterwards.
   */
  private void ensureMap() {
    if(_versionMap == null) {
      if (util.exist("papayagameversion")) {
        byte[] data = util.read("papayagameversion");
        if(data != null) {
          try {
            _versionMap = (Hashtable<Integer, Hashtable<String, Integer>>) util.loads(data);
            LogUtils.d("Load game version from storage %d", _versionMap.size());
          } catch (Exception e) {
            LogUtils.w(e, "Failed to loads versionMap");
          }
        }
      }
      if (_versionMap == null) {
        _versionMap = new Hashtable<Integer, Hashtable<String, Integer>>();
      }
    }
  }

  /**
   * Writes the emptied map back to storage so the cleared state persists.
   */
  public void clear() {
    ensureMap();
    _versionMap.clear();
    saveStorage();
  }

}
