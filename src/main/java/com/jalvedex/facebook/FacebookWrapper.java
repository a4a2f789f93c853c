/*
 * Wraps one shared Facebook SDK session for the app through static state: a Facebook object, an
 * async runner used for logout, and a single registered delegate. initialize must run first; until
 * then, login returns silently and the getters return null or false. login either reports an
 * already valid session's token or opens the authorization dialog, and sends the outcome to the
 * delegate. newFacebookDelegate builds a delegate that turns the token into a server login
 * request.
 */
package com.jalvedex.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.social.internal.web.UrlFacebookLoginRequest;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.registration.FacebookDelegate;
import com.jalvedex.web.UrlRequest;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.lang.reflect.Method;

public class FacebookWrapper {
  /**
   * Permissions requested by login(); the array is public and mutable, so a change here affects
   * every later login.
   */
  public static String[] permissions = new String[]{"publish_stream","email"};
  private static Facebook facebook;
  private static AsyncFacebookRunner runner;
  /**
   * Only one delegate is held at a time; each call to setFacebookDelegate replaces it, and while
   * it is null all login outcomes are dropped.
   */
  private static FacebookDelegate facebookDelegate;
  private FacebookWrapper() {
  }

  /**
   * These four forwarders do nothing when no delegate is set.
   */
  private static void onFacebookFinished(String token) {
    if (facebookDelegate != null) {
      facebookDelegate.onFacebookFinished(token);
    }
  
  }

  private static void onFacebookFailed() {
    if (facebookDelegate != null) {
      facebookDelegate.onFacebokFailed();
    }
  }

  private static void onOtherError() {
    if (facebookDelegate != null) {
      facebookDelegate.onError();
    }
  }

  private static void onFacebookCanceled() {
    if (facebookDelegate != null) {
      facebookDelegate.onFacebookCanceled();
    }
  }

  public static void setFacebookDelegate(FacebookDelegate facebookDelegate) {
    FacebookWrapper.facebookDelegate = facebookDelegate;
  }

  public static void initialize(@NonNull Context context) {
    facebook = new Facebook(PapayaConfigBase.FACEBOOK_APPID);
    // Restoring the saved session can make isSessionValid true straight away, and login then skips
    // the dialog.
    SessionStore.restore(facebook, context);
    runner = new AsyncFacebookRunner(facebook);
  }

  public static void login(@CheckForNull Activity a) {
    FacebookWrapper.loginWithPermissons(a, permissions);
  }

  private static void loginWithPermissons(@CheckForNull Activity a, String[] permissions) {
    try {
      // A null activity or a missing initialize returns without notifying the delegate.
      if (a == null || facebook == null) {
        return;
      }
      // A valid session hands its existing token to the delegate without showing any dialog.
      if (facebook.isSessionValid()) {
        LogUtils.e("Facebook had logined already");
        onFacebookFinished(facebook.getAccessToken());
        return;
      }
      facebook.authorize(a, permissions, new Facebook.DialogListener() {
        public void onCancel() {
          FacebookWrapper.onFacebookCanceled();
        }

        public void onComplete(Bundle values) {
          // The session is saved after a successful login, so the next initialize restores it.
          SessionStore.save(facebook, Papaya.getApplicationContext());
          FacebookWrapper.onFacebookFinished(facebook.getAccessToken());
        }

        // Dialog errors map to onError, and Facebook API errors below map to onFacebokFailed; both
        // show the same toast first.
        public void onError(DialogError e) {
          onError("" + e);
          FacebookWrapper.onOtherError();
        }

        public void onFacebookError(FacebookError e) {
          onError("" + e);
          FacebookWrapper.onFacebookFailed();
        }

        private void onError(String message) {
          ViewUtils.showToast(Papaya.getString("toast_failed_facebook_connect"), 0);
          LogUtils.w("Failed to connect fb: " + message);
        }
      });
    } catch (Exception e) {
      // Exceptions thrown while starting authorization are only logged, and the delegate hears
      // nothing.
      LogUtils.e(e, "Failed in FacebookWrapper.login");
    }
  }

  public static void logout() {
    // The listener ignores the logout result.
    FacebookWrapper.logoutWithLisener(new BaseRequestListener() {
      public void onComplete(String response, Object state) {
      }
    });
  }

  private static void logoutWithLisener(BaseRequestListener listener) {
    // clear facebook session
    try {
      // A remote logout happens only for a valid session. The stored session is cleared in a
      // separate try, so it is cleared even when the remote logout throws.
      if (facebook != null && facebook.isSessionValid()) {
        runner.logout(Papaya.getApplicationContext(), listener);
      }
    } catch (Exception e) {
      LogUtils.e(e, "Failed in fb logout");
    }
    try {
      SessionStore.clear(Papaya.getApplicationContext());
    } catch (Exception e) {
      LogUtils.e(e, "Failed to clear sessionstore");
    }
  }

  public static boolean isSessionValid() {
    boolean result = false;
    try {
      // Both this getter and the two below return false or null when initialize has not run or the
      // SDK call throws.
      if (facebook != null) {
        result = facebook.isSessionValid();
      }
    } catch (Exception e) {
      LogUtils.e(e, "Failed in isSessionValid");
    }
    return result;
  }

  @CheckForNull
  public static String getAccessToken() {
    String result = null;
    try {
      if (facebook != null) {
        result = facebook.getAccessToken();
      }
    } catch (Exception e) {
      LogUtils.e(e, "Failed in getAccessToken");
    }
    return result;
  }

  @CheckForNull
  public static String getAppId() {
    String result = null;
    try {
      if (facebook != null) {
        result = facebook.getAppId();
      }
    } catch (Exception e) {
      LogUtils.e(e, "Failed in getAppId");
    }
    return result;
  }

  public static boolean isDelegateExist(){
    return facebookDelegate != null;
  }

  public static Facebook getFacebookInstance(){
    return facebook;
  }
  /**
   * The returned delegate starts a server login with the token using requestDelegate. It calls
   * showLoading on loading, if one is given, and shows a retry toast on failure or error.
   */
  public static FacebookDelegate newFacebookDelegate(final UrlRequest.RequestDelegate requestDelegate, final Object loading, final boolean dispatch){
      FacebookDelegate delegate = new FacebookDelegate() {
        @Override
        public void onFacebookFinished(String token) {
          UrlFacebookLoginRequest request = new UrlFacebookLoginRequest(token);
          request.setDelegate(requestDelegate);
          Log.d("OP", "Starting fb_login " + request.toString());
          request.start(true);
          // The dispatchable flag is set on the request after start has been called.
          request.setDispatchable(dispatch);
          if (loading != null){
            try {
              // getDeclaredMethod looks only at the runtime class itself, so a showLoading
              // inherited from a superclass is not found and ends in the NoSuchMethodException
              // branch, which only prints the trace.
              Method showLoadingMethod = loading.getClass().getDeclaredMethod("showLoading");
              if(showLoadingMethod != null){
                showLoadingMethod.invoke(loading, null);
              }
            } catch (NoSuchMethodException e1) {
              e1.printStackTrace();
            } catch (Exception e) {
              e.printStackTrace();
              LogUtils.w("can't find method showLoading for object: %s", loading.toString());
            }
          }
        }
        
        @Override
        public void onFacebookCanceled() {
        }
        
        @Override
        public void onFacebokFailed() {
          ViewUtils.showToast(Papaya.getString("failRetryLogin"), 0);
        }
        
        @Override
        public void onError() {
          ViewUtils.showToast(Papaya.getString("failRetryLogin"), 0);
        }
      };
      return delegate;
  }
}
