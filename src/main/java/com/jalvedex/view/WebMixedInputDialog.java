package com.jalvedex.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Input dialog of the web script (view type 13) that mixes several kinds of fields: single-line
 * text, password, number and multi-line text, as listed in the ctx "inputs" array. A tapped button
 * reports the view id, its index and the entered values back to the page.
 */
public class WebMixedInputDialog extends CustomDialog implements JsonConfigurable, DialogInterface.OnClickListener {
	private String _viewId;
	private PPYWebView _webView;
	private JSONObject _ctx;
	private LinearLayout _contentView;
	private ArrayList<EditText> _inputs = new ArrayList<EditText>();

	public WebMixedInputDialog(Context context, String viewId, PPYWebView webView) {
		super(context);
		_viewId = viewId;
		_webView = webView;
		_contentView = new LinearLayout(context);
		_contentView.setOrientation(LinearLayout.VERTICAL);
		setView(_contentView);
	}

	/**
	 * ctx: "title", "text" (shown above the fields), "inputs" [{"type": "text" | "password" |
	 * "number" | "multiline", "hint", "value"}], "buttons" [{"text", "action"}] (at most three,
	 * placed like the alert view's) and "action".
	 */
	@Override
	public void refreshWithCtx(JSONObject ctx) {
		_ctx = ctx;
		setTitle(WebUtils.getJsonString(ctx, "title"));
		// Both the views and _inputs are cleared, so a second refresh replaces the fields instead
		// of adding to them.
		_contentView.removeAllViews();
		// _inputs holds the fields in ctx order, which is the order of the values array sent in
		// onClick.
		_inputs.clear();
		String text = WebUtils.getJsonString(ctx, "text");
		if (text != null) {
			TextView label = new TextView(getContext());
			label.setText(text);
			_contentView.addView(label);
		}
		JSONArray inputs = WebUtils.getJsonArray(ctx, "inputs");
		if (inputs != null) {
			for (int i = 0; i < inputs.length(); i++) {
				JSONObject inputCtx = WebUtils.getJsonObject(inputs, i);
				EditText input = new EditText(getContext());
				// A missing type counts as "text", and any type not matched below also gets a
				// plain single-line field.
				String type = WebUtils.getJsonString(inputCtx, "type", "text");
				if ("password".equals(type)) {
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else if ("number".equals(type)) {
					input.setInputType(InputType.TYPE_CLASS_NUMBER);
				} else if ("multiline".equals(type)) {
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					input.setMinLines(3);
				} else {
					input.setSingleLine(true);
				}
				input.setHint(WebUtils.getJsonString(inputCtx, "hint"));
				input.setText(WebUtils.getJsonString(inputCtx, "value"));
				_contentView.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				_inputs.add(input);
			}
		}
		JSONArray buttons = WebUtils.getJsonArray(ctx, "buttons");
		if (buttons != null && buttons.length() > 0) {
			// The dialog has only three button slots, so entries after the third are ignored.
			for (int i = 0; i < Math.min(buttons.length(), 3); i++) {
				String btnText = WebUtils.getJsonString(WebUtils.getJsonObject(buttons, i), "text");
				// A button with empty text is still shown, labelled "Unknown".
				setButton(buttonOf(i), LangUtils.isEmpty(btnText) ? "Unknown" : btnText, this);
			}
		} else {
			// With no buttons in ctx there is one "done" button in the negative slot, which
			// onClick reports as index 0.
			setButton(BUTTON_NEGATIVE, getContext().getString(RR.stringID("done")), this);
		}
	}

	/**
	 * Index 0 is negative, 1 neutral and 2 or more positive; onClick maps back the same way.
	 */
	private static int buttonOf(int index) {
		return index == 0 ? BUTTON_NEGATIVE : index == 1 ? BUTTON_NEUTRAL : BUTTON_POSITIVE;
	}

	/**
	 * A button's own "action" is called as is; otherwise the ctx "action", or
	 * onMixedInputDialogTapped, gets the view id, the button index and the values in field order.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (_webView != null) {
			int index = which == BUTTON_NEGATIVE ? 0 : which == BUTTON_NEUTRAL ? 1 : 2;
			String action = WebUtils.getJsonString(WebUtils.getJsonObject(WebUtils.getJsonArray(_ctx, "buttons"), index), "action");
			if (!LangUtils.isEmpty(action)) {
				_webView.callJS(action);
			} else {
				JSONArray values = new JSONArray();
				for (EditText input : _inputs) {
					values.put(input.getText().toString());
				}
				action = WebUtils.getJsonString(_ctx, "action");
				// The view id is escaped for the single-quoted JS string, and a null id is sent as
				// ''. The values are a JSON array literal, e.g. ["a", "12"].
				_webView.callJSFunc("%s('%s', %d, %s)", LangUtils.isEmpty(action) ? "onMixedInputDialogTapped" : action,
						_viewId == null ? "" : WebUtils.escapeJS(_viewId), index, values.toString());
			}
		}
	}
}
