package com.jalvedex.chat;

import android.view.View;

import com.jalvedex.base.RR;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.ReportMultipleInputView;

/**
 * Caches the views of one incoming chat row (layout message_friend). It shows a text or a picture
 * bubble like the outgoing row, in the friend's colours, and a picture can be reported.
 */
public class FriendMessageViewHolder extends SelfMessageViewHolder {
  public View reportView;
  private Card card;

  /**
   * card is the chat the row belongs to: a reported picture is removed from it.
   */
  public FriendMessageViewHolder(View view, Card card) {
    super(view);
    this.card = card;
    reportView = ViewUtils.find(view, "report");
    // Hidden until showPicView asks for the report button.
    reportView.setVisibility(View.GONE);
  }

  @Override
  public void setBubbleBackground(int color) {
    // An unknown colour code falls back to 0, the plain bubble; it is logged only in debug builds.
    if (color < 0 || color >= PPYChatConfig.Bubble_Friend_Color_Name.length) {
      if (LogUtils.D)
        LogUtils.w("chat color outOfIndex is %d", color);
      color = 0;
    }
    messageView.setBackgroundResource(RR.drawableID(PPYChatConfig.Bubble_Friend_Color_Name[color]));
    // The padding is set after the background, because setting a 9-patch background can reset the
    // padding.
    messageView.setPadding(ViewUtils.rp(16), ViewUtils.rp(5), ViewUtils.rp(10), ViewUtils.rp(8));
    // The picture bubble uses the same drawable, without the padding.
    picView.setBackgroundResource(RR.drawableID(PPYChatConfig.Bubble_Friend_Color_Name[color]));
  }

  /**
   * isSingle tells a chat with one user from a group chat; showReport offers the report button on
   * a picture.
   */
  public void showPicView(boolean isShow, final int picId, final boolean isSingle, boolean showReport) {
    // The base call sets up the picture first; only then is the report button shown or hidden.
    showPicView(isShow, picId);
    if (isShow && showReport) {
      reportView.setVisibility(View.VISIBLE);
      reportView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ReportMultipleInputView dialog = new ReportMultipleInputView(v.getContext());
          // The chat, the picture and the chat kind are those given when the row was bound.
          dialog.setData(isSingle, picId, card);
          dialog.show();
        }
      });
    } else {
      // Every other case hides the button, so no earlier report button stays visible.
      reportView.setVisibility(View.GONE);
    }
  }
}
