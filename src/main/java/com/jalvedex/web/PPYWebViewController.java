package com.jalvedex.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PPYConnectionDelegate;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.chat.AddFromContactActivity;
import com.jalvedex.chat.FriendActivity;
import com.jalvedex.db.PPYDatabase;
import com.jalvedex.db.PPYWebPageManager;
import com.jalvedex.utils.CountryCodeActivity;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.PPYMaskLoadingView;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

public class PPYWebViewController implements PPYWebView.Delegate, PPYPhotoHelper.Delegate, PapayaPicasaHelper.Delegate, PPYConnectionDelegate{
	/**
	 * Every live controller, guarded by the class lock that the constructor, close() and
	 * freeWebViews all take; 4 is only the initial capacity.
	 */
	public static final ArrayList<PPYWebViewController> instances = new ArrayList<PPYWebViewController>(4);
	
	/**
	 * Returns how many web views were freed. A negative expectedCount frees every recyclable one
	 * in every controller, because the else branch never stops early and each controller treats a
	 * negative request as all. With a positive count and more than one controller, controllers are
	 * visited in random order, skipping ignoreController, which is drained last only when force is
	 * set. With exactly one controller, that controller is asked even if it is ignoreController.
	 */
	public static int freeWebViews(int expectedCount, PPYWebViewController ignoreController, boolean force) {
		// do not recycle WebView if expectedCount is zero
		if (expectedCount == 0) return 0;
		int count = 0;
		synchronized(PPYWebViewController.class) {
			int len = instances.size();
			if (len > 0) {
				if (expectedCount > 0 && len > 1) {
					ArrayList<Integer> indices = new ArrayList<Integer>();
					for (int i = 0; i < len; ++i) indices.add(i);
					Collections.shuffle(indices); // avoid always freeing webviews of the first n PPYWebViewController
					for (int i = 0; i < len && count < expectedCount; ++i) {
						if (instances.get(indices.get(i)) != ignoreController) {
							// Asks only for what is still missing: for an expectedCount of 3, if
							// the first controller frees 1, the next is asked for 2.
							count += instances.get(indices.get(i)).forceFreeWebViews(expectedCount - count);
						}
					}
					if (count < expectedCount && force) {
						count += ignoreController.forceFreeWebViews(expectedCount - count);
					}
				} else {
					// When expectedCount is negative the loop runs over all controllers, and
					// expectedCount - count stays negative, e.g. -1 - 3 = -4, so each one still
					// frees all it can.
					for (int i = 0; i < len && (expectedCount <= 0 || count < expectedCount); ++i) {
						count += instances.get(i).forceFreeWebViews(expectedCount - count);
					}
				}
			}		
		}
		return count;
	}
	
	/**
	 * Held weakly so the controller does not keep an activity alive. Once it is gone,
	 * getActivityContext returns null and dialogs and activity launches are skipped.
	 */
	protected WeakReference<Activity> _activityRef;
	protected PPYMaskLoadingView _loadingView;
	protected String _initUrl;
	protected FrameLayout _contentView;
	protected Context _context;
	/**
	 * The last entry is the visible page that webView() returns; earlier entries are the back
	 * stack.
	 */
	protected LinkedList<PPYWebHistory> _histories = new LinkedList<PPYWebHistory>();
	/**
	 * Set by onReceivedError and consumed, then cleared, by the Retry button of the reload dialog.
	 */
	protected String _failedUri;
	protected PPYPhotoHelper _photoHelper;
	protected PapayaPicasaHelper _picasaHelper;
	protected AlertDialog _alertDialog;
	/**
	 * Set from the slide action in handlePapayaUrl. In openURI, 5 and 6 hide the current top
	 * instead of freeing and dropping it.
	 */
	protected int _pageAnimation = 0;
	protected RelativeLayout _layout;
	/**
	 * Read only when setupDialogs builds the dialog, and the dialog is built once, so a later
	 * change matters only after disposeDialogs.
	 */
	protected boolean _supportReload = false;
	/**
	 * When true, the initial URL waits for a session id and the loading mask stays invisible
	 * without one; it is also copied onto each web view in configWebView.
	 */
	protected boolean _requireSid = true;
	PPYWebUIHelper _uiHelper;
	/**
	 * Memory databases keyed by dbId, handed out by openDatabase and closed in close().
	 */
	private HashMap<String, PPYDatabase> _databases = new HashMap<String, PPYDatabase>();
	
	
	/**
	 * setupViews needs _context and _layout, so they are set first. Nothing is loaded here;
	 * openInitUrlIfPossible starts the first page once the session and page manager allow it.
	 */
	public PPYWebViewController(RelativeLayout layout, String initUril) {
		_context = layout.getContext();
		_layout = layout;
		_initUrl = initUril;
		setupViews();
		
		EntryActivity.papaya.addConnectionDelegate(this);
		_uiHelper = new PPYWebUIHelper();
		synchronized(PPYWebViewController.class) {
			instances.add(this);
		}
	}
	
