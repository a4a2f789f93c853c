/*
 * Lists the device's accounts through Android's AccountManager, either all of them or those of one
 * type, as AppAccount name/type pairs.
 */
package com.jalvedex.service;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LogUtils;

public class AccountManagerWrapper2x extends AccountManagerWrapper {

	public AppAccount[] listAccounts() {
		AppAccount[] ret = null;
		// Any Throwable here leads to an empty array, so callers never get null.
		try {
			AccountManager am = AccountManager
					.get(Papaya.getApplicationContext());

			Account[] ac = am.getAccounts();
			ret = new AppAccount[ac.length];
			for (int i = 0; i < ac.length; i++) {
				ret[i] = convert(ac[i]);
			}
		} catch (Throwable e) {
			LogUtils.i("Failed to listAccounts");
			ret = new AppAccount[0];
		}
		return ret;
	}

	public AppAccount[] listAccountsByType(String type) {
		AppAccount[] ret = null;
		// Only Exceptions are caught here, unlike listAccounts; a failure still yields an empty
		// array.
		try {
			AccountManager am = AccountManager
					.get(Papaya.getApplicationContext());

			Account[] ac = am.getAccountsByType(type);
			ret = new AppAccount[ac.length];
			for (int i = 0; i < ac.length; i++) {
				ret[i] = convert(ac[i]);
			}
		} catch (Exception e) {
			LogUtils.i("Failed to listAccountsByType: " + type);
			ret = new AppAccount[0];
		}
		return ret;
	}

	private static AppAccount convert(Account account) {
		return new AppAccount(account.name, account.type);
	}
}
