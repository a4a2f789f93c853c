/*
 * A UrlRequest carrying the id, the caller's URL and the callback flag that AjaxHelper reads back.
 */
package com.jalvedex.web;

public class AjaxRequest extends UrlRequest {
	public boolean shouldCallback = false;
	public String id;
	public String originalUrl;

	public AjaxRequest() {
		dispatchable = true;
	}
}
