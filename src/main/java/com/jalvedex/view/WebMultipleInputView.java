/*
 * Shows a dialog with a multi-line text box whose hint, button label, title and JavaScript
 * callbacks come from a JSON config, and sends the typed text back to a web view. The constructor
 * inflates the layout and adds a positive button labelled from "base_cancel". configureWithJson
 * then adds the action button, the optional attach button and the title. setWebView must be called
 * before any configured button is pressed, because both click paths call into the stored web view.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebView;

import org.json.JSONObject;

public class WebMultipleInputView extends CustomDialog implements DialogInterface.OnClickListener{
	private PPYWebView webView;
	private JSONObject config;
	Button attachbtn;
	protected EditText editText;
	public WebMultipleInputView(Context context) {
		super(context);
		View view=LayoutInflater.from(context).inflate(RR.layoutID("multilayout"), null);
		setView(view);
		attachbtn=(Button) view.findViewById(RR.id("lbspic"));
		editText=(EditText) view.findViewById(RR.id("multitext"));
		// onClick has no case for the positive button, so pressing it sends nothing to the page.
		setButton(DialogInterface.BUTTON_POSITIVE, Papaya.getApplicationContext().getString(RR.stringID("base_cancel")), this);
	}

	public PPYWebView getWebView() {
		return webView;
	}

	public void setWebView(PPYWebView webView) {
		this.webView = webView;
	}

	public void configureWithJson(JSONObject config) {
		this.config=config;
		// initValue becomes a hint, so it shows only while the box is empty and is never part of
		// the text sent back.
		if(WebUtils.getJsonString(config, "initValue")!=null){
			editText.setHint(WebUtils.getJsonString(config, "initValue"));
		}
		String action=WebUtils.getJsonString(config, "actionbtn",Papaya.getApplicationContext().getString(RR.stringID("done")));
		if(action==null)
			action=Papaya.getApplicationContext().getString(RR.stringID("done"));
		setButton(DialogInterface.BUTTON_NEGATIVE, action, this);
		// The attach button is shown only when "attach" is present and equals "1"; otherwise it
		// keeps the visibility set in the layout.
		if(WebUtils.getJsonString(config, "attach")!=null&&"1".equals(WebUtils.getJsonString(config, "attach", "0"))){
			attachbtn.setVisibility(View.VISIBLE);
			attachbtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
					webView.callJS(LangUtils.format("%s('%s')", WebUtils.getJsonString(WebMultipleInputView.this.config, "action"),WebUtils.escapeJS(WebUtils.getJsonString(WebMultipleInputView.this.config, "lcid"))));
					
				}
			});
		}
		String title=WebUtils.getJsonString(config, "title");
		setTitle(title);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which){
		case DialogInterface.BUTTON_NEGATIVE:
			// Example: callback "save", id "7" and typed text "hi" give save('7','hi'), with the
			// id and the text passed through escapeJS.
			webView.callJS(LangUtils.format("%s('%s','%s')", WebUtils.getJsonString(config, "callback"),WebUtils.escapeJS(WebUtils.getJsonString(config, "id")) ,WebUtils.escapeJS(editText.getText().toString())));
			break;
		}
	}
}
