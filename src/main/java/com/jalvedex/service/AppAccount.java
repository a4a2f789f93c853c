package com.jalvedex.service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One account of the device (android.accounts), as the pages and the sign-in see it.
 */
public class AppAccount {
	public final String name;
	public final String type;

	public AppAccount(String name, String type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * Each account becomes {"name": ..., "type": ...}; a null array gives an empty one.
	 */
	public static JSONArray toJSONArray(AppAccount[] accounts) {
		JSONArray array = new JSONArray();
		if (accounts != null) {
			for (AppAccount a : accounts) {
				try {
					// A null name or type leaves that key out, because JSONObject.put with a null
					// value removes the key.
					array.put(new JSONObject().put("name", a.name).put("type", a.type));
				} catch (JSONException e) {
					// put only throws for non-finite numbers
				}
			}
		}
		return array;
	}
}
