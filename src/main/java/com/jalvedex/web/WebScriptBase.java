/*
 * Java bridge that a page's JavaScript calls into: each public method is one script-visible call,
 * with underscores in the name marking its arguments. Calls that touch views are handed to the UI
 * side through ViewUtils.post or ViewUtils.runInHandlerThread. Calls that must return a value wrap
 * the work in a Callable passed to ViewUtils.callInHandlerThread together with a default result.
 * One instance belongs to one PPYWebView and keeps that page's state: views keyed by script ids,
 * in-memory databases, a progress dialog, an AjaxHelper and a WebUIHelper. clearSessionState
 * releases that state, and close() also detaches the web view, after which pending runnables find
 * a null parentWebView and do nothing.
 */
package com.jalvedex.web;

import alipay.Alipay;
import alipay.MobileSecurePayer;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.amazon.AmazonConfig;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.analytics.PPYReferralReceiver;
import com.jalvedex.base.CmdHandler;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.base.PotpConnectionDelegate;
import com.jalvedex.base.RR;
import com.jalvedex.base.Session;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.chat.Card;
import com.jalvedex.chat.ChatActivity;
import com.jalvedex.chat.ChatGroupCard;
import com.jalvedex.chat.ChattingCardList;
import com.jalvedex.chat.ContactManagerWrapper;
import com.jalvedex.chat.UserCard;
import com.jalvedex.db.Database;
import com.jalvedex.db.WebDatabaseManager;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.facebook.FacebookWrapper;
import com.jalvedex.location.LBSWrapperBase;
import com.jalvedex.location.PPYLocationListener;
import com.jalvedex.payment.AmazonActivity;
import com.jalvedex.payment.PaypalWrapperBase;
import com.jalvedex.payment.ShenZhouFuWrapper;
import com.jalvedex.payment.ZongWrapperBase;
import com.jalvedex.service.AppAccount;
import com.jalvedex.service.AppAccountManager;
import com.jalvedex.service.AppManager;
import com.jalvedex.social.PPYLocalScore;
import com.jalvedex.social.PPYUser;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.social.internal.view.AcceptChallengeDialog;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SoundRecord;
import com.jalvedex.utils.StartMusicWeb;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.utils.util;
import com.jalvedex.view.AvatarBar;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.HorizontalBar;
import com.jalvedex.view.JsonConfigurable;
import com.jalvedex.view.MaskLoadingView;
import com.jalvedex.view.WebAlertDialog;
import com.jalvedex.view.WebDatePickerDialogWrapper;
import com.jalvedex.view.WebDialog;
import com.jalvedex.view.WebListDialogWrapper;
import com.jalvedex.view.WebMenuView;
import com.jalvedex.view.WebMixedInputDialog;
import com.jalvedex.view.WebMultipleInputView;
import com.jalvedex.view.WebPicturesDialog;
import com.jalvedex.view.WebSelectorDialog;
import com.jalvedex.view.registration.FacebookDelegate;
import com.jalvedex.view.registration.RegistrationDialog;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the HorizontalBar.Delegate for every bar it creates and as a connection delegate,
 * so tap events and connection loss arrive here.
 */
public class WebScriptBase implements HorizontalBar.Delegate, PotpConnectionDelegate {

	/**
	 * Broadcast action shared by the PendingIntent built in startApiSMS and the IntentFilter that
	 * registers MessageReceiver; both sides must use the same string or send results are never
	 * delivered.
	 */
	public static final String ACTION_SMS_SEND = "papayamobile.ct.sms.send";

	/**
	 * Nullable because close() clears it. Runnables read it again at run time, since the page may
	 * close between posting and running.
	 */
	@CheckForNull
	protected PPYWebView parentWebView;

	/**
	 * Ids of views routed through addView that start with "___". clearSessionState passes them to
	 * the activity-level UI helper so its non-persistent views for this page are removed, then
	 * empties the set.
	 */
	private HashSet<String> otherViewIdSet = new HashSet<String>();
	/**
	 * Only scope 1 in-memory databases opened by openDatabase are kept here. The same id returns
	 * the same instance until clearSessionState closes and drops them all.
	 */
	private HashMap<String, Database> databases = new HashMap<String, Database>();
	/**
	 * Bars from horibarCreate_json_x_y_w_h_, keyed by the script's view id. Bars from
	 * horibarCreate_x_y_w_h_ live in uiHelper under type 6 instead, so the two creation paths do
	 * not see each other's bars.
	 */
	private HashMap<String, HorizontalBar> horiBars = new HashMap<String, HorizontalBar>();

	/**
	 * Menus, avatar bars and indicators keyed by view id. Each create call reuses the existing
	 * entry for a known id. Entries leave a map through a dispose call or clearSessionState.
	 */
	private HashMap<String, WebMenuView> menus = new HashMap<String, WebMenuView>();
	private HashMap<String, AvatarBar> avatarBars = new HashMap<String, AvatarBar>();
	private HashMap<String, ProgressBar> indicators = new HashMap<String, ProgressBar>();
	/**
	 * Created on the first progressDlgShow_msg_ and reused afterwards, so there is at most one
	 * progress dialog per script.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Defaults that setSubmitScoreCountryInfo replaces only while submitView is non-null.
	 */
	protected String country = "United States of America";
	protected String ccode = "1";
	protected LinearLayout submitView;
	protected int currentPapaya;
	protected int totalPapaya;
	protected AbsoluteLayout seekBar;

	/**
	 * Protected so that instances come from newWebScript, which also runs initializeWebScript; a
	 * bare instance has no ajaxHelper or uiHelper.
	 */
	protected WebScriptBase() {
	}

	/**
	 * Factory that prefers the subclass com.jalvedex.web.WebScript when that class is present. In
	 * that case the returned object is the subclass, so its overrides are what the page reaches;
	 * otherwise a plain WebScriptBase is built.
	 */
	public static WebScriptBase newWebScript(PPYWebView webView){
		WebScriptBase ret = null;
		if (LangUtils.existClass("com.jalvedex.web.WebScript")) {
			ret = (WebScriptBase) LangUtils.newInstance("com.jalvedex.web.WebScript");
		} else {
			ret = new WebScriptBase();
		}
		// Initialization runs for either choice, so both kinds of instance start with helpers and
		// a registered connection delegate.
		ret.initializeWebScript(webView);
		return ret;
	}

	/**
	 * Initialize web script with a parent web view, also initialize helper
	 * objects
	 * 
	 * @param webView
	 */
	private void initializeWebScript(PPYWebView webView) {
		// Every script call that uses ajaxHelper or uiHelper depends on this having run first,
		// because both fields are null until these lines.
		this.parentWebView = webView;
		ajaxHelper = new AjaxHelper(this);
		uiHelper = new WebUIHelper();
		// Registration is skipped when Papaya.papaya is null at construction time. In that case
		// onConnectionLost is not delivered to this instance.
		if (Papaya.papaya != null){
			Papaya.papaya.addConnectionDelegate(this);
		}
	}

	@Override
	public void onConnectionEstablished() {
		
	}

	/**
	 * Moves the view work to the handler thread instead of running it on the caller's thread, then
	 * hides any loading views that uiHelper shows.
	 */
	@Override
	public void onConnectionLost() {
		ViewUtils.runInHandlerThread(new Runnable(){
			@Override
			public void run(){
				uiHelper.hideLoadingViews();
			}
		});
	}


	public PPYWebView getWebView() {
		return this.parentWebView;
	}

	public void setWebView(PPYWebView webView) {
		this.parentWebView = webView;
	}
	
	public String getRequestJson() {
		return requestJson;
	}

	public void setRequestJson(String requestJson) {
		this.requestJson = requestJson;
	}

	/* returns null when there is no parent web view */
	@CheckForNull
	public Activity getOwnerActivity(){
		return parentWebView != null ? parentWebView.getOwnerActivity() : null;
	}

	/**
	 * Returns the tab host only when the owner activity is embedded as a child whose getParent()
	 * is an EntryActivity; a top-level activity yields null.
	 */
	@CheckForNull
	public EntryActivity getTabBarActivity() {
		EntryActivity ret = null;
		if (this.parentWebView != null){
			Activity activity = this.parentWebView.getOwnerActivity();
			if (activity != null && activity.getParent() instanceof EntryActivity) {
				ret = (EntryActivity)activity.getParent();
			}
		}
		return ret;
	}

	@CheckForNull
	public WebViewController getController() {
		return parentWebView != null ? parentWebView.getWebController() : null;
	}

	/**
	 * Helper method to clear the session data objects (databases, bars, menus,
	 * indicators and other created views)
	 */
	public void clearSessionState() {
		// Teardown order matters. The command handler is unregistered first so no server data is
		// pushed into the page while it is dismantled, and pending ajax requests are cleared next.
		if (Papaya.papaya != null){
			Papaya.papaya.unregisterCmd(cmdHandler);
		}
		this.ajaxHelper.clear();
		WebViewController controller = getController();
		if (controller != null){
			// A failure here is logged and swallowed so that the remaining local views and
			// databases are still released.
			try {
				controller.getUIHelper().removeNonPersistFromSuperview();
				controller.hideMap();
			} catch (Exception e) {
				LogUtils.w(e, "failed to remove view from super");
			}
		}
		// Removes the activity-level views this page registered with "___a" ids (and any others
		// recorded by addView), then forgets those ids.
		PPYActivityManager.getUIHelper().removeNonPersistentFromSuperviewInSet(otherViewIdSet);
		otherViewIdSet.clear();
		this.uiHelper.clear();
		for (Database db : this.databases.values()) {
			db.close();
		}
		this.databases.clear();

		for (HorizontalBar bar : this.horiBars.values()) {
			ViewUtils.removeFromSuperView(bar);
		}
		this.horiBars.clear();
		for (WebMenuView menu : this.menus.values()) {
			ViewUtils.removeFromSuperView(menu);
		}
		this.menus.clear();
		// Avatar bars are also told to clearResources, unlike the other bar types, which are only
		// detached.
		for (AvatarBar bar : this.avatarBars.values()) {
			ViewUtils.removeFromSuperView(bar);
			bar.clearResources();
		}
		this.avatarBars.clear();
		for (ProgressBar bar : this.indicators.values()) {
			ViewUtils.removeFromSuperView(bar);
		}
		this.indicators.clear();
		if (this.seekBar != null) {
			ViewUtils.removeFromSuperView(this.seekBar);
			this.seekBar = null;
		}
		// The controller's ad view is detached as well, though the controller itself is kept.
		if (controller!=null && controller.adView != null) {
			controller.adView.removeFromSuperView();
		}
	}


	/**
	 * The following set of methods implement the proxy interfaces to be called
	 * by JavaScript.
	 ******************************************************************************/

	/** Generic entry point for calls from JavaScript; does nothing here. */
	public void callPPY_(String paramNames, String param) {

	}

	/**
	 * After this, posted runnables and callbacks see a null parentWebView and skip their work.
	 * Later calls such as horibar or menu creation do nothing.
	 */
	public void close() {
		clearSessionState();
		this.parentWebView = null;
	}

	/**
	 * Local output only when verbose logging is on. The remote copy, tagged with the page name, is
	 * sent only when ENABLE_WEB_REMOTE_LOG is set and the page is still attached.
	 */
	public void log_(String text) {
		if (LogUtils.V) {
			LogUtils.v("js log: " + text);
		}
		if (PapayaConfigBase.ENABLE_WEB_REMOTE_LOG){
			PPYWebView view = this.parentWebView;
			if (view != null){
				WebUtils.submitPRIALog(view.getPageName(), "log_: " + text);
			}
		}
	}

	public void d_(String text) {
		LogUtils.i("js log %s", text);
		if (PapayaConfigBase.ENABLE_WEB_REMOTE_LOG){
			PPYWebView view = this.parentWebView;
			if (view != null){
				WebUtils.submitPRIALog(view.getPageName(), "d_: " + text);
			}
		}
	}

	/**
	 * Maps a page resource path to a cache or bundle content URI. Asset paths and paths already
	 * using the web cache prefix are returned unchanged. Other paths become a URL built from the
	 * path and the page's papaya URL, and the web cache is asked for its URI.
	 */
	public String cachePath_(String path) {
		try {
			PPYWebView view = this.parentWebView;
			if (!path.startsWith("file:///android_asset/") &&
					!path.startsWith(WebConstants.CONTENT_WEB_CACHE_PREFIX) &&
							view != null) {
				// When no URL can be built, or the cache returns null, the original path is
				// returned. A null path throws inside the try, is logged, and null comes back.
				URL url = WebUtils.createURL(path, view.getPapayaURL());
				if (url != null) {
					String urlString = url.toString();
					String cacheUri = CacheManagerBase.getWebCache().cacheOrBundleContentUri(urlString, path);
					if (cacheUri != null){
						path = cacheUri;
					}
				}
			}
		} catch (Exception e) {
			LogUtils.w("Failed to find cache path for %s", path);
		}
		return path;
	}

	public String cacheUri_(String path) {
		return cachePath_(path);
	}

	/**
	 * Posted so the delegate's onWebLoaded runs on the UI side. The view and its delegate are both
	 * checked at run time, since either may be gone by then.
	 */
	public void webloaded() {
		ViewUtils.post(new Runnable() {
			
			@Override
			public void run() {
				PPYWebView view = WebScriptBase.this.parentWebView;
				if (view!= null){
					PPYWebView.Delegate delegate = view.getDelegate();
					if (delegate != null){
						delegate.onWebLoaded(view);
					}
				}
			}
		});
	
	}

	/** Clearing browser history is not implemented. */
	public void clearBrowserHistory() {
		
	}

