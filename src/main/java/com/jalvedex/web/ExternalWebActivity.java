/*
 * Shows the URL from the launching intent's "url" extra in a WebView with JavaScript enabled,
 * keeps every navigation inside that view, and shows a centred loading mask while a page loads.
 * Page scripts get a ScriptHook bridge named "_papaya_script" that exposes device, app and session
 * values, friend lists, analytics tracking, a payment token hand-off and two ways to close the
 * activity with a result. Back finishes the activity. isExternalUrl classifies a URL by its scheme
 * separator and by whether it contains DEFAULT_WEB_ADDRESS.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.jalvedex.Papaya;
import com.jalvedex.amazon.AmazonConfig;
import com.jalvedex.amazon.AmazonRequest;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.base.RR;
import com.jalvedex.base.TitleActivity;
import com.jalvedex.chat.UserCard;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.MaskLoadingView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;

public class ExternalWebActivity extends TitleActivity {

    private WebView webView;
    /**
     * Overlay added to the "webbase" layout; the WebViewClient shows it when a page starts and
     * hides it when the page finishes.
     */
    private MaskLoadingView loadingView;

    /**
     * Object exposed to page JavaScript, whose calls arrive on the WebView's bridge thread. For
     * that reason, closing and tracking are posted to the handler thread, and friend lookups go
     * through callInHandlerThread.
     */
    public static final class ScriptHook {

        ExternalWebActivity activity;
        MaskLoadingView amazonLoadingView;
        public ScriptHook(ExternalWebActivity activity) {
            this.activity = activity;
        }

        @SuppressWarnings("unused")
        public void closeAndRedirect(final String url) {
            ViewUtils.runInHandlerThread(new Runnable() {
                public void run() {
                    Intent i = new Intent();
                    i.putExtra("url", url);
                    activity.setResult(Activity.RESULT_OK, i);
                    activity.finish();
                }
            });
        }

        @SuppressWarnings("unused")
        public void closeAndCallback(final String script) {
            ViewUtils.runInHandlerThread(new Runnable() {
                public void run() {
                    Intent i = new Intent();
                    i.putExtra("script", script);
                    activity.setResult(Activity.RESULT_OK, i);
                    activity.finish();
                }
            });
        }
        
        @SuppressWarnings("unused")
        public void setAmazonToken(String  tokenID){
        	if(LogUtils.D) LogUtils.e("tokenID received");
        	amazonLoadingView = new MaskLoadingView(activity, 1, 0);
        	amazonLoadingView.setVisibility(View.VISIBLE);
        	
        	AmazonRequest amazonRequest = new AmazonRequest();
	        try {
				amazonRequest.setUrl(new URL(AmazonConfig.AwsServiceEndPoint));
				amazonRequest.setCallerReference(AmazonConfig.CallerRE);
				amazonRequest.setSenderTokenId(tokenID);
				amazonRequest.setTransactionAmount(AmazonConfig.Amount);
				amazonRequest.setCurrencyCode("USD");
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			AmazonPayConnection amazonPayConnection = new AmazonPayConnection(amazonRequest, amazonLoadingView, activity);
			amazonPayConnection.run();
        }

        /**
         * This getter and those below hand values straight to the page; model, supportPaypal and
         * supportZong return fixed numbers.
         */
        @SuppressWarnings("unused")
        public String DUID() {
            return SysUtils.TELE_DEVICE_ID;
        }

        @SuppressWarnings("unused")
        public String androidID() {
            return SysUtils.ANDROID_ID;
        }

        @SuppressWarnings("unused")
        public int model() {
            return 6;
        }

        @SuppressWarnings("unused")
        public int version() {
            return PapayaConfigBase.VERSION;
        }

        @SuppressWarnings("unused")
        public int supportPaypal() {
            return 1;
        }

        @SuppressWarnings("unused")
        public String language() {
            return PapayaConfigBase.LANG;
        }

        @SuppressWarnings("unused")
        public int supportZong() {
            return 1;
        }

        @SuppressWarnings("unused")
        public String identifier() {
            return PapayaConfigBase.PACKAGE_NAME;
        }

        @SuppressWarnings("unused")
        public int userId() {
            // Reads the session on the calling thread, unlike isFriend_ and listFriends_.
            return Papaya.getSession().getUserID();
        }

        @SuppressWarnings("unused")
        public String userNickname() {
            return Papaya.getSession().getDispname();
        }

        @SuppressWarnings("unused")
        public int isFriend_(final int uid) {
            return ViewUtils.callInHandlerThread(new Callable<Integer>() {
                public Integer call() throws Exception {
                    return Papaya.getSession().getFriends().findByUserID(uid) == null ? 0 : 1;
                }
            }, 0);
        }

        @SuppressWarnings("unused")
        public String listFriends_(final int onlineOnly) {
            return ViewUtils.callInHandlerThread(new Callable<String>() {
                public String call() throws Exception {
                    JSONArray array = new JSONArray();
                    List<UserCard> friends = Papaya.getSession().getFriends().toList();
                    for (int i = 0; i < friends.size(); ++i) {
                        UserCard card = friends.get(i);
                        if (card.getName() != null) {
                            if (onlineOnly > 0) {
                                if (card.getState() != 0) {
                                    array.put(card.getUserID());
                                    array.put(card.getName());
                                }
                            } else {
                                array.put(card.getUserID());
                                array.put(card.getName());
                            }
                        }
                    }
                    return array.length() == 0 ? "[]" : array.toString();
                }
            }, "[]");
        }
        
        /**
         * Tracks a Google Analytics page view.
         * 
         * @param pageName
         */
        @SuppressWarnings("unused")
        public void ga_track_page( final String pageName) {
        	ViewUtils.runInHandlerThread(new Runnable() {
				public void run() {
					GATrackWrapperBase.trackPageView(pageName);
				}
			});
        }
        
        /**
         * Tracks a Google Analytics event.
         * 
         * @param category
         * @param action
         * @param label
         * @param value
         */
        @SuppressWarnings("unused")
        public void ga_track_event( final String category, final String action, final String label, final int value ) {
        	ViewUtils.runInHandlerThread(new Runnable() {
				public void run() {
					GATrackWrapperBase.trackEvent(category, action, label, value);
				}
			});
        }
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout from myLayout must hold a WebView with id "webview" and a RelativeLayout with
        // id "webbase".
        webView = (WebView)findViewById(RR.id("webview"));
        loadingView = new MaskLoadingView(this, 1, 0);
        loadingView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        ((RelativeLayout)findViewById(RR.id("webbase"))).addView(loadingView, lp);

        WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setJavaScriptEnabled(true);
        settings.setLightTouchEnabled(true);
        settings.setSaveFormData(false);
        settings.setLoadsImagesAutomatically(true);
        // Navigations are loaded in this view instead of leaving the app; returning true tells the
        // WebView the URL has been handled.
        WebViewClient wvc = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // load every navigation in this web view
                loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingView.setVisibility(View.GONE);
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        };
        webView.setWebViewClient(wvc);
        // The bridge is registered before the first load, so the page's scripts can reach it from
        // the start.
        webView.addJavascriptInterface(new ScriptHook(this), "_papaya_script");
        // With no extras, nothing is loaded; a missing "url" extra gives null, which loadUrl
        // ignores.
        if (getIntent().getExtras() != null) {
            loadUrl(getIntent().getExtras().getString("url"));
        }
    }
    
    @Override
    public void onDestroy() {
    	// A failure to destroy the view is only logged, so super.onDestroy still runs.
    	try {
            webView.destroy();
        } catch (Exception e) {
            LogUtils.w("Failed to destroy webView: " + e);
        }
        super.onDestroy();
    }

    @Override
    protected int myLayout() {
        return RR.layoutID("external_url");
    }

    @Override
    protected String title() {
        return "what is this";
    }

    public void loadUrl(String url) {
        if (url != null)
            webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity; every other key returns false without calling super, so
        // default key handling does not run.
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            ret = true;
        }
        return ret;
    }
    
    /**
     * True only when "://" appears after at least one character and DEFAULT_WEB_ADDRESS appears
     * nowhere in the string. "/page" returns false because indexOf gives -1, "://x" returns false
     * because the index is 0, and null returns false.
     */
    public static Boolean isExternalUrl(String url) {
        return url != null && url.indexOf("://") > 0 && url.indexOf(PapayaConfigBase.DEFAULT_WEB_ADDRESS) < 0;
    }
}
