package com.telnerix.android.engine;

import android.content.Context;
import android.util.Log;

import com.telnerix.android.engine.listener.OnCloseTransactionListener;
import com.telnerix.android.engine.listener.OnNotifyTransactionListener;
import com.telnerix.android.engine.listener.OnStartTransactionListener;
import com.telnerix.android.engine.paytask.PayTaskPayload;
import com.telnerix.android.engine.paytask.PayTaskResult;
import com.telnerix.android.engine.paytask.PayTaskStatus;
import com.telnerix.android.engine.task.IPaymentTask;
import com.telnerix.android.engine.task.PaymentTask;

/**
 * This class is to trigger payment. <code>ZongMobilePayment</code> is instantiated to start the
 * mobile payment flow by calling the <code>execute</code> method.
 *
 */

public class ZongMobilePayment implements IPaymentTask {
	/**
	 * Tag used for the log lines written when a listener callback throws.
	 */
	private static final String LOG_TAG = ZongMobilePayment.class.getSimpleName();
	
	private OnStartTransactionListener onStartTransactionListener = null;
	private OnNotifyTransactionListener onNotifyTransactionListener = null;
	private OnCloseTransactionListener onCloseTransactionListener = null;
	
	/**
	 * Set to null by exit, so execute after exit throws a NullPointerException.
	 */
	private PaymentTask payTask = null;
	
	public ZongMobilePayment(Context ctx) {
		this.payTask = new PaymentTask(this, ctx);
	}
	
	/**
	 * This is method for setting the callback listener which is invoked before the start of
	 * payment processing.
	 * 
	 * @param listener
	 */
	public void setOnStartTransactionListener(OnStartTransactionListener listener) {
		this.onStartTransactionListener = listener;
	}
	
	/**
	 * This is method for setting the callback listener which is invoked during the progress of
	 * payment processing whenever a notification is triggered.
	 * 
	 * @param listener
	 */
	public void setOnNotifyTransactionListener(OnNotifyTransactionListener listener) {
		this.onNotifyTransactionListener = listener;
	}
	
	/**
	 * This is method for setting the callback listener which is invoked after the payment
	 * processing is being terminated. It can be terminated in error condition or successfully.
	 * 
	 * @param listener
	 */
	public void setOnTerminateTransactionListener(OnCloseTransactionListener listener) {
		this.onCloseTransactionListener = listener;
	}
	
	/**
	 * This is method for starting and processing the mobile payment.
	 * 
	 * @param simulationMode
	 * @param url
	 * @param purchaseKey
	 * @param transactionRef
	 * @param itemDesc
	 * @param msisdn
	 */
	public void execute(Boolean simulationMode, String url, String purchaseKey, String transactionRef,
			String itemDesc, String msisdn) {
		
		PayTaskPayload params = new PayTaskPayload();
		
		params.setSimulationMode(simulationMode);
		params.setUrl(url);
		params.setPurchaseKey(purchaseKey);
		params.setTransactionRef(transactionRef);
		params.setItemDesc(itemDesc);
		params.setMsisdn(msisdn);
		
		// The task gets the payload built above; listeners must be set before this call to receive
		// its callbacks.
		payTask.execute(params);
	}
	
	
	/**
	 * Hands the error code to the task and drops it; this object cannot run another payment
	 * afterwards.
	 */
	public void exit(int errorCode) {
		payTask.exit(errorCode);
		payTask = null;
	}

	@Override
	public void startTransaction() {
		// A missing listener is skipped silently, so every callback is optional.
		if(onStartTransactionListener != null) {
			// Exceptions from listener code are logged and swallowed so they never reach the
			// payment task.
			try {
				onStartTransactionListener.onStartTransaction();
			}catch(Exception e) {
				Log.e(LOG_TAG, "Before Payment throw a Exception", e);
			}
		}
	}

	@Override
	public void notifyTransaction(PayTaskStatus... values) {
		if(onNotifyTransactionListener != null) {
			try {
				onNotifyTransactionListener.onNotify(values);
			}catch(Exception e) {
				Log.e(LOG_TAG, "During Payment throw a Exception", e);
			}
		}
	}

	@Override
	public void closeTransaction(PayTaskResult result) {
		if(onCloseTransactionListener != null) {
			try {
				onCloseTransactionListener.onCloseTransaction(result);
			}catch(Exception e) {
				Log.e(LOG_TAG, "After Payment throw a Exception", e);
			}
		}
	}
}
