package com.jalvedex.oi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An offer of the offer wall (type 3), which may pay differently for each of its options.
 */
public class MultiPayoutOffer extends Offer {
    private static final long serialVersionUID = 1L;

    public String offerId;
    public String url;
    public String title;
    public int payout;
    private final ArrayList<PayoutOption> payoutOptions = new ArrayList<PayoutOption>();

    public MultiPayoutOffer() {
        type = 3;
    }

    public static class PayoutOption implements Serializable {
        private static final long serialVersionUID = 1L;

        public String amount;
        public int payout;
        public String description;
    }

    public List getPayoutOptions() {
        return payoutOptions;
    }

    /**
     * One label per payout option, in the order of getPayoutOptions.
     */
    public List<String> getPayoutNames() {
        List<String> names = new ArrayList<String>(payoutOptions.size());
        for (PayoutOption option : payoutOptions) {
            // For example, amount "5", payout 100 and currency "coins" give "5: 100 coins" when
            // there is no description.
            names.add(StringUtils.isEmpty(option.description)
                    ? StringUtils.format("%s: %d %s", option.amount, option.payout, currency)
                    : option.description);
        }
        return names;
    }

    /**
     * The payout, or the highest one when there are several options.
     */
    public CharSequence getPriceText() {
        if (payoutOptions.isEmpty()) {
            return StringUtils.format("%d %s", payout, currency);
        }
        // max starts at 0, so options whose payouts are all negative show 0.
        int max = 0;
        for (PayoutOption option : payoutOptions) {
            max = Math.max(max, option.payout);
        }
        // The text_up_to pattern must take the maximum as %d before the currency as %s.
        return StringUtils.format(LocaleStrings.getString("MultiPayoutOffer.text_up_to"), max, currency);
    }
}
