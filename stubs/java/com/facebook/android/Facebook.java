/*
 * Stand-in for the Facebook class of the old Facebook Android SDK, which no package registry
 * serves. Only the members that the project calls. Facebook sign-in is not rebuilt: authorize
 * never signs in and reports an error to the listener; a session exists only if one was stored.
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String appId;
    private String accessToken;
    /** Milliseconds since 1970; 0 means the token does not expire. */
    private long accessExpires;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        listener.onError(new DialogError("Facebook sign-in is not available in this build"));
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        this.accessToken = token;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long time) {
        this.accessExpires = time;
    }

    public String getAppId() {
        return appId;
    }
}