	/**
	 * The content frame is added before the loading mask, so the mask, being the later child, is
	 * drawn over the pages.
	 */
	protected void setupViews() {
		_photoHelper = new PPYPhotoHelper(_context);
		_photoHelper.setDelegate(this);
		_picasaHelper = new PapayaPicasaHelper(_context);
		_picasaHelper.setDelegate(this);
		
		_contentView = new FrameLayout(_context);
		
		// Same portrait or landscape choice that onOrientationChanged repeats on rotation.
		if (ViewUtils.getOrientation(_contentView.getContext()) == Configuration.ORIENTATION_PORTRAIT) {
			_contentView.setBackgroundDrawable(_context.getResources().getDrawable(
					RR.drawable("web_background")));
		} else {
			_contentView.setBackgroundDrawable(_context.getResources().getDrawable(
					RR.drawable("web_background_lanscape")));
		}

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		_layout.addView(_contentView, layoutParams);
		
		_loadingView = new PPYMaskLoadingView(_context, 1, 0);
		_loadingView.setVisibility(View.GONE);
		_layout.addView(_loadingView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		
		// From the constructor no activity is set yet, so this builds nothing until
		// setActivityContext supplies one.
		setupDialogs();
	}
	
	/**
	 * Null while the history stack is empty.
	 */
	protected PPYWebView webView() {
		return !_histories.isEmpty() ? _histories.getLast().getWebView() : null;
	}
	
	/**
	 * Builds the load-error dialog at most once per activity, since an AlertDialog needs an
	 * activity. With reload support it offers Retry and Close and cannot be cancelled; otherwise
	 * it offers Close only.
	 */
	protected void setupDialogs() {
		Activity activity = getActivityContext();
		if (activity != null && _alertDialog == null) {
			if (_supportReload) {
				_alertDialog = new AlertDialog.Builder(activity)
						.setMessage(EntryActivity.instance.getString(RR.string("fail_load_page")))
						.setPositiveButton(EntryActivity.instance.getString(RR.string("retry")),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										LogUtils.v("%d", which);
										if (_failedUri != null) {
											PPYWebView view = webView();
											// Reloads the failed address resolved against the top
											// page's URI, then clears it so a second tap does
											// nothing.
											view.loadPapayaUri(WebUtils.createURI(_failedUri, view.getPapayaURI()));
											_failedUri = null;
										}
									}
								})
						.setNegativeButton(EntryActivity.instance.getString(RR.string("close")),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										_alertDialog.dismiss();
									}
								}).create();
				_alertDialog.setCancelable(false);
			} else {
				_alertDialog = new AlertDialog.Builder(activity).create();
				_alertDialog.setMessage(EntryActivity.instance.getString(RR
						.string("fail_load_page")));
				_alertDialog.setButton(EntryActivity.instance.getString(RR.string("close")),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								_alertDialog.dismiss();
							}
						});
			}
		}
	}
	
	protected void disposeDialogs() {
		if (_alertDialog != null) {
			_alertDialog.dismiss();
			_alertDialog = null;
		}
	}	
	
	public PPYWebUIHelper getUiHelper() {
		return _uiHelper;
	}
	
	public Activity getActivityContext() {
		return _activityRef != null ? _activityRef.get() : null;
	}
	
	public Context getContext() {
		return _context;
	}
	
	/**
	 * A null activity drops the dialog and the reference. A different activity drops the dialog
	 * bound to the old one before building a new one; the same activity keeps its existing dialog,
	 * because setupDialogs skips when one exists.
	 */
	public void setActivityContext(Activity activity) {
		if (activity == null) {
			disposeDialogs();
			_activityRef = null;
		} else {
			if (activity != getActivityContext()) {
				disposeDialogs();
			}			
			_activityRef = new WeakReference<Activity>(activity);
			setupDialogs();
		}
	}
	
	public boolean isSupportReload() {
		return _supportReload;
	}

	public void setSupportReload(boolean supportReload) {
		_supportReload = supportReload;
	}

	public boolean isRequireSid() {
		return _requireSid;
	}

	public void setRequireSid(boolean requireSid) {
		_requireSid = requireSid;
	}
		
	public LinkedList<PPYWebHistory> getHistories() {
		return _histories;
	}

	public ViewGroup getMainView() {
		return _layout;
	}
	
	public ViewGroup getContentView() {
		return _contentView;
	}
	
	public void openUrl(String url) {
		if (url != null && url.length() != 0) {
			shouldOverrideUrlLoading(null, url);
		}
	}
	
	/**
	 * Unless _pageAnimation is 5 or 6, the current top is freed and removed, so the new page
	 * replaces it instead of stacking. A reused web view fires no load events, so
	 * webappeared(false) is sent by hand.
	 */
	protected void openURI(URI uri, boolean shouldReuse) {
		if (uri != null) {
			if (!_histories.isEmpty()) {
				if (_pageAnimation == 5 || _pageAnimation == 6) {
					_histories.getLast().hideWebView();
				} else {
					_histories.getLast().freeWebView();
					_histories.removeLast();
				}
			}
			// create a new history and add to the stack 
			PPYWebHistory h = new PPYWebHistory(uri, null);
			boolean reuse = h.openWebView(this, uri, shouldReuse);
			_histories.addLast(h);
			ViewUtils.addView(_contentView, h.getWebView(), true);
			updateActivityTitle(h.getWebView());
			if (reuse) { // webview is reused, webappeared, webloaded will not be fired
				webViewPostProcess(webView(), false);
			}
		}
	}
	
	/**
	 * Returns false when there is nothing to go back to, leaving the caller to handle the key. A
	 * "leftbtn" action in the top page's title context replaces the default slide back.
	 */
	public boolean onBackClicked() { // back button on the title bar clicked
		boolean ret = true;
		PPYWebView view = webView();
		if (view != null) {
			String action = WebUtils.getJsonString(WebUtils.getJsonObject(_histories.getLast().getTitleCtx(), "leftbtn"), "action");
			// the behavior of back button is customized by developer via action
			if (LangUtils.isEmpty(action)) {
				if (_histories.size() > 1) {
					shouldOverrideUrlLoading(view, "papaya://slideback");
				} else {
					ret = false;
				}
			} else {
				view.callJS(action);
			}
		} else {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Without a required session id the mask becomes INVISIBLE rather than GONE. That keeps it
	 * counted as showing, so onSessionIdUpdated can later switch it to VISIBLE.
	 */
	protected void showLoadingInUIThread(final String msg) {
		try {
			if (msg != null) {
				_loadingView.getLoadingView().getTextView().setText(msg);				
			}
			if (isRequireSid()) {
				if (EntryActivity.papaya.sessionid != null) {
					_loadingView.setVisibility(View.VISIBLE);
				} else {
					_loadingView.setVisibility(View.INVISIBLE);
				}
			} else {
				_loadingView.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	protected void showLoading() {
		showLoading(null);
	}
	
	/**
	 * Like hideLoading and showLoadError, this posts through ViewUtils.runInHandlerThread, so the
	 * view change runs there and not on the caller's thread.
	 */
	public void showLoading(final String msg) {
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				showLoadingInUIThread(msg);
			}
		});
	}
	
	protected void hideLoadingInUIThread() {
		try {
			LogUtils.v("hideloading");
			_loadingView.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void hideLoading() {
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				hideLoadingInUIThread();
			}
		});
	}
	
	/**
	 * Calls setupDialogs first so a dialog exists if the activity was attached after construction;
	 * with no activity nothing is shown.
	 */
	protected void showLoadErrorInUIThread() {
		setupDialogs();
		if (_alertDialog != null) {
			_alertDialog.show();
		}
	}
	
	protected void showLoadError() {
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				showLoadErrorInUIThread();
			}
		});
	}
	
	/**
	 * After a full load the page gets webloaded() and then webappeared(true). When a kept web view
	 * is shown again it gets only webappeared(false).
	 */
	protected void webViewPostProcess(PPYWebView view, boolean loadWeb) {
		hideLoading();
		if (loadWeb) { // only fire webloaded when web page loaded
			view.noWarnCallJS("webloaded", "webloaded()");
			view.noWarnCallJS("webappeared", "webappeared(true)");
		} else {
			view.noWarnCallJS("webappeared", "webappeared(false)");
		} // end of if (loadWeb) {
	}
		
	/**
	 * Null action and query are turned into empty strings first, so the string tests below never
	 * see null.
	 */
	protected void handlePapayaUrl(PPYWebView webView, String action, String jsonVar, String relativeUrlString, URI baseUri) {
		LogUtils.d("handlePapayaUrl %s, %s, %s, %s", action, jsonVar, relativeUrlString, baseUri);
		if (action == null) action = "";
		if (relativeUrlString == null) relativeUrlString = "";
		if (action.startsWith("slide")) {
			if ("slideback".equals(action) || !LangUtils.isEmpty(relativeUrlString)) {
				_pageAnimation = 0;
				if (action.equals("slidetoright"))
					_pageAnimation = 1;
				else if (action.equals("slidetoleft"))
					_pageAnimation = 2;
				else if (action.equals("slidetotop"))
					_pageAnimation = 4;
				else if (action.equals("slidetobottom"))
					_pageAnimation = 3;
				else if (action.equals("slidenewpage"))
					_pageAnimation = 5;
				else if (action.equals("slideback"))
					_pageAnimation = 6;
				else if (action.startsWith("sliderefresh"))
					_pageAnimation = 7;
				else if (action.startsWith("slideno"))
					_pageAnimation = 0;
			}
			
			// A request from a web view that is not the top one turns a plain or refresh slide
			// into 5, so a new page is pushed and the top is kept; a slide back from it is
			// dropped.
			if (webView != null && webView() != null && webView != webView()) { // check if it is a background frame
				if (_pageAnimation == 7 || _pageAnimation == 0) _pageAnimation = 5;
				else if (_pageAnimation == 6) {
					LogUtils.w("Skip slide back request: %s, %s", webView, webView());
					return;
				}
			}
			// Only sliderefresh (7) passes shouldReuse false, which forces a fresh web view; every
			// other forward slide allows reuse.
			if (_pageAnimation != 6) { // sliding forward
				URI target = WebUtils.createURI(relativeUrlString, baseUri);
				openURI(target, _pageAnimation != 7);
			} else { // sliding back
				// Pops the top entry and reopens the one below with no URI and reuse allowed,
				// re-adding its web view to the content frame.
				if (_histories.size() > 1) {
					_histories.getLast().freeWebView();
					_histories.removeLast();
					PPYWebHistory h = _histories.getLast();
					boolean reuse = h.openWebView(this, null, true);
					ViewUtils.addView(_contentView, h.getWebView(), true);
					updateActivityTitle(h.getWebView());
					if (reuse) {
						webViewPostProcess(webView(), false);
					}
				} else {
					LogUtils.w("incorrect history size %d", _histories.size());
				}
			}
		} else if ("ajax".equals(action)) {
			LogUtils.e("ajax is deprecated");
			EntryActivity.instance.showInfo("ajax is deprecated");
		} else if ("changehp".equals(action)) {
			// Three choices: camera, image picker, or the in-app photo page. Request codes 1 and 2
			// tell the results apart in the activity's onActivityResult.
			new AlertDialog.Builder(_context).setTitle(RR.string("web_hp_title"))
			.setItems(new CharSequence[]{
					_context.getString(RR.string("web_hp_camera")), 
					_context.getString(RR.string("web_hp_pictures")),
					_context.getString(RR.string("web_hp_papaya"))
				}, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						Activity activity = getActivityContext();
						if (activity != null) {
							activity.startActivityForResult(new Intent(activity, 
									PapayaWebCameraActivity.class), 1);
						}
					} else if (which == 1) {
						Activity activity = getActivityContext();
						if (activity != null) {
							activity.startActivityForResult(new Intent(Intent.ACTION_PICK, 
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2);
						}
					} else if (which == 2) {
						shouldOverrideUrlLoading(webView(), "papaya://slideto?static_photos?pub=1&hpmode=1");
					}
				}
			}).create().show();
		} else if ("uploadphoto".equals(action)) {
			// Same camera and picker pair, told apart by request codes 3 and 4.
			new AlertDialog.Builder(_context).setTitle(RR.string("web_up_photo_title"))
			.setItems(new CharSequence[]{
					_context.getString(RR.string("web_up_photo_camera")), 
					_context.getString(RR.string("web_up_photo_pictures"))
				}, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Activity activity = getActivityContext();
					if (activity != null) {
						if (which == 0) {
							activity.startActivityForResult(new Intent(activity, 
									PapayaWebCameraActivity.class), 3);
						} else if (which == 1) {
							activity.startActivityForResult(new Intent(Intent.ACTION_PICK, 
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 4);
						}					
					}
				}
			}).create().show();
		} else if ("savetoalbum".equals(action)) {
			// A result of 1 or -1 is reported at once. Any other value sends nothing here, leaving
			// the answer to onPhotoSaved.
			int ret = _photoHelper.saveToPictures(relativeUrlString, webView.getPapayaURI(), jsonVar);
			if (ret == 1) {
				webView.callJS(LangUtils.format("photosaved(%d, '%s')", 1, jsonVar));
			} else if (ret == -1) {
				webView.callJS(LangUtils.format("photosaved(%d, '%s')", 0, jsonVar));
			}
		} else if ("uploadtopicasa".equals(action)) {
			// Same result convention as savetoalbum, with onPhotoPicasa sending the delayed
			// answer.
			int ret = _picasaHelper.uploadToPicasa(relativeUrlString, webView.getPapayaURI(), jsonVar);
			if (ret == 1) {
				webView.callJS(LangUtils.format("picasaupload(%d, '%s')", 1, jsonVar));
			} else if (ret == -1) {
				webView.callJS(LangUtils.format("picasaupload(%d, '%s')", 0, jsonVar));
			}
		} else if ("createselector".equals(action)) {
			LogUtils.w("createselector is deprecated");
			webView.callJS(LangUtils.format("window.Papaya.selectorShow_(%s)", jsonVar));
		} else if ("createdatepicker".equals(action)) {
			LogUtils.w("createdatepicker is deprecated");
			webView.callJS(LangUtils.format("window.Papaya.datePickerShow_(%s)", jsonVar));
		} else if ("showpictures".equals(action)) {
			webView.callJS(LangUtils.format("window.Papaya.picturesShow_(%s)", jsonVar));
		} else if ("showalert".equals(action)) {
			webView.callJS(LangUtils.format("window.Papaya.alertShow_(%s)", jsonVar));			
		} else if ("synccontactsimport".equals(action)) {
			EntryActivity.papaya.preimportContacts();
		} else if ("synccontactsexport".equals(action)) {
			EntryActivity.papaya.preexportContacts();
		} else if ("synccontactsmerge".equals(action)) {
			EntryActivity.papaya.presyncContacts();
		} else if ("startchat".equals(action)) {
			int userId = LangUtils.intValue(jsonVar);
			EntryActivity.papaya.startchat(userId);
		} else if ("showmultiplelineinput".equals(action)) {
			webView.callJS(LangUtils.format("window.Papaya.multipleLineInputShow_(%s)", jsonVar));
		} else if ("showaddressbook".equals(action)) {
			Activity activity = getActivityContext();
			if (activity != null) {
				activity.startActivityForResult(
						new Intent(activity, AddFromContactActivity.class), 5);				
			}
		} else if ("switchtab".equals(action)) {
			// Tab names map to indices home 0, games 1, im 2, invite 4, more 5. Any other name
			// leaves -1 and nothing happens.
			int tabIndex = -1;
			if ("home".equals(jsonVar)) tabIndex = 0;
			else if ("games".equals(jsonVar)) tabIndex = 1;
			else if ("im".equals(jsonVar)) tabIndex = 2;
			else if ("invite".equals(jsonVar)) tabIndex = 4;
			else if ("more".equals(jsonVar)) tabIndex = 5;
			if (!LangUtils.isEmpty(relativeUrlString)) {
				// Resolved against the calling page so the other tab receives an absolute address.
				relativeUrlString = WebUtils.createURI(relativeUrlString, webView.getPapayaURI()).toString();
			}
			if (tabIndex != -1) {
				EntryActivity.instance.setCurrentTab(tabIndex);
				// relativeUrlString is never null after the normalisation at the top, so an empty
				// one reaches openUrl, which ignores it.
				if (relativeUrlString != null) {
					Activity currentActivity = EntryActivity.instance.getCurrentActivity();
					// The URL is opened only when the newly selected tab shows a
					// PapayaWebActivity.
					if (currentActivity instanceof PapayaWebActivity) {
						((PapayaWebActivity)currentActivity).getWebViewController().openUrl(relativeUrlString);
					}
				}
			}
		} else if ("showcountry".equals(action)) { // show list of countries
			Activity activity = getActivityContext();
			if (activity != null) {
				// The argument is passed on as the "action" extra; request code 6 identifies the
				// result.
				activity.startActivityForResult(new Intent(activity, CountryCodeActivity.class)
					.putExtra("action", jsonVar), 6);
			}
		} else if ("clearcache".equals(action)) {
			EntryActivity.instance.clearCaches();
		} else if ("papayalogout".equals(action)) {
			// Logs out and then finishes the entry activity, both on its UI thread.
			EntryActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					EntryActivity.papaya.logout();
					EntryActivity.instance.finish();
				}
			});
		} else if ("showchatgroupinvite".equals(action)) {
			EntryActivity.instance.setCurrentTab(2);
			// A non-numeric argument throws NumberFormatException, which the try around
			// handlePapayaUrl in shouldOverrideUrlLoading catches and logs.
			FriendActivity.instance.showInvite(Integer.parseInt(jsonVar));
		} else {
			LogUtils.w("unknown papaya uri %s %s, %s, %s", action, jsonVar, relativeUrlString, baseUri);
		}
	}

	public void onOrientationChanged(int orientation) {
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			_contentView.setBackgroundDrawable(_context.getResources().getDrawable(
					RR.drawable("web_background")));
		} else {
			_contentView.setBackgroundDrawable(_context.getResources().getDrawable(
					RR.drawable("web_background_lanscape")));
		}
		// Only the top web view is told about the rotation.
		if (webView() != null) {
			webView().changeOrientation(orientation);
		}
	}

	/**
	 * Shows the top entry's title, and only when the activity is a TitleActivity.
	 */
	public void updateActivityTitle(PPYWebView view) {
		String[] tmp = new String[_histories.size()];
		for (int i = 0; i < _histories.size(); i ++) {
			PPYWebHistory history = _histories.get(i);
			tmp[i] = history.getTitle();
		}
		Activity activity = getActivityContext();
		if (activity != null && activity instanceof TitleActivity) {
			((TitleActivity)activity).setPapayaTitle(tmp[_histories.size() - 1]);
		}
	}
	
	@Override
	public void onPhotoSaved(URI photoUri, URI baseUri, String photoId, boolean result) {
		PPYWebView webView = webView();
		// The URIs are compared with ==, so a result is reported only while the top view still
		// holds the very URI object the save began with.
		if (webView != null && baseUri == webView.getPapayaURI()) {
			webView.callJS(LangUtils.format("photosaved(%d, '%s')", result ? 1 : 0, photoId));
		}
	}

	@Override
	public void onPhotoPicasa(URI photoUri, URI baseUri, String photoId, boolean result) {
		PPYWebView webView = webView();
		if (webView != null && baseUri == webView.getPapayaURI()) {
			webView.callJS(LangUtils.format("picasaupload(%d, '%s')", result ? 1 : 0, photoId));
		}
	}
	
	@Override
	public void onWebLoaded(PPYWebView view) {
		updateActivityTitle(view);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(PPYWebView view, String uriString) {
		LogUtils.d("shouldOverrideUrlLoading: %s, inMainThread %b", uriString, ViewUtils.getHandler().testThread());
		URI currentURI;
		if (view != null) {
			currentURI = view.getPapayaURI();
		} else {
			currentURI = null;
		}
		// Without a view, or when the view has no URI yet, relative links resolve against the
		// default host.
		if (currentURI == null) {
			try {
				currentURI = new URI(PapayaConfig.DEFAULT_WEB_HOST);
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
		}
		try {
			// split uriString into scheme and schemeSpecificPart
			int index = uriString.indexOf("://");
			String path = uriString, scheme = null;
			if (index != -1 && index + 3 < uriString.length()) {
				path = uriString.substring(index + 3);
				scheme = uriString.substring(0, index);
			}
			if ("papaya".equals(scheme)) {
				// handle papaya uri
				String action, jsonVar = null, relativeUrlString = null;
				index = path.indexOf('?');
				if (index != -1 && index != path.length() - 1) {
					relativeUrlString = path.substring(index + 1);
				}
				if (index != -1) {
					path = path.substring(0, index);
				}
				
				index = path.indexOf('~');
				if (index != -1 && index != path.length() - 1) {
					jsonVar = path.substring(index + 1);
				}				
				
				if (index != -1) {
					action = path.substring(0, index);
				} else {
					action = path;
				}
				try { // put in a try block to enforce the original view to return
					handlePapayaUrl(view, action, jsonVar, relativeUrlString, currentURI);
				} catch (Exception e) {
					LogUtils.e(e, "failed to handle papaya url %s", relativeUrlString);
				}
				return true;
			} else {
				// we use the original schemeSpecificPart in this case
				if (view == null || !view.isLoadFromString()) {
					// only redirect when the original web page is loaded from a uri
					handlePapayaUrl(view, "slideno", null, uriString, currentURI);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return view == null || !view.isLoadFromString(); // do not override for the original page loaded from string
	}
	
	@Override
	public void onPageStarted(PPYWebView view, String url, Bitmap favicon) {
		LogUtils.v("start loading %s", url);
		showLoading();
		// Each new load starts with the page script's session state cleared.
		view.getPapayaScript().clearSessionState();
	}
	
	@Override
	public void onPageFinished(PPYWebView webView, String url) {
		// Closed views are ignored, and only the top one is made visible. The title is refreshed,
		// webloading() is sent before webloaded(), and setLoadFromString(false) makes later links
		// from this view go through the redirect in shouldOverrideUrlLoading.
		if (!webView.isClosed()) {
			if (webView == webView()) {
				webView.setVisibility(View.VISIBLE);
			} else {
				LogUtils.e("not the top webview!!!, %s", url);
			}
			
			webView.updateTitleFromHTML();
			webView.noWarnCallJS("webloading", "webloading()");
			webViewPostProcess(webView, true);
			webView.setLoadFromString(false);				
			updateActivityTitle(webView);
		}
	}

	@Override
	public void onReceivedError(PPYWebView view, int errorCode,
			String description, String failingUrl) {
		// The failing URL is stored for the Retry button before the error dialog is shown.
		hideLoading();
		_failedUri = failingUrl;
		showLoadError();		
	}
	
	public void setDefaultTitle(String title) {
		// do nothing
	}
	
	public void callJS(String js) {
		PPYWebView view = webView();
		if (view != null) {
			view.callJS(js);
		}
	}
	
	/**
	 * Leaves instances first so freeWebViews cannot touch this controller during teardown. It then
	 * closes its databases and detaches every web view from its entry.
	 */
	public void close() {
		synchronized(PPYWebViewController.class) {
			instances.remove(this);
		}
		_uiHelper.clear();
		for(PPYDatabase db : _databases.values()) db.close();
		_databases.clear();
		if (EntryActivity.papaya != null) {
			EntryActivity.papaya.removeConnectionDelegate(this);
		}
		for (int i = 0; i < _histories.size(); ++i) {
			PPYWebHistory history = _histories.get(i);
			ViewUtils.removeFromSuperView(history.getWebView());
			history.setWebView(null);
		}
		_histories.clear();
		LogUtils.d("close");
	}
	
	public void openInitUrlIfPossible() {
		// Opens the initial URL only when no page is shown yet, so repeated session and connection
		// callbacks do not reload it. It also needs a session id when one is required and a ready
		// page manager.
		if ((!_requireSid || EntryActivity.papaya.sessionid != null) && webView() == null && PPYWebPageManager.getInstance().isReady()) {
			openUrl(_initUrl);
		}
	}

	/**
	 * Returns the same database for the same id until close(); a new id creates and caches one.
	 */
	public PPYDatabase openDatabase(String dbId) {
		PPYDatabase db = _databases.get(dbId);
		if (db == null) {
			db = PPYDatabase.openMemoryDatabase();
			db.setDbId(dbId);
			db.setScope(2);
			_databases.put(dbId, db);
		}
		return db;
	}
	
	@Override
	public void onSessionIdUpdated(String old, final String current) {
		ViewUtils.runInHandlerThread(new Runnable() {
			
			@Override
			public void run() {
				openInitUrlIfPossible();
				// The mask is adjusted only while it is showing: losing the session id makes it
				// INVISIBLE, and a new id makes it VISIBLE.
				if (isRequireSid() && _loadingView.getVisibility() != View.GONE) {
					if (current == null) {
						_loadingView.setVisibility(View.INVISIBLE);
					} else {
						_loadingView.setVisibility(View.VISIBLE);
					}
				}				
			}
		});
	}


	@Override
	public void onConnectionEstablished() {
		ViewUtils.runInHandlerThread(new Runnable() {
			
			@Override
			public void run() {
				openInitUrlIfPossible();
			}
		});
	}

	@Override
	public void onConnectionLost() {

	}
	
	/**
	 * Adds the view to the content frame and makes this controller both its controller and its
	 * delegate.
	 */
	public void configWebView(PPYWebView view) {
		ViewUtils.addView(_contentView, view, true);
		view.setController(this);
		view.setDelegate(this);
		view.setRequireSid(_requireSid);
	}
	
	/**
	 * Returns -1 for a null view or one not in the stack.
	 */
	public int historyIndex(PPYWebView view) {
		int ret = -1;
		if (view != null) {
			for (int i = 0; i < _histories.size(); i ++) {
				PPYWebHistory history = _histories.get(i);
				if (view == history.getWebView()) {
					ret = i;
					break;
				} // end of if (view == history.getWebView()) {
			} // end of for
		} // end of if (view != null) {
		return ret;
	}
	
	/**
	 * Mode 1 drops entries from the bottom until it meets webView or one entry is left; e.g.
	 * [A,B,C,D] with C gives [C,D], and with null only D remains. Mode 2 keeps the first entry and
	 * drops those between it and webView; e.g. [A,B,C,D] with D has index 3, so index 1 is removed
	 * twice, giving [A,D].
	 */
	public void clearHistory(int mode, PPYWebView webView) {
		if (mode == 1) { // clear all pre before web view
			while (_histories.size() > 1) {
				PPYWebHistory h = _histories.getFirst();
				if (webView == null || webView != h.getWebView()) {
					h.setWebView(null);
					_histories.removeFirst();
				} else {
					break;
				}
			}
		} else if (mode == 2) { // clear only previous web view before web view
			int index = historyIndex(webView);
			if (index > 1) {
				for (int i = 1; i < index; i ++) {
					PPYWebHistory h = _histories.get(1);
					h.setWebView(null);
					_histories.remove(1);
				} // end of for
			} // end of if (index > 1) {
		} else {
			LogUtils.e("Unknown mode for clear history %d", mode);
		}
		updateActivityTitle(webView);
	}
	
	/**
	 * A negative count means all. The loop stops before the last entry, so the visible page is
	 * never freed, and it skips entries with no web view or a non-recyclable one. Freed entries
	 * stay in the stack. E.g. with four entries and a count of 2 it scans from the bottom and
	 * stops after the second view it frees.
	 */
	public int forceFreeWebViews(int expectedCount) {
		int count = 0;
		if (expectedCount < 0) expectedCount = _histories.size();
		for (int i = 0; i < _histories.size() - 1; ++i) {// do not free the top one
			PPYWebHistory h = _histories.get(i);
			if (h.getWebView() != null && h.getWebView().isRecylable()) {
				h.freeWebView();
				++count;
			}
			if (count >= expectedCount) break;
		}
		if (count > 0) {
			LogUtils.d("%s, forceFreeWebViews %d", _initUrl, count);
		}
		return count;
	}
}
