package com.jalvedex.chat;

import android.view.View;
import android.widget.TextView;

import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.CardImageView;

/**
 * Caches the views of one card row of the friends screen (layout friends_child).
 */
public class FriendsChildViewHolder {
  public CardImageView imageView;
  public TextView titleView;
  public TextView subtitleView;
  public TextView timeView;
  public UnreadBadge unreadView;

  public FriendsChildViewHolder(View view) {
    imageView = (CardImageView)ViewUtils.find(view, "image");
    titleView = (TextView)ViewUtils.find(view, "title");
    subtitleView = (TextView)ViewUtils.find(view, "subtitle");
    timeView = (TextView)ViewUtils.find(view, "time");
    // The badge wraps the text view so that the row is shown and hidden through setBadgeValue.
    unreadView = new UnreadBadge((TextView)ViewUtils.find(view, "unread"));
  }

  /**
   * The count of unread messages on a row; hidden while there is none.
   */
  public static class UnreadBadge {
    private final TextView view;

    UnreadBadge(TextView view) {
      this.view = view;
    }

    public void setBadgeValue(String value) {
      view.setText(value);
      // Only null hides the badge; an empty string still shows it.
      view.setVisibility(value == null ? View.GONE : View.VISIBLE);
    }
  }
}
