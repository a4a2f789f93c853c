package com.jalvedex.purchase;

import java.util.ArrayList;
import java.util.List;

/** The game's payment delegate in the payment and billing tests: it writes down what it is told. */
public final class PaymentEvents implements PPYPaymentDelegate {
	/**
	 * One line per callback, in call order. Tests compare these strings exactly, so their wording
	 * is part of the assertions.
	 */
	public final List<String> told = new ArrayList<String>();

	public void onPaymentFinished(PPYPayment p) {
		told.add("finished " + p.getTransactionID());
	}

	public void onPaymentFailed(PPYPayment p, int code, String message) {
		told.add("failed " + code + " " + message);
	}

	public void onPaymentClosed(PPYPayment p) {
		told.add("closed");
	}
}
