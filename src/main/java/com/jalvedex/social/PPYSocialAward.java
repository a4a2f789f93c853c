package com.jalvedex.social;

import org.json.JSONObject;

/**
 * This entity class describes a papaya award.
 *
 * @see PPYSocial#award(PPYSocialAward)
 */
public final class PPYSocialAward {
    /**
     * The delegate is cleared on cancel, so once an award is canceled no callback is reachable
     * through it.
     */
    private AwardDelegate awardDelegate;
    private boolean canceled = false;
    private int papayas = 0;

    /**
     * Callback functions for award result.
     *
     * @see AwardDelegate#onAwardResponse(PPYSocialAward, JSONObject)
     */
    public static interface AwardDelegate {

        /**
         * Callback function of failure, will be called when failed.
         *
         * @param award
         * @param errMessage
         */
        public void onAwardFailed(PPYSocialAward award, String errMessage);

        /**
         * Callback function of success, will be called when succeeded.
         *
         * @param award
         * @param result
         *            the returned result
         */
        public void onAwardResponse(PPYSocialAward award, JSONObject result);
    }

    public PPYSocialAward(int papayas) {
        this(papayas, null);
    }

    public PPYSocialAward(int papays, AwardDelegate delegate) {
        super();
        this.awardDelegate = delegate;
        this.papayas = papays;
    }

    /**
     * Cancel awarding
     */
    public void cancel() {
        // Cancelling cannot be undone. A later setAwardDelegate can attach a delegate again, but
        // isCanceled stays true.
        this.canceled = true;
        awardDelegate = null;
    }

    /**
     * Return the state of awarding
     *
     * @return true if awarding was canceled, or false
     */
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Retrieve AwardDelegate object
     */
    public AwardDelegate getAwardDelegate() {
        return this.awardDelegate;
    }

    /**
     * Set the delegate.
     *
     * @param delegate
     */
    public PPYSocialAward setAwardDelegate(AwardDelegate delegate) {
        // Returns this so the call can be chained after the constructor.
        this.awardDelegate = delegate;
        return this;
    }

    /**
     * Set the papaya count.
     *
     * @param papays
     */
    public void setPapayas(int papays) {
        this.papayas = papays;
    }

    /**
     * Return the papaya count of current task.
     *
     * @return papaya count
     */
    public int getPapayas() {
        return papayas;
    }
}
