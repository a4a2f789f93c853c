package com.jalvedex.utils;

import android.net.Uri;

import com.jalvedex.base.PapayaConfig;
import com.jalvedex.web.WebConstants;

import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for URIs, JSON values and JS string escaping; lookups return a default or null
 * and log instead of throwing.
 */
public class WebUtils {
	private WebUtils() {}
	
	/**
	 * A null url yields baseUrl unchanged; any parse failure yields null after logging.
	 */
	public static URI createURI(String url, URI baseUrl) {
		if (url == null) return baseUrl;
		try {
			if (baseUrl == null) {
				return new URI(url);
			} else if (url.startsWith("papaya://") || url.startsWith("file:///android_asset/")
					|| url.startsWith(WebConstants.CONTENT_WEB_CACHE_PREFIX)) {
				return new URI(url);
			} else {
				URL bUrl = baseUrl.toURL();
				URL newUrl = new URL(bUrl, url);
				return newUrl.toURI();
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed to createURI %s, %s", url, baseUrl);
			return null;
		}
	}
	
	public static String encodeUriComponent(String str) {
        return Uri.encode(str);
    }
	
	/**
	 * Renders a value as a JS literal: null gives "null", unsupported types or JSON failures give
	 * "undefined".
	 */
	public static String object2JSONString(Object obj) {
		if (obj == null) return "null";
		try {
			if (obj instanceof Number) {
				return JSONObject.numberToString((Number)obj);
			} else if (obj instanceof Boolean) {
				return (Boolean)obj ? "true" : "false";
			} else if (obj instanceof CharSequence) {
				return JSONObject.quote(obj.toString());
			} else if (obj instanceof Collection) {
				return new JSONArray((Collection)obj).toString();
			} else if (obj instanceof Map) {
				return new JSONObject((Map)obj).toString();
			} else {
				LogUtils.w("unknown type to convert to json string, %s", obj);
			}
		} catch (JSONException e) {
			LogUtils.w(e, "Failed to execute object2JSONString: %s", obj);
		}
		return "undefined";
	}
	
	/**
	 * Malformed or null input gives an empty object rather than null, so callers can read it
	 * without a check.
	 */
	public static JSONObject parseJsonObject(String json) {
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(json);
		} catch (JSONException e) {
			LogUtils.w(e, "Failed to parseJsonObject, %s", json);
			jsonObj = new JSONObject();
		}
		return jsonObj;
	}
	
	/**
	 * A bare value is wrapped in brackets first, so "1,2" parses as two elements; null or bad
	 * input gives an empty array.
	 */
	public static Object[] parseJsonAsArray(String json) {
		Object[] ret;
		if (json == null) {
			ret = new Object[0];
		} else {
			try {
				json = json.trim();
				// An empty string also gets wrapped, becoming "[]" and an empty result.
				if (json.length() == 0 || json.charAt(0) != '[') {
					json = new StringBuilder(json.length() + 2).append('[').append(json).append(']').toString();
				}
				JSONArray array = new JSONArray(json);
				ret = new Object[array.length()];
				for (int i = 0; i < array.length(); i++) {
					ret[i] = array.get(i);
				}
			} catch (JSONException e) {
				LogUtils.e(e, "Failed to parseJsonAsArray %s", json);
				ret = new Object[0];
			}
		}
		return ret;
	}
	
	public static Object getJsonValue(JSONObject json, String key) {
		return getJsonValue(json, key, null);
	}
	
	/**
	 * A missing key, a null object or a lookup error all give default_.
	 */
	public static Object getJsonValue(JSONObject json, String key, Object default_) {
		if (json == null) return default_;
		try {
			if (json.has(key)) {
				Object val = json.get(key);
				if (val == null) {
					val = default_;
				}
				return val;
			}
		} catch (JSONException e) {
			LogUtils.e(e, "Failed to getJsonValue %s", key);
		}
		return default_;
	}
	
	public static String getJsonString(JSONObject json, String key) {
		return getJsonString(json, key, null);
	}
	
