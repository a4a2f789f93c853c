/*
 * Describes one fetch for the web cache: target URI, request and connection type codes,
 * cacheability, whether a session id is needed, an optional file to save into, and the delegate
 * the connection reports to. The delegate is held weakly and set to null to detach a request;
 * cancel detaches it and removes it from the shared web cache.
 */
package com.jalvedex.web;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.LogUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;

public class PPYUrlRequest {
	protected URI _uri;
	protected int _requestType = 0;
	protected int _connectionType = 0;
	protected boolean _cacheable = false;
	/**
	 * Defaults to true; PPYAjaxHelper sets it from the web view's own setting.
	 */
	protected boolean _requireSid = true;
	/**
	 * Weak so a pending request does not keep its delegate alive; getDelegate returns null once
	 * the delegate is cleared or collected, which is how helpers here stop callbacks.
	 */
	protected WeakReference<PapayaUrlConnection.Delegate> _delegateRef;
	// Specify the location where the content should be saved
	protected File _saveFile;

	public PPYUrlRequest() {
	}

	/**
	 * The delegate stays null and the other fields keep their defaults.
	 */
	public PPYUrlRequest(URI uri, boolean cacheable) {
		_uri = uri;
		_cacheable = cacheable;
	}

	public URI getUri() {
		return _uri;
	}

	public void setUri(URI uri) {
		_uri = uri;
	}

	public int getRequestType() {
		return _requestType;
	}

	public void setRequestType(int requestType) {
		_requestType = requestType;
	}

	public int getConnectionType() {
		return _connectionType;
	}

	public void setConnectionType(int connectionType) {
		_connectionType = connectionType;
	}

	public boolean isCacheable() {
		return _cacheable;
	}

	public void setCacheable(boolean cacheable) {
		_cacheable = cacheable;
	}

	public boolean isRequireSid() {
		return _requireSid;
	}

	public void setRequireSid(boolean requireSid) {
		_requireSid = requireSid;
	}

	public void setDelegate(PapayaUrlConnection.Delegate delegate) {
		if (delegate == null)
			_delegateRef = null;
		else
			_delegateRef = new WeakReference<PapayaUrlConnection.Delegate>(delegate);
	}

	public File getSaveFile() {
		return _saveFile;
	}

	public void setSaveFile(File saveFile) {
		_saveFile = saveFile;
	}

	public PapayaUrlConnection.Delegate getDelegate() {
		return _delegateRef == null ? null : _delegateRef.get();
	}

	/**
	 * The delegate is cleared first, so no callback arrives even if removal from the web cache
	 * fails.
	 */
	public void cancel() {
		setDelegate(null);
		try {
			EntryActivity.instance.getWebCache().removeRequest(this);
		} catch (Exception e) {
			// A failure is only logged, and the delegate stays cleared.
			LogUtils.e(e, "Failed to cancel request");
		}
	}

	@Override
	public String toString() {
		// Lists every field except the save file, and shows the weak reference itself rather than
		// the delegate.
		return "PPYUrlRequest{" + "_uri=" + _uri + ", _requestType=" + _requestType + ", _connectionType="
				+ _connectionType + ", _cacheable=" + _cacheable + ", _requireSid=" + _requireSid + ", _delegateRef="
				+ _delegateRef + '}';
	}

}
