package com.jalvedex.view.charge;

/**
 * Receives the signals a dialog raises.
 */
public interface SignalReceiver {
	/**
	 * Signal has no fields, so the call itself is the whole notice.
	 */
	public void handleSignal(Signal s);
}
