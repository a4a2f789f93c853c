package com.jalvedex.web;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.payment.PaypalWrapperBase;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

/**
 * Shows a server web page and the pages it links to in a WebViewController. Started by
 * PPYActivityManager.openPRIALink with the extras "init_url" and "extra_require_sid"; it reports
 * its life cycle to PPYActivityManager.
 */
public class WebActivity extends Activity {
    public static final String EXTRA_INIT_URL = "init_url";
    public static final String EXTRA_REQUIRE_SID = "extra_require_sid";

    protected WebViewController webViewController;
    // PPYActivityManager tracks this activity only when onCreated accepted it
    private boolean tracked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this is false, every life cycle hook below skips both the manager and the
        // controller, which is never created.
        tracked = PPYActivityManager.onCreated(this);
        if (!tracked) {
            LogUtils.w("social layer is not initialized, %s closes", this);
            // Because tracked is false, this finish() does not report onFinished.
            finish();
            return;
        }
        Intent intent = getIntent();
        webViewController = new WebViewController(this, intent.getStringExtra(EXTRA_INIT_URL));
        webViewController.setRequireSid(intent.getBooleanExtra(EXTRA_REQUIRE_SID, true));
        setContentView(webViewController.getContentLayout());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() in step with the latest intent.
        setIntent(intent);
        openUrl(intent.getStringExtra(EXTRA_INIT_URL));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (tracked) {
            PPYActivityManager.onResumed(this);
            // The owner is set again on every resume and cleared in onDestroy.
            webViewController.setOwnerActivity(this);
            webViewController.onResume();
            // Upload results that came while no WebActivity was in front are handed to this page
            // now.
            PotpPhotoUploadHelper.deliverResults(this);
        }
    }

    @Override
    protected void onPause() {
        if (tracked) {
            webViewController.onPause();
            PPYActivityManager.onPaused(this);
        }
        super.onPause();
    }

    @Override
    public void finish() {
        if (tracked) {
            PPYActivityManager.onFinished(this);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (tracked) {
            webViewController.close();
            webViewController.setOwnerActivity(null);
            PPYActivityManager.onDestroyed(this);
        }
        super.onDestroy();
    }

    public void openUrl(String url) {
        if (webViewController != null) {
            webViewController.openUrl(url);
        }
    }

    /**
     * This activity runs on its own, not as a tab of EntryActivity, so it has no tab name.
     */
    public String getTabName() {
        return "";
    }

    /**
     * Back from a page: modes 0 goes back one page as the back key does, and closes the activity at
     * its first page; any other modes closes the activity at once.
     */
    public void priaBack(int modes) {
        // A modes value other than 0, or a missing controller, closes at once. Otherwise the
        // activity closes only when the controller has no page to go back to.
        if (modes != 0 || webViewController == null || !webViewController.onBackClicked()) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key is consumed only when the controller went back a page. Otherwise the default
        // handling runs, which finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webViewController != null && webViewController.onBackClicked()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (webViewController != null) {
            webViewController.onOrientationChanged(newConfig.orientation);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (webViewController == null) {
            return;
        }
        // Codes 8, 11 and 12 are passed on whatever the result is. Code 6 and code 10 need
        // RESULT_OK and data.
        if (requestCode == 8) {
            // PayPal checkout started by PaypalWrapper.showPayment
            PaypalWrapperBase.getInstance().onActivityFinished(resultCode, data, this);
        } else if (requestCode == 11 || requestCode == 12) {
            // camera or gallery for the page's takePhoto; the page always gets its callback
            WebTakePhotoHelper.onPhotoTaken(this, requestCode, resultCode, data != null ? data : new Intent());
        } else if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 6) {
                webViewController.onCountryPicked(data);
            } else if (requestCode == 10) {
                // ExternalWebActivity closed with closeAndRedirect or closeAndCallback
                String url = data.getStringExtra("url");
                String script = data.getStringExtra("script");
                // When both are set, the url wins and the script is not run.
                if (!LangUtils.isEmpty(url)) {
                    openUrl(url);
                } else if (!LangUtils.isEmpty(script)) {
                    webViewController.callJS(script);
                }
            }
        }
    }

    /** The server stored a photo: the page is loaded again to show it. */
    public void onImageUploaded(int uploadId, int photoId) {
        LogUtils.d("image uploaded %d, photo %d", uploadId, photoId);
        PPYWebView view = webViewController != null ? webViewController.getTopWebView() : null;
        // A page without a papaya URL is not refreshed.
        if (view != null && view.getPapayaURL() != null) {
            // Reloads through the sliderefresh scheme with the current URL appended after "?".
            webViewController.shouldOverrideUrlLoading(view, "papaya://sliderefresh?" + view.getPapayaURL());
        }
    }

    public void onImageUploadFailed(int uploadId) {
        LogUtils.w("image upload failed %d", uploadId);
        ViewUtils.showToast(Papaya.getString("fail_to_upload_photo"), Toast.LENGTH_SHORT);
    }
}
