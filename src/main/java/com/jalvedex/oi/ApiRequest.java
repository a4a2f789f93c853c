package com.jalvedex.oi;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.web.UrlRequest;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request of the offer screens. Its answer, parsed, reaches the listener on the main thread:
 * a JSONObject, or null when the request failed or the answer is no JSON object.
 */
public class ApiRequest extends UrlRequest implements UrlRequest.RequestDelegate, MainThreadCallback {
    public interface ApiListener {
        void onRequestComplete(ApiRequest request, Object result);
    }

    ApiListener listener;

    /**
     * Sent without a session id; the request answers its own delegate calls.
     */
    public ApiRequest(URL url) {
        super(url, false);
        setRequireSid(false);
        setDelegate(this);
    }

    /**
     * Null when the bytes are not UTF-8 text or are not a JSON object.
     */
    protected Object parse(byte[] data) {
        String text = LangUtils.utf8String(data, null);
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            ErrorLog.logWarning("not a json answer from %s: %s", getUrl(), e);
            return null;
        }
    }

    @Override
    public void requestFinished(UrlRequest request) {
        // The request is removed before the listener runs, so the manager drops it even if the
        // listener throws.
        RequestManager.getInstance().remove(this);
        if (listener != null) {
            listener.onRequestComplete(this, parse(getData()));
        }
    }

    @Override
    public void requestFailed(UrlRequest request, int status) {
        RequestManager.getInstance().remove(this);
        ErrorLog.logWarning("request %s failed: %d", getUrl(), status);
        if (listener != null) {
            // A failure reaches the listener as null, the same as an unreadable answer.
            listener.onRequestComplete(this, null);
        }
    }
}
