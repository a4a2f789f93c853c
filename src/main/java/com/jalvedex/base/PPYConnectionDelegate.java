/*
 * Callbacks for connection established, lost, and session id changes.
 */
package com.jalvedex.base;

public interface PPYConnectionDelegate extends PotpConnectionDelegate
{
	void onConnectionEstablished();
	void onConnectionLost();
	void onSessionIdUpdated(String newSessionId, String authKey);
}
