/*
 * Sends a request's URI through the app's shared papaya connection as a message with the fixed
 * code 400; this class neither waits for nor handles a reply, and cancel does nothing.
 */
package com.jalvedex.web;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.LogUtils;

public class PapayaUrlTcpConnection extends PapayaUrlConnection {
	public PapayaUrlTcpConnection(PPYUrlRequest request) {
		super(request);
	}
	public PapayaUrlTcpConnection(PPYUrlRequest request, Delegate delegate) {
		super(request, delegate);
	}
	public void sendRequest() {
		LogUtils.v("send 400 %s", getRequest());
		EntryActivity.papaya.send(400, getRequest().getUri().toString(), null);
	}
	@Override
	public void cancel() {

	}
}
