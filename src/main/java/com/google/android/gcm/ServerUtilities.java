package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tells the web server which push registration id belongs to which social user. Runs on a
 * worker thread: it blocks while it retries.
 */
public final class ServerUtilities {
    /**
     * savePPYInfo and register must use the same preferences file.
     */
    private static final String PREFS_NAME = "ppy_gcm";
    private static final int MAX_ATTEMPTS = 3;
    private static final long BACKOFF_MILLIS = 2000;

    private ServerUtilities() {
    }

    /**
     * Remembers the social user that the next registration is for. A null API key keeps the one
     * saved before.
     */
    public static void savePPYInfo(Context context, String apiKey, int uid) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (apiKey != null) {
            editor.putString("api_key", apiKey);
        }
        editor.putInt("uid", uid);
        // commit writes before it returns, so a register call that follows reads the new values.
        editor.commit();
    }

    /**
     * Sends the registration id with the saved user to the server, retrying with a growing
     * pause. On success the registrar records it as registered on the server.
     *
     * @return true when the server took the registration
     */
    public static boolean register(Context context, String regId) {
        if (LangUtils.isEmpty(regId)) {
            LogUtils.w("no registration id to send");
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("regid", regId);
        // Without an earlier savePPYInfo, the server gets uid 0 and an empty API key.
        params.put("uid", String.valueOf(prefs.getInt("uid", 0)));
        params.put("api_key", prefs.getString("api_key", ""));
        params.put("package", context.getPackageName());

        // Pauses are 2 s and then 4 s: three attempts with two pauses. Each attempt can also take
        // up to 15 s to connect and 15 s to read.
        long backoff = BACKOFF_MILLIS;
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            try {
                post(WebUtils.createURL("gcm/json_register"), params);
                // Marked as registered only after the server answered 200.
                GCMRegistrar.setRegisteredOnServer(context, true);
                LogUtils.i("registered on server: uid %s", params.get("uid"));
                return true;
            } catch (Exception e) {
                LogUtils.w("Failed to register on server (attempt %d): %s", i, e);
                if (i < MAX_ATTEMPTS) {
                    try {
                        Thread.sleep(backoff);
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored so the caller can still see it, and no
                        // further attempt is made.
                        Thread.currentThread().interrupt();
                        return false;
                    }
                    backoff *= 2;
                }
            }
        }
        return false;
    }

    private static void post(URL url, Map<String, String> params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            // Only the values are percent-encoded; the keys are fixed ASCII names. Example:
            // regid=abc&uid=12&api_key=&package=...
            body.append(e.getKey()).append('=').append(Uri.encode(e.getValue()));
        }
        byte[] bytes = LangUtils.getBytes(body.toString());
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try {
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // Content-Length comes from the encoded bytes, so the body must be fully built before
            // the connection opens.
            con.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = con.getOutputStream();
            out.write(bytes);
            out.close();
            int status = con.getResponseCode();
            // Any status other than 200, including other 2xx codes, counts as a failure and is
            // retried.
            if (status != 200) {
                throw new IOException("server answered " + status);
            }
        } finally {
            con.disconnect();
        }
    }
}
