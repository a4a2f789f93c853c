package com.jalvedex.web;

import com.jalvedex.utils.WebUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A multipart POST that a page starts with window.Papaya.startPost(json). The json gives the
 * request "id", the "url" (relative to the web server) and "params", an array of {name, value,
 * type} where type is UrlRequest.FIELD_STRING (the default) or FIELD_CACHE_URL (value is the
 * content url of a cached file, such as a photo from takePhoto).
 */
public class PriaPostRequest extends UrlRequest {
	JSONObject cfg;

	public PriaPostRequest(JSONObject cfg) {
		// A null config counts as empty: no url, no params, and getID() returns "".
		this.cfg = cfg != null ? cfg : new JSONObject();
		setUrl(WebUtils.createURL(this.cfg.optString("url")));
		setCacheable(false);
		JSONArray params = this.cfg.optJSONArray("params");
		if (params != null) {
			for (int i = 0; i < params.length(); i++) {
				JSONObject param = params.optJSONObject(i);
				if (param != null) {
					// Entries that are not objects are skipped. A missing name or value is passed
					// on as null, and a missing type as FIELD_STRING.
					addPostParam(param.optString("name", null), param.optString("value", null),
							param.optInt("type", FIELD_STRING));
				}
			}
		}
	}

	public String getID() {
		return cfg.optString("id", "");
	}
}
