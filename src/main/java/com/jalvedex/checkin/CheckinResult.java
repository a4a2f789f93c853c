package com.jalvedex.checkin;

import org.json.JSONObject;

/**
 * The server's answer to one check-in: res 1 means the check-in went through, and then title,
 * score and the html shown in the result dialog describe it.
 */
public class CheckinResult {
	private int res;
	private String title;
	private int score;
	private String html;
	private String packageName;

	private CheckinResult(int res, String title, int score, String html, String packageName) {
		this.res = res;
		this.title = title;
		this.score = score;
		this.html = html;
		this.packageName = packageName;
	}

	/**
	 * Reads the reply {"res", "title", "score", "html"} of the check-in for packageName.
	 */
	public static CheckinResult fromJSON(JSONObject json, String packageName) {
		// Missing fields default to res 0, "" and 0, so a reply without res is shown as a result
		// and not treated as a refused credential.
		return new CheckinResult(json.optInt("res", 0), json.optString("title", ""), json.optInt("score", 0),
				json.optString("html", ""), packageName);
	}

	/**
	 * A value below 0 makes sendCheckinRequest ask for a login instead of showing the result.
	 */
	public int getRes() {
		return res;
	}

	public String getTitle() {
		return title;
	}

	public int getScore() {
		return score;
	}

	public String getHtml() {
		return html;
	}

	public String getPackageName() {
		return packageName;
	}
}
