/*
 * Finds a section header's icon, label, indicator and actions container once, so the adapter can
 * fill a recycled header without searching its views again.
 */
package com.jalvedex.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.utils.ViewUtils;

/**
 * Caches the views of a section header of the friends screen (layout friends_group).
 */
public class FriendsGroupViewHolder {
  public ImageView iconView;
  public TextView labelView;
  public ImageView groupIndicatorView;
  public LinearLayout actionsContentView;

  public FriendsGroupViewHolder(View view) {
    iconView = (ImageView)ViewUtils.find(view, "icon");
    labelView = (TextView)ViewUtils.find(view, "label");
    // The header's own expand indicator, needed because FriendsActivity turns off the list's
    // built-in one.
    groupIndicatorView = (ImageView)ViewUtils.find(view, "group_indicator");
    actionsContentView = (LinearLayout)ViewUtils.find(view, "actions");
  }
}
