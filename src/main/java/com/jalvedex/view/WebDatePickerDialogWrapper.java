package com.jalvedex.view;

import com.jalvedex.web.PPYWebView;

import org.json.JSONObject;

/**
 * The name the web script uses for PapayaWebDatePickerDialogWrapper.
 */
public class WebDatePickerDialogWrapper extends PapayaWebDatePickerDialogWrapper {
	/**
	 * Adds nothing; both arguments go straight to PapayaWebDatePickerDialogWrapper.
	 */
	public WebDatePickerDialogWrapper(PPYWebView webView, JSONObject ctx) {
		super(webView, ctx);
	}
}
