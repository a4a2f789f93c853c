package com.jalvedex.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.web.WebViewController;

/**
 * The welcome screen: the registration and login page, shown before the user has a session. Only
 * one instance lives at a time (PPYActivityManager keeps it as a singleton and finishes it once
 * the user has logged in).
 */
public class SocialRegistrationActivity extends Activity {
    /** The page that the screen opens. */
    public static String registerUrl = "static_newregnavi_tb";

    private WebViewController webViewController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PPYActivityManager refuses a second instance. That instance finishes before any
        // controller exists, which is why the later callbacks check for null.
        if (!PPYActivityManager.onCreated(this)) {
            finish();
            return;
        }
        webViewController = new WebViewController();
        // The page is shown before any session exists.
        webViewController.setRequireSid(false);
        // registerUrl is read only here, so changing it affects only screens created afterwards.
        webViewController.initialize(this, registerUrl);
        setContentView(webViewController.getContentLayout());
    }

    @Override
    protected void onResume() {
        super.onResume();
        PPYActivityManager.onResumed(this);
        if (webViewController != null) {
            webViewController.onResume();
        }
    }

    @Override
    protected void onPause() {
        // The controller pauses before the manager hears of the pause, the reverse of the order in
        // onResume.
        if (webViewController != null) {
            webViewController.onPause();
        }
        PPYActivityManager.onPaused(this);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 6 with an OK result and data is passed on as a picked country; every
        // other result is ignored.
        if (requestCode == 6 && resultCode == RESULT_OK && data != null && webViewController != null) {
            webViewController.onCountryPicked(data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the controller first. Only when it does not consume the key does the
        // activity handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK && webViewController != null && webViewController.onBackClicked()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        // Overridden so the manager hears of the finish at once, before onDestroy.
        PPYActivityManager.onFinished(this);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (webViewController != null) {
            // The controller is closed before the manager and the superclass see the destroy, and
            // is then set to null so that later callbacks skip it.
            webViewController.close();
            webViewController = null;
        }
        PPYActivityManager.onDestroyed(this);
        super.onDestroy();
    }
}
