/*
 * Extends the URL request with the ajax id, a flag choosing whether the script gets a
 * ppy_onAjaxFinished call, and the URL as the script gave it.
 */
package com.jalvedex.web;

public class PPYAjaxRequest extends PPYUrlRequest {
	private String _ajaxId;
	private boolean _shouldCallback = false;
	private String _originalUrlString;

	public String getAjaxId() {
		return _ajaxId;
	}

	public void setAjaxId(String ajaxId) {
		_ajaxId = ajaxId;
	}

	public boolean isShouldCallback() {
		return _shouldCallback;
	}

	public void setShouldCallback(boolean shouldCallback) {
		_shouldCallback = shouldCallback;
	}

	public String getOriginalUrlString() {
		return _originalUrlString;
	}

	public void setOriginalUrlString(String originalUrlString) {
		_originalUrlString = originalUrlString;
	}

}