	/**
	 * Update history title by the json text of the title context.
	 * 
	 * @param ctxText
	 *            The json text of the title context.
	 */
	public void setTitleJson_(final String ctxText) {
		// The history entry gets the parsed title context before the controller refreshes the
		// activity title. That order lets the refresh read the new title.
		ViewUtils.post(new Runnable(){
			@Override
			public void run(){
				PPYWebView webView = WebScriptBase.this.parentWebView;
				if (webView != null) {
					WebHistory history = webView.getWebHistory();
					if (history != null) {
						history.setTitleCtx(WebUtils.parseJsonObject(ctxText));
					}
					WebViewController controller = getController();
					if (controller != null) {
						controller.updateActivityTitle(webView);
					}
				}
			}
		});

	}

	/**
	 * Update the history title with a text string.
	 * 
	 * @param ctxText
	 *            The title text.
	 * 
	 */
	public void updateTitle_(final String ctxText) {
		// Same flow as setTitleJson_, but the history stores plain text rather than a parsed
		// context.
		ViewUtils.runInHandlerThread(new Runnable(){
			@Override
			public void run(){
				PPYWebView webView = WebScriptBase.this.parentWebView;
				if (webView != null) {
					if (webView != null) {
						WebHistory history = webView.getWebHistory();
						if (history != null) {
							history.setTitle(ctxText);
						}
						WebViewController controller = getController();
						if (controller != null) {
							controller.updateActivityTitle(webView);
						}
					}
				}
			}
		});
	}

	// Query methods to get the current orientation
	public int orientation() {
		// A detached script reports orientation 1.
		return parentWebView != null ? parentWebView.getOrientation() : 1;
	}

