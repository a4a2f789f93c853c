/*
 * A WebView that loads app pages in one of two modes, fixed when setupHooks runs. With a
 * WebViewController passed to the constructor, it exposes a WebScriptBase to JavaScript as
 * "Papaya" and loads through loadPapayaURL: a PageRequest fetches the page, an HtmlProcess on the
 * HtmlProcessPool rewrites it, and onConverted shows it. Otherwise it exposes a PPYWebScript and
 * loads through loadPapayaUri, where a PPYUrlRequest goes through the PapayaWebCache and
 * connectionFinished rewrites and shows the response. In both modes, content is shown with
 * loadDataWithBaseURL using the current page address as base, and page events reach a weakly held
 * Delegate. close sets a flag so that content arriving afterwards is not loaded and queued script
 * calls are dropped.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.db.PPYWebPageManager;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class PPYWebView extends WebView implements PapayaUrlConnection.Delegate,
    PageRequestDelegate, HtmlProcessPool.HtmlProcessDelegate {
  /**
   * Receives page events. The view holds it only weakly, so the owner must keep its own reference
   * or the events stop arriving.
   */
  public static interface Delegate {
    void onWebLoaded(PPYWebView view);
    void onPageStarted(PPYWebView view, String url, Bitmap favicon);
    void onPageFinished(PPYWebView view, String url);
    boolean shouldOverrideUrlLoading(PPYWebView view, String url);
    void onReceivedError(PPYWebView view, int errorCode, String description,
        String failingUrl);
  }

  /**
   * Forwards WebView events to the delegate of the PPYWebView it is installed on; the casts assume
   * it is only installed on a PPYWebView. Without a delegate, URL loading is not overridden.
   */
  public final static class MyWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      PPYWebView webView = (PPYWebView) view;
      Delegate delegate = webView.getDelegate();
      if (delegate != null) {
        return delegate.shouldOverrideUrlLoading(webView, url);
      }
      return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      PPYWebView webView = (PPYWebView) view;
      Delegate delegate = webView.getDelegate();
      if (delegate != null) {
        delegate.onPageStarted(webView, url, favicon);
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      PPYWebView webView = (PPYWebView) view;
      Delegate delegate = webView.getDelegate();
      // Elapsed time counts from _startTime, which the loaders set just before handing content to
      // the WebView, so the figure only reflects load time after one of them has run.
      LogUtils.d("onPageFinished, time %dms, url %s", System.currentTimeMillis() - webView.getStartTime(), url);
      if (delegate != null) {
        delegate.onPageFinished(webView, url);
      }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
        String description, String failingUrl) {
      PPYWebView webView = (PPYWebView) view;
      Delegate delegate = webView.getDelegate();
      if (delegate != null) {
        delegate.onReceivedError(webView, errorCode, description, failingUrl);
      }
    }
  }

  private final static class MyPictureListener implements PictureListener {
    @Override
    public void onNewPicture(WebView view, Picture picture) {
    }
  }

  private final static class MyDownloadListener implements DownloadListener {
    @Override
    public void onDownloadStart(String url, String userAgent,
        String contentDisposition, String mimetype, long contentLength) {
    }
  }


  private final static class MyWebChromeClient extends WebChromeClient {
  }

  /**
   * Address of the page in PPYWebScript mode. It is the base for newURI and the base URL passed to
   * loadDataWithBaseURL.
   */
  private URI _papayaURI;
  private long _startTime;
  private String _defaultTitle;
  private PPYWebHistory _history;
  private PPYWebScript _papayaScript;
  private JSONObject _papayaTitleJson;
  private MyWebViewClient _webViewClient = new MyWebViewClient();

  /**
   * Weak, so this view does not keep its delegate alive. getDelegate returns null once the
   * delegate is collected or after setDelegate(null).
   */
  private WeakReference<Delegate> _delegateRef;
  private WeakReference<PapayaWebActivity>_webActivityRef;
  private PPYWebViewController _controller;

  /**
   * The network request in flight for loadPapayaUri. connectionFailed ignores callbacks for any
   * other request.
   */
  private PPYUrlRequest _contentRequest = null;
  /**
   * Pairs the thread waiting in updateTitleFromHTML with the thread calling exchangeTitle.
   */
  private Exchanger<String> _titleExchanger = new Exchanger<String>();

  /**
   * True when the current page was handed to the WebView as a string rather than loaded by
   * address.
   */
  private boolean _loadFromString = false;
  private boolean _requireSid = true;
  private boolean _closed = false;
  private boolean _reusable = true;
  private boolean _recylable = true;

  // members of the views that WebViewController shows: these views run a WebScriptBase and load
  // their pages through PageRequest
  private WebViewController _webController;
  private WebHistory _webHistory;
  private WebScriptBase _webScript;
  private URL _papayaURL;
  private PageRequest _pageRequest;
  private HtmlProcess _htmlProcess;
  private String _pageName;
  private boolean _globalReusable = false;
  private boolean _menuEnabled = true;

  public PPYWebView(Context context) {
    super(context);
    setupHooks();
  }

  public PPYWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupHooks();
  }

  public PPYWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setupHooks();
  }

  /**
   * This is the only constructor that sets _webController before setupHooks, and so the only one
   * that selects the WebScriptBase mode.
   */
  public PPYWebView(Context context, WebViewController controller) {
    super(context);
    _webController = controller;
    setupHooks();
  }

  /**
   * Prefers the PPYWebViewController's activity, then the WebViewController's owner. The final
   * cast throws ClassCastException if the view was created with a context that is not an Activity.
   */
  public Activity getActivity() {
    if (_controller != null) { return _controller.getActivityContext(); }
    if (_webController != null) { return _webController.getOwnerActivity(); }
    return (Activity)this.getContext();
  }

  public Activity getOwnerActivity() {
    return getActivity();
  }

  public PPYWebViewController getController() {
    return _controller;
  }

  public void setController(PPYWebViewController controller) {
    this._controller = controller;
  }

  public WebViewController getWebController() {
    return _webController;
  }

  /**
   * Setting the controller after construction does not change the script installed by setupHooks.
   */
  public void setWebController(WebViewController controller) {
    this._webController = controller;
  }

  public void setupHooks() {
    setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
    _defaultTitle = getContext().getString(RR.string("web_default_title"));

    setBackgroundColor(Color.TRANSPARENT);
    
    WebSettings settings = getSettings();
    // LOAD_NO_CACHE makes the WebView skip its own HTTP cache; the loaders in this class go
    // through PapayaWebCache and the page database instead.
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setJavaScriptEnabled(true);
    settings.setLightTouchEnabled(true);
    settings.setSaveFormData(false);
    settings.setSavePassword(false);
    settings.setLoadsImagesAutomatically(true);
    
    setDownloadListener(new MyDownloadListener());
    setPictureListener(new MyPictureListener());
    setWebChromeClient(new MyWebChromeClient());
    setWebViewClient(_webViewClient);
    
    // Both script types are registered under the name "Papaya", which callJS snippets such as
    // window.Papaya.updateTitle_ rely on.
    if (_webController != null) {
      _webScript = WebScriptBase.newWebScript(this);
      addJavascriptInterface(_webScript, "Papaya");
    } else {
      _papayaScript = new PPYWebScript(this);
      addJavascriptInterface(this._papayaScript, "Papaya");
    }
  }

  public MyWebViewClient getMyWebViewClient() {
    return _webViewClient;
  }

  public boolean isRequireSid() {
    return this._requireSid;
  }
  
  public void setRequireSid(boolean _requireSid) {
    this._requireSid = _requireSid;
  }

  /**
   * _closed is set first so that queued callJS runnables and late content callbacks see it. The
   * page request and the HTML process lose their delegate, so their results are dropped. Any
   * exception during this teardown is printed, and destroy still runs; the WebView cannot be used
   * after that.
   */
  public void close() {
    _closed = true;
    try {
      if (_pageRequest != null) {
        _pageRequest.setDelegate(null);
        _pageRequest = null;
      }
      if (_htmlProcess != null) {
        _htmlProcess.setDelegate(null);
        _htmlProcess = null;
      }
      if (_webScript != null) {
        _webScript.close();
      } else {
        this._papayaScript.close();
      }
      this.setDelegate(null);
      this.stopLoading();
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    this.destroy();
  }

  public String getDefaultTitle() {
    return _defaultTitle;
  }

  public void setDefaultTitle(String title) {
    this._defaultTitle = title;
  }

  public URI getPapayaURI() {
    return _papayaURI;
  }

  /**
   * Keeps the PPYWebHistory entry, when one is set, in step with the current address.
   */
  public void setPapayaURI(URI uri) {
    this._papayaURI = uri;
    if (_history != null)
      _history.setUri(uri);
  }

  public URL getPapayaURL() {
    return _papayaURL;
  }

  /**
   * Keeps the WebHistory entry, when one is set, in step with the current address.
   */
  public void setPapayaURL(URL url) {
    this._papayaURL = url;
    if (_webHistory != null)
      _webHistory.setURL(url);
  }

  public String getPageName() {
    return _pageName;
  }
  
  public void setDelegate(Delegate delegate) {
    _delegateRef = new WeakReference<Delegate>(delegate);
  }

  public Delegate getDelegate() {
    return (_delegateRef != null) ? _delegateRef.get() : null;
  }

  public boolean isLoadFromString() {
    return _loadFromString;
  }

  public void setLoadFromString(boolean papayaLoad) {
    this._loadFromString = papayaLoad;
  }

  public PPYWebScript getPapayaScript() {
    return _papayaScript;
  }

  public void setPapayaScript(PPYWebScript papayaScript) {
    this._papayaScript = papayaScript;
  }

  public WebScriptBase getWebScript() {
    return _webScript;
  }

  /**
   * In PPYWebScript mode, after sending the script this thread blocks for up to 2 seconds waiting
   * for a matching exchangeTitle call. On timeout or interruption, the exception is printed and
   * the history title stays unchanged.
   */
  public void updateTitleFromHTML() {
    callJS("window.Papaya.updateTitle_(document.title)");
    if (_webScript != null) {
      // WebScriptBase.updateTitle_ sets the history title itself
      return;
    }
    try {
      // Offers null and takes the title supplied by exchangeTitle.
      String title = _titleExchanger.exchange(null, 2, TimeUnit.SECONDS);
      _history.setTitle(title);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Blocks for up to 2 seconds until a thread is waiting in updateTitleFromHTML. With no waiter,
   * the title is dropped after the timeout.
   */
  public void exchangeTitle(String title) {
    try {
      _titleExchanger.exchange(title, 2, TimeUnit.SECONDS);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public boolean isClosed() {
    return _closed;
  }

  public void setClosed(boolean closed) {
    this._closed = closed;
  }

  public boolean isReusable() {
    return _reusable;
  }

  public void setReusable(boolean reusable) {
    this._reusable = reusable;
  }
  
  public boolean isRecylable() {
    return _recylable;
  }

  public void setRecylable(boolean recylable) {
    this._recylable = recylable;
  }

  public boolean isGlobalReusable() {
    return _globalReusable;
  }

  public void setGlobalReusable(boolean globalReusable) {
    this._globalReusable = globalReusable;
  }

  public void setMenuEnabled(boolean menuEnabled) {
    this._menuEnabled = menuEnabled;
  }

  public PPYWebHistory getHistory() {
    return _history;
  }

  public void setHistory(PPYWebHistory history) {
    this._history = history;
  }

  public WebHistory getWebHistory() {
    return _webHistory;
  }

  public void setWebHistory(WebHistory history) {
    this._webHistory = history;
  }
  
  @Override
  public void setVisibility(int visibility) {
    // Also forwards the visibility to the objects the script has registered. When made visible,
    // the view reattaches itself to the controller's content view if it has a different parent or
    // none.
    super.setVisibility(visibility);
    if (_webScript != null) {
      _webScript.updateViewsVisibility(visibility);
    } else {
      _papayaScript.updateViewsVisibility(visibility);
    }
    if (visibility == View.VISIBLE) {
      // The PPYWebViewController takes precedence over the WebViewController when both are set.
      ViewGroup contentView = _controller != null ? _controller.getContentView()
          : _webController != null ? _webController.getWebContentView() : null;
      if (contentView == null) {
        LogUtils.w("contorller is null, parent %s", getParent());
      } else if (getParent() != contentView) {
        LogUtils.w("inconsistent parent views, %s, %s", getParent(), contentView);
        ViewUtils.addView(contentView, this, true);
      }
    }
  }

  /**
   * Runs the script by loading a javascript: URL, and does nothing once closed. Off the main
   * thread, the call is handed to ViewUtils.runInHandlerThread, and the closed flag is checked
   * again when it runs because close may be called in between.
   */
  public void callJS(final String js) {
    if (!_closed) {
      if (ViewUtils.isMainThread()) {
        LogUtils.d("calljs %s", js);
        loadUrl("javascript:" + js);
      } else {
        ViewUtils.runInHandlerThread(new Runnable() { public void run() {
          if (!_closed) {
            LogUtils.d("calljs %s", js);
            loadUrl("javascript:" + js);
          }
        }});
      }
    }
  }

  public void callJSFunc(String format, Object... args) {
    callJS(LangUtils.format(format, args));
  }

  /**
   * Guards the call so that a page which has not defined vars raises no script error. For example,
   * "foo" and "foo.bar()" give if (typeof foo != 'undefined') foo.bar();
   */
  public void noWarnCallJS(String vars, String js) {
    callJS(LangUtils.format("if (typeof %s != 'undefined') %s;", vars, js));
  }

  public void openUriString(String uriString) {
    loadUrl(uriString);
  }
  
  /**
   * Empty input gives null. With a current page address, the string is resolved against it by
   * WebUtils.createURI. Otherwise a string containing "://" is taken as absolute, and anything
   * else is prefixed with PapayaConfig.DEFAULT_WEB_HOST.
   */
  public URI newURI(String s) {
    if (LangUtils.isEmpty(s)) {
      return null;
    } else if (_papayaURI != null) {
      return WebUtils.createURI(s, _papayaURI);
    } else if (s.contains("://")) {
      return WebUtils.createURI(s, null);
    } else {
      return WebUtils.createURI(PapayaConfig.DEFAULT_WEB_HOST + s, null);
    }
  }

  /**
   * The query of a page request as the JSON that the page reads back through requestQuery():
   * each parameter, plus __page__, __current__ and __anchor__ (the fragment, which the query of a
   * URI or URL leaves out).
   */
  private static JSONObject requestJson(String path, String qry, String anchor) throws JSONException {
        // The anchor is appended after a "#" so that the loop below finds it in the last pair.
        // Example: path "/p", query "a=1&b=x%20y" and anchor "top" give the pairs "a=1" and
        // "b=x%20y#top". The second pair has "=" at 1 and "#" at 7, so it yields __anchor__ "top"
        // and b "x y", and __current__ is "/p?a=1&b=x%20y#top".
        if (anchor != null) {
          qry = (qry == null ? "" : qry) + "#" + anchor;
        }
        JSONObject json = new JSONObject();
        if (!LangUtils.isEmpty(qry)) {
          String pairs[] = qry.split("&");
          for (int i = 0; i < pairs.length; i++) {
            String pair = pairs[i];
            int idx = pair.indexOf("=");
            int wIdx = pair.indexOf("#");
            if (wIdx != -1) {
              json.put("__anchor__", pair.substring(wIdx + 1));
            }
            // A pair is used only when its "=" comes before any "#". Pairs with an empty key or
            // value are skipped, and values are URL-decoded.
            if (idx != -1 && (wIdx == -1 || idx < wIdx)) {
              String key = pair.substring(0, idx);
              String value;
              if (wIdx == -1) {
                value = pair.substring(idx + 1);
              } else {
                value = pair.substring(idx + 1, wIdx);
              }
              if (!LangUtils.isEmpty(key) && !LangUtils.isEmpty(value)) {
                json.put(key, Uri.decode(value));
              }
            }
          }
          // With only an anchor, qry is "#top", so __current__ becomes "/p?#top".
          json.put("__current__", path + "?" + qry);
        } else {
          json.put("__current__", path);
        }
        json.put("__page__", path);
        return json;
  }

  /**
   * Loads a page in PPYWebScript mode. Any earlier request is withdrawn from the cache and
   * detached, so its response cannot replace this page. The old page gets webdestroyed(), and both
   * reuse flags are reset to true. The page comes from the local page database when that is
   * enabled and has it; otherwise a PapayaWebCache request is made, and its result arrives in
   * connectionFinished or connectionFailed.
   */
  public void loadPapayaUri(final URI uri) {
    PapayaWebCache cache = EntryActivity.instance.getWebCache();
    if (_contentRequest != null) {
      cache.removeRequest(_contentRequest);
      _contentRequest.setDelegate(null);
      _contentRequest = null;
    }
    callJS("webdestroyed();");
    _papayaScript.setRequestJson(null);
    _reusable = true;
    _recylable = true;
    
    String contents = null;
    String path = uri.getPath();
    try {
      if (!LangUtils.isEmpty(path)) {
        _papayaScript.setRequestJson(requestJson(path, uri.getQuery(), uri.getFragment()).toString());

        if (PapayaConfig.ENABLE_LOCAL_PAGE_DB) {
          // Example: path "/m/static_home.html" gives beginIdx 2 and page "static_home.html". A
          // miss only logs a warning and falls through to the network.
          int beginIdx = path.indexOf("/static_");
          if (beginIdx != -1) {
            String page = path.substring(beginIdx + 1);
            contents = PPYWebPageManager.getInstance().newPageContent(page);
            if (contents == null) {
              LogUtils.w("not found in page database: %s", page);
            }
          }
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    
    if (contents != null) {
      // Local pages are shown at once; fireStartLoad is called only on the network path.
      loadPapayaString(contents, WebUtils.rewriteURI(uri), true);
    } else {
      _contentRequest = new PPYUrlRequest(WebUtils.rewriteURI(uri), false);
      _contentRequest.setDelegate(this);
      _contentRequest.setRequireSid(this.isRequireSid());
      if (isRequireSid()) {
        _contentRequest.setConnectionType(1);
      } else {
        _contentRequest.setConnectionType(0);
      }
      LogUtils.d(_contentRequest.toString());
      cache.insertRequest(_contentRequest);
      
      // Cleared here because the page is not a string until connectionFinished sets the flag
      // again.
      _loadFromString = false;
      fireStartLoad(uri);
    }
  }

  /**
   * Empty input gives null. Otherwise the string is resolved against the current page address when
   * there is one.
   */
  public URL newURL(String s) {
    if (LangUtils.isEmpty(s)) {
      return null;
    } else if (_papayaURL != null) {
      return WebUtils.createURL(s, _papayaURL);
    } else {
      return WebUtils.createURL(s);
    }
  }

  /**
   * Loads a page of the WebViewController stack: the page comes from a PageRequest (page
   * database or server), its cache references are rewritten on the HtmlProcessPool, and the
   * result is shown as a string with the page url as base.
   */
  public void loadPapayaURL(final URL url) {
    if (_pageRequest != null) {
      _pageRequest.setDelegate(null);
      _pageRequest = null;
    }
    if (_htmlProcess != null) {
      _htmlProcess.setDelegate(null);
      _htmlProcess = null;
    }
    callJS("webdestroyed();");
    _webScript.setRequestJson(null);
    _reusable = true;
    _recylable = true;
    // Also resets the global reuse flag and the page name, which onPageContentLoaded sets again
    // from the response.
    _globalReusable = false;
    _pageName = null;
    try {
      String path = url.getPath();
      if (!LangUtils.isEmpty(path)) {
        _webScript.setRequestJson(requestJson(path, url.getQuery(), url.getRef()).toString());
      }
    } catch (JSONException e) {
      LogUtils.w(e, "Failed to parse the query of %s", url);
    }
    // Set before the request so that newURL and the history already use the new address while the
    // page loads.
    setPapayaURL(url);
    _loadFromString = false;
    _pageRequest = new PageRequest(url, isRequireSid());
    _pageRequest.setDelegate(this);
    Delegate delegate = getDelegate();
    if (delegate != null) {
      delegate.onPageStarted(this, url.toString(), null);
    }
    _pageRequest.start();
  }

  @Override
  public void onPageContentLoaded(PageRequest request) {
    // Responses from a superseded request, or ones arriving after close, are dropped.
    if (request != _pageRequest || isClosed()) {
      return;
    }
    _pageRequest = null;
    _pageName = request.getPageName();
    // A redirect target becomes the page address, so it is the base that onConverted loads
    // against.
    URL url = request.getRedirectUrl() != null ? request.getRedirectUrl() : request.getUrl();
    setPapayaURL(url);
    _loadFromString = true;
    _startTime = System.currentTimeMillis();
    _htmlProcess = new HtmlProcess(request.getPageContent(), url, _requireSid, this);
    // The rewritten page comes back through onConverted.
    HtmlProcessPool.getInstance().insert(_htmlProcess);
  }

  @Override
  public void onPageContentLoadFailed(PageRequest request) {
    // Reported as ERROR_UNKNOWN with no description and with the requested address, not a
    // redirected one.
    if (request == _pageRequest) {
      _pageRequest = null;
      Delegate delegate = getDelegate();
      if (delegate != null) {
        delegate.onReceivedError(this, WebViewClient.ERROR_UNKNOWN, null, request.getUrl().toString());
      }
    }
  }

  @Override
  public void onConverted(final String page) {
    // The load is handed to ViewUtils.runInHandlerThread. The runnable uses _papayaURL as it
    // stands when it runs, and skips the load if the view has been closed or has no address.
    ViewUtils.runInHandlerThread(new Runnable() { public void run() {
      _htmlProcess = null;
      if (!_closed && _papayaURL != null) {
        LogUtils.v("load from string %s", _papayaURL);
        loadDataWithBaseURL(_papayaURL.toString(), page, "text/html", "UTF-8", null);
      }
    }});
  }

  /**
   * Shows contents directly, with uri as both the base URL and the current address. With
   * absolutePath, the markup is first rewritten by the cache's createLocalRefHtml using the sid
   * requirement.
   */
  public void loadPapayaString(String contents, URI uri, boolean absolutePath) {
    PapayaWebCache cache = EntryActivity.instance.getWebCache();
    this._loadFromString = true;
    this._papayaURI = uri;

    if (absolutePath) {
      contents = cache.createLocalRefHtml(contents, uri, true, this._requireSid);
    }

    LogUtils.d("load from string %s, %d", uri, contents.length());
    loadDataWithBaseURL(uri.toString(), contents, "text/html", "UTF-8", null);
  }

  public void changeOrientation(int orientation) {
    callJS("changeorientation(" + orientation + ")");
  }

  @SuppressWarnings("deprecation")
  public int getOrientation() {
    return ViewUtils.getOrientation(getActivity());
  }

  public void fireStartLoad(URI uri) {
    Delegate delegate = getDelegate();
    if (delegate != null) {
      delegate.onPageStarted(this, uri.toString(), null);
    }
  }

  public void fireLoadError(URI uri, int httpCode, String errorDescr) {
    Delegate delegate = getDelegate();
    if (delegate != null) {
      delegate.onReceivedError(this, httpCode, errorDescr, uri.toString());
    }
  }

  public long getStartTime() {
    return _startTime;
  }

  public void setStartTime(long startTime) {
    this._startTime = startTime;
  }
  
  @Override
  public void connectionFailed(PapayaUrlConnection connection, int errorCode) {
    // Only the current request clears _contentRequest and reports the error with its address and
    // code; callbacks for other connections are only logged.
    if (connection.getRequest() == _contentRequest) {
      _contentRequest = null;
      
      fireLoadError(connection.getRequest().getUri(), errorCode, null);
    } else {
      LogUtils.d("strange connection callback, connection: " + connection + ", request: " + _contentRequest);
    }
  }

  @Override
  public void connectionFinished(PapayaUrlConnection connection) {
    // Unlike connectionFailed, this does not compare the connection's request with
    // _contentRequest, so any finished connection delivered while the view is open replaces the
    // page.
    if (!isClosed()) {
      PapayaWebCache cache = EntryActivity.instance.getWebCache();
      String contents = IOUtils.decodeData(connection.getData(), "UTF-8");      
      _contentRequest = null;
      _loadFromString = true;
      
      // The redirect target, when present, becomes the address and base URL, so relative links
      // resolve against where the content came from.
      URI responseUri = connection.getRedirectUri();
      if (responseUri != null) {
        this._papayaURI = responseUri;
      } else {
        this._papayaURI = connection.getRequest().getUri();
      }
      LogUtils.v("load from string %s", _papayaURI);
      this._startTime = System.currentTimeMillis();
      // Rewritten with the same createLocalRefHtml call that loadPapayaString uses for absolute
      // paths.
      contents = cache.createLocalRefHtml(contents, _papayaURI, true, this._requireSid);

      loadDataWithBaseURL(_papayaURI.toString(), contents, "text/html", "UTF-8", null);      
    }
  }
}
