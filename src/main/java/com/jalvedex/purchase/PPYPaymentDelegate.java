package com.jalvedex.purchase;

/**
 * Callbacks for the outcome of a PPYPayment. Each receives the payment it concerns, so one
 * delegate can serve several payments at once.
 */
public interface PPYPaymentDelegate {

	/**
	 * A possible value for the errorCode parameter of method
	 * <code>onPaymentFailed</code>.
	 */
	public static final int ERROR_UNDEFINED = 0;

	/**
	 * A possible value for the errorCode parameter of method
	 * <code>onPaymentFailed</code>. Non-positive value
	 */
	public static final int ERROR_NOT_ENOUGH_PAPAYAS = -1;

	/**
	 * The method called when a payment successfully finished.
	 * 
	 * @param ppyObject
	 *            The payment which got finished.
	 */
	public void onPaymentFinished(PPYPayment ppyObject);

	/**
	 * The method called when a payment failed.
	 * 
	 * @param ppyObject
	 *            The payment which failed.
	 * @param errorCode
	 *            The code representing the cause of the failure.
	 * @param errorDescription
	 *            The description that may help to discover the problem.
	 */
	public void onPaymentFailed(PPYPayment ppyObject, int errorCode,
			String errorDescription);

	/**
	 * This method is called on any event that requires the associated
	 * PPYWebView to be closed.
	 * 
	 * @param payment
	 *            The PPYPayment associated with the PPYWebView to be closed.
	 */
	public void onPaymentClosed(PPYPayment payment);
}