	/**
	 * Create a horizontal bar at `x`, `y` with dimensions `width` by `height`.
	 * 
	 * @param ctxText
	 *            A JSON text configuring the bar
	 */
	public void horibarCreate_json_x_y_w_h_(final String viewId, final String ctxText, final int x, final int y, final int width,
			final int height) { 
		// Create-or-update: a new id gets a bar with this script as its delegate, and a known id
		// only gets new layout params. Either way the content is rebuilt from ctxText. The bar is
		// not attached here; horibarShow_ does that.
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				PPYWebView webView = WebScriptBase.this.parentWebView;
				if (webView != null) {
					HorizontalBar bar = horiBars.get(viewId);
					if (bar == null) {
						bar = new HorizontalBar(webView.getOwnerActivity(),
								ViewUtils.rawAbsoluteLayoutParams(webView.getOwnerActivity(),width, height, x, y));
						bar.setDelegate(WebScriptBase.this);
						horiBars.put(viewId, bar);
					} else {
						// rawAbsoluteLayoutParams takes width and height before x and y, unlike
						// this method's own x, y, w, h order.
						AbsoluteLayout.LayoutParams params = ViewUtils.rawAbsoluteLayoutParams(
								webView.getOwnerActivity(), width, height, x, y);
						bar.setLayoutParams(params);
					}
					bar.refreshWithCtx(WebUtils.parseJsonObject(ctxText));
				}
			}
		});

	}

	/** Show the bar from a hidden state */
	public void horibarShow_(final String viewId) { 
		// Works only for bars in the horiBars map. Bars made by horibarCreate_x_y_w_h_ are not
		// found here.
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				HorizontalBar bar = horiBars.get(viewId);
				if (bar != null) {
					ViewUtils.addView(WebScriptBase.this.parentWebView, bar, true);
				}
			}
		});
	}

	/** Hide the bar */
	public void horibarHide_(final String viewId) { 
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				HorizontalBar bar = horiBars.get(viewId);
				if (bar != null) {
					ViewUtils.removeFromSuperView(bar);
				}
			}
		});
	}
	
	/** Dispose the bar, need to call `horibarCreate` to invoke again. */
	public void horibarDispose_(final String viewId) { 
		// Once the entry is removed, show, hide, set and reload calls for this id do nothing until
		// the bar is created again.
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				HorizontalBar bar = horiBars.get(viewId);
				if (bar != null) {
					ViewUtils.removeFromSuperView(bar);
					horiBars.remove(viewId);
				}
			}
		});
	}

	/** Adjust the position and size of the bar without refresh the contents */
	public void horibarSet_x_y_w_h_(final String viewId, final int x,
			final int y, final int w, final int h) { // (String,int,int,int,int)
		// Changes only the layout params, so the bar keeps its current buttons.
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				HorizontalBar bar = horiBars.get(viewId);
				if (bar != null) {
					bar.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(
							getOwnerActivity(), w, h, x, y));
				} else {
					LogUtils.w("unknown bar");
				}
			}
		});
	}

	/** Reload the bar in json text. */
	public void horibarReload_json_(final String viewId,
			final String ctxText) { // (String, String)
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				HorizontalBar bar = horiBars.get(viewId);
				if (bar != null) {
					bar.refreshWithCtx(WebUtils.parseJsonObject(ctxText));
				}
			}
		});
	}

	/**
	 * Request code 10 identifies this launch when the owner activity receives the result.
	 */
	public void open_url_in_external_activity(final String url){
		ViewUtils.runInHandlerThread(new Runnable(){
			@Override
			public void run(){
				Activity activity = getOwnerActivity();
				PPYActivityManager.startActivityForResult(activity,
						new Intent(Papaya.getApplicationContext(), ExternalWebActivity.class)
						.putExtra("url", url), 10);
			}});
	}

	// Methods for menu view
	public void menuCreate_json_x_y_w_h_(final String viewId, final String ctxText,
			final int x, final int y, final int width, final int height) { // (String,String,int,int,int,int)
		// Needs both an owner activity and the web view. As with bars, a repeated id only changes
		// the frame, and the content is refreshed from JSON each time.
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				Activity activity = getOwnerActivity();
				PPYWebView webView = WebScriptBase.this.parentWebView;
				if (activity != null && webView != null) {
					WebMenuView menu = menus.get(viewId);
					if (menu == null) {
						menu = new WebMenuView(activity, viewId, ViewUtils
								.rawAbsoluteLayoutParams(activity, width, height, x, y));
						menu.setWebView(webView);
						menus.put(viewId, menu);
					} else {
						menu.setLayoutParams(ViewUtils
								.rawAbsoluteLayoutParams(activity, width, height, x, y));
					}
					menu.refreshWithCtx(WebUtils.parseJsonObject(ctxText));
				}
			}
		});
	}
	
	public void menuShow_(final String viewId) { // (String)
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				PPYWebView webView = WebScriptBase.this.parentWebView;
				WebMenuView menu = menus.get(viewId);
				// Adds the menu only when it has no parent. Adding a view that already has a
				// parent throws IllegalStateException on Android, so repeated show calls are
				// harmless.
				if (menu != null && menu.getParent() == null && webView != null) {
					webView.addView(menu);
				}
			}
		});
	}
	
	public void menuHide_(final String viewId) { // (String)
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				WebMenuView menu = menus.get(viewId);
				ViewUtils.removeFromSuperView(menu);
			}
		});
	}
	
	public void menuReload_json_(final String viewId, final String ctxText) { // (String, String)
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				WebMenuView menu = menus.get(viewId);
				if (menu != null) {
					menu.refreshWithCtx(WebUtils.parseJsonObject(ctxText));
				}
			}
		});
	}
	
	public void menuClearSelection_(final String viewId) { // (String)
		// Not implemented
	}
	
	public void menuPack_(final String viewId) { // (String)
		ViewUtils.runInHandlerThread(new Runnable(){
			
			@Override
			public void run() {
				WebMenuView menu = menus.get(viewId);
				if (menu != null) {
					menu.pack();
				}
			}
		});
	}
	
	/**
	 * The frame is read on the handler thread and returned directly to the script as a JSON array
	 * [x, y, w, h]. For example, a menu at 10,20 sized 100x40 gives "[10,20,100,40]". An unknown
	 * id gives four zeros.
	 */
	public String menuFrame_(final String viewId) { // (String)
		final Callable<String> callable = new Callable<String>(){

			@Override
			public String call() throws Exception {
				WebMenuView menu = menus.get(viewId);
				JSONArray ret = new JSONArray();
				if (menu != null) {
					// The cast holds because every menu gets its params from
					// rawAbsoluteLayoutParams in menuCreate_json_x_y_w_h_ or menuSet_x_y_w_h_.
					AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) menu.getLayoutParams();
					ret.put(params.x);
					ret.put(params.y);
					ret.put(params.width);
					ret.put(params.height);
				} else {
					LogUtils.w("can't find menu %s", viewId);
					ret.put(0);
					ret.put(0);
					ret.put(0);
					ret.put(0);
				}

				return ret.toString();
			}
		};
		String ret = ViewUtils.callInHandlerThread(callable, "[0, 0, 0, 0]");
		return ret;
	}
	
	public void menuSet_x_y_w_h_(final String viewId, final int x, final int y,
			final int w, final int h) { // (String, int,int,int,int)
		ViewUtils.runInHandlerThread(new Runnable(){
			@Override
			public void run(){
				WebMenuView ret = menus.get(viewId);
				if (ret != null) {
					ret.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(getOwnerActivity(), w, h, x, y));
				}
			}});
	}

	/**
	 * The bar is built and sized on the first call for an id. Later calls only move it. Refresh
	 * receives the page's papaya URL along with the parsed context.
	 */
	public void avatarBarCreate_json_x_y_w_h_(final String viewId, final String ctxText,
			final int x, final int y, final int w, final int h) { // (String,String,int,int,int,int)
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				PPYWebView webView = WebScriptBase.this.parentWebView;
				Activity activity = getOwnerActivity();
				if (webView != null && activity != null) {
					AvatarBar bar = avatarBars.get(viewId);
					if (bar == null) {
						bar = new AvatarBar(activity);
						bar.setLayoutParams(ViewUtils
								.rawAbsoluteLayoutParams(activity, w, h, x, y));
						bar.setWebView(webView);
						WebScriptBase.this.avatarBars.put(viewId, bar);
					} else {
						bar.setLayoutParams(ViewUtils
								.rawAbsoluteLayoutParams(activity, w, h, x, y));
					}
					bar.refreshWithCtx(WebUtils.parseJsonObject(ctxText), webView.getPapayaURL());
				}
			}
		});

	}
	
	public void avatarBarShow_(final String viewId) { // (String)
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				PPYWebView webView = WebScriptBase.this.parentWebView;
				if (webView != null) {
					AvatarBar bar = avatarBars.get(viewId);
					ViewUtils.addView(webView, bar);
				}
			}
		});
	}

	public void avatarBarHide_(final String viewId) { // (String)
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				ViewUtils.removeFromSuperView(avatarBars.get(viewId));
			}
		});
	}

	public void avatarBarDispose_(final String viewId) { // (String)
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				// remove() both fetches and unregisters the bar in one step. It is then detached
				// and its resources cleared; an unknown id does nothing.
				AvatarBar bar = avatarBars.remove(viewId);
				if (bar != null) {
					ViewUtils.removeFromSuperView(bar);
					bar.clearResources();
				}
			}
		});
	}

	public void avatarBarSet_x_y_w_h_(final String viewId, final int x, final int y,
			final int width, final int height) { // (String,int,int,int,int)
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				AvatarBar bar = avatarBars.get(viewId);
				if (bar != null) {
					bar.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(getOwnerActivity(), width, height, x, y));
				}
			}
		});
	}

	public void avatarBarReload_json_(final String viewId, final String ctxText) { // (String, String)
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				PPYWebView webView = WebScriptBase.this.parentWebView;
				if (webView != null) {
					AvatarBar bar = avatarBars.get(viewId);
					if (bar != null) {
						bar.refreshWithCtx(WebUtils.parseJsonObject(ctxText), webView.getPapayaURL());
					}
				}
			}
			
		});
	}

	/**
	 * Visible means attached to a parent. A missing bar, a detached bar and the default all give
	 * 0.
	 */
	public int avatarBarVisible_(final String viewId) { // (String)
		Callable<Integer> callable = new Callable<Integer>(){

			@Override
			public Integer call() throws Exception {
				int ret = 0;
				AvatarBar bar = avatarBars.get(viewId);
				ret = bar != null ? (bar.getParent() != null ? 1 : 0) : 0;
				return ret;
			}
			
		};
		int ret = ViewUtils.callInHandlerThread(callable, 0);
		return ret;
	}

	/**
	 * An unknown id gives -1, the same value passed as the default, so the script cannot tell a
	 * missing bar from one with no selection.
	 */
	public int avatarBarSelectedIndex_(final String viewId) { // (String)
		Callable<Integer> callable = new Callable<Integer>(){

			@Override
			public Integer call() throws Exception {
				int ret = -1;
				AvatarBar bar = avatarBars.get(viewId);
				ret = bar!= null ? bar.getSelectedIndex() : -1;
				return ret;
			}
			
		};
		int ret = ViewUtils.callInHandlerThread(callable, -1);
		return ret;
	}

	public void avatarBarSet_index_selected_(final String viewId, final int index,
			final int selected) { // (String, int, int)
		ViewUtils.runInHandlerThread(new Runnable(){
			@Override
			public void run(){
				AvatarBar bar = avatarBars.get(viewId);
				if (bar != null){
					// Script flags are ints. Any positive value means true, and 0 or a negative
					// value means false; the same rule applies to every "> 0" test in this class.
					bar.selectButton(index, selected > 0);
				}
			}});
	}

	public void avatarBarSet_scroll_animated_(final String viewId, final int itemIndex,
			final int animated) { // (String, int, int)
		ViewUtils.runInHandlerThread(new Runnable(){
			@Override
			public void run(){
				AvatarBar bar = avatarBars.get(viewId);
				if (bar != null){
					bar.scrollToItem(itemIndex, animated > 0);
				}
			}});
	}
	
	/**
	 * Layout params are applied on every call, so calling again with a known id acts as a move.
	 * The spinner appears only after indicatorShow_ adds it to the web view.
	 */
	public void indicatorCreate_x_y_w_h_(final String viewId, final int x, final int y,
			final int width, final int height) { // (String, int,int,int,int)
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				PPYWebView webView = WebScriptBase.this.parentWebView;
				Activity activity = getOwnerActivity();
				if (webView != null && activity != null) {
					ProgressBar indicator = indicators.get(viewId);
					if (indicator == null) {
						indicator = new ProgressBar(webView.getOwnerActivity());
						WebScriptBase.this.indicators.put(viewId, indicator);
					}
					indicator.setLayoutParams(ViewUtils
							.rawAbsoluteLayoutParams(webView.getOwnerActivity(), width, height, x, y));
				}
			}
		});
	}

	public void indicatorShow_(final String viewId) {  // (String)
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				ViewUtils.addView(WebScriptBase.this.parentWebView, indicators.get(viewId));
			}
		});
	}

	public void indicatorHide_(final String viewId) {  // (String)
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				ViewUtils.removeFromSuperView(indicators.get(viewId));
			}
		});
	}
	
	public int indicatorVisible_(final String viewId) { // (String)
		Callable<Integer> callable = new Callable<Integer>(){

			@Override
			public Integer call() throws Exception {
				int ret = 0;
				ProgressBar progressBar = indicators.get(viewId);
				if (progressBar != null && progressBar.getParent() != null){
					ret = 1;
				}
				return ret;
			}
			
		};
		int ret = ViewUtils.callInHandlerThread(callable, 0);
		return ret;
	}
	
	/**
	 * Unlike menuFrame_, the result is built with a format string and so contains spaces: an
	 * indicator at 5,6 sized 30x30 gives "[5, 6, 30, 30]".
	 */
	public String indicatorFrame_(final String viewId) { // (String)
		Callable<String> callable = new Callable<String>(){

			@Override
			public String call() throws Exception {
				String ret = "[0, 0, 0, 0]";
				ProgressBar indicator = indicators.get(viewId);
				if (indicator != null) {
					AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) indicator.getLayoutParams();
					ret = LangUtils.format("[%d, %d, %d, %d]", params.x, params.y, params.width, params.height);
				}
				return ret;
			}
			
		};
		String ret = ViewUtils.callInHandlerThread(callable, "[0, 0, 0, 0]");
		return ret;
	}
	
	public void indicatorSet_style_(final String viewId, final int style) { // (String,int)
		// Not implemented
	}

	public void indicatorSet_animating_(final String viewId, final int animated) { // (String,int)
		// Not implemented
	}
	
	public void indicatorSet_x_y_w_h_(final String viewId, final int x, final int y,
			final int width, final int height) { // (String, int,int,int,int)
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				ProgressBar indicator = indicators.get(viewId);
				if (indicator != null) {
					indicator.setLayoutParams(ViewUtils.rawAbsoluteLayoutParams(getOwnerActivity(), width, height, x, y));
				}
			}
		});
	}
	
	/**
	 * Each call builds a new dialog that is not stored, so it cannot be addressed later by id. Use
	 * viewCreate_type_ with type 8 for a dialog that must be found again.
	 */
	public void alertShow_(final String json) { // (String)
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				Activity activity = getOwnerActivity();
				PPYWebView webView = WebScriptBase.this.parentWebView;
				if (activity != null && webView != null) {
					WebAlertDialog alert = new WebAlertDialog(activity);
					alert.setWebView(webView);
					alert.refreshWithCtx(WebUtils.parseJsonObject(json));
					alert.show();
				}
			}
		});
	}
	
	/**
	 * The dialog comes from CustomDialog.Builder, and the wrapper fills it from the JSON before it
	 * is shown.
	 */
	public void selectorShow_(final String json) { // (String)
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				PPYWebView webView = WebScriptBase.this.parentWebView;
				if (webView != null) {
					Dialog dialog = new CustomDialog.Builder(webView.getOwnerActivity()).create();
					WebListDialogWrapper listDialog = new WebListDialogWrapper(dialog, webView, WebUtils.parseJsonObject(json));
					listDialog.getDialog().show();
				}
			}
		});
	}
	
	public void datePickerShow_(final String json) { // (String)
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				PPYWebView webView = WebScriptBase.this.parentWebView;
				if (webView != null) {
					WebDatePickerDialogWrapper dp = new WebDatePickerDialogWrapper(webView, WebUtils.parseJsonObject(json));
					dp.getDialog().show();
				}
			}
		});
	}
	
	public void picturesShow_(final String json) { // (String)
		ViewUtils.runInHandlerThread(new Runnable(){
			@Override
			public void run() {
				PPYWebView view = WebScriptBase.this.parentWebView;
				if (view != null){
					WebPicturesDialog dialog = new WebPicturesDialog(view.getOwnerActivity(), view, json);
					dialog.show();
				}
			}});
	}
	
	public void multipleLineInputShow_(final String json) { // (String)
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				PPYWebView webView = WebScriptBase.this.parentWebView;
				if (webView != null) {
					WebMultipleInputView inputView = new WebMultipleInputView(webView.getOwnerActivity());
					inputView.setWebView(webView);
					inputView.configureWithJson(WebUtils.parseJsonObject(json));
					inputView.show();
				}
			}
		});
	}
	
	/**
	 * Repeated calls retitle the one shared dialog and show it only if it is not already showing,
	 * so dialogs do not stack. Because it is not cancelable, only progressDlgHide dismisses it.
	 */
	public void progressDlgShow_msg_(final String title, final String msg) {  // (String,String)
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				Activity activity = getOwnerActivity();
				if (activity != null) {
					if (progressDialog == null) {
						progressDialog = new ProgressDialog(activity);
						progressDialog.setCancelable(false);
					}
					progressDialog.setTitle(title);
					progressDialog.setMessage(msg);
					if (!progressDialog.isShowing()) {
						progressDialog.show();
					}
				}
			}
		});
	}
	

	/**
	 * Stores the chosen country and code and updates the "select_country" button. Nothing changes
	 * while submitView is null.
	 */
	public void setSubmitScoreCountryInfo (final String country, final String ccode) {
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				if (submitView!=null) {
					WebScriptBase.this.country=country;
					WebScriptBase.this.ccode=ccode;
					TextView btn = (TextView) submitView.findViewById(RR.id("select_country"));
					if ("China".equals(country)) {
						btn.setText("China");
					} else {
						btn.setText(country);
					}
				}
			}
		});
	}
	
	public void showSubmitScoreDialog(final int score) { // (int)
		// Not implemented
	}
	
	/**
	 * Dismisses but keeps the dialog object, so the next progressDlgShow_msg_ reuses it.
	 */
	public void progressDlgHide() { // ()
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		});
	}
	
	public void ajaxFinished_(String ajaxId) { // (String)
		// Not implemented
	}
	
	/**
	 * Opens a web page in a dialog. The dialog is shown before its controller loads the URL, and
	 * the current controller becomes its parent so the dialog's page can reach back through
	 * webDlgParentCall_.
	 */
	public void webDlgShow_(final String url) { // (String)
		ViewUtils.runInHandlerThread(new Runnable(){

			@Override
			public void run() {
				Activity activity = getOwnerActivity();
				if (activity != null){
					WebDialog webDialog = new WebDialog(activity);
					webDialog.show();
					webDialog.getController().openUrl(url);
					webDialog.getController().setParentController(getController());
				}
			}});
	}
	
	/**
	 * Works only when this script belongs to a dialog page. The JS string runs in the page that
	 * opened the dialog; other callers are ignored.
	 */
	public void webDlgParentCall_(final String jsCall) { // (String)
		ViewUtils.runInHandlerThread(new Runnable(){

			@Override
			public void run() {
				WebViewController controller = getController();
				if (controller instanceof WebDialogViewController) {
					WebViewController parentController = ((WebDialogViewController) controller).getParentController();
					if (parentController != null) {
						parentController.callJS(jsCall);
					}
				}
			}});
	}
	
	/**
	 * Closes the dialog only when this script's controller is a WebDialogViewController; other
	 * callers are ignored.
	 */
	public void webDlgHide() { // ()
		ViewUtils.runInHandlerThread(new Runnable(){

			@Override
			public void run() {
				WebViewController controller = getController();
				if (controller instanceof WebDialogViewController) {
					((WebDialogViewController)controller).getDialog().dismiss();
				}
			}});
	}
	
	public void login_pwd_md5_(final String user, final String password, final int md5) { // (String,String,int)
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				PPYActivityManager.finishLoginActivity();

			}
		});
	}
	
	public void login_pwd_(final String user, final String password) { // (String,String)
		login_pwd_md5_(user, password, 0);
	}
	
	public void saveUser_pwd_md5_(final String user, final String password,
			final int ismd5) { // (String,String,int)
		LogUtils.missedFeature("saveUser_pwd_md5_");
	}
	
	/**
	 * The mask is drawn by the controller's showLoading and removed by maskHide. Both need a
	 * controller, so a detached script does nothing.
	 */
	public void maskShow_(final String message) { // (String)
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				WebViewController controller = getController();
				if (controller != null) {
					controller.showLoading(message);
				}
			}
		});
	}
	
	public void maskHide() { // ()
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				WebViewController controller = getController();
				if (controller != null) {
					controller.hideLoading();
				}
			}
		});
	}
	
	/**
	 * showAd(key) with no ints resolves to the Integer... overload, which only logs an error.
	 */
	public void showFloatAd(String key) { // (String)
		showAd(key);
	}
	
	/**
	 * Prepends 0 and forwards to the varargs overload, which logs an error and shows nothing.
	 */
	public void showAd(String key, int x, int y, int w) { // (String, int,int,int)
		showAd(key, 0, x, y, w);
	}
	
	public void showMap(final int x, final int y, final int w, final int h) { // (int,int,int,int)
		ViewUtils.runInHandlerThread(new Runnable(){

			@Override
			public void run() {
				WebViewController controller = getController();
				if (controller != null) {
					controller.showMap(x, y, w,  h);
				}
			}});
	}
	
	public void showAd(String key, Integer ...s) { // (String, Integer...)
		LogUtils.e("Don't support showAd in social");
	}
	
	/**
	 * Degrees become integer micro-degrees by multiplying by 1e6 and truncating: 12.5 becomes
	 * 12500000.
	 */
	public void addOverlay(final double la, final double lon, final String userurl, final int pnum) { // (double,double,String,int)
		ViewUtils.runInHandlerThread(new Runnable(){

			@Override
			public void run() {
				WebViewController controller = getController();
				if (controller != null){
					controller.addOverlay((int)(la*1e6), (int)(lon*1e6), userurl, pnum);
				}
			}});
	}
	
	/**
	 * Uses the same micro-degree conversion as addOverlay before moving the controller's map.
	 */
	public void animateTo(final double la, final double lon) { // (double,double)
		ViewUtils.runInHandlerThread(new Runnable(){

			@Override
			public void run() {
				WebViewController controller = getController();
				if (controller != null){
					controller.animateTo((int)(la*1e6), (int)(lon*1e6));
				}
			}});
	}
	
	/**
	 * Always returns a three-element JSON array of strings: latitude, longitude and address.
	 * Without a fix it stays ["","",""]. With a fix at 12.5, 3.25 it starts ["12.5","3.25",
	 * followed by the looked-up address.
	 */
	public String getCurrentPos() { // ()
		String ret = "";
		JSONArray location = new JSONArray();
		location.put("");
		location.put("");
		location.put("");
		Location locationInfo = PPYLocationListener.getInstance().getPosition();
		if (locationInfo!= null){
			try {
				// put(index, value) replaces the empty placeholders in place, so the array length
				// stays three.
				location.put(0, "" + locationInfo.getLatitude());
				location.put(1, "" + locationInfo.getLongitude());
				String addr = PPYLocationListener.getInstance().getAddress(locationInfo);
				location.put(2, addr);
			} catch (JSONException e) {
				LogUtils.w("failed to get current pos:%s", e.toString());
			}
		}
		ret = location.toString();
		return ret;
	}
	
	/**
	 * Returns 1 only when a controller exists and it reports that GPS can start.
	 */
	public int canStartGPS() { // ()
		WebViewController controller = getController();
		return controller != null && controller.canStartGPS() ? 1 : 0;
	}
	
	/**
	 * The controller is the listener object. stopLocationManager must be called on the same script
	 * to unregister it, and a detached script does neither.
	 */
	public void startLocationManager() { // ()
		WebViewController controller = this.getController();
		if (controller != null) {
			PPYLocationListener.getInstance().register(controller);
		}
	}
	
	public void stopLocationManager() { // ()
		WebViewController controller = this.getController();
		if (controller != null) {
			PPYLocationListener.getInstance().unregister(controller);
		}
	}
	
	public void showAdOffer_(String key) { // (String)
	}
	
	public void showAdmobx_y_w_(int x, int y, int w) { // (int,int,int)
		showAd("admob");
	}
	
	public void showExchangeChipsx_y_papaya_(int x, int y, int papaya) { // (int,int,int)
	}
	
	public String DUID() { // ()
		return SysUtils.TELE_DEVICE_ID;
	}
	
	public String androidID(){
		return SysUtils.ANDROID_ID;
	}
	// Query methods for device

	public int model() {
		return 6;
	}

	public int version() {
		return PapayaConfigBase.VERSION;
	}

	public int supportPaypal() {
		return 1;
	}

	public String language() {
		return PapayaConfigBase.LANG;
	}

	public int gameVersion_lang_(int gid, String lang) {
		return -1;
	}

	public int gameDownload_lang_name_(int gid, String lang, String name) {
		return -1;
	}

	public void gameDownloadShow() {

	}

	public int gameDownloadExists() {
		return 0;
	}

	public void showPaypalButton(final int x, final int y, final int style, final String packages) {
		ViewUtils.runInHandlerThread(new Runnable(){
			@Override
			public void run(){
				PaypalWrapperBase.getInstance().showCheckoutButton(WebScriptBase.this.parentWebView, style, x, y, packages);
			}});
	}
	
	public int supportZong(){
		return ZongWrapperBase.SUPPORT_ZONG ? 1 : 0;
	}

	public void startZong(final String jsonText) {
		ZongWrapperBase.preStartZong(getOwnerActivity(), getController(), jsonText);
	}

	public void showPayment(final float price, final String currency_code) {
		ViewUtils.runInHandlerThread(new Runnable() {
			
			@Override
			public void run() {
				PaypalWrapperBase.getInstance().showPayment(getOwnerActivity(), price, currency_code);
			}
		});
	}

	public void uploadCamera() {
		ViewUtils.runInHandlerThread(new Runnable(){

			@Override
			public void run() {
				ViewUtils.startCameraActivity(getOwnerActivity(), 3);
			}});
	}

	public void uploadLocal() {
		ViewUtils.runInHandlerThread(new Runnable(){

			@Override
			public void run() {
				PPYActivityManager.startActivityForResult(getOwnerActivity(), new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 4);
			}});
	}

	/**
	 * Chooses where a database lives from scope. 0 is rejected with a warning. 1 is an in-memory
	 * database cached per id in this script. 2 belongs to the controller and is null without one.
	 * Any other value goes to the global WebDatabaseManager together with the scope.
	 */
	private Database openDatabase(String dbid, int scope) {
		Database ret = null;
		WebViewController controller = getController();
		switch (scope) {
		case 0: // undefined scope
			LogUtils.w("Never use Scope_Undefined");
			break;
		// Calling openDatabase("cache", 1) twice returns the same in-memory instance. It is closed
		// only by clearSessionState.
		case 1:{ // in-memory database kept by this script
			ret = this.databases.get(dbid);
			if (ret == null) {
				ret = Database.openMemoryDatabase();
				ret.setDbId(dbid);
				ret.setScope(scope);
				this.databases.put(dbid, ret);
			}}
			break;
		case 2: // database of the controller
			if (controller != null) {
				ret = controller.openDatabase(dbid);
			}
			break;
		default:
			ret = WebDatabaseManager.getInstance().openDatabase(dbid, scope);
			break;
		}
		return ret;
	}

	/**
	 * Reports 1 when a database can be opened for the pair. Scope 0, and scope 2 without a
	 * controller, give 0.
	 */
	public int db_scope_(String dbId, int scope) {
		Database db = openDatabase(dbId, scope);
		return db != null ? 1 : 0;
	}

	/**
	 * Runs a plain SQL UPDATE on table kv with value bound first and key second. A key with no row
	 * is left unchanged. db_scope_key_value_life_ goes through kvSave instead.
	 */
	public void db_scope_key_value_(String dbId, int scope, String key,
			String value) {
		Database db = openDatabase(dbId, scope);
		if (db != null) {
			db.update("update kv set value=? where key=?", value, key);
		}
	}

	/**
	 * Passes the life value to kvSave unchanged.
	 */
	public void db_scope_key_value_life_(String dbId, int scope, String key,
			String value, int life) {
		Database db = openDatabase(dbId, scope);
		if (db != null) {
			db.kvSave(key, value, life);
		}
	}

	/**
	 * Returns null when the database cannot be opened; otherwise the value comes from newKV(key).
	 */
	public String db_scope_key_(String dbId, int scope, String key) {
		String ret = null;
		Database db = openDatabase(dbId, scope);
		if (db != null) {
			ret = db.newKV(key);
		}
		return ret;
	}

	/**
	 * args is JSON array text that becomes the bind arguments; for example '["a",3]' binds "a"
	 * then 3. The boolean result of update becomes 1 or 0.
	 */
	public int db_scope_update_arguments_(String dbId, int scope, String sql,
			String args) {
		int ret = 0;
		Database db = openDatabase(dbId, scope);
		if (db != null) {
			ret = db.update(sql, WebUtils.parseJsonAsArray(args)) ? 1 : 0;
		}
		return ret;
	}

	/**
	 * Rows become a JSON array of arrays in row order. For example, two rows (1,"a") and (2,"b")
	 * give [[1,"a"],[2,"b"]]. The result is null when no database opens.
	 */
	public String db_scope_query_arguments_(String dbId, int scope, String sql,
			String args) {
		String ret = null;
		Database db = openDatabase(dbId, scope);
		if (db != null) {
			Object[][] result = db.newQueryResult(sql, WebUtils.parseJsonAsArray(args));
			JSONArray va = new JSONArray();
			for (int i = 0; i < result.length; i++) {
				Object[] temp = result[i];
				JSONArray va_sub = new JSONArray();
				va.put(va_sub);
				for (int j = 0; j < temp.length; j++) {
					Object object = temp[j];
					va_sub.put(object);
				}
			}
			ret = va.toString();
		}
		return ret;
	}

	/**
	 * Created in initializeWebScript and emptied by clearSessionState and ajaxClear. It holds
	 * request bodies until ajaxGet_convert_ takes them.
	 */
	private AjaxHelper ajaxHelper;

	/** Start an ajax request without database caching */
	public void ajaxStart_url_callback_(String func, String url, int callback) {
		// Same as the db variant with no database: null db, scope 0, null key, life 0.
		this.ajaxHelper.startRequest(func, url, callback > 0, null, 0, null, 0);
	}

	/**
	 * The db, scope, key and life values go to AjaxHelper unchanged together with the request.
	 */
	public void ajaxStart_url_callback_db_scope_key_life_(String func,
			String url, int callback, String db, int scope, String key, int life) {
		this.ajaxHelper.startRequest(func, url, callback > 0, db, scope, key, life);
	}

	public void ajaxCancel_(String func) {
		this.ajaxHelper.cancelRequest(func);
	}

	public void ajaxClear() {
		this.ajaxHelper.clear();
	}

	public String ajaxGet_convert_(String func, int convert) {
		// newRemoveContent is called first, so a body is read once per request name.
		String body = this.ajaxHelper.newRemoveContent(func);
		try {
			PPYWebView view = this.parentWebView;
			// Conversion runs only when convert is positive and the page is attached. It rewrites
			// references in the HTML against the page URL and honours the page's session-id
			// setting. If conversion throws, the unconverted body is returned.
			if (body != null && convert > 0 && view != null) {
				body = HtmlPreprocesser.createLocalRefHtml(body, view.getPapayaURL(), true, view.isRequireSid());
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed in ajaxGet_convert_");
		}
		return body;
	}

	/**
	 * Same rewrite as ajaxGet_convert_, applied to a body supplied by the script. A null body or
	 * detached page returns the input unchanged.
	 */
	public String convertHtml_(String body) {
		try {
			PPYWebView view = this.parentWebView;
			if (body != null && view != null) {
				body = HtmlPreprocesser.createLocalRefHtml(body, view.getPapayaURL(), true, view.isRequireSid());
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed in convertHtml_");
		}
		return body;
	}

	/** The json text of the request query */
	private String requestJson = null;
	/**
	 * A null or empty stored request becomes "{}", so scripts can always parse the result as an
	 * object.
	 */
	public String requestQuery() {
		return LangUtils.isEmpty(requestJson) ? "{}" : requestJson;
	}

	// New UI helper methods
	private WebUIHelper uiHelper;

	/**
	 * Basic APIs
	 * *********************************************************************
	 */

	/**
	 * Create and store a view based on the type
	 * 
	 * @param viewId
	 * @param type
	 */
	public void viewCreate_type_(final String viewId, final int type) {
		
		// Stores a view keyed by (type, viewId) through addView. An id that already resolves to a
		// view, or a missing activity or web view, makes the call a no-op, so duplicate creates
		// are ignored.
		ViewUtils.runInHandlerThread(new Runnable(){
			@Override
			public void run(){
				Activity activity = WebScriptBase.this.getOwnerActivity();
				PPYWebView webView = WebScriptBase.this.parentWebView;
				if (webView != null && WebScriptBase.this.findView(type, viewId) == null && activity != null && activity != null) {
					// check the view type, normal views can be saved directly
					switch (type) {
					// Types 1, 2, 4 and 6 have their own creation calls, so they are only logged
					// here and nothing is stored.
					case 1: {
						LogUtils.w("menu view should not be here");
					}
						break;
					case 2: {
						LogUtils.w("avatar bar should not be here");
					}
						break;
					// These types create nothing here. findView answers type 10 with the page's
					// own web view for ids without the "___" prefix.
					case 3:
					case 5:
					case 9:
					case 10:
					case 11:
					case 12:
						// nothing to create for these types
						break;
					case 4: {
						LogUtils.w("activity should not be here");
					}
						break;
					case 6: {
						LogUtils.w("Horibar should not be here");
					}
						break;
					// A selector dialog is given its id, the check icon and the web view, and is
					// stored under type 7.
					case 7: {
						WebSelectorDialog dialog = new WebSelectorDialog(activity);
						dialog.setViewId(viewId);
						dialog.setIcon(RR.drawableID("alert_icon_check"));
						WebScriptBase.this.addView(type, viewId, dialog);
						dialog.setWebView(webView);
					}
						break;
					// Type 8 stores an alert dialog that can later be configured, shown and hidden
					// by id, unlike the throwaway dialog from alertShow_.
					case 8:
						WebAlertDialog alertDialog = new WebAlertDialog(activity);
						alertDialog.setViewId(viewId);
						alertDialog.setWebView(webView);
						WebScriptBase.this.addView(type, viewId, alertDialog);
						break;
					// The mixed-input dialog takes the id and web view in its constructor.
					case 13: {
						WebMixedInputDialog mixedDialog = new WebMixedInputDialog(activity, viewId, webView);
						WebScriptBase.this.addView(type, viewId, mixedDialog);
					}
						break;
					// Unknown types are logged and nothing is stored.
					default:
						LogUtils.w("Unknown type of view to create, %s, %d", viewId, type);
						break;
					}
				}}
		});
	}

	/**
	 * Set the view with [x, y, w, h]
	 * 
	 * @param viewId
	 * @param type
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	public void viewSet_type_x_y_w_h_(final String viewId, final int type, final int x, final int y, final int width,
			final int height) {
		// Whatever findView returns, including null, is passed on to ViewUtils.setViewFrame.
		ViewUtils.runInHandlerThread(new Runnable(){

			@Override
			public void run() {
				Object ret = findView(type, viewId);
				ViewUtils.setViewFrame(ret, x, y, width, height);				
			}

		});
	}

	/**
	 * Get the frame of the view as [x, y, w, h]
	 * 
	 * @param viewId
	 * @param type
	 */
	public String viewFrame_type_(final String viewId, final int type) {
		// Returns "[x, y, w, h]" with spaces for View targets. A non-View target, such as a
		// dialog, or a failed cast makes the callable return null rather than the zero frame.
		Callable<String> callable = new Callable<String>() {
			@Override
			public String call() {
				Object target = null;
				try {
					target = findView(type, viewId);
					if (target instanceof View) {
						View view = (View) target;
						AbsoluteLayout.LayoutParams layout = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
						return LangUtils.format("[%d, %d, %d, %d]", layout.x, layout.y, layout.width, layout.height);
					}
				} catch (Exception e) {
					LogUtils.e(e, "Failed to get frame of %s", target);
				}
				return null;
			}
		};

		String ret = ViewUtils.callInHandlerThread(callable, "[0, 0, 0, 0]");
		return ret;
	}

	/**
	 * Reconfigure the view with json text
	 * 
	 * @param viewId
	 * @param type
	 * @param json
	 */
	public void viewConfig_type_json_(final String viewId, final int type, final String json) {
		// Only views implementing JsonConfigurable take the new context; other objects are left
		// unchanged.
		ViewUtils.runInHandlerThread(new Runnable(){

			@Override
			public void run() {
				Object view = findView(type, viewId);
				if (view instanceof JsonConfigurable) {
					((JsonConfigurable) view).refreshWithCtx(WebUtils.parseJsonObject(json));
				}
			}});
	}

	/**
	 * Show the view with animation
	 * 
	 * @param viewId
	 * @param type
	 * @param parent
	 * @param animated
	 */
	public void viewShow_type_parent_animated_(final String viewId, final int type, final int parent, final int animated) {
		// The parent code goes through findParent: 0 is the web view, 1 to 6 its parent, other
		// codes null.
		ViewUtils.runInHandlerThread(new Runnable(){

			@Override
			public void run() {
				Object view = findView(type, viewId);
				ViewUtils.showInView(view, findParent(parent), animated > 0);
			}});
	}

	/**
	 * Hide the view with animation
	 * 
	 * @param viewId
	 * @param type
	 * @param animated
	 */
	public void viewHide_type_animated_(final String viewId, final int type, final int animated) {
		ViewUtils.runInHandlerThread(new Runnable(){

			@Override
			public void run() {
				Object view = findView(type, viewId);
				ViewUtils.hide(view, animated > 0);
			}});
	}

	/**
	 * Check if the views is visible
	 * 
	 * @param viewId
	 * @param type
	 * @return
	 */
	public int viewVisible_type_(final String viewId, final int type) {
		// Views count as visible when attached to a parent and dialogs when showing. Other objects
		// and unknown ids give 0.
		Callable<Integer> callable = new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				int ret = 0;
				Object target = findView(type, viewId);
				if (target instanceof View) {
					ret = ((View) target).getParent() != null ? 1 : 0;
				} else if (target instanceof Dialog) {
					ret = ((Dialog) target).isShowing() ? 1 : 0;
				}
				return ret;
			}
		};
		int ret = ViewUtils.callInHandlerThread(callable, 0);
		return ret;
	}

	/**
	 * Destroy the stored view with the viewId and removed it from superview if
	 * possible
	 * 
	 * @param viewId
	 * @param type
	 */
	public void viewDestroy_type_(final String viewId, final int type) {
		ViewUtils.runInHandlerThread(new Runnable(){

			@Override
			public void run() {
				removeView(type, viewId);
			}});
	}

	/**
	 * Get the value of view. If it is view property, get it accordingly; If it
	 * is bean property, get the reflect value; otherwise, return undefined in
	 * the js
	 * 
	 * @param viewId
	 * @param type
	 * @param property
	 * @return
	 */
	public String view_type_property_(final String viewId, final int type, final String property) {
		// The named property is read from the target through PPYWebBeanHelper and serialized to
		// JSON text. An unknown view gives the serialization of null, and "undefined" is passed as
		// the default.
		Callable<String> callable = new Callable<String>() {
			public String call() throws Exception {
				Object target = findView(type, viewId);
				Object value = null;
				if (target != null) {
					value = PPYWebBeanHelper.getProperty(target, property);
				}
				return WebUtils.object2JSONString(value);
			}
		};

		String ret = ViewUtils.callInHandlerThread(callable, "undefined");
		return ret;
	}

	/**
	 * Set the value of view. If it is view property, set it accordingly; If it
	 * is bean property, use reflection to set the property; otherwise, do
	 * nothing
	 * 
	 * @param viewId
	 * @param type
	 * @param property
	 * @param value
	 */
	public void viewSet_type_property_value_(final String viewId, final int type, final String property, final String value) {
		// The raw value string goes to PPYWebBeanHelper for the named property on whatever
		// findView returns.
		ViewUtils.runInHandlerThread(new Runnable(){

			@Override
			public void run() {
				Object v = findView(type, viewId);
				PPYWebBeanHelper.setProperty(v, property, value);
			}});
	}

	/**
	 * Set the color of a property
	 * 
	 * @param viewId
	 * @param type
	 * @param property
	 * @param color
	 * @param alpha
	 */
	public void viewSetColor_type_property_color_alpha_(final String viewId, final int type, final String property,
			final int color, final int alpha) {
		ViewUtils.runInHandlerThread(new Runnable(){
			@Override
			public void run(){
				Object v = findView(type, viewId);
				if (v != null) {
					// Packs alpha into the top byte and adds the colour. For example, alpha 255
					// with colour 0x00FF00 gives 0xFF00FF00, a negative int. Bits above 24 in the
					// colour add into alpha.
					PPYWebBeanHelper.setProperty(v, property, (alpha << 24) + color);
				}
			}});
	}

	/**
	 * Set the font for a property. Not implemented.
	 * 
	 * @param viewId
	 * @param type
	 * @param property
	 * @param fontName
	 * @param size
	 */
	public void viewSetFont_type_property_fontName_size_(String viewId,
			int type, String property, String fontName, int size) {
	}

	/**
	 * Reset the delegate associated with the view. Not implemented.
	 * 
	 * @param viewId
	 * @param type
	 */
	public void viewResetDelegate_type_(String viewId, int type) {
	}

	/**
	 * Create an activity loading view.
	 * 
	 * @param viewId
	 * @param style
	 * @param position
	 */
	public void activityViewCreate_style_position_(final String viewId, final int style, final int position) {
		// Loading views are stored under type 4 only through this call, matching the warning in
		// viewCreate_type_. A known id is ignored.
		ViewUtils.runInHandlerThread(new Runnable(){
			@Override
			public void run(){
				if (WebScriptBase.this.findView(4, viewId) == null) {
					PPYWebView webView = WebScriptBase.this.parentWebView;
					Activity activity = getOwnerActivity();
					if (activity != null && webView != null) {
						MaskLoadingView activityView = new MaskLoadingView(activity, style, position);
						WebScriptBase.this.addView(4, viewId, activityView);
					}
				}
			}});

	}

	/**
	 * Create an exchange chips view. This method is a stub at this moment.
	 * 
	 * @param viewId
	 * @param lastPapayas
	 */
	public void exchangeChipsViewCreate_papayas_(String viewId, int lastPapayas) {
		LogUtils.warnIncomplete();
	}

	/**
	 * Set papayas of exchange chips view. This method is a stub at this moment.
	 * 
	 * @param viewId
	 * @param papayas
	 */
	public void exchangeChipsViewSet_papayas_(String viewId, int papayas) {
		LogUtils.warnIncomplete();
	}

	/**
	 * Create a horizontal bar view
	 * 
	 * @param viewId
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public void horibarCreate_x_y_w_h_(final String viewId, final int x, final int y, final int w, final int h) {
		ViewUtils.runInHandlerThread(new Runnable(){
			@Override
			public void run(){
				// Stores the bar in uiHelper under type 6, not in horiBars, so the
				// horibarShow_/Hide_/Set_ family cannot reach it. It is driven through the view*
				// calls with type 6 and horibarSet_active_.
				if (WebScriptBase.this.findView(6, viewId) == null) {
					PPYWebView webView = WebScriptBase.this.parentWebView;
					Activity activity = getOwnerActivity();
					if (webView != null && activity != null) {
						AbsoluteLayout.LayoutParams params = ViewUtils.rawAbsoluteLayoutParams(activity, w, h, x, y);
						HorizontalBar bar = new HorizontalBar(activity, params);
						bar.setDelegate(WebScriptBase.this);
						// The stored view id is what barButtonClicked reports back to
						// onHoribarTapped.
						bar.setViewId(viewId);
						WebScriptBase.this.addView(6, viewId, bar);
					}
				}
			}});
	}

	/**
	 * Set the focused index of horizontal view
	 * 
	 * @param viewId
	 * @param index
	 */
	public void horibarSet_active_(final String viewId, final int index) {
		ViewUtils.runInHandlerThread(new Runnable(){

			@Override
			public void run() {
				// Type 6 lookups only return bars created by horibarCreate_x_y_w_h_, so the cast
				// matches what was stored.
				HorizontalBar bar = (HorizontalBar) findView(6, viewId);
				if (bar != null) {
					bar.setActiveButton(index);
				}
			}});
	}

	/// The following methods are stubs
	/**
	 * Create avatar bar. This method is a stub at this moment.
	 * 
	 * @param viewId
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public void avatarBarCreate_x_y_w_h_(String viewId, int x, int y, int w, int h) {
		LogUtils.warnIncomplete();
	}

	/**
	 * Create menu view. This method is a stub at this moment.
	 * 
	 * @param viewId
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public void menuCreate_x_y_w_h_(String viewId, int x, int y, int w, int h) {
		LogUtils.warnIncomplete();
	}

	// Info related to the user

	public String identifier() {
		return PapayaConfigBase.PACKAGE_NAME;
	}

	public int userId() {
		return Papaya.getSession().getUserID();
	}

	public String userNickname() {
		return Papaya.getSession().getDispname();
	}

	public void setUserNickname_(String nickname) {
		Papaya.getSession().setDispname(nickname);
	}

	public String sessionId() {
		return SocialSessionInternal.getInstance().getSessionKey();
	}

	/**
	 * An empty URL clears the page URL. A string that newURL cannot turn into a URL leaves the
	 * current one in place.
	 */
	public void setUrl_(String url) {
		PPYWebView webView = parentWebView;
		if (webView != null) {
			if (LangUtils.isEmpty(url)) {
				webView.setPapayaURL(null);
			} else {
				URL newURL = webView.newURL(url);
				if (newURL != null) {
					webView.setPapayaURL(newURL);
				}
			}
		}
	}

	// The following are history related methods
	public String histories() {
		// Lists the controller's history URLs in its order, with "" for entries without a URL.
		// Without a controller the result is "[]".
		Callable<String> callable = new Callable<String>() {
			@Override
			public String call() throws Exception {
				JSONArray array = new JSONArray();
				WebViewController controller = getController();
				if (controller != null) {
					for (WebHistory history : controller.getHistories()) {
						if (history.getURL() != null) {
							array.put(history.getURL().toString());
						} else {
							array.put("");
						}
					}
				}
				return array.toString();
			}

		};
		String ret = ViewUtils.callInHandlerThread(callable, "[]");
		return ret;
	}

	/**
	 * Counts the controller's histories, or 0 when the script is detached.
	 */
	public int historyCount() {
		Callable<Integer> callable = new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				WebViewController controller = getController();
				return controller == null ? 0 : controller.getHistories().size();
			}
		};

		int ret = ViewUtils.callInHandlerThread(callable, 0);
		return ret;
	}

	/**
	 * Position of this page in the controller's history, or -1 when the script is detached.
	 */
	public int historyIndex() {
		Callable<Integer> callable = new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				WebViewController controller = getController();
				PPYWebView webView = WebScriptBase.this.parentWebView;
				return controller != null && webView != null ? controller.historyIndex(webView) : -1;
			}
		};

		int ret = ViewUtils.callInHandlerThread(callable, -1);
		return ret;
	}

	/**
	 * The mode value goes to the controller unchanged along with this page.
	 */
	public void historyClear_(final int mode) {
		ViewUtils.runInHandlerThread(new Runnable(){

			@Override
			public void run() {
				WebViewController controller = getController();
				PPYWebView webView = WebScriptBase.this.parentWebView;
				if (controller != null && webView != null) {
					controller.clearHistory(mode, webView);
				}
			}});
	}

	/**
	 * Sets the page's recyclable flag from a script int: positive means true.
	 */
	public void switchRecyclable_(int recyclable){
		PPYWebView webView = parentWebView;
		if (webView != null) {
			webView.setRecylable(recyclable >0 ? true : false);
		}
	}

	public void switchReusable_(int reusable) {
		PPYWebView webView = parentWebView;
		if (webView != null) {
			webView.setReusable(reusable > 0 ? true : false);
		}
	}

	public void switchGlobalReusable_(int enabled) {
		PPYWebView webView = parentWebView;
		if (webView != null){
			webView.setGlobalReusable(enabled > 0 ? true : false);
		}
	}

	/**
	 * opt equal to 1 makes registration optional. The dialog opens on the active activity, not
	 * necessarily this page's owner.
	 */
	public void showRegisterDialog(final int ctx, int opt, final String callBack) {
		boolean optional = opt == 1;
		RegistrationDialog.PPYRegisterDelegate del = new RegistrationDialog.PPYRegisterDelegate() {
			public void onRegisterFinish(int result) {
				// Builds the callback as a JS call: with callBack "onReg" and result 1 the page
				// runs "onReg(1);".
				getController().callJS(callBack + "(" + result + ");");
				LogUtils.w("callback js: %s", callBack + "(" + result
						+ ");");
			}
		};
		ViewUtils.showRegister(PPYActivityManager.getActiveActivity(), ctx, optional, del);
	}

	/**
	 * The friend check runs on the handler thread and comes back as 1 or 0, with 0 as the default.
	 */
	public int isFriend_(final int userid) {
		Callable<Integer> callable = new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				return SocialSessionInternal.getInstance().isFriend(userid) ? 1 : 0;
			}
		};
		int ret = ViewUtils.callInHandlerThread(callable, 0);
		return ret;
	}

	public String listFriends_(final int onlineonly) {
		Callable<String> callable = new Callable<String>() {
			@Override
			public String call() throws Exception {
				JSONArray arr = new JSONArray();
				ArrayList<PPYUser> list = SocialSessionInternal.getInstance().listFriends();
				// Sorts in place by nickname using String.compareTo, which is case-sensitive, so
				// "Zed" sorts before "amy".
				Collections.sort(list, new Comparator<PPYUser>() {

					public int compare(PPYUser object1, PPYUser object2) {
						if (object1 == object2) {
							return 0;
						} else if (object1 == null) {
							return -1;
						}

						String nick1 = object1.getNickname();
						String nick2 = object2.getNickname();
						return nick1.compareTo(nick2);
					}
				});
				// The output is flat, alternating id and nickname rather than nested pairs:
				// [12,"Ann",7,"Bob"].
				for (int i = 0; i < list.size(); i++) {
					PPYUser user = list.get(i);
					arr.put(user.getUserID());
					arr.put(user.getNickname());
				}
				return (arr.length() == 0 ? "[]" : arr.toString());
			}

		};
		String ret = ViewUtils.callInHandlerThread(callable, "[]");
		return ret;
	}

	/**
	 * Returns 1 only when this page is the controller's top web view.
	 */
	public int isVisible() {
		WebViewController controller = getController();
		PPYWebView webView = parentWebView;
		return webView != null && controller != null && webView == controller.getTopWebView() ? 1 : 0;
	}


	/**
	 * Shows a one-off alert with the given text and icon on the owner activity; nothing is shown
	 * without one.
	 */
	public void info_type_(final String text, final int icon) {
		ViewUtils.runInHandlerThread(new Runnable(){
			@Override
			public void run(){
				Activity activity = getOwnerActivity();
				if (activity != null) {
					WebAlertDialog dlg = new WebAlertDialog(activity);
					dlg.setIcon(icon);
					dlg.setText(text);
					dlg.show();
				}
			}
		});
	}


	/**
	 * Only a WebActivity owner has a tab name; any other owner gives "".
	 */
	public String tabName() {
		String name = "";
		Activity owner = this.getOwnerActivity();
		if (owner instanceof WebActivity) {
			WebActivity webActivity = (WebActivity) owner;
			name = webActivity.getTabName();
		}
		return name;
	}

	public int isDebug() {
		return PapayaConfigBase.DEV_BUILD ? 1 : 0;
	}

	public void ga_track_page(final String path){
		ViewUtils.runInHandlerThread(new Runnable(){

			@Override
			public void run(){
				GATrackWrapperBase.trackPageView(path);
			}});
	}

	public void ga_track_event(final String category, final String action, final String label, final int value){
		ViewUtils.runInHandlerThread(new Runnable(){

			@Override
			public void run(){
				GATrackWrapperBase.trackEvent(category, action, label, value);
			}});
	}


	/**
	 * Reads the stored install referrer. Any failure is logged and "" is returned.
	 */
	public String getReferrer(){
		String referral = "";
		try {
			referral = PPYReferralReceiver.getReferrer(Papaya.getApplicationContext());
		} catch (Exception e) {
			LogUtils.w(e, "Failed to getReferrer");
		}
		return referral;
	}

	/**
	 * Any failure gives "" rather than defaultValue, since defaultValue is only passed to the
	 * lookup.
	 */
	public String getReferralValue(String key, String defaultValue){
		String value = "";
		try {
			value = PPYReferralReceiver.getReferrerValue(Papaya.getApplicationContext(), key, defaultValue);
		} catch (Exception e) {
			LogUtils.w(e, "Failed to getReferralValue");
		}
		return value;
	}

	/**
	 * Any failure gives "{}", so the result is always a JSON object text.
	 */
	public String getReferrals(){
		String referral = "";
		try {
			referral = PPYReferralReceiver.getReferralJSON(Papaya.getApplicationContext()).toString();
		} catch (Exception e) {
			LogUtils.w(e, "Failed in getReferrals");
			referral = new JSONObject().toString();
		}
		return referral;
	}

	/**
	 * SysUtils fills the JSON object with system info, which is returned as text; getTeleInfo does
	 * the same with telephony fields.
	 */
	public String getSystemInfo() {
		JSONObject json = new JSONObject();
		SysUtils.getSystemInfo(json, Papaya.getApplicationContext());
		return json.toString();
	}

	public String getTeleInfo(){
		JSONObject json = new JSONObject();
		SysUtils.getTelephonyInfo(json, Papaya.getApplicationContext());
		return json.toString();
	}

	/** Open the link */
	public void go(String url) {
		go(url, null, null);
	}

	/** Open the link in the tab named tabBarName */
	public void go(String url, String tabBarName) {
		go(url, tabBarName, null);
	}

	/**
	 * Open the link in the named tab, applying the modes
	 * 
	 * @param url
	 *            The URL to the webpage
	 * @param tabBar
	 *            The name of the tab
	 * @param modes
	 *            The modes for the link.
	 */
	public void go(final String url, final String tabBar, final String modes) {
		// All go overloads end here. A null tab name or modes means that part is not set, and the
		// link is opened on the owner activity.
		ViewUtils.runInHandlerThread(new Runnable(){

			@Override
			public void run() {
				PPYActivityManager.openPRIALink(getOwnerActivity(), url, tabBar, true, modes);
			}});
	}

	/** Go back in web history with mode 0 */
	public void back() {
		back(0);
	}

	/**
	 * Go back in web history with the given mode.
	 * 
	 * @param modes
	 */
	public void back(final int modes) {
		// Only a WebActivity owner can go back; other owners ignore the call.
		ViewUtils.runInHandlerThread(new Runnable(){
			@Override
			public void run(){
				Activity activity = getOwnerActivity();
				if (activity instanceof WebActivity) {
					((WebActivity) activity).priaBack(modes);
				}
			}});
	}

	/** Returns if the current view has a tab bar */
	public int hasTabbar() {
		// Uses the same parent test as getTabBarActivity.
		Activity activity = getOwnerActivity();
		return activity != null && activity.getParent() instanceof EntryActivity ? 1
				: 0;
	}

	/** Take photo and upload it */
	public void takePhoto(final String ctxText) {
		// Needs both the activity and the web view. WebTakePhotoHelper receives the parsed context
		// for the capture and upload.
		ViewUtils.runInHandlerThread(new Runnable(){
			@Override
			public void run(){
				Activity activity = WebScriptBase.this.getOwnerActivity();
				PPYWebView webView = WebScriptBase.this.parentWebView;
				if (activity != null && webView != null) {
					WebTakePhotoHelper.takePhoto(webView, WebUtils.parseJsonObject(ctxText));
				}
			}
		});
	}

	/**
	 * Start a POST request configured by the JSON text.
	 * 
	 * @param ctxText
	 */
	public void startPost(String ctxText) {
		// The POST is described entirely by the parsed JSON context and is handed to AjaxHelper.
		ajaxHelper.startPost(WebUtils.parseJsonObject(ctxText));
	}

	/** Open an external URI */
	public void openMarket(final String url) {
		ViewUtils.runInHandlerThread(new Runnable(){
			@Override
			public void run(){
				ViewUtils.openExternalUri(getOwnerActivity(), url);
			}
		});
	}
	
	/** Add an IM account. */
	public void addIMAccount(final int protocol, final String userName, final String password) {
		ViewUtils.runInHandlerThread(new Runnable(){
			@Override
			public void run(){
				Papaya.getSession().addIMAccount(protocol, userName, password);
			}
		});
	}

	public void potpSend(int cmd) {
		potpSend(cmd, null);
	}

	/**
	 * Sends a server command. Null or empty JSON sends no parameters. Otherwise the JSON array's
	 * elements become the parameters, so potpSend(5, '[1,"x"]') sends command 5 with 1 and "x".
	 * Failures are logged, not thrown to the script.
	 */
	public void potpSend(int cmd, String json) {
		Object params[];
		try {
			if (LangUtils.isEmpty(json)) {
				params = new Object[0];
			} else {
				params = WebUtils.parseJsonAsArray(json);
			}

			Papaya.send(cmd, params);
		} catch (Exception e) {
			LogUtils.e(e, "Failed in potpSend");
		}
	}

	/**
	 * One handler instance per script, so potpRegister, both potpUnregister forms and
	 * clearSessionState all refer to the same object.
	 */
	private CmdHandler cmdHandler = new CmdHandler() {
		@Override
		public void handleServerResponse(Vector<Object> vector) {
			PPYWebView webView = WebScriptBase.this.parentWebView;
			if (webView != null) {
				try {
					// The response Vector is converted to a JSON value. A null conversion is
					// logged and nothing is sent to the page.
					Object output = WebUtils.java2jsonValue(vector);
					if (output != null) {
						// The data is escaped before being quoted, so quotes inside it cannot end
						// the JS string literal passed to onPotpData.
						webView.noWarnCallJS("onPotpData", LangUtils.format("onPotpData('%s')",
										WebUtils.escapeJS(output.toString())));
					} else {
						LogUtils.w("java2jsonValue is null");
					}
				} catch (Exception e) {
					LogUtils.e(e, "Failed in webscript potp callback");
				}
			}
		}
	};

	/**
	 * Registers this script's handler for one command number; it can be called once per number the
	 * page listens to.
	 */
	public void potpRegister(int cmdNumber) {
		try {
			if (Papaya.papaya != null) {
				Papaya.papaya.registerCmds(cmdHandler, cmdNumber);
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed in potpRegister");
		}
	}

	/**
	 * Drops every registration of this handler. The int overload removes only the given command
	 * number.
	 */
	public void potpUnregister() {
		if (Papaya.papaya != null) {
			Papaya.papaya.unregisterCmd(cmdHandler);
		}
	}

	public void potpUnregister(int cmdNumber) {
		if (Papaya.papaya != null){
			Papaya.papaya.unregisterCmd(cmdHandler, cmdNumber);
		}
	}


	/**
	 * Reports whether PPYBillingManager's billing backend supports purchases, as 1 or 0.
	 */
	public int supportPurchase() {
		return PPYBillingManager.getBilling().billingSupported() ? 1 : 0;
	}

	public void startPurchase_(String productId) {
		WebViewController controller = this.getController();
		if (controller != null){
			PPYBillingManager.getBilling().purchase(controller.getContext(), controller, productId);
		}

	}

	/**
	 * refresh 0 sets a badge on this page's tab host and redraws it. Any other value updates the
	 * global tab badge values and notifies their listeners.
	 */
	public void setBadgeValue(final String text, final String label, final int refresh) {
		ViewUtils.runInHandlerThread(new Runnable(){

			@Override
			public void run() {
				if (refresh == 0){
					EntryActivity activity = getTabBarActivity();
					if (activity != null){
						activity.setLocalBadgeValue(text, label);
						activity.refreshBadgeValues();
					}
				} else {
					Papaya.getTabBadgeValues().setLabel(text, label);
					Papaya.getTabBadgeValues().fireDataStateChanged();
				}
			}
		});
	}


	public String source() {
		return PapayaConfigBase.SOURCE;
	}

	public int clientType() {
		return PapayaConfigBase.CLIENTTYPE;
	}

	public int supportLBS() {
		return LBSWrapperBase.SUPPORT_LBS ? 1 : 0;
	}

	public int supportPicasa() {
		return (SysUtils.supportPicasa() ? 1 : 0);
	}

	public int supportMarket() {
		return (SysUtils.supportMarket() ? 1 : 0);
	}

	/**
	 * Returns 1 when a tab host activity is found, 0 otherwise or when the lookup throws.
	 */
	public int isInTabbar() {
		int status = 0;
		try {
			EntryActivity activity = getTabBarActivity();
			if (activity != null) {
				status = 1;
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed in isInTabbar");
		}
		return status;
	}

	// The following methods are Facebook API related
	public int supportFacebook() {
		return 1;
	}

	/**
	 * Installs a delegate that handles the server's reply to the login before
	 * FacebookWrapper.login starts, so the reply has somewhere to go.
	 */
	public void facebookLogin() {
		ViewUtils.runInHandlerThread(new Runnable(){

			@Override
			public void run() {
				FacebookDelegate delegate = FacebookWrapper.newFacebookDelegate(new UrlRequest.RequestDelegate() {
							@Override
							public void requestFinished(UrlRequest request) {
								String response = LangUtils.utf8String(request.getData(), null);
								JSONObject result = WebUtils.parseJsonObject(response);
								try {
									// A JSON reply with status 1 finishes the login activity. Any
									// other status hides the loading mask and shows the server's
									// "error" text in an alert.
									if (result.getInt("status") == 1) {
										PPYActivityManager.finishLoginActivity();
									} else {
										String error = result.getString("error");
										getController().hideLoading();
										info_type_(error, 0);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
							@Override
							public void requestFailed(UrlRequest failRequest,
									int statusCode) {
								getController().hideLoading();
								info_type_("Failed to connect with facebook", 0);;
							}
						}, getController(), true);
				// The delegate is set before login is called, so the login result is not lost.
				FacebookWrapper.setFacebookDelegate(delegate);
				FacebookWrapper.login(getOwnerActivity());
			}
		});
	}
	
	public int facebookSessionValid(){
		return FacebookWrapper.isSessionValid() ? 1 : 0;
	}
	
	public String facebookToken(){
		return FacebookWrapper.getAccessToken();
	}
	
	public String facebookAppID(){
		return FacebookWrapper.getAppId();
	}

	public int manifestVersionCode(){
		return PapayaConfigBase.MANIFEST_VERSION_CODE;
	}

	public String manifestVersionName(){
		return PapayaConfigBase.MANIFEST_VERSION_NAME;
	}

	// The following methods are account manager and apps related
	public int supportAccountManager() {
		return 1;
	}

	/**
	 * Any failure in the account wrapper or the conversion yields "[]".
	 */
	public String listAccounts() {
		String jsonText = "[]";
		try {
			jsonText = AppAccount.toJSONArray(AppAccountManager.getWrapper().listAccounts()).toString();
		} catch (Exception ex) {
		}
		return jsonText;
	}

	public String listAccountsByType(String type){
		String jsonText = "[]";
		try {
			jsonText = AppAccount.toJSONArray(AppAccountManager.getWrapper().listAccountsByType(type)).toString();
		} catch (Exception ex) {
		  LogUtils.i(ex, "Failed to list acc");
		}
		return jsonText;
	}

	public int supportAppManager() {
		return AppManager.INITIALIZED ? 1 : 0;
	}

	public String listApps() {
		String jsonText = "[]";
		try {
			jsonText = AppManager.listInstalled2JSON().toString();
		} catch (Exception ex) {
		}
		return jsonText;
	}


	public String getAppName(String packageName) {
		String name = null;
		try {
			name = AppManager.getName(packageName);
		} catch (Exception e) {
		}
		return name;
	}

	// The following methods are gaming related
	public int isAppInstalled(String packageName) {
		// Any failure in the lookup counts as not installed, giving 0.
		int result = 0;
		try {
			if (AppManager.isInstalled(packageName)) {
				result = 1;
			}
		} catch (Exception ex) {
		}
		return result;
	}

	public int isAppInstalledByName(String appName) {
		int result = 0;
		try {
			if (AppManager.isInstalledByName(appName)) {
				result = 1;
			}
		} catch (Exception ex) {
		}
		return result;
	}
	
	public void launchApp(final String pkg) {
		ViewUtils.runInHandlerThread(new Runnable(){
			@Override
			public void run(){
				AppManager.launchApplication(pkg);
			}
		});
	}

	public void startGameEngine(){
	}

	public void showToast(String msg) {
		// Short toast. Duration 0 and 1 match Toast.LENGTH_SHORT and Toast.LENGTH_LONG.
		ViewUtils.showToast(msg, 0);
	}

	/**
	 * Any positive duration selects the long toast; everything else is short.
	 */
	public void showToast(String msg, int duration) {
		ViewUtils.showToast(msg, duration > 0 ? 1 : 0);
	}

	public int supportTapjoy() {
		return 0;
	}

	public String socialIdentifier() {
		return SocialConfigBase.IDENTIFIER;
	}

	public String appName() {
		String name = "";
		try {
			name = PapayaConfigBase.APP_LABEL.toString();
		} catch (Exception ex) {
		}
		return name;
	}

	/**
	 * Query suffix for page requests. With SUB_VERSION 3, SOCIAL_VERSION 2, IDENTIFIER "abc" and
	 * LANG "en" a release build gives "__m=3&__v=2&__id=abc&__lang=en".
	 */
	public String urlSuffix() {
		String suffix = "__m="
				+ PapayaConfigBase.SUB_VERSION
				+ "&__v="
				+ SocialConfigBase.SOCIAL_VERSION
				+ "&__id="
				+ (PapayaConfigBase.DEV_BUILD ? "d" : SocialConfigBase.IDENTIFIER)
				+ LangUtils.format("&__lang=%s", PapayaConfigBase.LANG);
		// Dev builds replace the whole suffix, putting "__d=d" where "__id" would be:
		// "__m=3&__v=2&__d=d&__lang=en".
		if (PapayaConfigBase.DEV_BUILD){
			suffix = "__m=" + PapayaConfigBase.SUB_VERSION + "&__v="
					+ SocialConfigBase.SOCIAL_VERSION + "&__d=d"
					+ LangUtils.format("&__lang=%s", PapayaConfigBase.LANG);
		}

		return suffix;
	}
	/**
	 * 
	 * accept game request
	 * 
	 * @param rid
	 */
	public void acceptChallenge_(final int rid) {
		// The challenge dialog is built on the owner activity and given the request id; nothing
		// happens without an owner.
		ViewUtils.runInHandlerThread(new Runnable(){
			@Override
			public void run(){
				Activity activity = getOwnerActivity();
				if (activity != null){
					AcceptChallengeDialog dialog = new AcceptChallengeDialog(activity);
					dialog.acceptChallenge(rid);
				}
			}
		});
	}


	public int pageDBVersion() {
		return WebPageManager.getInstance().getVersion();
	}

	/**
	 * exit game
	 */
	public void exit() {
		ViewUtils.runInHandlerThread(new Runnable(){

			@Override
			public void run() {
				PPYActivityManager.finishAllActivities();
			}
		});
	}

	public void autoLogin() {
		ViewUtils.runInHandlerThread(new Runnable(){

			@Override
			public void run() {
				Papaya.webDispatcher.tryLogin();
			}
		});
	}
	/************************** Public Score Related ***********************************/

	public String socialAPIKey() {
		return SocialInternalBase.getInstance().getApiKey();
	}

	public int socialAPIVersion() {
		return SocialConfigBase.SOCIAL_VERSION;
	}

	public int poAppID() {
		return SocialSessionInternal.getInstance().getAppID();
	}

	public String listLocalScores_(int pageSize) {
		return listLocalScores_name_(pageSize, null);
	}

	/**
	 * Rows are ranked 1, 2, 3 in list order. Every row carries the current user's nickname, or
	 * "Unregistered" when none is set.
	 */
	public String listLocalScores_name_(int pageSize, String board) {
		List<PPYLocalScore> scores = SocialInternalBase.getInstance().getScoreDatabase(board).listScores(pageSize);
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		JSONArray array = new JSONArray();
		String name = SocialSessionInternal.getInstance().getNickname();
		if (name == null) {
			name = "Unregistered";
		}
		for (int i = 0; i < scores.size(); i++) {
			PPYLocalScore score = scores.get(i);
			JSONObject node = new JSONObject();
			try {
				node.put("rank", i + 1);
				node.put("score", score.score);
				// Score time is in seconds and is multiplied by 1000L as a long before the Date is
				// built; 90 seconds becomes 90000 ms. It is printed as year-month-day in the
				// default time zone.
				node.put("time", sf.format(new Date(score.time * 1000L)));
				node.put("name", name);
			} catch (JSONException e) {
			}
			array.put(node);
		}
		String ret = array.toString();
		return ret;
	}

	public int billingChannels() {
		// Integer.MAX_VALUE is the value returned when reading the social config throws.
		int channels = Integer.MAX_VALUE;
		try {
			channels = SocialInternalBase.getInstance().getSocialConfig().getBillingChannels();
		} catch (Exception e){
			LogUtils.e(e, "Failed to get billingChannels");
		}
		return channels;
	}

	public int isLeaderboardVisible() {
		return SocialInternalBase.getInstance().getSocialConfig()
				.isLeaderboardVisible() ? 1 : 0;
	}

	public void openExternal_(final String url) {
		ViewUtils.runInHandlerThread(new Runnable(){
			@Override
			public void run(){
				ViewUtils.openExternalUri(getOwnerActivity(), url);
			}
		});
	}

	public String getLocalUnlockedAchievement() {
		return SocialInternalBase.getInstance().getAchievementDatabase().stringList();
	}

	public void clearLocalUnlockAchievement() {
		SocialInternalBase.getInstance().getAchievementDatabase().clearAchievements();
	}

	public String getWifiMac() {
		return SysUtils.WIFI_MAC;
	}

	public String getPhoneNum() {
		return SysUtils.PHONE_NUMBER;
	}

	  public void enableMenu_(final int enable) {
		    ViewUtils.runInHandlerThread(new Runnable() {

		      public void run() {
		        PPYWebView view = getWebView();
		        if (view != null) {
		          view.setMenuEnabled(enable > 0);
		        }
		      }
		    });
		  }

	  /**
	   * The methods below are related to encryption, decryption and signatures.
	   */
	  public String encrypt(String content){
		  // A null or empty input is treated as "", and any failure returns "".
		  String ret = "";
		  try {
			content = LangUtils.isEmpty(content)? "" : content;
			ret = WebUtils.encrypt(content);
		  } catch (Exception e) {
			if(LogUtils.D)LogUtils.d(e,"failed in encrypt");
		  }
		  return ret;
	  }


	  public String decrypt(String content){
		  String ret = "";
		  try {
			// Empty input returns "" without calling decrypt; failures also return "".
			ret = LangUtils.isEmpty(content) ? "":WebUtils.decrypt(content);
		  } catch (Exception e) {
			if(LogUtils.D)LogUtils.d(e,"failed in decrypt");
		  }
		  return ret;
	  }

	  /**
	   * Returns the MD5 text from IOUtils.md5, or "" when it throws.
	   */
	  public String signature(String content){
		  String ret = "";
		  try {
			  ret = IOUtils.md5(content);
		  } catch (Exception e) {
			if(LogUtils.D)LogUtils.d(e,"Failed in signature");
		  }
		  return ret;
	  }

	  public void alipay(String price, String orderNumber, String product) {
		  // The price string is parsed with Float.parseFloat, so non-numeric text throws
		  // NumberFormatException to the caller.
		  Alipay alipay = new Alipay(Float.parseFloat(price),orderNumber,product);

		  MobileSecurePayer msp = new MobileSecurePayer();;
		  msp.pay(alipay.getInfo(), Papaya.getApplicationContext(),getOwnerActivity());
	  }

	  /**
	   * Returns 1 only when the bundled "mobile_sp.apk" asset opens and the IAlixPay class can be
	   * loaded; a missing asset returns 0 at once.
	   */
	  public int supportAlipay() {
		 InputStream is = null;
		 try {
			is = Papaya.getApplicationContext().getAssets().open("mobile_sp.apk");
		 } catch (IOException e) {
			LogUtils.w(e,"alipay apk failed!");
			return 0;
		 }
		 if (LangUtils.existClass("com.alipay.android.app.IAlixPay") && is != null) {
			try {
				is.close();
			} catch (IOException e) {
				LogUtils.w(e, "close inputstream");
			}
			return 1;
		 }
		 return 0;
	  }


	  /**
	   * Name of a script callback, set by moreButtonSubscribe and reset to null by
	   * moreButtonUnsubscribe.
	   */
	  public String subscribePageEnd = null;
	  public void moreButtonSubscribe(String callback) {
		 subscribePageEnd = callback;
	  }

	  public void moreButtonUnsubscribe() {
		 subscribePageEnd = null;
	  }


	  /**
	   * Opens the system chooser with title as its heading; sendTo fills the recipient list and
	   * content the body.
	   */
	  public void sendViaEmail (String title, String[] sendTo, String subject,String content){
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("plain/text");
			i.putExtra(Intent.EXTRA_EMAIL, sendTo);
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
			i.putExtra(Intent.EXTRA_TEXT,content);
			this.parentWebView.getOwnerActivity().startActivity(Intent.createChooser(i, title));
	  }


	  public void sendViaSMS(String title, String phoneNum, String smsText) {
		  	// Opens a messaging app with the number in the smsto URI and the text in the
		  	// "sms_body" extra; the user still sends it.
		  	Uri smsUri = Uri.parse("smsto:" + phoneNum);
		  	Intent i = new Intent(Intent.ACTION_SENDTO,smsUri);
		  	i.putExtra("sms_body", smsText);
		  	this.parentWebView.getOwnerActivity().startActivity(Intent.createChooser(i, title));
	  }

	  public int supportamazonpayment(){
		  return 1;
      }




	  /**
	   * Price and id go to the payment activity through the static AmazonConfig fields rather than
	   * intent extras. They are set before the activity is started.
	   */
	  public void startAmazon(String price,String id) {
          AmazonConfig.Amount = price;
          AmazonConfig.Papayas = id;
          Intent intent = new Intent(this.getOwnerActivity(),AmazonActivity.class);
          this.getOwnerActivity().startActivity(intent);
      }

	  /**
	   * Defaults to 1 when the social config cannot be read.
	   */
	  public int isSkipEnabled() {
		  int ret = 1;
		  try {
			ret = SocialInternalBase.getInstance().getSocialConfig().isSkipEnabledInRegistration() ? 1 : 0;
		  } catch (Exception e) {
			LogUtils.w(e, "Failed in isSkipEnabled");
		  }
		  return ret;
	  }

	  public void getContacts(int type) {
		  ContactManagerWrapper.getContactManager().collectPhonesEmails(type);
	  }

	  public int supportRecord(){
		  return 1;
	  }
	  public int startRecord(){
		  LogUtils.d("test start Record!");
		  int ret = SoundRecord.startRecord();
		  return ret;
	  }

	  /**
	   * Finishes the recording, measures it, copies it into the web cache and reports it to the
	   * page. Recording and playback use the same fixed temp file under external storage.
	   */
	  public void stopRecord(String callback) {
		  SoundRecord.stopRecord();
		  LogUtils.d("web script !stop Record! ");
		  File file = new File(Environment.getExternalStorageDirectory() + "/ppy_record/ppy_temp.amr");
		  MediaPlayer mediaPlayer = new MediaPlayer();
		  try {
			mediaPlayer.setDataSource(file.getAbsolutePath());
			mediaPlayer.prepare();
		  } catch (Exception e) {
			LogUtils.e(e, "stop Record! error");
		  }
		  // getDuration is in milliseconds and is read after prepare, including when prepare
		  // threw.
		  Integer lengthOfMediaPlayer = mediaPlayer.getDuration();
		  LogUtils.d("length of mediaplayer =%d sting = %s",lengthOfMediaPlayer, lengthOfMediaPlayer.toString());
		  byte[] btSoundBytes  = SoundRecord.fileRead(file);
		  // copy the recording into the web cache
		  String imagekey = "papaya_record" + System.currentTimeMillis();
		  // Each copy gets a cache key with the current time in milliseconds, so recordings do not
		  // overwrite each other.
		  WebCache cache = CacheManagerBase.getWebCache();
		  FileOutputStream fos = null;
		  File localfile = cache.getCacheFile(imagekey);
		  // Directories for the cache file are created before the stream is opened.
		  IOUtils.mkdirs(localfile);
		  try {
			fos = new FileOutputStream(localfile);
			fos.write(btSoundBytes);
			LogUtils.d("stop Record! write it into cache! ");
		  } catch (Exception e) {
			LogUtils.e(e,"save sound into cache error %s", e.getMessage());
		  }finally{
			if(fos!=null){
				try {
					fos.close();
				} catch (IOException e) {
					LogUtils.e(e,"PlayByteMuisc close error %s", e.getMessage());
				}
			}
		  }
		  // The player was only used to measure the length and is released here.
		  if(mediaPlayer != null)
			  mediaPlayer.release();
		  PPYWebView webView = this.parentWebView;
		  // The callback argument is a JSON array of the cache URI and the length, for example
		  // onVoice('["<cache prefix>path",3200]'), escaped before quoting.
		  JSONArray json = new JSONArray();
		  json.put(WebConstants.CONTENT_WEB_CACHE_PREFIX + cache.getUriPath(localfile));
		  json.put(lengthOfMediaPlayer);
		  LogUtils.d("callJSFunc callbak=  %s,voice = %s", callback, json.toString());
		  if (webView != null && !LangUtils.isEmpty(callback)) {
			  webView.callJSFunc("%s('%s')", callback,WebUtils.escapeJS(json.toString()));
		  }
	  }



	  public void downloadRecord(String cacheUri) {
		StartMusicWeb.getInstance().startMusic(cacheUri, getController());
	  }

	  /**
	   * Plays the same temp file that stopRecord copied, and returns SoundRecord's result code.
	   */
	  public int playMusic() {
		  File file = new File(Environment.getExternalStorageDirectory() + "/ppy_record/ppy_temp.amr");
		  int ret = SoundRecord.PlayMusic(file);
		  return ret;
	  }

	  public void stopMusic() {
		SoundRecord.stopPlayer();
	  }


	  /**
	   * One receiver object at a time. MessageReceiver unregisters it after the first send result
	   * and sets the field back to null.
	   */
	  private MessageReceiver sendReceiver = null;

	  /**
	   * Shows a confirmation dialog and sends only when the user presses the positive button. The
	   * result receiver is registered right after the dialog is shown, before the user chooses.
	   */
	  public void startApiSMS(final String address, final String mess, final String title,
			   final String content, final String ok, final String cancel) {
				LogUtils.d("send message number = %s mess content = %s",address,mess);
				new CustomDialog.Builder(getOwnerActivity()).setTitle(title).setMessage(content).setPositiveButton(ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							try {

								SmsManager smsMag = SmsManager.getDefault();
								Intent sendIntent = new Intent(ACTION_SMS_SEND);
								// The broadcast carrying ACTION_SMS_SEND is what MessageReceiver
								// listens for; request code 0 with no flags.
								PendingIntent sendPI = PendingIntent.getBroadcast(Papaya.getApplicationContext(), 0, sendIntent, 0);
								// 70 characters is the single-part limit for UCS-2 text messages.
								// Longer text is split by divideMessage, and each part is sent
								// with the same PendingIntent.
								if (mess.length() > 70) {
									java.util.ArrayList<String> msgTexts = smsMag.divideMessage(mess);
									for (String msgText : msgTexts) {
										smsMag.sendTextMessage(address, null, msgText, sendPI, null);
									}
								} else {
									smsMag.sendTextMessage(address, null, mess, sendPI, null);
								}

							} catch (Exception e) {
								LogUtils.e(e,"sms send failed %s", e.getMessage());
							}
						}
				}).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {

							}
			   }).show();

							if(sendReceiver == null) {
								sendReceiver = new MessageReceiver();
							}
							// Registered on the application context, so the receiver lives as long
							// as the app, not the page.
							IntentFilter  sendFilter = new IntentFilter(ACTION_SMS_SEND);
							Papaya.getApplicationContext().registerReceiver(sendReceiver, sendFilter);
	  }


	  /**
	   * Non-static inner class so it can read and clear the script's sendReceiver field.
	   */
	  public class MessageReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				String actionName = intent.getAction();
				// getResultCode holds the SmsManager outcome. Activity.RESULT_OK means sent; every
				// other code is shown as a failure.
				int resultCode = this.getResultCode();
				if(actionName.equals(ACTION_SMS_SEND)) {
					switch(resultCode) {
					case Activity.RESULT_OK:

							Toast.makeText(Papaya.getApplicationContext(), Papaya.getString("sms_success"), Toast.LENGTH_LONG).show();
							if(LogUtils.D){
								LogUtils.d( "send sms successfull");
							}
							break;
					default:

							Toast.makeText(Papaya.getApplicationContext(), Papaya.getString("sms_failed") , Toast.LENGTH_LONG).show();
							if(LogUtils.D){
								LogUtils.d( "send sms failed");
							};
							break;
					}

					// After reporting, the receiver unregisters itself so later broadcasts are not
					// handled by this instance.
					LogUtils.d("unregister");
					if (sendReceiver != null) {
						Papaya.getApplicationContext().unregisterReceiver(sendReceiver);
						sendReceiver = null;
					}
				}

			}

	   }

		/**
		 * Returns 1 only when SEND_SMS is granted and the SIM operator code equals the literal in
		 * the comparison; otherwise 0.
		 */
		public int isSendSMSEnabled() {
			int ret = 0;
			Application ctx = Papaya.getApplicationContext();
			// 0 is PackageManager.PERMISSION_GRANTED, so any other value means the permission is
			// missing.
			if (ctx.checkCallingOrSelfPermission("android.permission.SEND_SMS") != 0) {
				LogUtils.w("permission.SEND_SMS is not granted ");
			} else {

			TelephonyManager  tManager = (TelephonyManager)(ctx.getSystemService(Context.TELEPHONY_SERVICE));
			if(tManager != null) {
				if (LogUtils.D) {
					LogUtils.d("the id of sim card = %s name = %s",tManager.getSimOperator(), tManager.getSimOperatorName());
				}
				if(   !"".equals(tManager.getSimOperator() ) && "46003".equals(tManager.getSimOperator() )    ){
					ret = 1;
				}
			}
		      }
		 return ret;
	  }

	  /**
	   * Holds the request delegate in a field while the payment request runs.
	   */
	  private UrlRequest.RequestDelegate del;
	  public void startShenZhouFu(final String callback, int money, int denomination, int cardType, String cardNumber, String cardPassword) {
		final PPYWebView webView = this.parentWebView;
		del = new UrlRequest.RequestDelegate(){
			@Override
    	    public void requestFinished(UrlRequest request) {
				String content = LangUtils.utf8String(request.getData(), null);
        	    // The response body is read as an integer code. With body "3" the callback gets a
        	    // JSON object with status 1, code 3 and the wrapper's ORDER_ID.
        	    int ret = Integer.valueOf(content);
    			if (webView != null && !LangUtils.isEmpty(callback)) {
    			  JSONObject json = new JSONObject();
    			  try {
					json.put("status", 1);
					json.put("code", ret);
				    json.put("orderId",ShenZhouFuWrapper.ORDER_ID);
    			  } catch (JSONException e) {
					LogUtils.w(e,"shenzhoufu put key and value error");
    			  }
    			  webView.callJSFunc("%s('%s')", callback,json.toString());
    		  }
    	     }

			@Override
             public void requestFailed(@CheckForNull UrlRequest failRequest, int statusCode) {
    			if (webView != null && !LangUtils.isEmpty(callback)){
    				// A failed request calls the callback with the string '0' instead of a JSON
    				// object.
    				webView.callJSFunc("%s('%d')", callback,0);
    			}
    		}

		};

		// The delegate is built first so ShenZhouFuWrapper receives it along with the card
		// details.
		ShenZhouFuWrapper.getInstance().startPay(del, money, denomination, cardType, cardNumber, cardPassword);
	}


	//---------------------- Delegate method for bar button --------------------------------
	@Override
	public void barButtonClicked(HorizontalBar bar, int index, JSONObject ctx) {
		// Tap on a bar button. A non-empty "action" in the button's context runs as JS. Otherwise
		// the page's onHoribarTapped gets the bar id and index, for example
		// onHoribarTapped('tabs', 2).
		PPYWebView webView = this.parentWebView;
		if (webView != null) {
			String action = WebUtils.getJsonString(ctx, "action");
			if (action != null && action.length() > 0) {
				webView.callJS(action);
			} else {
				webView.callJSFunc("onHoribarTapped('%s', %d)", bar.getViewId(), index);
			}
		}
	}

	//----------------------- deal with views ------------------------------------------------

	private void addView(int type, String viewId, Object view) {
		// Routes storage by id prefix. "___c..." goes to the controller's helper and "___a..." to
		// the activity-wide helper. Every other id goes to this script's uiHelper.
		if (viewId.startsWith("___")) {
			if (viewId.length() > 3) {
				// Recorded before the module letter is checked, so "___x..." ids enter the set
				// even though no helper stores them.
				otherViewIdSet.add(viewId);
				char module = viewId.charAt(3);
				if (module == 'c') {
					WebViewController controller = getController();
					if (controller != null) {
						controller.getUIHelper().addView(type, viewId, view);
					}
				} else if (module == 'a') {
					PPYActivityManager.getUIHelper().addView(type, viewId, view);
				}
			} else {
				// An id of exactly "___" has no module letter and is rejected.
				LogUtils.e("invalid ___ viewId %s", viewId);
			}
		} else {
			this.uiHelper.addView(type, viewId, view);
		}
	}

	@CheckForNull
	private Object findView(int type, String viewId) {
		Object ret = null;
		// Lookup mirrors addView's routing. An id of exactly "___" returns null without logging.
		if (viewId.startsWith("___")) {
			if (viewId.length() > 3) {
				char module = viewId.charAt(3);
				if (module == 'c') {
					WebViewController controller = getController();
					if (controller != null) {
						ret = controller.getUIHelper().findView(type, viewId);
					}
				} else if (module == 'a') {
					ret = PPYActivityManager.getUIHelper().findView(type, viewId);
				} else {
					LogUtils.e("invalid ___ viewId %s", viewId);
				}
			}
		} else {
			// type 10 refers to the parent web view itself
			if (type == 10) {
				// For type 10 the id is ignored and the page's own web view is returned.
				ret = this.parentWebView;
			} else {
				ret = this.uiHelper.findView(type, viewId);
			}
		}

		return ret;
	}

	/**
	 * Same routing as addView and findView, so a view is removed from the helper that stored it.
	 */
	private void removeView(int type, String viewId) {
		if (viewId.startsWith("___")) {
			if (viewId.length() > 3) {
				char module = viewId.charAt(3);
				if (module == 'c') {
					WebViewController controller = getController();
					if (controller != null) {
						controller.getUIHelper().removeView(type, viewId);
					}
				} else if (module == 'a') {
					PPYActivityManager.getUIHelper().removeView(type, viewId);
				} else {
					LogUtils.e("invalid ___ viewId %s", viewId);
				}
			}
		} else {
			this.uiHelper.removeView(type, viewId);
		}
	}

	@CheckForNull
	private ViewGroup findParent(int parentId) {
		ViewGroup ret = null;
		PPYWebView webView = this.parentWebView;
		if (webView != null) {
			switch (parentId) {
			case 0:
				ret = webView;
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				try {
					ret = (ViewGroup) webView.getParent();
				} catch (Exception e) {
					LogUtils.w(e, "Failed in findParent");
				}
				break;
			}
		}

		return ret;
	}

	/**
	 * Only views in this script's uiHelper are affected, not those routed to controller or
	 * activity helpers.
	 */
	public void updateViewsVisibility(int visibility) {
		this.uiHelper.updateViewsVisibility(visibility);
	}

	public void ppaRegister() {
	}

	public int isNewUI() {
		return 1;
	}
	
	public void openChat(){
		PPYActivityManager.openPRIALink(null, "friends://");
	}
	
	/**
	 * Logs in with a given app id and permission list. The outcome goes to the script's callback
	 * as one string: 'Complete' plus the token, 'Cancel', 'FacebookError' or 'Error'.
	 */
	public void facebookNewLogin(final String appid,final String ps, final String callback) {
		if (LangUtils.isEmpty(appid)) {
			LogUtils.e("facebook appid is null");
		} else {
			try {
				// ps must be a JSON array of strings; invalid JSON is logged and the method
				// returns before any delegate is set.
				JSONArray jsonArray = new JSONArray(ps);
				final String[] permiss = new String[jsonArray.length()];	
				for (int i = 0; i < jsonArray.length(); i++) {
					permiss[i] = jsonArray.getString(i);
				}
			} catch (JSONException e) {
				LogUtils.e("facebook permission error");
				return;
			}

			// The delegate is installed before login starts on the handler thread, so the result
			// has somewhere to go.
			FacebookWrapper.setFacebookDelegate(new FacebookDelegate() {

				@Override
				public void onFacebookFinished(String token) {
					if (getWebView() != null) {
						getWebView().callJS(
								callback + "('Complete','" + token + "');");
					}

				}

				@Override
				public void onFacebookCanceled() {
					if (getWebView() != null) {
						getWebView().callJS(callback + "('Cancel');");
					}
				}

				@Override
				public void onFacebokFailed() {
					if (getWebView() != null) {
						getWebView().callJS(
								callback + "('FacebookError');");
					}
				}

				@Override
				public void onError() {
					if (getWebView() != null) {
						getWebView().callJS(callback + "('Error');");
					}
				}
			});
			
			ViewUtils.runInHandlerThread(new Runnable(){

				@Override
				public void run() {
					FacebookWrapper.login(getOwnerActivity());
				}});

		}

	}
	
	/**
	 * True when util finds an entry named "papayaaccountlogout".
	 */
	public boolean isLogout() {
		return util.exist("papayaaccountlogout");
	}
	
	public int isFirstGame() {
		return PapayaConfigBase.IS_PAPAYA_GAME ? 1 : 0;
	}
	
	/**
	 * Sets the user's own card colour only while it is unset (-1), so the first chat's colour is
	 * kept. The session then opens the chat with the block flags.
	 */
	public void startChat(final int destUserId, int color, int block, int block_me){
		if (Session.SELF_CARD.getColor() == -1){
			Session.SELF_CARD.setColor(color);
		}
		Papaya.getSession().startChat(destUserId, block, block_me);
	}
	
	/**
	 * Same colour rule as startChat, then opens the group chat with its notify id.
	 */
	public void startGroupChat(int groupID, int color, String notifyId) {
	    if (Session.SELF_CARD.getColor() == -1) {
	      Session.SELF_CARD.setColor(color);
	    }
	    Papaya.getSession().startGroupChat(groupID, notifyId);
	}

	/**
	 * Lists chats with unread messages. A user chat gives [1, userId, unread, title] and a group
	 * chat [0, groupId, unread, title], so a user with 3 unread might give [1,42,3,"Ann"].
	 */
	public String getUnread() {
		JSONArray array = new JSONArray();
		ChattingCardList cards = Papaya.getSession().getChattings();
		for (int i = 0; i < cards.size(); i ++) {
			Card card = cards.get(i);
			JSONArray temp = new JSONArray();
			// Cards with no message list, no unread messages or another card type produce no row.
			if (card != null && card.messages != null) {

				if (card.messages.getUnread() > 0) {
					if (card instanceof UserCard) {
						temp.put(1);
						temp.put( ((UserCard)card).getUserID());
						temp.put(card.messages.getUnread());
						temp.put(card.getTitle());
					} else if (card instanceof ChatGroupCard) {
						temp.put(0);
						temp.put(((ChatGroupCard)card).groupID);
						temp.put(card.messages.getUnread());
						temp.put(card.getTitle());
					}
				}
				if(temp.length()>0){
					array.put(temp);
				}
			}
		}
		return array.toString();
	}
	
	/**
	 * Reports the chat-change flag and resets it. It returns 1 once after the flag is set, then 0
	 * until something sets it again.
	 */
	public int isRefreshChat() {
        int j = 0;
        if(ChatActivity.CHAT_CHANGE_BLOCK) {
            j = 1;
            ChatActivity.CHAT_CHANGE_BLOCK = false;
        }
		  return j;
    }
}
