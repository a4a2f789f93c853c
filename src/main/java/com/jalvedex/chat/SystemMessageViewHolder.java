package com.jalvedex.chat;

import android.view.View;
import android.widget.TextView;

import com.jalvedex.utils.ViewUtils;

/**
 * Caches the text view of a system row (layout message_system).
 */
public class SystemMessageViewHolder {
  public TextView messageView;

  public SystemMessageViewHolder(View view) {
    // The cast assumes the view found as "message" is a TextView.
    messageView = (TextView)ViewUtils.find(view, "message");
  }
}
