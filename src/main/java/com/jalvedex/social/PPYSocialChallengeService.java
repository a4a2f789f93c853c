package com.jalvedex.social;

import android.content.Context;

import com.jalvedex.social.internal.SocialChallengeServiceInternal;
import com.jalvedex.social.internal.SocialInternalBase;

/**
 * This entity class supports challenge service.
 *
 * @see PPYSocialChallengeService.Delegate
 */
public class PPYSocialChallengeService {
    /**
     * Successfully processed.
     */
    public static final int STATUS_SUCCESS = 2;

    /**
     * Failed to process
     */
    public static final int STATUS_FAILED = 3;

    /**
     * Callback of challenge event.
     */
    public static interface Delegate {

        /**
         * When some player accepts your challenge, this delegate will be
         * executed.
         *
         * @param challenge
         */
        public void onChallengeAccepted(PPYSocialChallengeRecord challenge);
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static PPYSocialChallengeService s_instance = new PPYSocialChallengeService();

    public static PPYSocialChallengeService getInstance() {
        return s_instance;
    }

    /**
     * The private constructor means getInstance is the only way to obtain the service.
     */
    private PPYSocialChallengeService() {
    }

    /**
     * Add delegate
     *
     * @param delegate
     */
    public void addDelegate(Delegate delegate) {
        // The delegate is kept by the internal challenge service, not by this wrapper.
        SocialChallengeServiceInternal.instance().addDelegate(delegate);
    }

    /**
     * Remove delegate
     *
     * @param delegate
     *            Challenge Delegate
     */
    public void removedelegate(Delegate delegate) {
        SocialChallengeServiceInternal.instance().removedelegate(delegate);
    }

    /**
     * Send challenge
     *
     * @param context
     *            current activity
     * @param challenge
     *            challenge entity
     * @param optionalDelegate
     *            QueryDelegate    
     */
    public void sendChallenge(Context context, PPYSocialChallengeRecord challenge,
            PPYSocialQuery.QueryDelegate optionalDelegate) {
        // Unlike PPYSocial, these calls neither check initialization nor catch exceptions.
        SocialInternalBase.getInstance().sendChallenge(context, challenge,
                optionalDelegate);
    }

    /**
     * Update challenge status.
     *
     * @param challengeID
     *            challenge ID
     * @param status
     *            challenge status
     * @param delegate
     *            QueryDelegate  
     * @return PPYSocialQuery
     */
    public PPYSocialQuery updateChallengeStatus(int challengeID, int status,
            PPYSocialQuery.QueryDelegate delegate) {
        // The status is expected to be STATUS_SUCCESS or STATUS_FAILED, but any int is passed
        // through unchecked.
        return SocialInternalBase.getInstance().updateChallengeStatus(challengeID,
                status, delegate);
    }
}
