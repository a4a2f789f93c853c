/*
 * Holds the views of one chat row for a message sent by the user. The date label and picture start
 * hidden. Callers set the bubble color and switch the row between text and picture; tapping a
 * picture opens LargeImageActivity with its picId.
 */
package com.jalvedex.chat;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvedex.base.RR;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.CardImageView;

public class SelfMessageViewHolder {
  public CardImageView imageView;
  public TextView messageView;
  public TextView timeView;
  public ImageView picView;

  public SelfMessageViewHolder(View view) {
    imageView = (CardImageView)ViewUtils.find(view, "image");
    messageView = (TextView)ViewUtils.find(view, "message");
    timeView = (TextView)ViewUtils.find(view, "month_day");
    timeView.setVisibility(View.GONE);
    picView = (ImageView) ViewUtils.find(view, "message_pic");
    picView.setVisibility(View.GONE);
  }

  public void setMonth(String month) {
    timeView.setVisibility(View.VISIBLE);
    timeView.setText(month);
  }

  public void removeMonth() {
    timeView.setVisibility(View.GONE);
  }

  public void setBubbleBackground(int color) {
    // An out-of-range color falls back to index 0; with a five-name array, both 5 and -1 become 0.
    if (color < 0 || color >= PPYChatConfig.Bubble_Self_Color_Name.length) {
      if (LogUtils.D)
        LogUtils.w("chat color outOfIndex is %d", color);
      color = 0;
    }
    messageView.setBackgroundResource(RR.drawableID(PPYChatConfig.Bubble_Self_Color_Name[color]));
    // Set after the background, because setBackgroundResource can reset padding to the drawable's
    // own.
    messageView.setPadding(ViewUtils.rp(16), ViewUtils.rp(5), ViewUtils.rp(10), ViewUtils.rp(8));
    picView.setBackgroundResource(RR.drawableID(PPYChatConfig.Bubble_Self_Color_Name[color]));
  }

  public void showPicView(boolean isShow, final int picId) {
    if (isShow) {
      picView.setVisibility(View.VISIBLE);
      messageView.setVisibility(View.GONE);
      // A new listener replaces the previous one on each call, so a reused row opens the picture
      // it currently shows.
      picView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          final Context ctx1 = v.getContext();
          Intent intent = new Intent(ctx1, LargeImageActivity.class);
          // The "picId" key must match the one read in LargeImageActivity.onCreate.
          intent.putExtra("picId", picId);
          ctx1.startActivity(intent);
        }
      });
    } else {
      picView.setVisibility(View.GONE);
      messageView.setVisibility(View.VISIBLE);
    }
  }
}