	public static String getJsonString(JSONObject json, String key, String default_) {
		if (json == null) return default_;
		try {
    		if (json.has(key)) {
    			String string = json.getString(key);
    			if (string == null) {
    				string = default_;
    			}
    			return string;
    		}
		} catch (JSONException e) {
			LogUtils.e(e, "Failed to getJsonString %s", key);
		}
		return default_;
	}
	
	public static String getJsonString(JSONArray json, int pos) {
		return getJsonString(json, pos, null);
	}
	
	public static String getJsonString(JSONArray json, int pos, String default_) {
		try {
    		// An out-of-range pos lands in the catch; the message there reads json.length(), which
    		// cannot be null here because the null case returns before the call.
    		return json == null? default_ : json.getString(pos);
		} catch (JSONException e) {
			LogUtils.e(e, "Failed to getJsonString %d, %d", json.length(), pos);
			return default_;
		}
	}
	
	public static int getJsonInt(JSONObject json, String key) {
		return getJsonInt(json, key, -1);
	}
	
	/**
	 * The presence check runs first, so a missing key returns default_ without logging; a
	 * non-numeric value logs and returns default_.
	 */
	public static int getJsonInt(JSONObject json, String key, int default_) {
		if (json == null || !json.has(key)) return default_;
		try {
			return json.getInt(key);
		} catch (JSONException e) {
			LogUtils.e(e, "Failed to getJsonInt %s", key);
		}
		return default_;
	}
	
	public static int getJsonInt(JSONArray json, int pos) {
		return getJsonInt(json, pos, -1);
	}
	
	public static int getJsonInt(JSONArray json, int pos, int default_) {
		try {
    		return json == null? default_ : json.getInt(pos);
		} catch (JSONException e) {
			LogUtils.e(e, "Failed to get JsonInt %d, %d", json.length(), pos);
			return default_;
		}
	}
	
	public static JSONObject getJsonObject(JSONObject json, String key) {
		if (json == null) return null;
		try {
    		if (json.has(key)) return json.getJSONObject(key);
		} catch (JSONException e) {
			LogUtils.e(e, "Failed to getJsonObject %s", key);
		}
		return null;
	}
	
	public static JSONArray getJsonArray(JSONObject json, String key) {
		if (json == null) return null;
		try {
    		if (json.has(key)) return json.getJSONArray(key);
		} catch (JSONException e) {
			LogUtils.e(e, "Failed to getJsonArray %s", key);
		}
		return null;
	}

	public static JSONObject getJsonObject(JSONArray json, int pos) {
		try {
			return json == null? null : json.getJSONObject(pos);
		} catch (JSONException e) {
			LogUtils.e(e, "Failed to getJsonObject %d", pos);
			return null;
		}
	}
	
	/**
	 * Escapes for a single-quoted JS literal: quotes and carriage returns are escaped, newlines
	 * are removed; null gives "".
	 */
	public static String escapeJS(CharSequence content) {
		if (content != null) {
			StringBuilder tmp = new StringBuilder(content.length());
			for (int i = 0; i < content.length(); i++) {
				char chr = content.charAt(i);
				if (chr == '\'') {
					tmp.append("\\'");
				} else if (chr == '\r') {
					tmp.append("\\r");
				} else if (chr == '\n') {
					// newlines are dropped
				} else {
					tmp.append(chr);
				}
			}
			return tmp.toString();
		} else return "";
	}
	
	/**
	 * Adds the default suffix once; a uri already holding "__m=" is returned as is, so repeated
	 * calls do not stack it.
	 */
	public static URI rewriteURI(URI uri) {
		if (uri == null) return null;
		String uriStr = uri.toString();
		if (uriStr.contains("__m=")) return uri;
		if (uriStr.contains("?")) {
			uriStr = uriStr + "&" + PapayaConfig.DEFAULT_WEB_SUFFIX;
		} else {
			uriStr = uriStr + "?" + PapayaConfig.DEFAULT_WEB_SUFFIX;
		}
		uri = WebUtils.createURI(uriStr, null);
		return uri;
	}
}
