package com.telnerix.android.engine.paytask;

/**
 *          This class encapsulates 1 or more transaction status messages
 *          that are meant for the user to NOTICE
 *          Useful for developing indicatior and messaging
 *
 */
public class PayTaskStatus {
        /**
         * Set only through the constructor; no setter exists.
         */
        String status;

    public PayTaskStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

}
