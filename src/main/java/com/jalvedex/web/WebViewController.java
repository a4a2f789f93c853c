package com.jalvedex.web;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.DurationTrackerBase;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.base.PotpConnectionDelegate;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.chat.ContactManagerWrapper;
import com.jalvedex.db.Database;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.location.LocationMonitor;
import com.jalvedex.location.PPYLocationListener;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.CountryCodeActivity;
import com.jalvedex.utils.DataStateMonitor;
import com.jalvedex.utils.DataStateProvider;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.AdWrapperViewBase;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.MaskLoadingView;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Several callers check getOwnerActivity for null before showing dialogs or starting activities,
 * so an owner may be absent.
 */
public class WebViewController extends WeakActivityContainer<Activity>
        implements PPYWebView.Delegate, PhotoHelper.Delegate, PicasaHelper.Delegate,
        PotpConnectionDelegate, DataStateMonitor, MainThreadCallback,
        LocationMonitor {
    /**
     * Created in initialize and cleared in close.
     */
    WebUIHelper uiHelper;
    protected PhotoHelper photoHelper;
    protected PicasaHelper picasaHelper;
    /**
     * Parsed form of initUrl; openURL compares it with the first URL it opens and tolerates it
     * being null.
     */
    protected URL initURL;
    protected String initUrl;
    /**
     * The last element is the top page, read by getTopWebView, callJS and updateActivityTitle. An
     * entry can hold no web view (an init entry, or one freed by forceFreeWebViews), and onResume
     * or slideback reopens it when it becomes the top.
     */
    protected LinkedList<WebHistory> histories = new LinkedList<WebHistory>();
    protected RelativeLayout contentLayout;
    protected FrameLayout webContentView;
    protected MaskLoadingView loadingView;
    /**
     * Set by onReceivedError and consumed and cleared by the retry button of the error dialog.
     */
    protected String failedUrl;
    protected Context ctx;
    /**
     * Set only by slide actions in handlePapayaUrl and kept across calls. In openURL, 5 and 6 keep
     * the previous page in history, while any other value frees it. A value of 7 makes openURL
     * open without reuse.
     */
    protected int pageAnimation = 0;
    /**
     * Selects the error dialog with a retry button in showLoadErrorInUIThread.
     */
    protected boolean supportReload = false;
    /**
     * Copied to each web view in configWebView, and gates the init page in openInitUrlIfPossible.
     */
    protected boolean requireSid = true;
    /**
     * Removed from its parent by webViewPostProcess when a page owned by this controller finishes.
     */
    AdWrapperViewBase adView = null;
    protected int pressmenucnt = 0;
    protected boolean pressmenu = false;
    /**
     * White means no override: openURL only recolors new web views when this differs from white.
     */
    int backgroundColor = Color.WHITE;

    /**
     * One in-memory database per papaya URL, created lazily by openDatabase and closed in close.
     */
    private HashMap<String, Database> databases = new HashMap<String, Database>();

    /**
     * Leaves every view null, so initialize must be called before any method that touches the
     * layouts.
     */
    public WebViewController() {
    }

    public WebViewController(@CheckForNull Context context, @CheckForNull String url) {
        initialize(context, url);
    }

    /**
     * Needs initialize first, since both layouts must exist. The stored color reaches pages opened
     * later through openURL, but web views already in history keep their color.
     */
    public void setBackgroundColor(int color) {
        webContentView.setBackgroundColor(color);
        contentLayout.setBackgroundColor(color);
        backgroundColor = color;
    }

    /**
     * contentLayout must exist before setupViews adds children to it. The three registrations at
     * the end (WebViewManager, connection delegate, SELF_CARD monitor) are the ones close undoes.
     */
    public void initialize(@CheckForNull Context context, @CheckForNull String url) {
        ctx = context;
        // A non-Activity context sets no owner, so dialogs and activity starts are then skipped
        // where the owner is checked.
        if (ctx instanceof Activity)
            setOwnerActivity((Activity) ctx);
        contentLayout = new RelativeLayout(context);
        contentLayout.setBackgroundColor(Color.WHITE);
        this.initUrl = url;
        this.initURL = WebUtils.createURL(initUrl);
        setupViews();
        this.uiHelper = new WebUIHelper();
        WebViewManager.getInstance().onControllerCreated(this);
        if (null != Papaya.papaya) {
            Papaya.papaya.addConnectionDelegate(this);
        }
        Session.SELF_CARD.registerMonitor(this);
    }

    /**
     * The web container is added before the mask, so in the RelativeLayout the mask draws above
     * the pages when visible.
     */
    protected void setupViews() {
        photoHelper = new PhotoHelper(ctx);
        photoHelper.setDelegate(this);
        picasaHelper = new PicasaHelper(ctx);
        picasaHelper.setDelegate(this);
        webContentView = new FrameLayout(ctx);
        RelativeLayout.LayoutParams lp;
        lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        contentLayout.addView(webContentView, lp);
        // Starts hidden; showLoading and hideLoading toggle it from any thread.
        loadingView = new MaskLoadingView(ctx, 1, 0);
        loadingView.setVisibility(View.GONE);
        lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        contentLayout.addView(loadingView, lp);
    }

    @CheckForNull
    public PPYWebView getTopWebView() {
        // Returns null when no history exists; otherwise returns the last entry's view, which may
        // itself be null if that entry was freed.
        return histories.isEmpty()? null: histories.getLast().getWebView();
    }

    public WebUIHelper getUIHelper() {
        return uiHelper;
    }

    public Context getContext() {
        return ctx;
    }

    public boolean isSupportReload() {
        return supportReload;
    }

    public void setSupportReload(boolean supportReload) {
        this.supportReload = supportReload;
    }

    public boolean isRequireSid() {
        return requireSid;
    }

    public void setRequireSid(boolean requireSid) {
        this.requireSid = requireSid;
    }

    /**
     * Returns the live list, so changes made by callers alter the controller's navigation state.
     */
    public LinkedList<WebHistory> getHistories() {
        return histories;
    }

    public RelativeLayout getContentLayout() {
        return contentLayout;
    }

    public ViewGroup getWebContentView() {
        return webContentView;
    }

    public void openUrl(@CheckForNull String urlString) {
        openUrl(urlString, null);
    }

    /**
     * Empty input is only logged. Otherwise the URL is routed as if clicked from no page, so
     * baseUrl, or DEFAULT_WEB_URL when that is null, resolves relative links, and non-papaya links
     * become "slideno" opens.
     */
    public void openUrl(@CheckForNull String urlString, URL baseUrl) {
        if (LangUtils.isEmpty(urlString)) {
            LogUtils.i("skip null url in openUrl");
        } else {
            shouldOverrideUrlLoading(null, urlString, baseUrl);
        }
    }

    /**
     * A null URL does nothing. reuse is passed to WebHistory.openWebView, and handlePapayaUrl sets
     * it false only for refresh (pageAnimation 7).
     */
    protected void openURL(@CheckForNull URL theUrl, boolean reuse) {
        if (theUrl != null) {
            if (!histories.isEmpty()) {
                // New page and slideback animations hide the current top and keep it, so back can
                // return to it; every other animation frees the top and drops it, so the new page
                // replaces it.
                if (pageAnimation == 5 || pageAnimation == 6) {
                    histories.getLast().hideWebView();
                } else {
                    histories.getLast().freeWebView();
                    histories.removeLast();
                }
            } else if (initURL != null && !WebUtils.urlEquals(initURL, theUrl)) {
                WebHistory initHistory = new WebHistory(initURL, null);
                histories.addLast(initHistory);
            }
            WebHistory history = new WebHistory(theUrl, null);
            // Post-processing runs only when openWebView reports a new view; it sends
            // webappeared(false), because the page has not loaded yet.
            boolean created = history.openWebView(this, theUrl, reuse);
            histories.addLast(history);
            if (backgroundColor != Color.WHITE) {
                history.getWebView().setBackgroundColor(backgroundColor);
            }
            ViewUtils.addView(webContentView, history.getWebView(), true);
            updateActivityTitle(history.getWebView());
            if (created)
                webViewPostProcess(getTopWebView(), false);
        }
    }

    /**
     * Notifies the top page with webappeared(false), or reopens it if its view was freed while
     * paused. An empty history tries the init page instead. Any exception is logged and swallowed,
     * so the location listener may then not resume.
     */
    public void onResume() {
        try {
            if (!histories.isEmpty()) {
                WebHistory topHistory = histories.getLast();
                PPYWebView topWebView = topHistory.getWebView();
                if (topWebView != null) {
                    topWebView.noWarnCallJS("webappeared", "webappeared(false);");
                } else {
                    topHistory.openWebView(this, topHistory.getURL(), true);
                }
            } else {
                openInitUrlIfPossible();
            }
            PPYLocationListener.getInstance().resume(this);
        } catch (Exception e) {
            LogUtils.e(e, "Failed in onResume");
        }
    }

    /**
     * Sends webdisappeared to the top page and calls stopLocation(false), which is empty in this
     * class. Exceptions are logged and swallowed.
     */
    public void onPause() {
        try {
            if (!histories.isEmpty()) {
                WebHistory topHistory = histories.getLast();
                PPYWebView topWebView = topHistory.getWebView();
                if (topWebView != null) {
                    topWebView.noWarnCallJS("webdisappeared", "webdisappeared();");
                }
            }
            stopLocation(false);
        } catch (Exception e) {
            LogUtils.e(e, "Failed in onPause");
        }
    }

    /**
     * Returns true when the press was handled here. A "leftbtn" action in the top entry's title
     * context is run as JavaScript. Without one, a deeper stack slides back, and a single page
     * returns false so the caller handles back itself.
     */
    public boolean onBackClicked() {
        PPYWebView topWebView = getTopWebView();
        if (topWebView != null) {
            String action = WebUtils.getJsonString(WebUtils.getJsonObject(histories.getLast().getTitleCtx(), "leftbtn"), "action");
            if (LangUtils.isEmpty(action))
                if (histories.size() > 1) {
                    shouldOverrideUrlLoading(topWebView, "papaya://slideback");
                    return true;
                } else
                    return false;
            else {
                topWebView.callJS(action);
                return true;
            }
        }
        return false;
    }

    /**
     * Must run on the main thread. A null text keeps the mask's previous text; any failure is
     * logged as a warning.
     */
    protected void showLoadingInUIThread(@CheckForNull String text) {
        try {
            if (text != null) {
                loadingView.getLoadingView().getTextView().setText(text);
            }
            loadingView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            LogUtils.w("show loading e:%s", e.toString());
        }
    }

    public void showLoading() {
        showLoading(null);
    }

    /**
     * Runs directly on the main thread and otherwise posts to the handler, so it can be called
     * from any thread.
     */
    public void showLoading(@CheckForNull final String text) {
        if (ViewUtils.isMainThread())
            showLoadingInUIThread(text);
        else
            ViewUtils.runInHandlerThread(new Runnable() {
                public void run() {
                    showLoadingInUIThread(text);
                }
            });
    }

    public void hideLoading() {
        if (ViewUtils.isMainThread())
            hideLoadingInUIThread();
        else
            ViewUtils.runInHandlerThread(new Runnable() {
                public void run() {
                    hideLoadingInUIThread();
                }
            });
    }

    protected void hideLoadingInUIThread() {
        try {
            loadingView.setVisibility(View.GONE);
        } catch (Exception e) {
            LogUtils.e(e, "Failed to hide loadingView");
        }
    }

    /**
     * Does nothing without an owner activity.
     */
    protected void showLoadErrorInUIThread() {
        Activity act = getOwnerActivity();
        if (act == null)
            return;

        // The reload variant has a title and cannot be cancelled, so the user must choose close or
        // retry.
        if (supportReload)
            new CustomDialog.Builder(act).setTitle(RR.stringID("error")).setMessage(RR.stringID("fail_load_page")).setCancelable(false).setNegativeButton(RR.stringID("close"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setPositiveButton(RR.stringID("retry"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Retry resolves failedUrl against the top page's current URL and reloads that
                    // page. The stored URL is cleared even when no top page exists.
                    if (failedUrl != null) {
                        PPYWebView webView = getTopWebView();
                        if (webView != null) {
                            URL failedUrl2 = WebUtils.createURL(failedUrl, webView.getPapayaURL());
                            webView.loadPapayaURL(failedUrl2);
                        }
                        failedUrl = null;
                    }
                }
            }).show();
        else
            new CustomDialog.Builder(act).setMessage(RR.stringID("fail_load_page")).setNegativeButton(RR.stringID("close"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
    }

    /**
     * Always posts, even from the main thread, so the dialog appears after the current handler
     * work finishes.
     */
    protected void showLoadError() {
        ViewUtils.runInHandlerThread(new Runnable() {
            public void run() {
                showLoadErrorInUIThread();
            }
        });
    }

    /**
     * Stops location, hides the mask and removes the ad of the page's controller. A loaded page
     * gets webloaded() and then webappeared(true); otherwise only webappeared(false) is sent. A
     * page view is tracked when the page has a name.
     */
    protected void webViewPostProcess(@CheckForNull PPYWebView webview, boolean loaded) {
        stopLocation(true);
        hideLoading();
        if (webview != null) {
            WebViewController controller = webview.getWebController();
            if (controller != null)
                ViewUtils.removeFromSuperView(controller.adView);
            if (loaded) {
                webview.noWarnCallJS("webloaded", "webloaded()");
                webview.noWarnCallJS("webappeared", "webappeared(true)");
            } else
                webview.noWarnCallJS("webappeared", "webappeared(false)");
            if (webview.getPageName() != null) {
                GATrackWrapperBase.trackPageView(webview.getPageName());
            }
        }
    }

    /**
     * Null action and URL become empty strings, so the comparisons below never see null. webView
     * can be null when called through openUrl.
     */
    protected void handlePapayaUrl(@CheckForNull PPYWebView webView, @CheckForNull String action, @CheckForNull String param, @CheckForNull String papayaUrl, URL currentPageUri) {
        if (action == null)
            action = "";
        if (papayaUrl == null)
            papayaUrl = "";
        if (action.startsWith("slide")) {
            // Only slideback, or a slide action with a non-empty URL, updates pageAnimation. For
            // example, "slidetoleft" with no URL keeps the previous value. Names starting with
            // "slide" that match nothing fall back to 0.
            if ("slideback".equals(action) || !LangUtils.isEmpty(papayaUrl)) {
                pageAnimation = 0;
                if (action.equals("slidetoright")) {
                    pageAnimation = 1;
                } else if (action.equals("slidetoleft")) {
                    pageAnimation = 2;
                } else if (action.equals("slidetotop")) {
                    pageAnimation = 4;
                } else if (action.equals("slidetobottom")) {
                    pageAnimation = 3;
                } else if (action.equals("slidenewpage")) {
                    pageAnimation = 5;
                } else if (action.equals("slideback")) {
                    pageAnimation = 6;
                } else if (action.startsWith("sliderefresh")) {
                    pageAnimation = 7;
                } else if (action.startsWith("slideno"))
                    pageAnimation = 0;
            }
            // A request from a page that is not the top is turned into a new-page push (5) when it
            // asked for no animation or a refresh, and a slideback from it is dropped.
            if (webView != null && getTopWebView() != null && webView != getTopWebView()) {
                if (pageAnimation == 7 || pageAnimation == 0)
                    pageAnimation = 5;
                else if (pageAnimation == 6) {
                    LogUtils.w("Skip slide back request: %s, %s", webView, getTopWebView());
                    return;
                }
            }
            // Every value except slideback opens the URL resolved against the current page; only
            // refresh (7) opens without reuse.
            int oldPageAnimation = pageAnimation;
            if (pageAnimation != 6) {
                URL theUrl = WebUtils.createURL(papayaUrl, currentPageUri);
                openURL(theUrl, oldPageAnimation != 7);
            } else if (histories.size() > 1) {
                histories.getLast().freeWebView();
                histories.removeLast();
                WebHistory history = histories.getLast();
                boolean created = history.openWebView(this, null, true);
                ViewUtils.addView(webContentView, history.getWebView(), true);
                updateActivityTitle(history.getWebView());
                if (created)
                    webViewPostProcess(getTopWebView(), false);
            } else {
                LogUtils.w("incorrect history size %d", histories.size());
            }
        } else if ("ajax".equals(action)) {
            LogUtils.e("ajax is deprecated");
            PPYActivityManager.showInfo("ajax is deprecated");
        } else if ("changehp".equals(action)) {
            // Request codes 1 (camera) and 16 (gallery) identify the result when it returns to the
            // activity's onActivityResult.
            final Activity activity = getOwnerActivity();
            if (activity == null)
                return;

            new CustomDialog.Builder(activity).setTitle(RR.stringID("web_hp_title")).setItems(new CharSequence[]{Papaya.getString(RR.stringID("web_hp_camera")), Papaya.getString(RR.stringID("web_hp_pictures"))}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Activity activity = getOwnerActivity();
                    GATrackWrapperBase.trackEvent("client_photo", "upload_portrait_photo", (which == 0 ? "camera" : "picture"), 0);
                    if (which == 0)
                        ViewUtils.startCameraActivity(activity, 1);
                    else if (which == 1)
                        ViewUtils.startGalleryActivity(activity, 16);
                }
            }).show();
        } else if ("uploadphoto".equals(action)) {
            final Activity activity = getOwnerActivity();
            if (activity == null)
                return;

            // Uses request code 3 for the camera and code 4 for the image picker on external
            // storage.
            new CustomDialog.Builder(activity).setTitle(RR.stringID("web_up_photo_title")).setItems(new CharSequence[]{Papaya.getString(RR.stringID("web_up_photo_camera")), Papaya.getString(RR.stringID("web_up_photo_pictures"))}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Activity activity = getOwnerActivity();
                    if (activity == null)
                        return;
                    GATrackWrapperBase.trackEvent("client_photo", "upload_circle_photo", (which == 0 ? "camera" : "picture"), 0);
                    if (which == 0)
                        ViewUtils.startCameraActivity(activity, 3);
                    else if (which == 1) {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        activity.startActivityForResult(intent, 4);
                    }
                }
            }).show();
        } else if ("savetoalbum".equals(action)) {
            // A result of 1 or -1 is answered at once with photosaved(1 or 0, id), and any other
            // result sends nothing here. The id is escaped because it sits inside single quotes.
            int res = photoHelper.saveToPictures(papayaUrl, webView.getPapayaURL(), param);
            if (res == 1) {
                webView.callJS(LangUtils.format("photosaved(%d, '%s')", 1, escapeJsString(param)));
            } else if (res == -1) {
                webView.callJS(LangUtils.format("photosaved(%d, '%s')", 0, escapeJsString(param)));
            }
        } else if ("uploadtopicasa".equals(action)) {
            // Same pattern as savetoalbum, answering through picasaupload, which noWarnCallJS
            // calls.
            int res = picasaHelper.uploadToPicasa(papayaUrl, webView.getPapayaURL(), param);
            if (res == 1) {
                webView.noWarnCallJS("picasaupload", LangUtils.format("picasaupload(%d, '%s')", 1, escapeJsString(param)));
            } else if (res == -1) {
                webView.noWarnCallJS("picasaupload", LangUtils.format("picasaupload(%d, '%s')", 0, escapeJsString(param)));
            }
        } else if ("createselector".equals(action)) {
            LogUtils.w("createselector is deprecated");
            if (null != webView) {
                // param is inserted without quotes, so it must already be a JavaScript expression
                // such as an object literal; the same holds for the other window.Papaya calls
                // below.
                webView.callJS(LangUtils.format("window.Papaya.selectorShow_(%s)", param));
            }
        } else if ("createdatepicker".equals(action)) {
            LogUtils.w("createdatepicker is deprecated");
            if (null != webView) {
                webView.callJS(LangUtils.format("window.Papaya.datePickerShow_(%s)", param));
            }
        } else if ("showpictures".equals(action)) {
            if (null != webView) {
                webView.callJS(LangUtils.format("window.Papaya.picturesShow_(%s)", param));
            }
        } else if ("showalert".equals(action)) {
            if (null != webView) {
                webView.callJS(LangUtils.format("window.Papaya.alertShow_(%s)", param));
            }
        } else if ("synccontactsimport".equals(action)) {
            ContactManagerWrapper.getContactManager().importContacts();
        } else if ("synccontactsexport".equals(action)) {
            ContactManagerWrapper.getContactManager().exportContacts();
        } else if ("synccontactsmerge".equals(action)) {
            ContactManagerWrapper.getContactManager().mergeContacts();
        } else if ("startchat".equals(action)) {
            // The URL part carries the numeric user id to chat with.
            int userid = LangUtils.intValue(papayaUrl);
            Papaya.getSession().startChat(userid, 0, 0);
        } else if ("showmultiplelineinput".equals(action)) {
            if (null != webView) {
                webView.callJS(LangUtils.format("window.Papaya.multipleLineInputShow_(%s)", param));
            }
        } else if ("showaddressbook".equals(action)) {
            // ignored
        } else if ("switchtab".equals(action)) {
            // switchtab and go both pass the URL and param to openPRIALink.
            PPYActivityManager.openPRIALink(getOwnerActivity(), papayaUrl, param);
        } else if ("showcountry".equals(action)) {
            Activity activity = getOwnerActivity();
            // Request code 6 returns the picked country; onCountryPicked then calls the function
            // named by param.
            if (activity != null)
                activity.startActivityForResult(new Intent(activity, CountryCodeActivity.class).putExtra("action", param), 6);
        } else if ("clearcache".equals(action)) {
            CacheManagerBase.clearCaches();
        } else if ("papayalogout".equals(action)) {
            // Logs out first, then posts quit to the handler with a delay, so the current call
            // finishes before the app quits.
            Papaya.getSession().logout();
            ViewUtils.runInHandlerThreadDelay(new Runnable() {
                public void run() {
                    Papaya.quit();
                }
            });
        } else if ("showchatgroupinvite".equals(action)) {
            LogUtils.e("showchatgroupinvite is deprecated");
        } else if ("openMarket".equals(action)) {
            ViewUtils.openExternalUri(getOwnerActivity(), papayaUrl);
        } else if ("go".equals(action)) {
            PPYActivityManager.openPRIALink(getOwnerActivity(), papayaUrl, param);
        } else {
            // Actions not matched above go to the web game bridge; a false return means no handler
            // took the action, and only a warning is logged.
            if (!Papaya.getWebGameBridge().handlePapayaUrl(this, webView, action, param, papayaUrl, currentPageUri)) {
                LogUtils.w("unknown papaya uri %s %s, %s, %s", action, param, papayaUrl, currentPageUri);
            }
        }
    }

    public void onOrientationChanged(int orientaion) {
        PPYWebView topWebView = getTopWebView();
        if (topWebView != null)
            topWebView.changeOrientation(orientaion);
    }

    /**
     * The argument is ignored; the title comes from the last history entry, and an empty title
     * falls back to APP_LABEL.
     */
    public void updateActivityTitle(PPYWebView webview) {
        Activity activity = getOwnerActivity();
        if (activity != null && !histories.isEmpty()) {
            CharSequence title = histories.getLast().getTitle();
            activity.setTitle(LangUtils.isEmpty(title) ? PapayaConfigBase.APP_LABEL : title);
        }
    }

    @Override
    public void onPhotoSaved(URL url, URL ppyUrl, String photoId, boolean ok) {
        PPYWebView topWebView = getTopWebView();
        // The reply goes only when the top page's current URL is the same object passed in, so a
        // page that has since navigated gets nothing.
        if (topWebView != null && ppyUrl == topWebView.getPapayaURL()) {
            topWebView.callJS(LangUtils.format("photosaved(%d, '%s')", ok ? 1 : 0, escapeJsString(photoId)));
        }
    }

    private static String escapeJsString(String s) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c < 0x20 || c == '\u2028' || c == '\u2029')
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public void onPhotoPicasa(URL url, URL ppyUrl, String photoId, boolean ok) {
        PPYWebView topWebView = getTopWebView();
        if (topWebView != null && ppyUrl == topWebView.getPapayaURL()) {
            topWebView.callJS(LangUtils.format("picasaupload(%d, '%s')", ok ? 1 : 0, escapeJsString(photoId)));
        }
    }

    @Override
    public void onWebLoaded(PPYWebView webview) {
        updateActivityTitle(webview);
    }

    @Override
    public boolean shouldOverrideUrlLoading(PPYWebView webView, String urlString) {
        return shouldOverrideUrlLoading(webView, urlString, null);
    }

    public boolean shouldOverrideUrlLoading(PPYWebView webView, String urlString, URL baseUrl) {
        if (LogUtils.D)
            LogUtils.d("shouldOverrideUrlLoading %s, %s", webView, urlString);
        URL cururi = null;
        if (webView != null)
            cururi = webView.getPapayaURL();
        if (cururi == null)
            cururi = baseUrl;
        if (cururi == null)
            cururi = PapayaConfigBase.DEFAULT_WEB_URL;
        try {
            String action = null;
            int pos = urlString.indexOf("://");
            String ppyPath = urlString;
            String proto = null;
            if (pos != -1 && pos + 3 < urlString.length()) {
                ppyPath = urlString.substring(pos + 3);
                proto = urlString.substring(0, pos);
            }
            if ("papaya".equals(proto)) { // check if this is a uri for papaya
                String url = null;
                String param = null;
                pos = ppyPath.indexOf('?');
                // A trailing '?' removes the separator but leaves url null; a trailing '~' below
                // likewise leaves param null.
                if (pos != -1 && pos != ppyPath.length() - 1)
                    url = ppyPath.substring(pos + 1);
                if (pos != -1)
                    ppyPath = ppyPath.substring(0, pos);
                pos = ppyPath.indexOf('~');
                if (pos != -1 && pos != ppyPath.length() - 1)
                    param = ppyPath.substring(pos + 1);
                if (pos != -1)
                    action = ppyPath.substring(0, pos);
                else
                    action = ppyPath;
                // Handler failures are logged, and true is still returned, so the web view never
                // loads a papaya link itself.
                try {
                    handlePapayaUrl(webView, action, param, url, cururi);
                } catch (Exception e) {
                    LogUtils.e(e, "failed to handle papaya url %s", url);
                }
                return true;
            } else if (webView == null || !webView.isLoadFromString()) {
                handlePapayaUrl(webView, "slideno", null, urlString, cururi);
                return true;
            }
        } catch (Exception e) {
            LogUtils.e(e, "Failed in shouldOverrideUrlLoading");
            return true;
        }
        // Reached only when webView is non-null and loaded from a string, so this always returns
        // false and that view loads the link itself.
        return webView == null || !webView.isLoadFromString();
    }

    @Override
    public void onPageStarted(PPYWebView webView, String url, Bitmap bitmap) {
        showLoading();
        // a view made with PPYWebView(Context), as CheckinDialog makes it, runs no WebScriptBase
        if (webView.getWebScript() != null)
            webView.getWebScript().clearSessionState();
    }

    @Override
    public void onPageFinished(PPYWebView webView, String url) {
        // Both duration calls run before the closed check, so a closed view still ends its parse
        // timing and starts ajax timing but skips the rest.
        DurationTrackerBase.getInstance().endPageParseTrack(webView.getPageName());
        DurationTrackerBase.getInstance().startAjaxTrack(webView.getPageName());
        if (webView.isClosed())
            return;
        // Only the top page is made visible; any other page that finishes is logged and stays as
        // it was.
        if (webView == getTopWebView())
            webView.setVisibility(View.VISIBLE);
        else
            LogUtils.e("not the top webview!!!, %s", url);
        webView.updateTitleFromHTML();
        // webloading() runs before post-processing, which then sends webloaded() and
        // webappeared(true).
        webView.noWarnCallJS("webloading", "webloading()");
        webViewPostProcess(webView, true);
        // Clearing the flag makes later links from this view go through the interception in
        // shouldOverrideUrlLoading again.
        webView.setLoadFromString(false);
        updateActivityTitle(webView);
        if (DurationTrackerBase.isRecordPage(webView.getPageName())) {
            DurationTrackerBase.getInstance().trackLoadCompleteEvent(webView.getPageName());
        }
        DurationTrackerBase.getInstance().endAjaxTrack(webView.getPageName());
        DurationTrackerBase.getInstance().dumpAllRecord();
    }

    @Override
    public void onReceivedError(PPYWebView view, int errorCode, String description, String failingUrl) {
        hideLoading();
        failedUrl = failingUrl;
        showLoadError();
    }

    /** The country that CountryCodeActivity picked for showcountry (request 6) goes to the function that the page named. */
    public void onCountryPicked(Intent data) {
        // Nothing is called when the page named no function. Country and code are escaped and
        // passed as two single-quoted strings, for example setCountry('...', '...').
        String action = data.getStringExtra(CountryCodeActivity.EXTRA_ACTION);
        if (!LangUtils.isEmpty(action)) {
            callJS(LangUtils.format("%s('%s', '%s')", action, WebUtils.escapeJS(data.getStringExtra(CountryCodeActivity.EXTRA_COUNTRY)),
                    WebUtils.escapeJS(data.getStringExtra(CountryCodeActivity.EXTRA_CCODE))));
        }
    }

    /**
     * Dropped silently when no top page exists.
     */
    public void callJS(String js) {
        PPYWebView topWebView = getTopWebView();
        if (topWebView != null)
            topWebView.callJS(js);
    }

    /**
     * Closes and forgets all databases before freeing the pages. Each view is detached from its
     * parent before it is freed. Afterwards histories is empty and the controller is unregistered
     * from the manager and the card monitor.
     */
    public void close() {
        uiHelper.clear();
        for (Database db : databases.values())
            db.close();
        databases.clear();
        if (null != Papaya.papaya)
            Papaya.papaya.removeConnectionDelegate(this);
        for (int i = 0; i < histories.size(); ++i) {
            WebHistory history = histories.get(i);
            ViewUtils.removeFromSuperView(history.getWebView());
            history.freeWebView();
        }
        histories.clear();
        WebViewManager.getInstance().onControllerClosed(this);
        Session.SELF_CARD.unregisterMonitor(this);
    }

    /**
     * Called from onResume, onConnectionEstablished and onDataStateChanged, so the init page opens
     * once the session or page data becomes ready. Until then, only the mask is shown, and only if
     * no page is shown yet. Once a top page exists, further calls do nothing.
     */
    public void openInitUrlIfPossible() {
        if (requireSid && !SocialSessionInternal.getInstance().isConnected() && !WebPageManager.isSessionLess(initUrl)) {
            if (getTopWebView() == null)
                showLoading();
        } else if (getTopWebView() == null) {
            if (!WebPageManager.getInstance().isReady()) {
                showLoading();
            } else {
                openUrl(initUrl);
            }
        }
    }

    /**
     * Repeated calls with the same URL return the same in-memory database; close releases all of
     * them.
     */
    public Database openDatabase(String papayaUrl) {
        Database db = databases.get(papayaUrl);
        if (db == null) {
            db = Database.openMemoryDatabase();
            db.setDbId(papayaUrl);
            db.setScope(2);
            databases.put(papayaUrl, db);
        }
        return db;
    }

    @Override
    public void onConnectionEstablished() {
        openInitUrlIfPossible();
    }

    @Override
    public void onConnectionLost() {
    }

    @Override
    public boolean onDataStateChanged(DataStateProvider provider) {
        // Retries the init page whenever the self-card data changes.
        openInitUrlIfPossible();
        return false;
    }

    /**
     * Attaches the view to the container and wires it to this controller, so its page callbacks
     * and link clicks come back here.
     */
    public void configWebView(PPYWebView webView) {
        ViewUtils.addView(webContentView, webView, true);
        webView.setWebController(this);
        webView.setDelegate(this);
        webView.setRequireSid(requireSid);
    }

    /**
     * Compares by identity and returns -1 for null or for a view not in history.
     */
    public int historyIndex(PPYWebView webview) {
        int pos = -1;
        if (webview != null)
            for (int i = 0; i < histories.size(); i++) {
                WebHistory h = histories.get(i);
                if (webview == h.getWebView()) {
                    pos = i;
                    break;
                }
            }
        return pos;
    }

    /**
     * Method 1 frees entries from the front while more than one remains and the front is not the
     * current view: [a,b,c] with current c leaves [c], and with current b leaves [b,c]. Method 2
     * keeps the first entry and frees everything between it and the current view: [a,b,c,d] with
     * current d removes index 1 twice, leaving [a,d].
     */
    public void clearHistory(int method, PPYWebView currentWebview) {
        if (method == 1) {
            while (histories.size() > 1) {
                WebHistory first = histories.getFirst();
                if (currentWebview == null || currentWebview != first.getWebView()) {
                    first.freeWebView();
                    histories.removeFirst();
                } else
                    break;
            }
        } else if (method == 2) {
            int pos = historyIndex(currentWebview);
            if (pos > 1)
                for (int i = 1; i < pos; i++) {
                    WebHistory first = histories.get(1);
                    first.freeWebView();
                    histories.remove(1);
                }
        } else
            LogUtils.e("Unknown mode for clear history %d", method);
        updateActivityTitle(currentWebview);
    }

    /**
     * Frees recyclable views from the oldest entry upward, skipping the top when keepTop is set,
     * and returns how many were freed. Entries stay in history, so they can be reopened later. A
     * negative expectCount means no limit. With 0, the check after the first entry ends the loop.
     */
    public int forceFreeWebViews(int expectCount, boolean keepTop) {
        int count = 0;
        int top = histories.size();
        if (expectCount < 0)
            expectCount = top;
        for (int i = 0; i < (keepTop ? top - 1 : top); ++i) {
            WebHistory history = histories.get(i);
            PPYWebView webView = history.getWebView();
            if (webView != null && webView.isRecylable()) {
                history.freeWebView();
                count++;
            }
            if (count >= expectCount)
                break;
        }
        if (count > 0 && LogUtils.D) {
            LogUtils.d("%s, forceFreeWebViews %d", initUrl, count);
        }
        return count;
    }

    /**
     * Always false in this class.
     */
    public boolean canStartGPS() {
        return false;
    }

    public void stopLocation(boolean isStop) {
    }

    /**
     * Sends latitude and longitude as quoted strings to client_updatePosition on the top page, if
     * one exists.
     */
    @Override
    public void onBestLocation(Location location) {
        PPYWebView topWebView = getTopWebView();
        if (topWebView != null)
            topWebView.noWarnCallJS("client_updatePosition", LangUtils.format("client_updatePosition('%s','%s')", location.getLatitude(), location.getLongitude()));
    }

    @Override
    public void resumeMyLocation() {
    }

    /**
     * The map methods below have empty bodies here, and addOverlay returns null.
     */
    public void hideMap() {
    }

    public void showMap(int x, int y, int w, int h) {
    }

    public Object addOverlay(int latitude, int longtitude, String userurl, int pnum) {
        return null;
    }

    public void animateTo(int la, int lon) {
    }
}
