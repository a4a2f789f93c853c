/*
 * Keeps one shared list of challenge delegates and tells each of them when a challenge is
 * accepted. addDelegate and removedelegate change the list under the instance lock.
 * fireChallengeAccepted calls onChallengeAccepted on every registered delegate with the accepted
 * record.
 */
package com.jalvedex.social.internal;

import com.jalvedex.social.PPYSocialChallengeRecord;
import com.jalvedex.social.PPYSocialChallengeService;
import com.jalvedex.utils.LogUtils;

import java.util.ArrayList;

/**
 * Keeps the game's challenge delegates and tells them when the user accepts a challenge.
 */
public class SocialChallengeServiceInternal {
    private static final SocialChallengeServiceInternal INSTANCE = new SocialChallengeServiceInternal();

    private final ArrayList<PPYSocialChallengeService.Delegate> delegates = new ArrayList<PPYSocialChallengeService.Delegate>(2);

    public static SocialChallengeServiceInternal instance() {
        return INSTANCE;
    }

    private SocialChallengeServiceInternal() {
    }

    public synchronized void addDelegate(PPYSocialChallengeService.Delegate delegate) {
        // Null is ignored, and so is a delegate equal to one already held, so a delegate is called
        // once per fire.
        if (delegate != null && !delegates.contains(delegate)) {
            delegates.add(delegate);
        }
    }

    public synchronized void removedelegate(PPYSocialChallengeService.Delegate delegate) {
        delegates.remove(delegate);
    }

    public void fireChallengeAccepted(PPYSocialChallengeRecord record) {
        ArrayList<PPYSocialChallengeService.Delegate> cow;
        synchronized (this) {
            // The copy is taken under the lock, and the calls run outside it, so a delegate may
            // add or remove delegates during the loop without breaking it.
            cow = new ArrayList<PPYSocialChallengeService.Delegate>(delegates);
        }
        for (int i = 0; i < cow.size(); i++) {
            try {
                cow.get(i).onChallengeAccepted(record);
            } catch (Exception e) {
                LogUtils.w(e, "Failed to invoke onChallengeAccepted");
            }
        }
    }
}
