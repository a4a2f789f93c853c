package com.jalvedex.service;

/**
 * Gives the account lister of this platform: AccountManagerWrapper2x (android.accounts, Android
 * 2.0 and later).
 */
public class AppAccountManager {
	private static AccountManagerWrapper wrapper;

	private AppAccountManager() {
	}

	/**
	 * The wrapper is made on first use and shared. The method is synchronized so that two threads
	 * cannot create two wrappers.
	 */
	public static synchronized AccountManagerWrapper getWrapper() {
		if (wrapper == null) {
			wrapper = new AccountManagerWrapper2x();
		}
		return wrapper;
	}
}
