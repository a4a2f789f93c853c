/*
 * Shows an alert dialog configured from a JSON context and reports button taps back to a web view
 * as JavaScript. refreshWithCtx sets the title, message, icon and up to three buttons, mapped in
 * order to the negative, neutral and positive slots. onClick maps the tapped slot back to its
 * index. It then runs either that button's own "action" script or a callback function that
 * receives the view id and the index. A title set through setTitle stops setIcon from replacing it
 * with the icon's default title.
 */
package com.jalvedex.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebView;

import org.json.JSONArray;
import org.json.JSONObject;

public class PPYWebAlertDialog extends AlertDialog implements JsonConfigurable, DialogInterface.OnClickListener {
	private JSONObject _ctx;
	private PPYWebView _webView;
	private String _viewId;
	private String _title;

	public PPYWebAlertDialog(Context context) {
		super(context);
	}

	// icon ids: -1 none, 0 ok, 1 warning, 2 help
	public void setDefaultTitle(int icon) {
		// Applies only when no title has been stored through setTitle, so an explicit title wins;
		// an unknown id is logged and leaves no title.
		if (LangUtils.isEmpty(_title)) {
			switch (icon) {
				case 0:
					RR.drawable("alert_icon_check");
					super.setTitle(RR.string("note"));
					break;
				case 1:
					RR.drawable("alert_icon_warning");
					super.setTitle(RR.string("warning"));
					break;
				case 2:
					RR.drawable("alert_icon_help");
					super.setTitle(RR.string("help"));
					break;
				case -1:
					super.setTitle(null);
					break;
				default:
					LogUtils.w("unknown icon id %d", icon);
					super.setTitle(null);
					break;
			}
		}
	}

	public void setTitle(String title) {
		// Stored so setDefaultTitle can tell that an explicit title was given.
		_title = title;
		super.setTitle(title);
	}

	public PPYWebView getWebView() {
		return _webView;
	}

	public void setWebView(PPYWebView webView) {
		_webView = webView;
	}

	public String getViewId() {
		return _viewId;
	}

	public void setViewId(String viewId) {
		_viewId = viewId;
	}

	@Override
	public void setIcon(int iconId) {
		// Runs before the icon is chosen, so the default title follows the same id.
		setDefaultTitle(iconId);
		int drawable;
		switch (iconId) {
			case 0:
				drawable = RR.drawable("alert_icon_check");
				break;
			case 1:
				drawable = RR.drawable("alert_icon_warning");
				break;
			case 2:
				drawable = RR.drawable("alert_icon_help");
				break;
			case -1:
				drawable = 0;
				break;
			default:
				LogUtils.w("unknown icon id %d", iconId);
				drawable = 0;
				break;
		}
		super.setIcon(drawable);
	}

	public void refreshWithCtx(JSONObject ctx) {
		_ctx = ctx;
		// The title is set first, so a context that has a "title" keeps it after setIcon runs
		// below.
		setTitle(WebUtils.getJsonString(ctx, "title"));
		String text = WebUtils.getJsonString(ctx, "text");
		if (text != null) {
			setMessage(text);
		}
		// A missing "icon" gives -1, which means no icon.
		int iconId = WebUtils.getJsonInt(ctx, "icon", -1);
		LogUtils.d("icon %d, msg: %s", iconId, text);
		setIcon(iconId);
		
		JSONArray buttons = WebUtils.getJsonArray(ctx, "buttons");
		
		if (buttons != null && buttons.length() > 0) {
			LogUtils.d("buttons cfg, %s", buttons);
			// Buttons past the third are ignored, since the dialog has only three slots.
			for (int i = 0; i < Math.min(buttons.length(), 3); i++) {
				JSONObject btnCtx = WebUtils.getJsonObject(buttons, i);
				String btnText = WebUtils.getJsonString(btnCtx, "text");
				if (LangUtils.isEmpty(btnText)) {
					btnText = "Unknown";
				}
				if (i == 0) {
					setButton(DialogInterface.BUTTON_NEGATIVE, btnText, this);
				} else if (i == 1) {
					setButton(DialogInterface.BUTTON_NEUTRAL, btnText, this);					
				} else if (i == 2) {
					setButton(DialogInterface.BUTTON_POSITIVE, btnText, this);
				}
			}
		} else {
			LogUtils.d("Use default button");
			setButton(DialogInterface.BUTTON_NEGATIVE, "OK", this);
		}
	}

	public void onClick(DialogInterface dialog, int which) {
		if (_webView != null) {
			JSONArray buttons = WebUtils.getJsonArray(_ctx, "buttons");
			int index;
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				index = 0;
			} else if (which == DialogInterface.BUTTON_NEUTRAL) {
				index = 1;
			} else {
				// Any slot other than negative or neutral is treated as the third button.
				index = 2;
			}
			String action = null;
			if (buttons != null) {
				JSONObject btnCtx = WebUtils.getJsonObject(buttons, index);
				action = WebUtils.getJsonString(btnCtx, "action");
			}
			// Example: tapping the neutral button when neither the button nor the context has an
			// action calls onAlertViewButtonTapped('id', 1), with an empty string in place of a
			// missing view id.
			if (LangUtils.isEmpty(action)) {
				action = WebUtils.getJsonString(_ctx, "action");
				_webView.callJSFunc("%s('%s', %d)",
						LangUtils.isEmpty(action) ? "onAlertViewButtonTapped" : action,
						_viewId == null ? "" : _viewId,
						index);
			} else {
				_webView.callJS(action);
			}
		}
	}

	public void setText(String text) {
		setMessage(text);
	}

	@Override
	public void show() {
		// A dialog that was never configured through refreshWithCtx still gets an OK button.
		if (_ctx == null) {
			setButton(DialogInterface.BUTTON_NEGATIVE, "OK", this);
		}
		super.show();
	}

}
