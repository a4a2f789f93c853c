package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;

/**
 * Address book entries of people who have no account.
 */
public class ContactCardList extends UserCardList {

    /**
     * Only the icon and the label differ from UserCardList.
     */
    @Override
    public Drawable getIcon() {
        return Papaya.getDrawable("npfriend");
    }

    @Override
    public CharSequence getLabel() {
        return Papaya.getString("noPapayafriends");
    }
}
