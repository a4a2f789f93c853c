/*
 * Connects a PPYWebView page's script to native Android views, dialogs, databases, ajax requests
 * and the shared login session. Most entry points after the js interfaces marker wrap their work
 * in a Runnable or Callable and hand it to the handler from ViewUtils.getHandler(), so view
 * changes happen on that handler's thread. Getters return their results through callInUIThread,
 * which supplies a fallback value. Views live in two registries: per-kind maps keyed by view id,
 * and a PPYWebUIHelper keyed by type and id; ids that begin with three underscores are sent to the
 * controller's or the app's helper instead. clearSessionState tears all of this down, and close
 * also drops the web view.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.chat.vCard;
import com.jalvedex.db.PPYDatabase;
import com.jalvedex.db.PPYWebDatabaseManager;
import com.jalvedex.login.PapayaLoginWebActivity;
import com.jalvedex.utils.CountryCodeActivity;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.utils.util;
import com.jalvedex.view.JsonConfigurable;
import com.jalvedex.view.PPYAvatarBar;
import com.jalvedex.view.PPYHorizontalBar;
import com.jalvedex.view.PPYMaskLoadingView;
import com.jalvedex.view.PPYWebAlertDialog;
import com.jalvedex.view.PPYWebMenuView;
import com.jalvedex.view.PPYWebSelectorDialog;
import com.jalvedex.view.PapayaWebDatePickerDialogWrapper;
import com.jalvedex.view.PapayaWebDialog;
import com.jalvedex.view.PapayaWebListDialogWrapper;
import com.jalvedex.view.PapayaWebMultipleInputView;
import com.jalvedex.view.PapayaWebPicturesDialog;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements PPYHorizontalBar.Delegate so that bars created here report button taps to
 * barButtonClicked, which forwards them to the page.
 */
public class PPYWebScript implements PPYHorizontalBar.Delegate {
  
  /**
   * Cleared by close, and setWebView can swap it. Each posted task reads the field when it runs,
   * not when it was queued.
   */
  private PPYWebView _webView;
  private PPYAjaxHelper _ajaxHelper;
  private PPYWebUIHelper _uiHelper;
  /**
   * Ids of views that addView placed in another web view's helper or in the app's helper through
   * an ___ id. clearSessionState asks the app helper to drop the non-persistent ones, then empties
   * the set.
   */
  private HashSet<String> _otherViewIdSet = new HashSet<String>();
  
  /**
   * In-memory databases of scope 1, one per dbId. openDatabase creates them lazily and
   * clearSessionState closes them.
   */
  private HashMap<String, PPYDatabase> _databases = new HashMap<String, PPYDatabase>();
  /**
   * Registries keyed by the page's view id. Create calls reuse an existing entry and only change
   * its frame. Hide calls detach a view but keep its entry, and dispose calls remove it. Menus and
   * indicators have no dispose entry point and are released only by clearSessionState.
   */
  private HashMap<String, PPYHorizontalBar> _horiBars = new HashMap<String, PPYHorizontalBar>();
  private HashMap<String, PPYWebMenuView> _menus = new HashMap<String, PPYWebMenuView>();
  private HashMap<String, PPYAvatarBar> _avatarBars = new HashMap<String, PPYAvatarBar>();
  private HashMap<String, ProgressBar> _indicators = new HashMap<String, ProgressBar>();
  /**
   * Created by the first progressDlgShow_msg_ call and reused afterwards; progressDlgHide only
   * dismisses it.
   */
  private ProgressDialog _progressDialog = null;
  private AdView admob = null;
  /**
   * Country name and code sent with a submitted score. showSubmitScoreDialog resets them to these
   * defaults, and setSubmitScoreCountryInfo replaces them while the submit view exists.
   */
  private String _country = "China";
  private String _ccode = "86";
  /**
   * Raw query JSON for the page. requestQuery returns it, or "{}" while it is null or empty.
   */
  private String _requestJson = null;
  /**
   * Chip-exchange state: _totalPapaya is the clamped amount available, and _currentPapaya is the
   * chosen amount, from 0 to _totalPapaya.
   */
  private int _currentPapaya;
  private int _totalPapaya;
  /**
   * Chip-exchange panel, inflated once by showExchangeChipsx_y_papaya_ and removed and nulled in
   * clearSessionState.
   */
  private AbsoluteLayout _seekBar;
  /**
   * Score submission panel, inflated once by showSubmitScoreDialog and kept for later calls.
   */
  private LinearLayout submitView;

  /**
   * The ajax helper is handed this script. The UI helper starts empty and backs addView, findView
   * and removeView for ids without the ___ prefix.
   */
  public PPYWebScript(final PPYWebView webView) {
    _webView = webView;
    _ajaxHelper = new PPYAjaxHelper(this);
    _uiHelper = new PPYWebUIHelper();
  }

  public PPYWebView getWebView() {
    return _webView;
  }
  
  public void setWebView(PPYWebView webview) {
    _webView = webview;
  }
  
  public String getRequestJson() {
    return _requestJson;
  }
  
  public void setRequestJson(final String requestJson) {
    _requestJson = requestJson;
  }
  
  /**
   * Returns null when there is no web view or controller. Otherwise the controller's activity
   * context must be a PapayaWebActivity, or the cast throws ClassCastException.
   */
  public PapayaWebActivity getWebActivity() {
    if (_webView != null && _webView.getController() != null) {
      return (PapayaWebActivity) _webView.getController().getActivityContext();
    } else {
      return null;
    }
  }
  
  /**
   * Clears pending ajax work first, then views this script placed in other helpers, then its own
   * registries and databases. A failure while the controller drops its non-persistent views is
   * logged and does not stop the rest of the teardown. The seek bar and ad view fields are nulled
   * so the next show call builds fresh ones.
   */
  public void clearSessionState() {
    _ajaxHelper.clear();
    try {
      if (_webView != null && _webView.getController() != null) {
        _webView.getController().getUiHelper().removeNonPersistFromSuperview();
      }
    } catch (Exception e) {
      LogUtils.w(e.toString());
    }
    
    // Covers only the ids that addView recorded with an ___ prefix. The set is cleared right
    // after, so a repeat call finds nothing to remove here.
    EntryActivity.instance.getUIHelper().removeNonPersistentFromSuperviewInSet(_otherViewIdSet);
    _otherViewIdSet.clear();
    
    _uiHelper.clear();
    for (PPYDatabase db : _databases.values()) {
      db.close();
    }
    _databases.clear();

    for (PPYHorizontalBar timeLine : _horiBars.values()) {
      ViewUtils.removeFromSuperView(timeLine);
    }
    _horiBars.clear();

    for (PPYWebMenuView menu : _menus.values()) {
      ViewUtils.removeFromSuperView(menu);
    }
    _menus.clear();

    for (PPYAvatarBar avatar : _avatarBars.values()) {
      ViewUtils.removeFromSuperView(avatar);
      // Avatar bars, unlike the other views, also release their own resources after being
      // detached.
      avatar.clearResources();
    }
    _avatarBars.clear();

    for (ProgressBar indicator : _indicators.values()) {
      ViewUtils.removeFromSuperView(indicator);
    }
    _indicators.clear();
    
    if (_seekBar != null) {
      ViewUtils.removeFromSuperView(_seekBar);
      _seekBar = null;
    }
    if (admob != null) {
      ViewUtils.removeFromSuperView(admob);
      admob = null;
    }
  }
  
  // js interfaces
  public void log_(final String logContent) {
    LogUtils.v("js log: " + logContent);
  }

  public void d_(final String logContent) {
    LogUtils.w("js log %s", logContent);
  }

