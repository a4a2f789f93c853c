package com.jalvedex.base;

/**
 * Told by Session when the chat login (command 600) gives a new session id.
 */
public interface PotpSessionDelegate {
	/**
	 * Either id may be null; ImageVersion resends its requests only for a non-null new id.
	 */
	void onPotpSessionUpdated(String oldSessionID, String newSessionID);
}
