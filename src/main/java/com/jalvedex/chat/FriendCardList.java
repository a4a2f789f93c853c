package com.jalvedex.chat;

import android.graphics.drawable.Drawable;

import com.jalvedex.Papaya;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * Cards of users who have an account, found by their user id.
 */
public class FriendCardList extends UserCardList {

    /**
     * Returns the first card with this user id, or null if no card has it.
     */
    @CheckForNull
    public synchronized UserCard findByUserID(int userID) {
        for (UserCard card : cards) {
            if (card.getUserID() == userID) {
                return card;
            }
        }
        return null;
    }

    public boolean isFriend(int userID) {
        return findByUserID(userID) != null;
    }

    /**
     * age is how many seconds ago the friend wrote the text.
     */
    public void updateMiniblog(int userID, String text, int age) {
        // A user not in the list is ignored.
        UserCard card = findByUserID(userID);
        if (card != null) {
            card.setMiniblog(text);
            // Stored in seconds; for example, a now of 1000000 and an age of 60 store 999940.
            card.setMiniblogTime(System.currentTimeMillis() / 1000 - age);
            card.fireDataStateChanged();
        }
    }

    /**
     * Adds a card for each (user id, name) pair of the array, in the given state. Users already in
     * the list keep their card.
     */
    public void addUserFromJSON(@CheckForNull JSONArray users, int state) {
        if (users == null) {
            return;
        }
        // The array alternates user ids and names; a trailing id without a name is skipped, so a
        // length of 5 yields pairs at 0 and 2.
        for (int i = 0; i + 1 < users.length(); i += 2) {
            int userID = users.optInt(i);
            // optInt gives 0 for a missing or non-numeric entry, so such pairs are skipped. A
            // repeated id adds only one card, because the first one is found afterwards.
            if (userID > 0 && findByUserID(userID) == null) {
                HashMap<Integer, Object> ui = new HashMap<Integer, Object>();
                // Family name empty and given name taken from the array.
                ui.put(0, "");
                ui.put(1, users.optString(i + 1, ""));
                UserCard card = new UserCard(ui);
                card.setUserID(userID);
                card.setState(state);
                add(card);
            }
        }
    }

    @Override
    public Drawable getIcon() {
        return Papaya.getDrawable("pfriend");
    }

    @Override
    public CharSequence getLabel() {
        return Papaya.getString("Papayafriends");
    }
}
