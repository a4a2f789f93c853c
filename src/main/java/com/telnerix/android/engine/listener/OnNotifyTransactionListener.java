package com.telnerix.android.engine.listener;

import com.telnerix.android.engine.paytask.PayTaskStatus;

/**
 *
 * @description
 *          Notify Transaction progress to UI using this listener
 */
public interface OnNotifyTransactionListener {
    /**
     * Receives one or more status messages per call; an empty array is possible since the
     * parameter is varargs.
     */
    void onNotify(PayTaskStatus... status );
}
