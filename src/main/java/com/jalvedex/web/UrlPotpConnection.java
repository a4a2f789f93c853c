/*
 * Sends the request URL and the current session key through Papaya.papaya.send with code 400. This
 * class fires no finish or failure itself, and its cancel does nothing.
 */
package com.jalvedex.web;

import com.jalvedex.Papaya;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.LogUtils;

/**
 * Potp connection to Papaya server.
 */
public class UrlPotpConnection extends UrlConnection {

	public UrlPotpConnection(UrlRequest request) {
		super(request);
	}

	public UrlPotpConnection(UrlRequest request, ConnectionDelegate delegate) {
		super(request, delegate);
	}

	public void sendRequest() {
		// The request is logged only when LogUtils.D is set.
		if (LogUtils.D) {
			LogUtils.d("send 400 type: %d %s", getRequest().getConnectionType(),
					getRequest());
		}
		Papaya.papaya.send(400, getRequest().getUrl()
				.toString(), null, SocialSessionInternal.getInstance()
				.getSessionKey());
	}

	@Override
	public void cancel() {
	}

}
