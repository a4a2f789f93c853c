package com.jalvedex.social.internal;

import com.jalvedex.social.internal.web.UrlLoginRequest;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebDispatcher;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/**
 * The web dispatcher of the social SDK: it also runs the login. The login reply carries the
 * session as payloads, which UrlRequest hands to SocialInternalBase.handleResponse on the main
 * thread; the login counts as in progress until then.
 */
public class SocialWebDispatcher extends WebDispatcher implements UrlRequest.RequestDelegate, MainThreadCallback {
    @CheckForNull private UrlLoginRequest loginRequest;

    /**
     * Sends the login request ahead of the queue, unless one is already on its way.
     */
    public void tryLogin() {
        UrlLoginRequest request;
        // The check and the assignment share one lock, so concurrent calls start at most one login
        // request.
        synchronized (this) {
            if (loginRequest != null) {
                LogUtils.d("login is in progress");
                return;
            }
            request = new UrlLoginRequest();
            request.setDelegate(this);
            loginRequest = request;
        }
        // The request is started after the lock is released.
        request.start(true);
    }

    public synchronized boolean isLoggingin() {
        return loginRequest != null;
    }

    @Override
    public void requestFinished(@CheckForNull UrlRequest request) {
        synchronized (this) {
            // Only the pending login request clears the flag. Callbacks for any other request
            // leave it as it is.
            if (request == loginRequest) {
                loginRequest = null;
            }
        }
        LogUtils.d("login request finished");
    }

    @Override
    public void requestFailed(@CheckForNull UrlRequest request, int status) {
        synchronized (this) {
            if (request == loginRequest) {
                loginRequest = null;
            }
        }
        // loginRequest is null again here, so the next tryLogin() sends a new request.
        LogUtils.w("login request failed: %d", status);
    }
}
