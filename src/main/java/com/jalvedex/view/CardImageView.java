/*
 * Shows a Card's image through LazyImageView, with a state badge drawn in the bottom-right corner.
 * For user and chat group cards it switches to an avatar or group icon URL that carries the image
 * version. refreshWithCard reapplies only state and grayscale when given the same card. For a new
 * card it resets the image and looks up the version, registering with ImageVersion when that
 * version is -1. onImageUpdated then ignores any update whose type or id differs from the current
 * type and id.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.Papaya;
import com.jalvedex.base.ImageVersion;
import com.jalvedex.chat.Card;
import com.jalvedex.chat.ChatGroupCard;
import com.jalvedex.chat.ChatGroupUserCard;
import com.jalvedex.chat.ChatRoomUserCard;
import com.jalvedex.chat.PrivateChatUserCard;
import com.jalvedex.chat.UserCard;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.ViewUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

public class CardImageView extends LazyImageView implements ImageVersion.Delegate {
  private Card card;
  private Drawable stateDrawable;
  private int type = -1;
  private int id = -1;

  public CardImageView(Context context) {
    super(context);
  }

  public CardImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CardImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (stateDrawable != null) {
      int w = getWidth();
      int h = getHeight();
      // The badge side is the smaller of rp(16) and a third of the width; for example, a 30-wide
      // view gets a 10-wide badge whenever rp(16) exceeds 10.
      int sizeDiff = Math.min(ViewUtils.rp(16), w / 3);
      stateDrawable.setBounds(w - sizeDiff, h - sizeDiff, w, h);
      stateDrawable.draw(canvas);
    }
  }

  public void refreshWithCard(@CheckForNull Card newCard) {
    // Also true when both are null, so passing null twice only reapplies the null state.
    if (newCard == card) {
      // A null card uses state 1, which setStateDrawable turns into no badge.
      setStateDrawable(newCard == null ? 1 : newCard.getState());
      setGrayScaled(newCard == null ? false : newCard.isGrayScaled());
    } else {
      card = newCard;
      ImageVersion imgVersion = CacheManagerBase.getImageVersion();
      if (newCard == null) {
        setDefaultDrawable(null);
        setImageDrawable(null);
        setGrayScaled(false);
        setStateDrawable(1);
        // Unregisters with the previous card's type and id, which are still held in the fields
        // here.
        imgVersion.removeDelegate(this, type, id);
      } else {
        setDefaultDrawable(newCard.getDefaultDrawable());
        setImageUrl(newCard.getImageUrl());
        setStateDrawable(newCard.getState());
        // Reset before the type checks, so a card with no user or group ID keeps no ID from the
        // previous card.
        type = -1;
        id = -1;
        if (newCard instanceof UserCard) {
          UserCard uc = (UserCard) newCard;
          // A user ID of 0 is skipped, leaving the card's own image URL in place.
          if (uc.getUserID() != 0) {
            setUserID(uc.getUserID());
          }
        } else if (newCard instanceof ChatRoomUserCard) {
          setUserID(((ChatRoomUserCard) newCard).userID);
        } else if (newCard instanceof PrivateChatUserCard) {
          setUserID(((PrivateChatUserCard) newCard).userID);
        } else if (newCard instanceof ChatGroupUserCard) {
          setUserID(((ChatGroupUserCard) newCard).userID);
        } else if (newCard instanceof ChatGroupCard) {
          setChatGroupID(((ChatGroupCard) newCard).groupID);
        }
        setGrayScaled(newCard.isGrayScaled());
      }
    }
  }

  @Override
  public boolean onImageUpdated(int type, int id, int version) {
    // Updates for any other type or id are ignored and still answered with true.
    if (this.type != type || this.id != id) return true;
    // type 2: user avatar, type 4: chat group icon
    if (type == 2) {
      // A version of 0 or below falls back to the default avatar drawable.
      if (version > 0) {
        setImageUrl(LangUtils.format("getavatarhead?uid=%d&amp;v=%d", id, version));
      } else {
        setDefaultDrawable(Papaya.getBitmapDrawable("avatar_default"));
      }
    } else if (type == 4) {
      if (version > 0) setImageUrl(LangUtils.format("getgroupicon?cid=%d&amp;v=%d", id, version));
    }
    return true;
  }

  protected void setStateDrawable(int state) {
    // Any state other than 2 or 3 clears the badge.
    stateDrawable = null;
    if (state == 3) {
      stateDrawable = Papaya.getDrawable("state_3");
    } else if (state == 2) {
      stateDrawable = Papaya.getDrawable("state_2");
    }
  }

  protected void setUserID(int id) {
    type = 2;
    this.id = id;
    ImageVersion imgVersion = CacheManagerBase.getImageVersion();
    // A version above 0 builds a versioned URL and 0 uses the default avatar. -1 waits for
    // onImageUpdated, and any other negative value keeps the card's own image.
    int ver = imgVersion.getVersion(type, id);
    if (ver > 0) {
      setImageUrl(LangUtils.format("getavatarhead?uid=%d&amp;v=%d", id, ver));
    } else if (ver == 0) {
      setDefaultDrawable(Papaya.getBitmapDrawable("avatar_default"));
    } else if (ver == -1) {
      imgVersion.addDelegate(this, type, id);
    }
  }

  protected void setChatGroupID(int id) {
    type = 4;
    this.id = id;
    ImageVersion imgVersion = CacheManagerBase.getImageVersion();
    // Unlike user avatars, a version of 0 keeps the card's own image instead of switching to a
    // default.
    int ver = imgVersion.getVersion(type, id);
    if (ver > 0) {
      setImageUrl(LangUtils.format("getgroupicon?cid=%d&amp;v=%d", id, ver));
    } else if (ver == -1) {
      imgVersion.addDelegate(this, type, id);
    }
  }
}
