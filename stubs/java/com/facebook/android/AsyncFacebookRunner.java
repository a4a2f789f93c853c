/*
 * Stand-in for AsyncFacebookRunner of the old Facebook Android SDK (no registry serves it). Only
 * logout, which the project calls: with no Facebook server to tell, it ends the session locally
 * on a worker thread and reports completion.
 */
package com.facebook.android;

import android.content.Context;

public class AsyncFacebookRunner {

    public interface RequestListener {
        void onComplete(String response, Object state);
    }

    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    public void logout(Context context, final RequestListener listener) {
        new Thread("facebook-logout") {
            @Override
            public void run() {
                facebook.setAccessToken(null);
                facebook.setAccessExpires(0);
                listener.onComplete("true", null);
            }
        }.start();
    }
}
