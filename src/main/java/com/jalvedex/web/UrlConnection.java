/*
 * Base for connections that carry a UrlRequest and report its outcome. fireConnectionFinished and
 * fireConnectionFailed notify the request first and then the delegate. The delegate is held only
 * weakly, so this object does not keep it alive. A delegate that implements MainThreadCallback,
 * when fired off the main thread, has its callback posted to the handler thread.
 */
package com.jalvedex.web;

import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.ViewUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * Some connection between Papaya client and server.
 */
public abstract class UrlConnection {

	public static interface ConnectionDelegate {

		public void connectionFailed(@CheckForNull UrlConnection connection,
				int statusCode);

		public void connectionFinished(@CheckForNull UrlConnection connection);
	}

	protected UrlRequest request;
	/**
	 * Once the delegate is collected, getDelegate returns null and notifications to it are
	 * skipped.
	 */
	protected WeakReference<ConnectionDelegate> delegateRef;
	protected URL redirectURL;

	protected long startTime;

	public UrlConnection(UrlRequest request) {
		this(request, null);
	}

	public UrlConnection(UrlRequest request, ConnectionDelegate delegate) {
		this.request = request;
		setDelegate(delegate);
		// The start time is taken when the object is built, not when network or cache work begins.
		startTime = System.currentTimeMillis();
	}

	public UrlRequest getRequest() {
		return request;
	}

	public URL getRedirectUrl() {
		return redirectURL;
	}

	public void setRedirectUrl(URL redirectUrl) {
		redirectURL = redirectUrl;
	}

	public void setDelegate(ConnectionDelegate delegate) {
		if (delegate != null)
			delegateRef = new WeakReference<ConnectionDelegate>(delegate);
		else
			delegateRef = null;
	}

	public ConnectionDelegate getDelegate() {
		return delegateRef != null ? delegateRef.get() : null;
	}

	public void fireConnectionFailed(int statusCode) {
		// The request hears of the outcome before the delegate.
		request.fireRequestFailed(statusCode);
		delegateConnectionFailed(this, getDelegate(), statusCode);
	}

	public void fireConnectionFinished() {
		request.fireRequestFinished();
		delegateConnectionFinished(this, getDelegate());
	}

	// Delegates implementing MainThreadCallback are called on the main thread
	public void delegateConnectionFailed(@NonNull final UrlConnection connection,
			@CheckForNull final ConnectionDelegate delegate,
			final int statusCode) {
		if (delegate != null) {
			// A posted callback runs after this method returns. Every other delegate is called
			// straight away on the current thread.
			if (!ViewUtils.isMainThread()
					&& delegate instanceof MainThreadCallback) {
				ViewUtils.runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						delegate.connectionFailed(connection, statusCode);
					}
				});
			} else {
				delegate.connectionFailed(connection, statusCode);
			}
		}
	}

	public void delegateConnectionFinished(
			@NonNull final UrlConnection connection,
			@CheckForNull final ConnectionDelegate delegate) {
		if (delegate != null) {
			if (!ViewUtils.isMainThread()
					&& delegate instanceof MainThreadCallback) {
				ViewUtils.runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						delegate.connectionFinished(connection);
					}
				});
			} else {
				delegate.connectionFinished(connection);
			}
		}
	}

	/**
	 * The base cancel does nothing, so only subclasses that override it can be stopped.
	 */
	public void cancel() {

	}

	@Override
	public String toString() {
		return "UrlConnection{" + "_request=" + request + ", _redirectUri="
				+ redirectURL + ", _startTime=" + startTime + '}';
	}

	public long getStartTime() {
		return startTime;
	}
}
