package com.telnerix.android.engine.task;

import com.telnerix.android.engine.paytask.PayTaskResult;
import com.telnerix.android.engine.paytask.PayTaskStatus;

/**
 * The owner of a PaymentTask: told when the transaction starts, of each status on the way, and of
 * its end.
 */
public interface IPaymentTask {
	/**
	 * PaymentTask calls these on the main thread through AsyncTask.
	 */
	void startTransaction();

	void notifyTransaction(PayTaskStatus... values);

	/**
	 * Gets the final result, also when PaymentTask.exit ends the flow early.
	 */
	void closeTransaction(PayTaskResult result);
}
