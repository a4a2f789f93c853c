package com.jalvedex.chat;

import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.util;

import java.util.ArrayList;

/**
 * The IM accounts of the user. They are stored in the same record, and in the same layout, as
 * the accounts of IMLib: id, protocol, user name and password for each account.
 */
public class IMAccountList extends ArrayList<IMCardList> {

    /**
     * Write failures are only logged; the caller is not told.
     */
    public synchronized void saveToFile(String name) {
        IMLib lib = new IMLib();
        for (IMCardList im : this) {
            // Each account is stored as id, protocol, user name and password.
            lib.lib.add(new IMObject(im.imID, im.protocal, im.username, im.password));
        }
        try {
            util.write(name, lib.dumps());
        } catch (Exception e) {
            LogUtils.e(e, "Failed to save IM accounts to %s", name);
        }
    }

    /**
     * Replaces the accounts with those stored under name; a missing record leaves none. Every
     * loaded account starts signed out.
     */
    public synchronized void loadFromFile(String name) {
        // Cleared first, so a missing or unreadable record leaves the list empty.
        clear();
        if (!util.exist(name)) {
            return;
        }
        byte[] bytes = util.read(name);
        if (bytes == null) {
            return;
        }
        IMLib lib = new IMLib();
        lib.loads(bytes);
        for (IMObject o : lib.lib) {
            // A new IMCardList starts in STATE_OFFLINE with no friends.
            IMCardList im = new IMCardList();
            im.imID = o.id;
            im.protocal = o.prot;
            im.username = o.username;
            im.password = o.password;
            add(im);
        }
    }
}
