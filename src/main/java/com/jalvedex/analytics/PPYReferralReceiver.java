/*
 * Handles the referrer broadcast. It normalizes the referrer string, parses it into key/value
 * pairs, and persists it in the "ppy_preferences" preferences and in a private file. It then
 * reports it once to a server and forwards the intent to third-party receivers. The parsed string
 * and map live in static fields shared by the static getters. When no broadcast has set them in
 * this process, loadReferrer fills them from the preferences. A stored report time in the
 * preferences makes every later report attempt return at once.
 */
package com.jalvedex.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.jalvedex.PPYInterfaceBase;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.WebUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PPYReferralReceiver extends BroadcastReceiver
{
    public static final String FILE_REFERRER           = "ppy_referrer";
    public static final String KEY_REFERRER            = "referrer";
    public static final String KEY_REFERRER_REPORT_TIME = "referrer_reported";

    /**
     * null means not loaded yet in this process, and "" means no referrer, so loadReferrer reads
     * the preferences only while this is null.
     */
    private static String      referrer_string         = null;
    private static HashMap<String, String> referrals   = new HashMap<String, String>();
    /**
     * Set only while the intent is forwarded, so a broadcast delivered back to this receiver
     * during forwarding returns at the first line instead of being handled twice.
     */
    private static boolean from_papaya = false;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (from_papaya) return;
        if (intent == null || context == null) return;
        // The intent is passed to sendAppia before any referrer handling.
        final PPYInterfaceBase client = PPYInterfaceBase.getInstance();
        client.sendAppia(context, intent);

        Context appContext = context.getApplicationContext();
        String referrer = intent.getStringExtra(KEY_REFERRER);
        LogUtils.i(KEY_REFERRER, referrer);
        SharedPreferences settings = appContext.getSharedPreferences(
                "ppy_preferences", Context.MODE_PRIVATE);
        // With no referrer, the saved value and file are removed and the string becomes "", which
        // keeps later loadReferrer calls from rereading the preferences.
        if (referrer == null)
        {
            LogUtils.i("referrer is null");

            try
            {
                SharedPreferences.Editor editor = settings.edit();
                editor.remove(KEY_REFERRER);
                editor.commit();
            } catch (Exception e)
            {
                LogUtils.w(e, "Failed to clear referrer");
            }

            IOUtils.deleteFile(appContext.getFileStreamPath(FILE_REFERRER));

            // referrals is not reassigned in this branch.
            referrer_string = "";
        }
        else
        {
            referrer_string = null;

            try
            {
                // Only a referrer without '&' is URL-decoded whole. Example: "a%3D1%26b%3D2"
                // decodes to "a=1&b=2", while "a=1&b=2" is left as it is.
                if (!referrer.contains("&"))
                {
                    referrer_string = Uri.decode(referrer.trim());
                }
            }
            catch (Exception e)
            {
                LogUtils.w(e, "Failed to decode referrer");
            }
            // When decoding was skipped or threw, the trimmed raw referrer is used.
            if (referrer_string == null)
            {
                referrer_string = referrer.trim();
            }

            referrals = parseReferrer(referrer_string);
            LogUtils.i("referrer: " + referrer_string);

            try
            {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(KEY_REFERRER, referrer_string);
                editor.commit();
            } catch (Exception e)
            {
                LogUtils.w(e, "Failed to save referrer");
            }

            try
            {
                // The referrer is also written as UTF-8 bytes to the private file ppy_preferences'
                // sibling FILE_REFERRER; a failure here is only logged.
                IOUtils.writeBytesToFile(appContext
                    .getFileStreamPath(FILE_REFERRER), referrer_string.getBytes("UTF-8"));
            }
            catch (Exception e)
            {
                LogUtils.w(e, "Failed to save referrer in file");
            }
        }

        // The report runs after the referrer is stored, and it returns at once if a report time is
        // already saved.
        sendReferrerReport(appContext);
        // Forward the intent to third-party receivers without handling it again here
        from_papaya = true;
        client.sendThirdReceive(appContext, intent);
        // Cleared after forwarding so the next real broadcast is handled again.
        from_papaya = false;

    }


    /**
     * Reads the referrer that an earlier broadcast saved in the preferences; with none it becomes
     * "" with no referrals.
     */
    private static void loadReferrer(Context context)
    {
        // Any value set by a broadcast, including "", skips this read.
        if (referrer_string == null)
        {
            referrer_string = context.getSharedPreferences("ppy_preferences", Context.MODE_PRIVATE).getString(KEY_REFERRER, "");
            referrals = parseReferrer(referrer_string);
        }
    }

    /**
     * Splits on '&' and then at the first '=' of each token. Tokens with no '=' are dropped, and a
     * repeated key keeps its last value. Example: "a=1&b&c=x=y&a=2" gives {a=2, c=x=y}, and an
     * empty or null string gives an empty map.
     */
    private static HashMap<String, String> parseReferrer(String referrer)
    {
        HashMap<String, String> m = new HashMap<String, String>();
        if (!LangUtils.isEmpty(referrer))
        {
            try
            {
                String[] tokens = referrer.split("&");
                for (String token : tokens)
                {
                    int index = token.indexOf('=');
                    if (index != -1)
                    {
                        String key = token.substring(0, index);
                        String value = token.substring(index + 1);
                        m.put(key, value);
                    }
                }
            }
            catch (Exception e)
            {
                LogUtils.w(e, "Failed to parse referrer");
            }
        }
        return m;
    }

    /**
     * @param context
     *            android app's context
     * @return referrer code
     */
    public static String getReferrer(Context context)
    {
        loadReferrer(context);
        return referrer_string;
    }

    /**
     * @param context
     *            android app's context
     */
    public static Map<String, String> getReferrals(Context context)
    {
        loadReferrer(context);
        return referrals;
    }

    /**
     * Returns default_value when the parsed referrer has no such key.
     */
    public static String getReferrerValue(Context context, String key, String default_value)
    {
        loadReferrer(context);
        String value = referrals.get(key);
        return (value != null) ? referrals.get(key) : default_value;
    }

    /**
     * @param context
     *            android app's context
     */
    public static JSONObject getReferralJSON(Context context)
    {
        loadReferrer(context);
        JSONObject o = new JSONObject();
        try
        {
            // Each parsed pair becomes a string property of the JSON object, and a conversion
            // error leaves the pairs added so far.
            for (String key : referrals.keySet())
            {
                o.put(key, referrals.get(key));
            }
        }
        catch (JSONException e)
        {
            LogUtils.w(e, "Failed to convert to json");
        }
        return o;
    }

    /**
     * @param context
     *            android app's context
     */
    public static void sendReferrerReport(final Context context)
    {
        try
        {
            SharedPreferences settings = context.getSharedPreferences("ppy_preferences", 0);
            // The default 0 means never reported, and any positive saved time stops all further
            // reports.
            long reportedTime = settings.getLong(KEY_REFERRER_REPORT_TIME, 0);
            if (reportedTime > 0) return;

            loadReferrer(context);

            final String packageName = context.getApplicationContext().getPackageName();
            // The network request runs on its own thread, so the call returns without waiting.
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        PPYInterfaceBase.getInstance().setupConfig(context);
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("package", packageName);
                        params.put("version", PapayaConfigBase.VERSION);
                        params.put("lang", PapayaConfigBase.LANG);
                        // The referrer, system info and telephony info are each passed through
                        // WebUtils.encrypt before they go into the query parameters.
                        params.put("r", WebUtils.encrypt(referrer_string));
                        params.put("s", WebUtils.encrypt(SysUtils.getSystemInfo(null, context).toString()));
                        params.put("t", WebUtils.encrypt(SysUtils.getTelephonyInfo(null, context).toString()));

                        URL url = WebUtils.createURL(WebUtils.compositeUrl("referrer_report", params));
                        String ret = WebUtils.contentFromURL(url);
                        // Only the exact body "1" saves the report time; any other answer or
                        // exception leaves it unset, so a later call tries again.
                        if ("1".equals(ret))
                        {
                            SharedPreferences settings = context.getSharedPreferences("ppy_preferences", 0);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putLong(KEY_REFERRER_REPORT_TIME, System.currentTimeMillis());
                            editor.commit();

                            LogUtils.i("checked market referrer");
                        }
                        else
                        {
                            LogUtils.i("invalid report response: " + ret);
                        }
                    }
                    catch (Exception e)
                    {
                        LogUtils.w("Failed to report referrer: " + e);
                    }
                }
            }.start();
        }
        catch (Exception e)
        {
            LogUtils.w("Failed to send referrer: " + e);
        }
    }

}
