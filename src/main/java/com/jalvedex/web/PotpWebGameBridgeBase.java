/*
 * Bridges a web view controller and a game, with most behaviour left to empty hooks that a
 * subclass can override. getInstance builds com.jalvedex.web.PotpWebGameBridge by reflection when
 * that class exists, and otherwise returns this base, whose hooks do nothing. callJS forwards
 * script only while a controller is set, and clear drops both the controller and the web view.
 * handleServerResponse moves each server response onto the handler thread before calling
 * handlerServerResponseInUIThread.
 */
package com.jalvedex.web;

import com.jalvedex.base.CmdHandler;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.ViewUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.net.URL;
import java.util.Vector;

/**
 * The base class of PotpWebGameBridge
 */
public class PotpWebGameBridgeBase implements CmdHandler {

	protected @CheckForNull
	PPYWebView webView;
	protected @CheckForNull
	WebViewController controller;
	protected String urlAfterGuide;

	protected PotpWebGameBridgeBase() {
	}

	// Uses the full PotpWebGameBridge implementation when it is present
	public static PotpWebGameBridgeBase getInstance() {
		final PotpWebGameBridgeBase potpWebBridge;
		// The class is looked up by name, and the cast assumes that class extends this base.
		if (LangUtils.existClass("com.jalvedex.web.PotpWebGameBridge")) {
			potpWebBridge = (PotpWebGameBridgeBase) LangUtils
					.newInstance("com.jalvedex.web.PotpWebGameBridge");
		} else {
			potpWebBridge = new PotpWebGameBridgeBase();
		}
		return potpWebBridge;
	}

	public
	@CheckForNull
	WebViewController getController() {
		return controller;
	}

	public void callJS(String js) {
		// Before setController or after clear, the script is dropped without any error.
		if (controller != null) {
			controller.callJS(js);
		}
	}

	public void setController(@CheckForNull WebViewController controller) {
		this.controller = controller;
	}

	public void setWebView(@CheckForNull PPYWebView webView) {
		this.webView = webView;
	}

	public void startScript(byte[] scriptData) {

	}

	public void startGame(int rid, int myid, String[] names, String[] userids,
			byte[] scriptData, int gameid, int attribute, int roomattr) {
	}

	public boolean handlePapayaUrl(@NonNull WebViewController c,
			@NonNull PPYWebView view, String action, String jsonVar,
			String relativeUrlString, URL baseUri) {
		// Returning false means the base handles no URL.
		return false;
	}

	@Override
	public void handleServerResponse(final Vector<Object> data) {
		// The data vector is handed on as is, and the override runs later on the handler thread,
		// not inside this call.
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				PotpWebGameBridgeBase.this.handlerServerResponseInUIThread(data);
			};
		});
	}

	public void handlerServerResponseInUIThread(Vector<Object> data) {

	}

	public void onGameClosed() {

	}

	public void openUrl(String url) {

	}

	public void clear() {
		// Both references are nulled, so later callJS calls do nothing until a new controller is
		// set.
		controller = null;
		webView = null;
	}
}
