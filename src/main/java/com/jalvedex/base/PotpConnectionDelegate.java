package com.jalvedex.base;

/**
 * Callbacks for the state of the POTP socket; PPYConnectionDelegate adds the session id callback
 * of the older client.
 */
public interface PotpConnectionDelegate {
	void onConnectionEstablished();
	void onConnectionLost();
}
