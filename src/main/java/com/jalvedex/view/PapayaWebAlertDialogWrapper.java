/*
 * Fills an AlertDialog from a JSON context (title, text, an icon code, up to three buttons) and,
 * on a button click, runs that button's "action" string as JavaScript in the attached web view.
 * The constructor sets up the dialog right away, so the web view can be attached later; it is read
 * only at click time.
 */
package com.jalvedex.view;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.jalvedex.base.RR;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebView;

import org.json.JSONArray;
import org.json.JSONObject;

public class PapayaWebAlertDialogWrapper implements DialogInterface.OnClickListener {
	private PPYWebView _webView;
	private AlertDialog _alert;
	private JSONObject _ctx;
	
	public PapayaWebAlertDialogWrapper(AlertDialog alert, JSONObject ctx) {
		_alert = alert;
		_ctx = ctx;
		configureWithJson(_ctx);
	}
	
	public AlertDialog getAlert() {
		return _alert;
	}
	public void setAlert(AlertDialog alert) {
		_alert = alert;
	}
	public JSONObject getCtx() {
		return _ctx;
	}

	public PPYWebView getWebView() {
		return _webView;
	}

	public void setWebView(PPYWebView webView) {
		_webView = webView;
	}
	
	private void configureWithJson(JSONObject json) {
		_ctx = json;
		_alert.setTitle(WebUtils.getJsonString(json, "title"));
		String msg = WebUtils.getJsonString(json, "text");
		if (msg == null)
			msg = "Unknown message";
		_alert.setMessage(msg);
		
		// Icon codes: -1 (also when missing) means no icon, 0 a check, 1 a warning, 2 help; any
		// other code is logged and shows no icon.
		int icon = WebUtils.getJsonInt(json, "icon", -1);
		LogUtils.d("icon %d", icon);
		switch (icon) {
		case -1:
			_alert.setIcon(0);
			break ;
		case 0:
			_alert.setIcon(RR.drawable("alert_icon_check"));
			break ;
		case 1:
			_alert.setIcon(RR.drawable("alert_icon_warning"));
			break ;
		case 2:
			_alert.setIcon(RR.drawable("alert_icon_help"));
			break ;
		default:
			LogUtils.w("unknown icon id %d", icon);
			_alert.setIcon(0);
			break;
		}
		
		JSONArray btns = WebUtils.getJsonArray(json, "buttons");
		if (btns != null && btns.length() > 0) {
			// Only the first three buttons are used; entries 0, 1 and 2 fill the first, second and
			// third dialog button slots.
			for (int i = 0; i < Math.min(btns.length(), 3); ++i) {
				String text = WebUtils.getJsonString(WebUtils.getJsonObject(btns, i), "text");
				if (i == 0)
					_alert.setButton(text, this);
				else if (i == 1)
					_alert.setButton2(text, this);
				else if (i == 2)
					_alert.setButton3(text, this);
			}
		} else {
			// With no buttons array the dialog gets a single OK button, and its click does nothing
			// because onClick finds no buttons.
			_alert.setButton(_alert.getContext().getString(RR.string("alert_button_ok")), this);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		JSONArray btns = WebUtils.getJsonArray(_ctx, "buttons");
		if (btns != null && btns.length() > 0) {
			int index = 0;
			// Maps the clicked slot back to an array index; BUTTON2 gives 1, so buttons[1].action
			// runs.
			if (which == DialogInterface.BUTTON1)
				index = 0;
			else if (which == DialogInterface.BUTTON2)
				index = 1;
			else if (which == DialogInterface.BUTTON3)
				index = 2;
			String action = WebUtils.getJsonString(WebUtils.getJsonObject(btns, index), "action");
			if (action != null && _webView != null)
				_webView.callJS(action);
		}
	}
}
