/*
 * Alert dialog with a multi-line text field that reports its text to a PPYWebView callback. After
 * construction, the web view must be set and configureWithJson must be called, because onClick
 * reads both; configureWithJson supplies the initial text, the title and the action button label.
 */
package com.jalvedex.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebView;

import org.json.JSONObject;

public class PapayaWebMultipleInputView extends AlertDialog implements DialogInterface.OnClickListener {
  private JSONObject _ctx;
  private PPYWebView _webView;
  private EditText _text;

  public PapayaWebMultipleInputView(Context context) {
    super(context);
    LayoutInflater inflater = LayoutInflater.from(context);
    View view = inflater.inflate(RR.layout("multilayout"), null);
    setView(view);
    _text = (EditText)view.findViewById(RR.id("multitext"));
    setButton(EntryActivity.instance.getString(RR.string("base_cancel")), this);
  }

  public PPYWebView getWebView() {
    return _webView;
  }

  public void setWebView(PPYWebView webView) {
    _webView = webView;
  }

  public void configureWithJson(JSONObject ctx) {
    _ctx = ctx;
    if(WebUtils.getJsonString(ctx, "initValue") != null) {
      _text.setText(WebUtils.getJsonString(ctx, "initValue"));
    }

    // Falls back to the "done" string both as the lookup default and when the lookup still returns
    // null.
    String btnTxt = WebUtils.getJsonString(ctx, "actionbtn", EntryActivity.instance.getString(RR.string("done")));
    if(btnTxt == null) {
      btnTxt = EntryActivity.instance.getString(RR.string("done"));
    }
    setButton2(btnTxt, this);

    String title = WebUtils.getJsonString(ctx, "title");
    if(title != null) {
      setTitle(title);
    }
  }

  public void onClick(DialogInterface dialogInterface, int i) {
    // Only the action button set with setButton2 reports back. For example, callback "save" with
    // id "n1" runs save('n1','typed text'). Cancel just closes the dialog.
    if(i == BUTTON2) {
      _webView.callJS(LangUtils.format("%s('%s','%s')", WebUtils.getJsonString(_ctx, "callback"),
              WebUtils.escapeJS(WebUtils.getJsonString(_ctx, "id")), WebUtils.escapeJS(_text.getText().toString())));
    }
  }
}
