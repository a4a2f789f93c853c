/*
 * A friend listed under one IM account. Its title is the display name when set and the IM user
 * name otherwise; it is drawn grey while offline and uses the account protocol's face as its
 * default picture.
 */
package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;

/**
 * A friend listed by an IM account.
 */
public class IMUserCard extends Card {
    public IMCardList im;
    public String username;
    public String displayName;
    public String imStatus;

    public IMUserCard(IMCardList im, String username) {
        this.im = im;
        this.username = username;
    }

    @Override
    public String getTitle() {
        // An empty display name counts as unset, so a nickname of "" still shows the user name.
        return displayName == null || displayName.length() == 0 ? username : displayName;
    }

    @Override
    public CharSequence getSubtitle() {
        return imStatus;
    }

    @Override
    public boolean isGrayScaled() {
        return state == STATE_OFFLINE;
    }

    @Override
    public String getTimeLabel() {
        return null;
    }

    @Override
    public Drawable getDefaultDrawable() {
        return Papaya.getDrawable("im_face_" + im.protocal);
    }
}