  public String cachePath_(final String filePath) {
    String result = null;
    try {
      if (filePath.startsWith("file:///android_asset/") || filePath.startsWith("file:///android_asset/")) {
        result = filePath;
      } else {
        String uri = WebUtils.createURI(filePath, _webView.getPapayaURI()).toString();
        PapayaWebCache webCache = EntryActivity.instance.getWebCache();
        result = webCache.cacheOrBundleContentUri(uri, filePath);
        if (result == null) {
          result = filePath;
        }
      }
    } catch (Exception e) {
      result = filePath;
      LogUtils.w("Failed to find cache path for %s", filePath);
    }
    return result;
    
  }
  public String cacheUri_(final String filePath) { return cachePath_(filePath); }
  /**
   * Posted to the handler. A web view without a delegate ignores the notice.
   */
  public void webloaded() {
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      PPYWebView.Delegate delegate = _webView.getDelegate();
      if (delegate != null) {
        delegate.onWebLoaded(_webView); 
      }
    }});
  }

  public void clearBrowserHistory() { 
  }

  /**
   * The JSON becomes the history entry's title context before the controller redraws the activity
   * title, so the redraw reads the new context.
   */
  public void setTitleJson_(final String json) { 
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      _webView.getHistory().setTitleCtx(WebUtils.parseJsonObject(json));
      _webView.getController().updateActivityTitle(_webView);
    }});
  }

  /**
   * Runs on the caller's thread, unlike most entry points here. Any exception from the title swap
   * is printed and swallowed.
   */
  public void updateTitle_(final String title) {
    try {
      _webView.exchangeTitle(title);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  public int orientation() {
    return _webView.getOrientation();
  }
  
  /**
   * AbsoluteLayout.LayoutParams takes width, height, x, y in that order, so the script's x, y, w,
   * h are reordered here. A repeat call with the same id keeps the existing bar and only moves it.
   * Both paths then refresh the bar's content from the JSON. The bar is not attached until
   * horibarShow_.
   */
  public void horibarCreate_json_x_y_w_h_(final String viewId, final String json, final int x, final int y, final int w, final int h) {
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      PPYHorizontalBar bar = _horiBars.get(viewId);
      if (bar == null) {
        bar = new PPYHorizontalBar(_webView.getActivity(), new AbsoluteLayout.LayoutParams(
            w, h, x, y));
        bar.setDelegate(PPYWebScript.this);
        _horiBars.put(viewId, bar);
      } else {
        bar.setLayoutParams(new AbsoluteLayout.LayoutParams(
            w, h, x, y));
      }
      bar.refreshWithCtx(WebUtils.parseJsonObject(json));
    }});
  }

  public void horibarShow_(final String viewId) { 
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      PPYHorizontalBar bar = _horiBars.get(viewId);
      // The parent check keeps a second show from adding the same child twice, which
      // ViewGroup.addView rejects with an exception.
      if (bar != null && bar.getParent() == null) {
        _webView.addView(bar);
      }
    }});
  }

  public void horibarHide_(final String viewId) { 
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      PPYHorizontalBar bar = _horiBars.get(viewId);
      if (bar != null) {
        ViewUtils.removeFromSuperView(bar);
      }
    }});
  }
  
  /**
   * Detaches the bar and forgets its id. An unknown id does nothing.
   */
  public void horibarDispose_(final String viewId) { 
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      PPYHorizontalBar bar = _horiBars.get(viewId);
      if (bar != null) {
        ViewUtils.removeFromSuperView(bar);
        _horiBars.remove(viewId);
      }
    }});
  }

  /**
   * An unknown id is only logged; no bar is created.
   */
  public void horibarSet_x_y_w_h_(final String viewId, final int x, final int y, final int w, final int h) { 
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      PPYHorizontalBar bar = _horiBars.get(viewId);
      if (bar != null) {
        bar.setLayoutParams(new AbsoluteLayout.LayoutParams(
            w, h, x, y));
      } else {
        LogUtils.w("unknown bar");
      }
    }});
  }

  public void horibarReload_json_(final String viewId, final String json) { 
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      PPYHorizontalBar bar = _horiBars.get(viewId);
      if (bar != null) {
        bar.refreshWithCtx(WebUtils.parseJsonObject(json));
      }
    }});
  }

  
  
  /**
   * Follows the same create-or-move pattern as the horizontal bar. The menu keeps its view id and
   * the web view, while a bar gets this script as its delegate.
   */
  public void menuCreate_json_x_y_w_h_(final String viewId, final String json, final int x, final int y, final int w, final int h) {
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      LogUtils.d("menuCreate_json_x_y_w_h_ %d, %d, %d, %d", x, y, w, h);
      PPYWebMenuView menu = _menus.get(viewId);
      if (menu == null) {
        menu = new PPYWebMenuView(_webView.getActivity(), viewId, new AbsoluteLayout.LayoutParams(
            w, h, x, y));
        menu.setWebView(_webView);
        _menus.put(viewId, menu);
      } else {
        menu.setLayoutParams(new AbsoluteLayout.LayoutParams(
            w, h, x, y));
      }
      menu.refreshWithCtx(WebUtils.parseJsonObject(json));
    }});
  }

  public void menuShow_(final String viewId) { 
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      PPYWebMenuView menu = _menus.get(viewId);
      if (menu != null && menu.getParent() == null) {
        LogUtils.d("menuShow_");
        _webView.addView(menu);
      }
    }});
  }
  
  public void menuHide_(final String viewId) { 
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      PPYWebMenuView menu = _menus.get(viewId);
      ViewUtils.removeFromSuperView(menu);
    }});
  }

  public void menuReload_json_(final String viewId, final String json) { 
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      PPYWebMenuView menu = _menus.get(viewId);
      if (menu != null) {
        menu.refreshWithCtx(WebUtils.parseJsonObject(json));
      }
    }});
  }

  public void menuClearSelection_(final String viewId) { 
  }

  /**
   * Goes through runInUIThread, so an exception from the handler is printed instead of reaching
   * the script.
   */
  public void menuPack_(final String viewId) { 
    runInUIThread(new Runnable() { public void run() {
      PPYWebMenuView menu = _menus.get(viewId);
      if (menu != null) {
        menu.pack();
      }
    }});
  }

  /**
   * Returns the frame as a JSON array of x, y, width, height; for example, a menu at (0, 400)
   * sized 320 by 80 gives "[0,400,320,80]". An unknown id gives four zeros, and a failed handler
   * call gives the spaced fallback "[0, 0, 0, 0]". The cast relies on the menu still carrying
   * AbsoluteLayout params.
   */
  public String menuFrame_(final String viewId) {
    return callInUIThread(new Callable<String>() {
      public String call() throws Exception {
        PPYWebMenuView menu = _menus.get(viewId);
        JSONArray array = new JSONArray();
        if (menu != null) {
          AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) menu.getLayoutParams();
          array.put(layoutParams.x);
          array.put(layoutParams.y);
          array.put(layoutParams.width);
          array.put(layoutParams.height);
        } else {
          LogUtils.w("can't find menu %s", viewId);
          array.put(0);
          array.put(0);
          array.put(0);
          array.put(0);
        }
        LogUtils.d("menuFrame_ %s", array);
        return array.toString();
    }}, "[0, 0, 0, 0]");
  }

  public void menuSet_x_y_w_h_(final String viewId, final int x, final int y, final int w, final int h) {
    ViewUtils.getHandler().runInHandlerThread(new Runnable() { public void run() {
      PPYWebMenuView menu = _menus.get(viewId);
      if (menu != null) {
        menu.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
      }
    }});
  }

  /**
   * Same create-or-move pattern, but the layout params are set after construction, and each
   * refresh also receives the page's Papaya URI.
   */
  public void avatarBarCreate_json_x_y_w_h_(final String viewId, final String json, final int x, final int y, final int w, final int h) {
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      PPYAvatarBar avatar = _avatarBars.get(viewId);
      if (avatar == null) {
        avatar = new PPYAvatarBar(_webView.getActivity());
        avatar.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
        avatar.setWebView(_webView);
        _avatarBars.put(viewId, avatar);
      } else {
        avatar.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
      }
      avatar.refreshWithCtx(WebUtils.parseJsonObject(json), _webView.getPapayaURI());
    }});
  }

  public void avatarBarShow_(final String viewId) { 
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      PPYAvatarBar avatar = _avatarBars.get(viewId);
      ViewUtils.addView(_webView, avatar);
    }});
  }

  public void avatarBarHide_(final String viewId) { 
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      ViewUtils.removeFromSuperView(_avatarBars.get(viewId));
    }});
  }
  
  /**
   * Removing the entry from the map first means a second dispose with the same id finds nothing.
   * The bar's resources are released after it is detached.
   */
  public void avatarBarDispose_(final String viewId) { 
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      PPYAvatarBar avatar = _avatarBars.remove(viewId);
      if (avatar != null) {
        ViewUtils.removeFromSuperView(avatar);
        avatar.clearResources();
      }
    }});
  }

  public void avatarBarSet_x_y_w_h_(final String viewId, final int x, final int y, final int w, final int h) { 
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      PPYAvatarBar avatar = _avatarBars.get(viewId);
      if (avatar != null) {
        avatar.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
      }
    }});
  }

  public void avatarBarReload_json_(final String viewId, final String json) { 
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      PPYAvatarBar avatar = _avatarBars.get(viewId);
      if (avatar != null) {
        avatar.refreshWithCtx(WebUtils.parseJsonObject(json), _webView.getPapayaURI());
      }
    }});
  }

  /**
   * Returns 1 only when the bar exists and is attached to a parent. Otherwise it returns 0, which
   * is also the value when the handler call fails.
   */
  public int avatarBarVisible_(final String viewId) { 
    return callInUIThread(new Callable<Integer>() {
      public Integer call() throws Exception {
      PPYAvatarBar avatar = _avatarBars.get(viewId);
      return avatar != null ? (avatar.getParent() != null ? 1 : 0): 0;
    }}, 0);
  }

  /**
   * Returns the bar's selected index, or -1 for an unknown id or a failed call.
   */
  public int avatarBarSelectedIndex_(final String viewId) { 
    return callInUIThread(new Callable<Integer>() {
      public Integer call() throws Exception {
      PPYAvatarBar avatar = _avatarBars.get(viewId);
      return avatar != null ? avatar.getSelectedIndex() : -1;
    }}, -1);
  }

  /**
   * Any positive selected value selects the button; zero or a negative value deselects it.
   */
  public void avatarBarSet_index_selected_(final String viewId, final int index, final int selected) {
    ViewUtils.getHandler().runInHandlerThread(new Runnable() { public void run() {
      PPYAvatarBar avatar = _avatarBars.get(viewId);
      if (avatar != null) {
        avatar.selectButton(index, selected > 0);
      }
    }});
  }

  
  /**
   * animated follows the same rule: any positive value animates the scroll.
   */
  public void avatarBarSet_scroll_animated_(final String viewId, final int itemIndex, final int animated) {
    ViewUtils.getHandler().runInHandlerThread(new Runnable() { public void run() {
      PPYAvatarBar avatar = _avatarBars.get(viewId);
      if (avatar != null) {
        avatar.scrollToItem(itemIndex, animated > 0);
      }
    }});
  }
 
  /**
   * Creates the spinner only once per id but applies the frame on every call, so this also moves
   * an existing indicator. It stays hidden until indicatorShow_.
   */
  public void indicatorCreate_x_y_w_h_(final String viewId, final int x, final int y, final int w, final int h) { 
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      ProgressBar indicator = _indicators.get(viewId);
      if (indicator == null) {
        indicator = new ProgressBar(_webView.getActivity());
        _indicators.put(viewId, indicator);
      }
      indicator.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
    }});
  }

  public void indicatorShow_(final String viewId) { 
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      ViewUtils.addView(_webView, _indicators.get(viewId));
    }});
  }
  
  public void indicatorHide_(final String viewId) { 
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      ViewUtils.removeFromSuperView(_indicators.get(viewId));
    }});
  }
  
  public int indicatorVisible_(final String viewId) { 
    return callInUIThread(new Callable<Integer>() {
      public Integer call() throws Exception {
      ProgressBar indicator = _indicators.get(viewId);
      return indicator != null ? (indicator.getParent() != null ? 1 : 0) : 0;
    }}, 0);
  }

  /**
   * Uses the same frame format as menuFrame_, built with LangUtils.format; a spinner at (10, 20)
   * sized 32 by 32 yields "[10, 20, 32, 32]".
   */
  public String indicatorFrame_(final String viewId) { 
    return callInUIThread(new Callable<String>() {
      public String call() throws Exception {
      ProgressBar bar = _indicators.get(viewId);
      if (bar != null) {
        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) bar.getLayoutParams();
        return LangUtils.format("[%d, %d, %d, %d]", layoutParams.x, layoutParams.y, layoutParams.width, layoutParams.height);
      } else {
        return "[0, 0, 0, 0]";
      }
    }}, "[0, 0, 0, 0]");
  }

  public void indicatorSet_style_(final String viewId, final int style) { 
  }
  
  public void indicatorSet_animating_(final String viewId, final int animating) { 
  }
  
  public void indicatorSet_x_y_w_h_(final String viewId, final int x, final int y, final int w, final int h) { 
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      ProgressBar indicator = _indicators.get(viewId);
      if (indicator != null) {
        indicator.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
      }
    }});
  }
   
  /**
   * Builds a new alert on each call, and this class keeps no reference to it.
   */
  public void alertShow_(final String alertJson) {
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      PPYWebAlertDialog alert = new PPYWebAlertDialog(_webView.getActivity());
      alert.setWebView(_webView);
      alert.refreshWithCtx(WebUtils.parseJsonObject(alertJson));
      alert.show();
    }});
  }

  public void selectorShow_(final String selectorJson) { 
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      PapayaWebListDialogWrapper dlg = new PapayaWebListDialogWrapper(
          new AlertDialog.Builder(_webView.getActivity()).create(), _webView, WebUtils.parseJsonObject(selectorJson));
      dlg.getDialog().show();
    }});
  }

  public void datePickerShow_(final String json) { 
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      PapayaWebDatePickerDialogWrapper dlg = new PapayaWebDatePickerDialogWrapper(_webView, WebUtils.parseJsonObject(json));
      dlg.getDialog().show();
    }});
  }

  /**
   * Passes the raw JSON string, not a parsed object, to the pictures dialog.
   */
  public void picturesShow_(final String json) { 
    ViewUtils.getHandler().runInHandlerThread(new Runnable() { public void run() {
      PapayaWebPicturesDialog dlg = new PapayaWebPicturesDialog(_webView.getActivity(), _webView, json);
      dlg.show();
    }});
  }
  
  public void multipleLineInputShow_(final String json) { 
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      PapayaWebMultipleInputView multiview = new PapayaWebMultipleInputView(_webView.getActivity());
      multiview.setWebView(_webView);
      multiview.configureWithJson(WebUtils.parseJsonObject(json));
      multiview.show();
    }});
  }
    
  /**
   * Title and message are replaced on each call. The user cannot cancel the dialog, so only
   * progressDlgHide dismisses it. The isShowing check avoids a second show while it is visible.
   */
  public void progressDlgShow_msg_(final String title, final String msg) {
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      if (_progressDialog == null) {
        _progressDialog = new ProgressDialog(_webView.getActivity());
        _progressDialog.setCancelable(false);
      }
      _progressDialog.setTitle(title);
      _progressDialog.setMessage(msg);    
      if (!_progressDialog.isShowing()) {
        _progressDialog.show();
      }
    }});    
  }
  
  /**
   * The country is stored only while the submit view exists; otherwise the call is only logged.
   * The label always shows the country name passed in.
   */
  public void setSubmitScoreCountryInfo(final String country,final String ccode) { 
    LogUtils.d("setSubmitScore CountryINfo(%s,%s)", country, ccode);
    ViewUtils.getHandler().runInHandlerThread(new Runnable() { public void run() {
      if(submitView != null){
        LogUtils.d("setSubmitScore CountryINfo submitView exist.");
        _country=country;
        _ccode=ccode;
        TextView bt=(TextView)submitView.findViewById(RR.id("select_country"));
        if("China".equals(country))
          bt.setText("China");
        else
          bt.setText(country); 
      }
    }});
  }
  
  /**
   * Inflates the panel only the first time. Its translucent black background (alpha 150 of 255)
   * and setClickable(true) make it consume taps over the page. Each call resets the country to
   * China, code 86, writes the score, and attaches the three click listeners again.
   */
  public void showSubmitScoreDialog(final int score) {
    LogUtils.d("showSubmitScoreDialog(%d,)", score);
    ViewUtils.getHandler().runInHandlerThread(new Runnable() {
      public void run() {
        LayoutInflater inflater = (LayoutInflater) _webView.getContext().getSystemService("layout_inflater"); 
        if(submitView==null){
          submitView = (LinearLayout) inflater.inflate(RR.layout("submitscore"), _webView, false);
          submitView.setBackgroundColor(Color.argb(150, 0, 0, 0));
          submitView.setClickable(true);
          _webView.addView(submitView);
        }
        TextView bt=(TextView)submitView.findViewById(RR.id("select_country"));
        _ccode = "86";
        _country = "China";
        
        bt.setText("China");
        TextView tv=(TextView)submitView.findViewById(RR.id("score_label"));
        // Joins the localized label and the number with no separator; for example, a label
        // "Score:" and score 1200 give "Score:1200".
        tv.setText(tv.getContext().getString(RR.string("score"))+score);
        submitView.findViewById(RR.id("select_country")).setOnClickListener(
            new View.OnClickListener(){
  
              @Override
              public void onClick(View v) {
                // Starts the country picker with request code 7 from the controller's activity, so
                // the result is delivered to that activity, not to this class.
                Activity activity=_webView.getController().getActivityContext();
                if(activity!=null)
                  activity.startActivityForResult(new Intent(activity,CountryCodeActivity.class), 7);
              }
        });
        
        submitView.findViewById(RR.id("submit_confirm")).setOnClickListener(
            new View.OnClickListener(){
  
              @Override
              public void onClick(View v) {
                EditText et=(EditText)submitView.findViewById(RR.id("nickname"));
                // An empty nickname leaves the panel open and sends nothing. Otherwise one send
                // call carries the device data, nickname and selected country. The nickname then
                // becomes the session's display name, and the panel is detached.
                if(et.getText().length()>0){
                  EntryActivity.papaya.send(10004, model(), DUID(),et.getText().toString(), _ccode, _country,version(), language(), PapayaConfig.CLIENTTYPE);
                  LogUtils.w("DUID:%s,name:%s,code:%s,country:%s,dispname:%s",DUID(),et.getText().toString(), _ccode, _country,et.getText().toString());
                  EntryActivity.papaya.dispname=et.getText().toString();
                  ViewUtils.removeFromSuperView(submitView);
                }
              }
        });
        
        submitView.findViewById(RR.id("submit_cancel")).setOnClickListener(
            new View.OnClickListener(){
  
              @Override
              public void onClick(View v) {
                ViewUtils.removeFromSuperView(submitView);
              }
        });
      }});
  }
  public void progressDlgHide() { 
    ViewUtils.getHandler().post(new Runnable() { public void run() {
      if (_progressDialog != null) {
        _progressDialog.dismiss();
      }
    }});
  }

  public void ajaxFinished_(final String ajaxId) {
  }

  /**
   * Uses the app's EntryActivity as the dialog's context. The parent controller is set so that
   * script running inside the dialog can reach this page through webDlgParentCall_.
   */
  public void webDlgShow_(final String url) {    
    ViewUtils.getHandler().runInHandlerThread(new Runnable() { public void run() {
      PapayaWebDialog webDialog = new PapayaWebDialog(EntryActivity.instance);
      webDialog.show();
      webDialog.getController().openUrl(url);
      webDialog.getController().setParentController(_webView.getController());
    }});    
  }
  
  public void webDlgParentCall_(final String jsCode) {
    ViewUtils.getHandler().runInHandlerThread(new Runnable() { public void run() {
      // Acts only when this script belongs to a dialog's controller; in an ordinary page the call
      // does nothing.
      if (_webView.getController() instanceof PPYWebDialogViewController) {
        ((PPYWebDialogViewController) _webView.getController()).getParentController().callJS(jsCode);
      }
    }});    
  }
  public void webDlgHide() {
    ViewUtils.getHandler().runInHandlerThread(new Runnable() { public void run() {
      if (_webView.getController() instanceof PPYWebDialogViewController) {
        ((PPYWebDialogViewController) _webView.getController()).getDialog().dismiss();
      }
    }});    
  }
  
  /**
   * Closes the login activity if one is open, marks a first sign-in and stores the credentials on
   * the shared session before calling trylogin. When ismd5 is 0, the UTF-8 encoded password is
   * hashed with util.getmd5. Any other value, negatives included, stores the encoded text as
   * given.
   */
  public void login_pwd_md5_(final String user, final String password, final int ismd5) {
    ViewUtils.getHandler().runInHandlerThread(new Runnable() { public void run() {
      if (PapayaLoginWebActivity.instance() != null) {
        PapayaLoginWebActivity.instance().finish();
      } else {
        LogUtils.e("Login activity is null in login_pwd_md5");
      }
      EntryActivity.papaya.firstSignin = true;
      EntryActivity.papaya.phone = user;
      if (ismd5 == 0) {
        EntryActivity.papaya.pass = util.getmd5(util.utf8_encode(password)); 
      } else {
        EntryActivity.papaya.pass = util.utf8_encode(password);
      }
      EntryActivity.papaya.trylogin();
    }});
  } 
  
  /**
   * Treats the password as plain text, so it gets hashed.
   */
  public void login_pwd_(final String user, final String password) { 
    login_pwd_md5_(user, password, 0);
  }

  /**
   * Here only an ismd5 greater than 0 keeps the encoded password as given; 0 and negative values
   * are hashed. The credentials are then persisted with saveLogin, and no login is attempted.
   */
  public void saveUser_pwd_md5_(final String user, final String password, final int ismd5) {
    ViewUtils.getHandler().runInHandlerThread(new Runnable() { public void run() {
      EntryActivity.papaya.phone = user;
      if (ismd5 > 0) {
        EntryActivity.papaya.pass = util.utf8_encode(password);
      } else {
        EntryActivity.papaya.pass = util.getmd5(util.utf8_encode(password));
      }
      
      EntryActivity.papaya.saveLogin();
    }});
  }
  
  public void maskShow_(final String msg) { 
    ViewUtils.getHandler().runInHandlerThread(new Runnable() { public void run() {
      PPYWebViewController controller = _webView.getController();
      if (controller != null) {
        controller.showLoading(msg);
      }
    }});
  }
  
  public void maskHide() { 
    ViewUtils.getHandler().runInHandlerThread(new Runnable() { public void run() {
      PPYWebViewController controller = _webView.getController();
      if (controller != null) {
        controller.hideLoading();
      }
    }});
  }
  
  /**
   * Creates and attaches the ad view only once, taking targeting from the session. Gender 1 maps
   * to female and 0 to male; any other value sets nothing. The frame is updated on every call with
   * the given width and a fixed height of 48.
   */
  public void showAdmobx_y_w_(final int x,final int y,final int w) {
    LogUtils.d("showAdmobx_y_w(%d,%d,%d)",x,y,w);
    ViewUtils.getHandler().runInHandlerThread(new Runnable() { public void run() {
      if (admob == null) {
        admob = new AdView(_webView.getActivity());
        admob.setBackgroundColor(0);
        admob.setTextColor(0xFFFFFF);
        admob.setKeywords("Android application");
        admob.setRequestInterval(500);      
        _webView.addView(admob);
        if(EntryActivity.papaya.gender ==1)
          AdManager.setGender(AdManager.Gender.FEMALE);
        else if(EntryActivity.papaya.gender ==0)
          AdManager.setGender(AdManager.Gender.MALE);
        // bday is split into four characters of year, two of month and the rest as day; for
        // example, "19900315" gives 1990, 3, 15. A string shorter than seven digits, or one that
        // is not numeric, throws from substring or parseInt.
        if(EntryActivity.papaya.bday!=null){
          String bd=EntryActivity.papaya.bday;
          AdManager.setBirthday(Integer.parseInt(bd.substring(0, 4)),Integer.parseInt(bd.substring(4, 6)),Integer.parseInt(bd.substring(6)));
        }
      }
      admob.setLayoutParams(new AbsoluteLayout.LayoutParams(w, 48, x, y));
    }});
  }
  
  /**
   * Clamps the available amount to 0..9999, so -5 gives 0 and 12000 gives 9999, and always
   * restarts the selection at 0. The panel is inflated and attached once and placed at x, y with a
   * fixed 275 by 165 size. Its listeners are attached again on each call. Confirm reports
   * exchangePapaya(n) to the page, and cancel reports cancelExchange().
   */
  public void showExchangeChipsx_y_papaya_(final int x,final int y,final int papaya) {
    LogUtils.d("showExchangeChipsx_y_papaya_(%d,%d,%d)",x,y,papaya);
    ViewUtils.getHandler().runInHandlerThread(new Runnable() { public void run() {    
      int w=275,h=165;
      
      if(papaya<0)
        _totalPapaya=0;
      else if(papaya>=10000)
        _totalPapaya=9999;
      else
        _totalPapaya=papaya;
      
      _currentPapaya=0;
      
      if(_seekBar==null){
        LayoutInflater inflater = (LayoutInflater) _webView.getActivity().getSystemService("layout_inflater");
        _seekBar = (AbsoluteLayout) inflater.inflate(RR.layout("chip_seeker"), _webView, false);        
        _webView.addView(_seekBar);
      }
      
      _seekBar.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
      
      final SeekBar sb=(SeekBar)_seekBar.findViewById(RR.id("chip_seekbar"));
      final ImageView view=(ImageView)_seekBar.findViewById(RR.id("chip_percent"));
      sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
          // Only user drags change the amount. The plus and minus buttons call setProgress, which
          // also fires this listener but with fromUser false, so the exact amount they set is
          // kept. For example, a total of 350 and a drag to 40 gives 350*40/100 = 140.
          if(fromUser)          
            _currentPapaya=_totalPapaya*progress/100;
          updateProgress();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {                   
        }
      });
      
      _seekBar.findViewById(RR.id("chip_add")).setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          // The bound check also guards the division: with a total of 0 the amount can never rise,
          // so no division by zero happens. With a total of 350, raising the amount from 140 to
          // 141 sets progress to 14100/350 = 40 after integer division.
          if(_currentPapaya<_totalPapaya){
            _currentPapaya++;
            sb.setProgress(_currentPapaya*100/_totalPapaya);
            updateProgress();
          }
        }
      });
      
      _seekBar.findViewById(RR.id("chip_decrease")).setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          // The amount can only be above 0 when the total is above 0, so this division is never by
          // zero.
          if(_currentPapaya>0){
            _currentPapaya--;
            sb.setProgress(_currentPapaya*100/_totalPapaya);
            updateProgress();
          }
        }
      });
      
      _seekBar.findViewById(RR.id("chip_confirm")).setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          // Reports the chosen amount to the page; the panel is not removed here.
          _webView.callJS("exchangePapaya(" + _currentPapaya + ")");
        }
      });
      
      _seekBar.findViewById(RR.id("chip_cancel")).setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          _webView.callJS("cancelExchange()");
        }
      });
      
      updateProgress();
    }});
  }
  
  /**
   * Places the marker image along the bar from the current progress: x = progress*175/100 + 45, so
   * 0 gives 45, 40 gives 115 and 100 gives 220, at a fixed y of 84 and size 20 by 36. The labels
   * show the amount and a chip count 100 times as large; 141 gives 14100. Does nothing until the
   * panel has been inflated.
   */
  public void updateProgress()
  {
    if(_seekBar !=null)
    {
      SeekBar sb=(SeekBar)_seekBar.findViewById(RR.id("chip_seekbar"));
      ImageView iv=(ImageView)_seekBar.findViewById(RR.id("chip_percent"));
            
      int i=sb.getProgress();			
      iv.setLayoutParams(new AbsoluteLayout.LayoutParams(20, 36, i*175/100+45, 84));
      
      TextView tv1=(TextView)_seekBar.findViewById(RR.id("chip_papaya"));
      tv1.setText(""+_currentPapaya);
      
      TextView tv2=(TextView)_seekBar.findViewById(RR.id("chip_chip"));
      tv2.setText(""+_currentPapaya*100);
    }
  }

  public String DUID() { 
    return EntryActivity.deviceId;
  }

  public int model() { 
    return EntryActivity.papaya.model;
  }
  
  public int version() { 
    return EntryActivity.papaya.version;
  }
  
  /**
   * Answers "en" on every call, whatever the device locale.
   */
  public String language() { 
    return "en";
  }
  
  /**
   * Reads the game cache's local version for the game and language on the handler thread. -1 is
   * the fallback when the call yields nothing.
   */
  public int gameVersion_lang_(final int gameId, final String lang) {
    return ViewUtils.getHandler().callInHandlerThread(new Callable<Integer>() { public Integer call() {
      int localVersion = EntryActivity.instance.getGameCache().getVersion().getLocalVersion(gameId, lang);
      LogUtils.d("gameVersion_lang_ %d, %s, %d", gameId, lang, localVersion);
      return localVersion;
    }}, -1);
  }
  
  /**
   * Maps the download start result to 1 for true and -1 for false. -1 is also the result when the
   * handler call falls back.
   */
  public int gameDownload_lang_name_(final int gameId, final String lang, final String version) {
    return ViewUtils.getHandler().callInHandlerThread(new Callable<Boolean>() { public Boolean call() throws Exception {
      return EntryActivity.instance.getGameCache().getVersion().startDownload(gameId, lang, version);
    }}, false) ? 1 : -1;
  }
  
  /**
   * Expects the web view's grandparent to be a RelativeLayout. The download view spans its full
   * width (-1 is the match-parent size) at a height of 30.
   */
  public void gameDownloadShow() {
    ViewUtils.getHandler().runInHandlerThread(new Runnable() { public void run() {
      RelativeLayout view = (RelativeLayout) _webView.getParent().getParent();
      EntryActivity.instance.getGameCache().getVersion().showDownloadView(view, new RelativeLayout.LayoutParams(-1, 30));
    }});
  }
  
  public int gameDownloadExists() {
    return ViewUtils.getHandler().callInHandlerThread(new Callable<Integer>() { public Integer call() throws Exception {
      return EntryActivity.instance.getGameCache().getVersion().hasDownloadView() ? 1 : 0;
    }}, 0);
  }
  
  /**
   * Starts the camera activity with request code 3 from the web activity, which receives the
   * result. Nothing happens when no web activity is attached.
   */
  public void uploadCamera() {
    ViewUtils.getHandler().runInHandlerThread(new Runnable() { public void run() {
        PapayaWebActivity activity = getWebActivity();
        if (activity != null) {
          activity.startActivityForResult(new Intent(activity, PapayaWebCameraActivity.class), 3);
        }
    }});
  }
  
  /**
   * Opens the system image picker on external media with request code 4; the result goes to the
   * web activity.
   */
  public void uploadLocal() { 
    ViewUtils.getHandler().runInHandlerThread(new Runnable() { public void run() {
      PapayaWebActivity activity = getWebActivity();
      if (activity != null) {
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 4);
      }
    }});
  }

  /**
   * Returns 1 when a database for the id and scope exists or could be opened, and 0 otherwise. For
   * scope 1 this call also creates the in-memory database.
   */
  public int db_scope_(final String dbId, final int scope) {
    return this.openDatabase(dbId, scope) != null ? 1 : 0;
  }
  
  /**
   * Binds value first and key second to an UPDATE on a kv table, so only a row that already exists
   * for the key changes.
   */
  public void db_scope_key_value_(final String dbId, final int scope, final String key, final String value) {
    PPYDatabase db = openDatabase(dbId, scope);
    if (db != null) {
      db.update("update kv set value=? where key=?", value, key);
    }
  }
  
  public void db_scope_key_value_life_(final String dbId, final int scope, final String key, final String value, final int life) {
    PPYDatabase db = openDatabase(dbId, scope);
    if (db != null) {
      db.kvSave(key, value, life);
    }
  }
  
  /**
   * Returns null when no database opens; otherwise it returns what newKV gives for the key.
   */
  public String db_scope_key_(final String dbId, final int scope, final String key) {
    String ret = null;
    PPYDatabase db = openDatabase(dbId, scope);
    if (db != null) {
      ret = db.newKV(key);
    }
    return ret;
  }
  
  /**
   * arguments is a JSON array of bind values, such as "[5, \"bob\"]". The result is 1 on success,
   * and 0 on failure or when no database opens.
   */
  public int db_scope_update_arguments_(final String dbId, final int scope, final String sql,
      final String arguments) {
    int ret = 0;
    PPYDatabase db = openDatabase(dbId, scope);
    if (db != null) {
      if (db.update(sql, WebUtils.parseJsonAsArray(arguments))) {
        ret = 1;
      } else {
        ret = 0;
      }
    }
    return ret;
  }

  /**
   * Rows come back as a JSON array of arrays in column order; two rows give
   * "[[1,\"ann\"],[2,\"bo\"]]". An empty result gives "[]", and a database that cannot be opened
   * gives null.
   */
  public String db_scope_query_arguments_(final String dbId, final int scope,
      final String sql, final String arguments) {
    String ret = null;
    PPYDatabase db = openDatabase(dbId, scope);
    if (db != null) {
      Object[][] results = db.newQueryResult(sql, WebUtils.parseJsonAsArray(arguments));
      JSONArray array = new JSONArray();
      for (int i = 0; i < results.length; i++) {
        Object[] row = results[i];
        JSONArray rowArray = new JSONArray();
        array.put(rowArray);
        for (int j = 0; j < row.length; j++) {
          Object o = row[j];
          rowArray.put(o);
        }
      }
      ret = array.toString();
    }
    return ret;
  }

  /**
   * Any positive needCallCallback asks for the callback. This variant passes no database details:
   * dbId and key are null, and scope and life are 0.
   */
  public void ajaxStart_url_callback_(final String requestId, final String url,
      final int needCallCallback) {
    _ajaxHelper.startRequest(requestId, url, needCallCallback > 0, null, 0, null, 0);
  }
  
  /**
   * Same as ajaxStart_url_callback_, but the database id, scope, key and lifetime are passed
   * through to the helper.
   */
  public void ajaxStart_url_callback_db_scope_key_life_(final String requestId, final String url,
      final int needCallCallback, final String dbId, final int dbScope, final String key,
      final int cacheTime) {
    _ajaxHelper.startRequest(requestId, url, needCallCallback > 0, dbId, dbScope, key, cacheTime);
  }
  
  public void ajaxCancel_(final String requestId) {
    _ajaxHelper.cancelRequest(requestId);
  }
  
  public void ajaxClear() {
    _ajaxHelper.clear();
  }
  
  /**
   * When content exists and localRef is positive, the web cache rewrites it against the page URI,
   * passing along whether the page requires a sid. Null content is returned unchanged.
   */
  public String ajaxGet_convert_(String requestId, int localRef) {
    String content = _ajaxHelper.newRemoveContent(requestId);
    if (content != null && localRef > 0) {
      content = EntryActivity.instance.getWebCache().createLocalRefHtml(content, _webView.getPapayaURI(), true,
          _webView.isRequireSid());
    }
    return content;
  }
  
  /**
   * Null html comes back as null. Other html is rewritten exactly as ajaxGet_convert_ does when
   * localRef is positive.
   */
  public String convertHtml_(final String html) {
    return html != null ?
        EntryActivity.instance.getWebCache().createLocalRefHtml(html, 
            _webView.getPapayaURI(), true,
            _webView.isRequireSid()) : html;
  }

  public String requestQuery() {
    return LangUtils.isEmpty(_requestJson) ? "{}" : _requestJson;
  }

  /**
   * Creates only types 7 (selector dialog) and 8 (alert dialog), and only when no entry with that
   * type and id exists yet. Types 1, 2, 4 and 6 are only logged. Types 3, 5 and 9 to 12 are
   * accepted without effect, and any other type is logged as unknown.
   */
  public void viewCreate_type_(final String viewId, final int type) {
    runInUIThread(new Runnable() { public void run() {
      if (findView(type, viewId) == null) {
        switch (type) {
        case 1:
          LogUtils.w("menu view should not be here");
          break;
        case 2:
          LogUtils.w("avatar bar should not be here");
          break;
        case 4:
          LogUtils.w("activity should not be here");
          break;
        case 6:
          LogUtils.w("Horibar should not be here");
          break;
        case 7: {
          PPYWebSelectorDialog dlg = new PPYWebSelectorDialog(getWebActivity());
          dlg.setViewId(viewId);
          addView(type, viewId, dlg);
          dlg.setWebView(_webView);
          break;
        }
        case 8: {
          PPYWebAlertDialog dlg = new PPYWebAlertDialog(getWebActivity());
          dlg.setViewId(viewId);
          dlg.setWebView(_webView);
          addView(type, viewId, dlg);
          break;
        }
        case 3:
        case 5:
        case 9:
        case 10:
        case 11:
        case 12:
          break;
        default:
          LogUtils.w("Unknown type of view to create, %s, %d", viewId, type);
          break;
        }
      }
    }});
  }

  /**
   * Looks the object up with findView's routing and hands the frame to ViewUtils.setViewFrame,
   * whatever kind of object it is.
   */
  public void viewSet_type_x_y_w_h_(final String viewId, final int type, final int x, final int y,
      final int w, final int h) {
    runInUIThread(new Runnable() { public void run() {
      Object o = findView(type, viewId);
      ViewUtils.setViewFrame(o, x, y, w, h);
    }});
  }

  /**
   * Only views yield a frame string. A dialog, an unknown id or a failed cast returns null, which
   * callInUIThread turns into "[0, 0, 0, 0]".
   */
  public String viewFrame_type_(final String viewId, final int type) {
    return callInUIThread(new Callable<String>() { public String call() {
      Object o = null;
      try {
        o = findView(type, viewId);
        if (o instanceof View) {
          View v = (View) o;
          AbsoluteLayout.LayoutParams layout = (AbsoluteLayout.LayoutParams) v.getLayoutParams();
          language();
          return String.format("[%d, %d, %d, %d]", layout.x, layout.y, layout.width, layout.height);
        }
      } catch (Exception e) {
        LogUtils.e(e, "Failed to get frame of %s", o);
      }
      return null;
    }}, "[0, 0, 0, 0]");
  }

  /**
   * Only objects implementing JsonConfigurable take the JSON; any other object ignores the call.
   */
  public void viewConfig_type_json_(final String viewId, final int type, final String json) {
    runInUIThread(new Runnable() { public void run() {
      Object o = findView(type, viewId);
      if (o instanceof JsonConfigurable) {
        ((JsonConfigurable) o).refreshWithCtx(WebUtils.parseJsonObject(json));
      }
    }});
  }

  /**
   * parent picks the container through findParent: 0 is the web view, 1 to 6 are its parent, and
   * anything else is null.
   */
  public void viewShow_type_parent_animated_(final String viewId, final int type, final int parent, final int animated) { 
    runInUIThread(new Runnable() { public void run() {
      ViewUtils.showInView(findView(type, viewId), findParent(parent), animated > 0);
    }});
  }
  public void viewHide_type_animated_(final String viewId, final int type, final int animated) {
    runInUIThread(new Runnable() { public void run() {
      ViewUtils.hide(findView(type, viewId), animated > 0);
    }});
  }
  /**
   * Views count as visible while attached to a parent, and dialogs while showing. Anything else,
   * including an unknown id, gives 0.
   */
  public int viewVisible_type_(final String viewId, final int type) { 
    return callInUIThread(new Callable<Integer>() { public Integer call() throws Exception {
      int ret = 0;
      Object o = findView(type, viewId);
      if (o instanceof View) {
        if (((View) o).getParent() != null) {
          ret = 1;
        } else {
          ret = 0;
        }
      } else if (o instanceof Dialog) {
        if (((Dialog) o).isShowing()) {
          ret = 1;
        } else {
          ret = 0;
        }
      }
      return ret;
    }}, 0);
   }

  public void viewDestroy_type_(final String viewId, final int type) {
    runInUIThread(new Runnable() { public void run() {
      removeView(type, viewId);
    }});
  }
  /**
   * Reads the named property through PPYWebBeanHelper and serializes it to JSON text. A missing
   * view passes null to the serializer, and a failed call yields "undefined".
   */
  public String view_type_property_(final String viewId, final int type,
      final String property) {
    return callInUIThread(new Callable<String>() { public String call() throws Exception {
      Object o = findView(type, viewId);
      Object v = null;
      if (o != null) {
        v = PPYWebBeanHelper.getProperty(o, property);
      }
      return WebUtils.object2JSONString(v);
    }}, "undefined");
  }

  public void viewSet_type_property_value_(final String viewId, final int type,
      final String property, final String value) {
    runInUIThread(new Runnable() { public void run() {
      Object o = findView(type, viewId);
      PPYWebBeanHelper.setProperty(o, property, value);
    }});
  }

  /**
   * Packs alpha into the top byte of the color; alpha 128 with color 0xFF0000 gives 0x80FF0000.
   * color should fit in 24 bits, because higher bits would add into the alpha byte. With alpha 255
   * the int is negative, as is usual for ARGB values.
   */
  public void viewSetColor_type_property_color_alpha_(final String viewId, final int type,
      final String property, final int color, final int alpha) {
    runInUIThread(new Runnable() { public void run() {
      Object o = findView(type, viewId);
      if (o != null) {
        PPYWebBeanHelper.setProperty(o, property, (alpha << 24) + color);
      }
    }});
  }
  public void viewSetFont_type_property_fontName_size_(final String viewId, final int type,
      final String property, final String fontName, final int size) { 
    LogUtils.warnIncomplete();
  }
  public void viewResetDelegate_type_(final String viewId, final int type) {
    LogUtils.warnIncomplete();
  }
 
  /**
   * Type 4 holds mask loading views. A second create with the same id keeps the first view and
   * ignores the new style and position.
   */
  public void activityViewCreate_style_position_(final String viewId, final int style, final int position) {
    runInUIThread(new Runnable() { public void run() {
      if (findView(4, viewId) == null) {
        PPYMaskLoadingView view = new PPYMaskLoadingView(
            _webView.getActivity(), style, position);
        addView(4, viewId, view);
      }
    }});
  }

  public void exchangeChipsViewCreate_papayas_(final String viewId, final int papayas) { 
    LogUtils.warnIncomplete();
  }

  public void exchangeChipsViewSet_papayas_(final String viewId, final int papayas) {
    LogUtils.warnIncomplete();
  }

  /**
   * Unlike horibarCreate_json_x_y_w_h_, this stores the bar in the type registry under type 6.
   * Bars made here are therefore reachable by horibarSet_active_ and the generic view calls, but
   * not by the horibar calls that use _horiBars.
   */
  public void horibarCreate_x_y_w_h_(final String viewId, final int x, final int y, final int w, final int h) { 
    runInUIThread(new Runnable() { public void run() {
      if (findView(6, viewId) == null) {
        PPYHorizontalBar view = new PPYHorizontalBar(
            _webView.getActivity(), new AbsoluteLayout.LayoutParams(w, h, x, y));
        view.setDelegate(PPYWebScript.this);
        view.setViewId(viewId);
        addView(6, viewId, view);
      }
    }});
  }

  /**
   * The cast expects type 6 entries to be horizontal bars, which is what horibarCreate_x_y_w_h_
   * stores.
   */
  public void horibarSet_active_(final String viewId, final int index) { 
    runInUIThread(new Runnable() { public void run() {
      PPYHorizontalBar view = (PPYHorizontalBar) findView(6, viewId);
      if (view != null) {
        view.setActiveButton(index);
      }
    }});
  }

  public void avatarBarCreate_x_y_w_h_(final String viewId, final int x, final int y, final int w, final int h) { 
    LogUtils.warnIncomplete();
  }
 
  public void menuCreate_x_y_w_h_(final String viewId, final int x, final int y, final int w, final int h) {
    LogUtils.warnIncomplete();
  }

