package com.jalvedex.oi;

import java.io.Serializable;

/**
 * One offer of a list. status is -1 before the user takes it, 0 while it runs and 1 once it is
 * completed; a creditType other than 0 marks an offer the user pays for.
 */
public class Offer implements Serializable {
    private static final long serialVersionUID = 1L;

    public int type;
    public int status;
    public int creditType;
    public String offerKey;
    public String name;
    public String brief;
    public String description;
    public String iconUrl;
    public String currency;
    public String rewardText;
    public boolean isGiftCard;
    public String giftCardCode;

    /**
     * The state of a taken offer, else its reward.
     */
    public CharSequence getStatusLabel() {
        if (status == 1) {
            return LocaleStrings.getString("Offer.status_completed");
        } else if (status == 0) {
            return LocaleStrings.getString("Offer.status_ongoing");
        }
        // Any other status, such as -1 for not taken, shows the reward text.
        return rewardText;
    }

    /**
     * What the user does to earn the reward: install an app (type 0) or complete an offer.
     */
    public String getPayoutPrefix() {
        // Only type 0 reads as install; every other type, the wall's 3 included, reads as
        // complete.
        return LocaleStrings.getString(type == 0 ? "Offer.payout_install" : "Offer.payout_complete");
    }
}
