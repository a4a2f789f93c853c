package com.telnerix.android.engine.listener;

/**
 *
 * @description Listener to be  implemented by activity that needs to be called
 * when transaction is bout to start
 */
public interface OnStartTransactionListener {
    /**
     * Called before the transaction begins, with no arguments.
     */
    void  onStartTransaction();
}
