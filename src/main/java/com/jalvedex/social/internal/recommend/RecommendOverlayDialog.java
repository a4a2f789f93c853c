/*
 * Shows a dialog offering to recommend the app, with either the caller's text or a built-in
 * localized message. On the positive button it posts that text to the newsfeed through the shared
 * social instance, and the story type depends on which text was used.
 */
package com.jalvedex.social.internal.recommend;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.view.OverlayCustomDialog;

public class RecommendOverlayDialog extends OverlayCustomDialog implements DialogInterface.OnClickListener {
  /**
   * True only when the constructor fell back to the built-in text, which makes onClick post story
   * type 1 instead of 2.
   */
  private boolean defaultMessage = false;
  private CharSequence message;

  public RecommendOverlayDialog(Context context, CharSequence msg) {
    super(context);
    // A null or empty msg is replaced by the localized template, formatted with the app label and
    // parsed as HTML.
    if (LangUtils.isEmpty(msg)) {
      msg = Html.fromHtml(LangUtils.format(Papaya.getString("dlg_recommend_message"), PapayaConfigBase.APP_LABEL));
      defaultMessage = true;
    }
    message = msg;
    setMessage(message);
    setTitle(LangUtils.format(Papaya.getString("dlg_recommend_title"), PapayaConfigBase.APP_LABEL));
    setPositiveButton(Papaya.getString("button_recommend"), this);
    setNegativeButton(Papaya.getString("button_cancel"), this);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Only the positive button triggers a post; any other button value is ignored here.
    if (which == DialogInterface.BUTTON_POSITIVE) {
      // story type 1 for the default recommendation text, 2 for a custom message
      SocialInternalBase.getInstance().postNewsfeed(LangUtils.nullAsEmpty(message), null, defaultMessage ? 1 : 2, null);
    }
  }
}