//////////////////////////////
// property
  public String identifier() { 
    return PapayaConfig.packageName;
  }
 
  public int userId() {
    return EntryActivity.papaya.userid;
  }

  public String userNickname() {
    return EntryActivity.papaya.dispname;
  }
  public void setUserNickname_(final String nickname) {
    EntryActivity.papaya.dispname = nickname;
  }
 
  public String sessionId() {
    return EntryActivity.papaya.sessionid;
  }

  /**
   * An empty string clears the page URI. A string that newURI cannot parse leaves the current URI
   * in place.
   */
  public void setUrl_(final String urlString) {
    if (LangUtils.isEmpty(urlString)) {
      _webView.setPapayaURI(null);
    } else {
      URI uri = _webView.newURI(urlString);
      if (uri != null) {
        _webView.setPapayaURI(uri);
      }
    }
  }

  /**
   * Entries without a URI are written as "", so positions in the array match the controller's
   * history list.
   */
  public String histories() {
    return callInUIThread(new Callable<String>() { public String call() throws Exception {
      JSONArray array = new JSONArray();
      for (PPYWebHistory h : _webView.getController().getHistories()) {
        if (h.getUri() != null) {
          array.put(h.getUri().toString());
        } else {
          array.put("");
        }
      }
      return array.toString();
    }}, "[]");
  }

  public int historyCount() {
    return callInUIThread(new Callable<Integer>() { public Integer call() throws Exception {
      return _webView.getController().getHistories().size();
    }}, 0);
  }

  public int historyIndex() {
    return callInUIThread(new Callable<Integer>() { public Integer call() throws Exception {
      return _webView.getController().historyIndex(_webView);
    }}, -1);
  }

  /**
   * force is passed to the controller as given.
   */
  public void historyClear_(final int force) {
    runInUIThread(new Runnable() { public void run() {
      _webView.getController().clearHistory(force, _webView);
    }});
  }

  /**
   * Any positive value turns the flag on; zero or a negative value turns it off. switchReusable_
   * uses the same rule.
   */
  public void switchRecyclable_(final int recyclable) {
    _webView.setRecylable(recyclable > 0);
  }
  
  public void switchReusable_(final int reusable) {
    _webView.setReusable(reusable > 0);
  }

  /**
   * Returns 1 when existuserid finds an entry for the id, and 0 otherwise or when the call fails.
   */
  public int isFriend_(final int userId) {
    return callInUIThread(new Callable<Integer>() {
      public Integer call() throws Exception {
      return EntryActivity.papaya.existuserid(userId) != null ? 1 : 0;
    }}, 0);
  }
  
  /**
   * Builds a flat array that alternates id and name, so two entries give [12,"ann",40,"bo"].
   * Entries without a name are skipped. With a positive onlyOnline, only entries whose state is
   * nonzero are kept. papaya.all is copied first, so the loop walks a snapshot.
   */
  public String listFriends_(final int onlyOnline) {
    return callInUIThread(new Callable<String>() {
      public String call() throws Exception {
        JSONArray b = new JSONArray();
        ArrayList<vCard> friends = new ArrayList<vCard>(EntryActivity.papaya.all);
        for (int i=0;i<friends.size();i++) {
          vCard v = friends.get(i);
          if (v.getname() != null) {
            if (onlyOnline > 0) {
              if (v.state != 0) {
                b.put(v.getuserid());
                b.put(v.getname());
              }
            } else {
              b.put(v.getuserid());
              b.put(v.getname());
            }
          }
        }
        return b.length() == 0 ? "[]" : b.toString();
      }
    }, "[]");
  }
 
  /**
   * Returns 1 when this web view is the one the controller currently reports through webView(),
   * and 0 otherwise.
   */
  public int isVisible() {
    return _webView != null && _webView == _webView.getController().webView() ? 1 : 0; 
  }
  
  /**
   * type selects the alert's icon, and a new dialog is built on each call.
   */
  public void info_type_(final String text, final int type) {
    runInUIThread(new Runnable() { public void run() {
      PPYWebAlertDialog dlg = new PPYWebAlertDialog(_webView.getActivity());
      dlg.setIcon(type);
      dlg.setText(text);
      dlg.show();
    }});
  }
  
  /**
   * When there is no web activity, the callable throws and the call ends with "".
   */
  public String tabName() { 
    return callInUIThread(new Callable<String>() { public String call() throws Exception {
      return getWebActivity().getTabName();
    }}, "");
  }
  
  public int isDebug() {
    return 0;
  }
  
  /////////////////
  // Horibar delegate
  public void barButtonClicked(PPYHorizontalBar bar, int index, final JSONObject ctx) {
    // A non-empty action string in the button's JSON is run as script. Otherwise the page's
    // onHoribarTapped receives the bar id and button index, as in onHoribarTapped('tabs', 2).
    String action = WebUtils.getJsonString(ctx, "action");
    if (action != null && action.length() > 0) {
      _webView.callJS(action);
    } else {
      _webView.callJSFunc("onHoribarTapped('%s', %d)", bar.getViewId(), index); 
    }
  }
  
  /**
   * Runs the callable through the handler and substitutes defaultValue both for a null result and
   * for any exception, which is printed. The getters that use it therefore hand the script the
   * default instead of null or an error.
   */
  private static <T> T callInUIThread(Callable<T> c, T defaultValue) {
    T t;
    try {
      t = ViewUtils.getHandler().callInHandlerThread(c, defaultValue);
      if (t == null) {
        t = defaultValue;
      }
    } catch (Exception e) {
      e.printStackTrace();
      t = defaultValue;
    }
    return t;
  }
  
  /**
   * Exceptions from handing the runnable to the handler are printed instead of being thrown to the
   * caller.
   */
  private static void runInUIThread(Runnable r) {
    try {
      ViewUtils.getHandler().runInHandlerThread(r);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Scope 0 yields null with a warning. Scope 1 databases live in this script and are closed by
   * clearSessionState. Scope 2 belongs to the web view's controller and is null without one. Every
   * other scope, negatives included, goes to the shared PPYWebDatabaseManager.
   */
  protected PPYDatabase openDatabase(final String dbId, final int scope) {
    PPYDatabase db = null;
    switch (scope) {
    case 0: // undefined scope
      LogUtils.w("Never use Scope_Undefined");
      break;
    case 1: // in-memory database kept by this script
      db = _databases.get(dbId);
      if (db == null) {
        db = PPYDatabase.openMemoryDatabase();
        db.setDbId(dbId);
        db.setScope(scope);
        _databases.put(dbId, db);
      }
      break;
    case 2: // database of the web view controller
      if (_webView != null && _webView.getController() != null) {
        db = _webView.getController().openDatabase(dbId);
      }
      break;
    // other scopes come from the web database manager
    default:
      db = PPYWebDatabaseManager.getInstance().openDatabase(dbId, scope);
      break;
    }
    return db;
  }

  // if viewId starts with ___, it is added to other domain's webview or app
  private void addView(int type, String viewId, Object o) {
    // An id such as "___cfoo" goes to the controller's UI helper and "___afoo" to the app's. The
    // id is recorded in _otherViewIdSet so clearSessionState can remove the view later. The bare
    // id "___" is logged as invalid, and ids without the prefix go to this script's own helper.
    if (viewId.startsWith("___")) {
      if (viewId.length() > 3) {
        _otherViewIdSet.add(viewId);
        char c = viewId.charAt(3);
        if (c == 'c') { // other's webview
          _webView.getController().getUiHelper().addView(type, viewId, o);
        } else if (c == 'a') { // app
          EntryActivity.instance.getUIHelper().addView(type, viewId, o);
        }
      } else {
        LogUtils.e("invalid ___ viewId %s", viewId);
      }
    } else {
      _uiHelper.addView(type, viewId, o);
    }
  }
  
  /**
   * Uses the same routing as addView, except that type 10 with an unprefixed id means this web
   * view. A bare "___" returns null without a log, and a fourth character other than c or a is
   * logged and yields null.
   */
  private Object findView(int type, String viewId) {
    Object ret = null;
    if (viewId.startsWith("___")) {
      if (viewId.length() > 3) {
        char c = viewId.charAt(3);
        if (c == 'c') { // other's webview
          ret = _webView.getController().getUiHelper().findView(type, viewId);
        } else if (c == 'a') { // app
          ret = EntryActivity.instance.getUIHelper().findView(type, viewId);
        } else {
          LogUtils.e("invalid ___ viewId %s", viewId);
        }
      } 
    } else {
      if (type == 10) { // the web view itself
        ret = _webView;
      } else {
        ret = _uiHelper.findView(type, viewId);
      }
    }
    return ret;
  }
  
  /**
   * Mirrors findView's routing. Removing a prefixed view leaves its id in _otherViewIdSet.
   */
  private void removeView(int type, String viewId) {
    if (viewId.startsWith("___")) {
      if (viewId.length() > 3) {
        char c = viewId.charAt(3);
        if (c == 'c') { // other's webview
          _webView.getController().getUiHelper().removeView(type, viewId);
        } else if (c == 'a') { // app
          EntryActivity.instance.getUIHelper().removeView(type, viewId);
        } else {
          LogUtils.e("invalid ___ viewId %s", viewId);
        }
      } 
    } else {
      _uiHelper.removeView(type, viewId);
    }
  }
  
  /**
   * 0 maps to the web view itself, and 1 through 6 all map to its parent. A parent that is not a
   * ViewGroup throws ClassCastException, which is printed and gives null; any other number also
   * gives null.
   */
  private ViewGroup findParent(int type) {
    ViewGroup ret = null;
    try {
      switch (type) {
        case 0:
          ret = _webView;
        break;
        
        case 1:
          ret = (ViewGroup ) _webView.getParent();
          break;
          
        case 2:
          ret = (ViewGroup ) _webView.getParent();
          break;
          
        case 3:
          ret = (ViewGroup ) _webView.getParent();
          break;
  
        case 4:
          ret = (ViewGroup ) _webView.getParent();
          break;
  
        case 5:
          ret = (ViewGroup ) _webView.getParent();
          break;
          
        case 6:
          ret = (ViewGroup ) _webView.getParent();
          break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret;
  } 

  /**
   * Forwards only to this script's own helper, so views placed in other helpers keep their
   * visibility.
   */
  public void updateViewsVisibility(int visibility) {
    _uiHelper.updateViewsVisibility(visibility);
  }
  
  /**
   * Runs the teardown before dropping the web view reference, because clearSessionState still
   * needs the web view and its controller.
   */
  public void close() {
    clearSessionState();
    _webView = null;
  }

}
