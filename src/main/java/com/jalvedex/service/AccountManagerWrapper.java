package com.jalvedex.service;

import org.json.JSONArray;

/**
 * Lists the accounts of the device; AppAccountManager.getWrapper gives the one for this platform.
 */
public abstract class AccountManagerWrapper {
	public abstract AppAccount[] listAccounts();

	public abstract AppAccount[] listAccountsByType(String type);

	public JSONArray listAccounts2JSON() {
		// A null from listAccounts gives an empty array.
		return AppAccount.toJSONArray(listAccounts());
	}
}
