/*
 * Static helpers for talking to the web server: resolving URLs and URIs against its address,
 * appending query strings, encoding request text, making signed GET requests, and reading JSON
 * without exceptions. createURL(String) resolves through createURL(String, URL) and keeps the
 * results in resolvedURLs, a map shared by all threads under its own lock and emptied by clear().
 * contentFromURL signs the connection with addSignatureHeaders, asks for gzip and reads through
 * getInputStream. submitPRIALog feeds compositeUrl into createURL and then into contentFromURL on
 * a new thread. The JSON getters log and return a default or null in cases where org.json would
 * throw.
 */
package com.jalvedex.utils;

import android.net.Uri;

import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.game.GameHttpRequestManager;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.web.WebConstants;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebUtils {
	/** Relative paths already resolved by createURL(String), keyed by base + path. */
	private static final HashMap<String, URL> resolvedURLs = new HashMap<String, URL>();

	private WebUtils() {}

	/**
	 * Parses url with no base, so only an absolute url succeeds; null and failure cases follow
	 * createURI(String, URI).
	 */
	public static URI createURI(String url) {
		return createURI(url, null);
	}

	/**
	 * url resolved against the web server's address (PapayaConfigBase.DEFAULT_WEB_URL); an
	 * absolute url stays as it is. null when it is not a valid url.
	 */
	@CheckForNull
	public static URL createURL(String url) {
		if (url == null) return null;
		URL base = PapayaConfigBase.DEFAULT_WEB_URL;
		// The key includes the base, so a url resolved against an earlier DEFAULT_WEB_URL is not
		// returned once the base changes.
		String key = base + " " + url;
		synchronized (resolvedURLs) {
			URL ret = resolvedURLs.get(key);
			if (ret == null) {
				ret = createURL(url, base);
				// Failed resolutions are not stored, so a bad url is parsed and logged again on
				// every call. The cap of 256 stops the map from growing, and later urls are then
				// resolved on each call.
				if (ret != null && resolvedURLs.size() < 256) resolvedURLs.put(key, ret);
			}
			return ret;
		}
	}

	@CheckForNull
	public static URL createURL(String url, URL base) {
		// With no url the base itself is returned, whereas the one-argument form returns null
		// before reaching here.
		if (url == null) return base;
		try {
			return base == null ? new URL(url) : new URL(base, url);
		} catch (MalformedURLException e) {
			LogUtils.e(e, "Failed to createURL %s, %s", url, base);
			return null;
		}
	}

	/**
	 * path with the params appended as a url-encoded query (after '?' or '&'); null values are
	 * left out.
	 */
	public static String compositeUrl(String path, Map<String, ?> params) {
		StringBuilder sb = new StringBuilder(path == null ? "" : path);
		if (params != null) {
			// open is true when the path already ends in '?' or '&', so the first pair needs no
			// separator; e.g. "list?" with {a=2} gives "list?a=2".
			int last = sb.length() - 1;
			boolean open = last >= 0 && (sb.charAt(last) == '?' || sb.charAt(last) == '&');
			// '?' starts a query only when the path has none; "list?x=1" with {a=2} gives
			// "list?x=1&a=2".
			char sep = sb.indexOf("?") < 0 ? '?' : '&';
			for (Map.Entry<String, ?> e : params.entrySet()) {
				if (e.getKey() == null || e.getValue() == null) continue;
				if (!open) sb.append(sep);
				// Key and value are percent-encoded, so '&', '=' or spaces inside them cannot
				// split the query.
				sb.append(Uri.encode(e.getKey())).append('=').append(Uri.encode(LangUtils.utf8_decode(e.getValue())));
				// After the first pair is written, every later pair gets '&' whatever the path
				// ended with.
				open = false;
				sep = '&';
			}
		}
		return sb.toString();
	}

	/**
	 * The request encoding the server reads: each UTF-8 byte i is XOR-ed with (0x5C + 31 * i) &
	 * 0xFF, then the bytes are written as url-safe Base64 without padding or line breaks.
	 */
	@CheckForNull
	public static String encrypt(String text) {
		if (text == null) return null;
		byte[] data = LangUtils.getBytes(text);
		// scramble works in place and XOR-ing with the same mask twice restores the bytes, so
		// decrypt reuses it.
		scramble(data);
		return android.util.Base64.encodeToString(data, BASE64_FLAGS);
	}

	/**
	 * Reverse of encrypt; null when text is not in its form.
	 */
	@CheckForNull
	public static String decrypt(String text) {
		if (text == null) return null;
		try {
			// Base64.decode throws IllegalArgumentException on text that is not valid in these
			// flags, which yields null below.
			byte[] data = android.util.Base64.decode(text.trim(), BASE64_FLAGS);
			scramble(data);
			return LangUtils.utf8String(data, null);
		} catch (IllegalArgumentException e) {
			LogUtils.w(e, "Failed to decrypt %s", text);
			return null;
		}
	}

	/**
	 * Both directions share these flags so encrypt's output decodes in decrypt; URL_SAFE uses '-'
	 * and '_' so the text needs no escaping in a query.
	 */
	private static final int BASE64_FLAGS = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP
			| android.util.Base64.NO_PADDING;

	private static void scramble(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			// The mask depends only on the index and the cast keeps its low 8 bits: index 0 uses
			// 0x5C, index 1 uses 0x7B (92 + 31 = 123).
			data[i] ^= (byte) (0x5C + 31 * i);
		}
	}

	public static boolean urlEquals(URL a, URL b) {
		// URL.equals resolves host names; the text is what identifies a request here
		return a == b || (a != null && b != null && a.toExternalForm().equals(b.toExternalForm()));
	}

	/**
	 * Marks the client's requests: identifier, SDK version, time and an md5 signature of them
	 * with the app's api key.
	 */
	public static void addSignatureHeaders(HttpURLConnection con) {
		String identifier = LangUtils.nullAsEmpty(SocialConfigBase.IDENTIFIER);
		// Seconds since the epoch, sent and signed as the same string.
		String time = String.valueOf(System.currentTimeMillis() / 1000);
		String apiKey = LangUtils.nullAsEmpty(SocialInternalBase.getInstance().apiKey);
		con.setRequestProperty("social-identifier", identifier);
		con.setRequestProperty("social-version", String.valueOf(SocialConfigBase.SOCIAL_VERSION));
		con.setRequestProperty("social-time", time);
		// The api key is only part of the md5 input and is never sent itself; identifier and time
		// are sent in the headers exactly as signed.
		con.setRequestProperty("social-sig", IOUtils.md5(identifier + "_" + time + "_" + apiKey));
	}

	/**
	 * The response body, unzipped when the server sent it gzip-encoded.
	 */
	public static InputStream getInputStream(HttpURLConnection con) throws IOException {
		InputStream is = con.getInputStream();
		// The literal comes first so a connection with no Content-Encoding (null) simply returns
		// the raw stream.
		return "gzip".equalsIgnoreCase(con.getContentEncoding()) ? new GZIPInputStream(is) : is;
	}

	/**
	 * The body of a GET of url as text; null on any failure.
	 */
	@CheckForNull
	public static String contentFromURL(URL url) {
		if (url == null) return null;
		HttpURLConnection con = null;
		try {
			// For a non-HTTP url the cast throws, which lands in the catch below and yields null.
			con = (HttpURLConnection) url.openConnection();
			addSignatureHeaders(con);
			// Asks for gzip, which getInputStream unwraps when the server uses it.
			con.setRequestProperty("Accept-Encoding", "gzip");
			// Waits up to 45 s to connect and 60 s between reads.
			con.setConnectTimeout(45000);
			con.setReadTimeout(60000);
			// Any status other than 200, including 204 or an unfollowed 3xx, is logged and gives
			// null.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogUtils.w("status %d from %s", con.getResponseCode(), url);
				return null;
			}
			return IOUtils.stringFromStream(getInputStream(con));
		} catch (Exception e) {
			LogUtils.w(e, "Failed to get content from %s", url);
			return null;
		} finally {
			// The finally block disconnects on every path, including the early null return for a
			// bad status.
			if (con != null) con.disconnect();
		}
	}

	/**
	 * A server reply (lists, maps, byte strings) as JSON values.
	 */
	public static Object java2jsonValue(Object o) {
		return GameHttpRequestManager.java2jsonValue(o);
	}

	/**
	 * Sends a page's log line to the server's log page, off the calling thread.
	 */
	public static void submitPRIALog(String page, String text) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);
		params.put("text", text);
		// The page and text become the query of misc/json_pria_log, resolved against the web
		// server; if createURL gives null, contentFromURL returns at once without a request.
		final URL url = createURL(compositeUrl("misc/json_pria_log", params));
		// The reply is discarded and failures are only logged by contentFromURL, so the caller
		// never waits or learns the result.
		new Thread(new Runnable() {
			public void run() {
				contentFromURL(url);
			}
		}, "pria-log").start();
	}

	/**
	 * Empties the createURL cache so later calls resolve again against the current
	 * DEFAULT_WEB_URL.
	 */
	public static void clear() {
		synchronized (resolvedURLs) {
			resolvedURLs.clear();
		}
	}
	
	public static URI createURI(String url, URI baseUrl) {
		// As in createURL(String, URL), a null url returns the base unchanged.
		if (url == null) return baseUrl;
		try {
			if (baseUrl == null) {
				return new URI(url);
			} else if (url.startsWith("papaya://") || url.startsWith("file:///android_asset/")
					|| url.startsWith(WebConstants.CONTENT_WEB_CACHE_PREFIX)) {
				return new URI(url);
			} else {
				// Resolving through URL matches createURL(String, URL); toURI throws for
				// characters such as spaces, giving null below.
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
        // Android's Uri.encode: a space becomes %20 and '/' becomes %2F.
        return Uri.encode(str);
    }
	
	public static String object2JSONString(Object obj) {
		// The result is JavaScript source text: null gives the literal null, and unsupported types
		// or JSON errors give undefined.
		if (obj == null) return "null";
		try {
			if (obj instanceof Number) {
				// numberToString throws for NaN or infinite values, which ends in "undefined".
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
	
	public static JSONObject parseJsonObject(String json) {
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(json);
		} catch (JSONException e) {
			LogUtils.w(e, "Failed to parseJsonObject, %s", json);
			// Invalid JSON gives an empty object, so callers read missing keys from it instead of
			// handling null.
			jsonObj = new JSONObject();
		}
		return jsonObj;
	}
	
	public static Object[] parseJsonAsArray(String json) {
		Object[] ret;
		if (json == null) {
			ret = new Object[0];
		} else {
			try {
				json = json.trim();
				// Text not starting with '[' is wrapped: "5" becomes [5] with one element, "1,2"
				// two elements, and "" gives "[]", an empty array.
				if (json.length() == 0 || json.charAt(0) != '[') {
					json = new StringBuilder(json.length() + 2).append('[').append(json).append(']').toString();
				}
				JSONArray array = new JSONArray(json);
				ret = new Object[array.length()];
				for (int i = 0; i < array.length(); i++) {
					// Elements stay org.json values (JSONObject, JSONArray, String, Number,
					// Boolean or JSONObject.NULL).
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
	
	public static Object getJsonValue(JSONObject json, String key, Object default_) {
		if (json == null) return default_;
		try {
			if (json.has(key)) {
				Object val = json.get(key);
				// JSONObject.get does not return null; a JSON null arrives as JSONObject.NULL and
				// is returned as it is, not replaced by default_.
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
    			// getString turns a number or boolean into text, so {"n":5} gives "5".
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
    		// A position out of range throws JSONException and gives default_.
    		return json == null? default_ : json.getString(pos);
		} catch (JSONException e) {
			LogUtils.e(e, "Failed to getJsonString %d, %d", json.length(), pos);
			return default_;
		}
	}
	
	public static int getJsonInt(JSONObject json, String key) {
		return getJsonInt(json, key, -1);
	}
	
	public static int getJsonInt(JSONObject json, String key, int default_) {
		// A missing key returns the default silently; a present value that is not numeric is
		// logged. A numeric string such as "12" gives 12.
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
    		// A value of another type throws, is logged and gives null, so null means either a
    		// missing key or the wrong type.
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
			// A position out of range or an element that is not an object gives null.
			return json == null? null : json.getJSONObject(pos);
		} catch (JSONException e) {
			LogUtils.e(e, "Failed to getJsonObject %d", pos);
			return null;
		}
	}
	
	/**
	 * Escapes for a single-quoted JS literal: backslashes, quotes and carriage returns are escaped,
	 * newlines are removed; null gives "".
	 */
	public static String escapeJS(CharSequence content) {
		if (content != null) {
			StringBuilder tmp = new StringBuilder(content.length());
			for (int i = 0; i < content.length(); i++) {
				char chr = content.charAt(i);
				if (chr == '\\') {
					tmp.append("\\\\");
				} else if (chr == '\'') {
					// Only single quotes are escaped, matching the '%s' literals built in
					// GameDownloadView.checkFinish.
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
	
	public static URI rewriteURI(URI uri) {
		if (uri == null) return null;
		String uriStr = uri.toString();
		// A uri already holding "__m=" is returned unchanged.
		if (uriStr.contains("__m=")) return uri;
		// The separator depends on an existing query: "a/b" becomes "a/b?" plus the suffix, and
		// "a/b?x=1" becomes "a/b?x=1&" plus the suffix.
		if (uriStr.contains("?")) {
			uriStr = uriStr + "&" + PapayaConfig.DEFAULT_WEB_SUFFIX;
		} else {
			uriStr = uriStr + "?" + PapayaConfig.DEFAULT_WEB_SUFFIX;
		}
		// Parsed with no base; if the result is not a valid URI, null is returned.
		uri = WebUtils.createURI(uriStr, null);
		return uri;
	}
}
