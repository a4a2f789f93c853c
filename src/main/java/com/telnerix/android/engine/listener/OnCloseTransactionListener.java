package com.telnerix.android.engine.listener;

import com.telnerix.android.engine.paytask.PayTaskResult;

/**
 *
 * @description
 *              Implement this on transaction end
 */
public interface OnCloseTransactionListener {
    /**
     * @param result
     * @description: This indicates the ENDING of the transaction . All transaction end procedures
     * must be implemented here nicely and the activity must exit
     */
    void onCloseTransaction(PayTaskResult result);
}
