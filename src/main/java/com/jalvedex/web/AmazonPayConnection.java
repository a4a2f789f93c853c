/*
 * Signs an Amazon FPS Pay request from the AmazonRequest's fields and sends it. It reads
 * RequestId, TransactionId and TransactionStatus out of the XML reply, and when a transaction id
 * came back it reports the ids and the status to the two configured URLs. The network call runs on
 * the thread that calls run(). Showing and removing the loading mask, setting the result and
 * finishing the activity are all posted through ViewUtils.runInHandlerThread. The activity gets
 * RESULT_OK only when a transaction id was parsed.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jalvedex.amazon.AmazonConfig;
import com.jalvedex.amazon.AmazonRequest;
import com.jalvedex.base.RR;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.MaskLoadingView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes the Amazon FPS "Pay" call (signature version 2) for the sender token that the co-branded
 * pages gave back, tells the web server the request and transaction ids and the transaction
 * status, and closes the payment activity: RESULT_OK when FPS accepted the transaction.
 */
public class AmazonPayConnection implements Runnable {
    private final AmazonRequest request;
    private final MaskLoadingView loadingView;
    private final ExternalWebActivity activity;

    public AmazonPayConnection(AmazonRequest request, MaskLoadingView loadingView, ExternalWebActivity activity) {
        this.request = request;
        this.loadingView = loadingView;
        this.activity = activity;
    }

    @Override
    public void run() {
        // The mask is put up first; like every view change here, it is posted, so run() can be
        // called off the main thread.
        showLoading(true);
        // These stay null if any step throws, so a failed call falls through to RESULT_CANCELED.
        String requestId = null, transactionId = null, status = null;
        try {
            HttpURLConnection con = (HttpURLConnection) signedPayUrl().openConnection();
            con.setRequestProperty("User-Agent", AmazonConfig.UserAgent);
            con.setConnectTimeout(45000);
            con.setReadTimeout(60000);
            int code = con.getResponseCode();
            // For 400 and above the error stream is read so the failure body can still be parsed
            // and logged; getErrorStream may return null when there is no body, hence the null
            // check below.
            InputStream input = code < 400 ? con.getInputStream() : con.getErrorStream();
            String body = input != null ? IOUtils.stringFromStream(input) : null;
            requestId = xmlValue(body, "RequestId");
            transactionId = xmlValue(body, "TransactionId");
            status = xmlValue(body, "TransactionStatus");
            // A missing transaction id counts as failure whatever the HTTP code was.
            if (transactionId == null) {
                LogUtils.w("Amazon Pay failed, http %d: %s", code, body);
            }
        } catch (Exception e) {
            LogUtils.e(e, "Failed to call Amazon Pay");
        }
        // Reports go out only for a transaction FPS accepted; report() sends any null value, such
        // as a missing status, as an empty string.
        if (transactionId != null) {
            report(AmazonConfig.SaveIdURL, "requestId", requestId, "transactionId", transactionId);
            report(AmazonConfig.UpdateStatusRefURL, "transactionId", transactionId, "status", status);
        }
        // Success rests on the transaction id alone; the TransactionStatus value is reported but
        // not checked.
        final boolean paid = transactionId != null;
        ViewUtils.runInHandlerThread(new Runnable() {
            public void run() {
                showLoading(false);
                activity.setResult(paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                activity.finish();
            }
        });
    }

    private void showLoading(final boolean show) {
        ViewUtils.runInHandlerThread(new Runnable() {
            public void run() {
                if (show) {
                    ViewGroup base = (ViewGroup) activity.findViewById(RR.id("webbase"));
                    // The parent check keeps the mask from being added twice, since addView throws
                    // for a view that already has a parent.
                    if (base != null && loadingView.getParent() == null) {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        base.addView(loadingView, lp);
                    }
                    loadingView.setVisibility(View.VISIBLE);
                } else {
                    ViewUtils.removeFromSuperView(loadingView);
                }
            }
        });
    }

    /**
     * The Pay action for the request's token and amount, signed with HmacSHA256 over
     * "GET\nhost\npath\ncanonical query".
     */
    private URL signedPayUrl() throws Exception {
        URL endpoint = request.getUrl();
        // TreeMap keeps the keys in String order, which gives the sorted parameter order the
        // canonical query string needs.
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("Action", AmazonConfig.ACTION_PAY);
        params.put("AWSAccessKeyId", AmazonConfig.AwsAccessKey);
        params.put("SignatureVersion", AmazonConfig.SignatureVersion);
        params.put("SignatureMethod", AmazonConfig.SignatureMethod);
        params.put("Version", AmazonConfig.ServiceVersion);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        params.put("Timestamp", format.format(new Date()));
        params.put("CallerReference", request.getCallerReference());
        params.put("SenderTokenId", request.getSenderTokenId());
        params.put("TransactionAmount.Value", request.getTransactionAmount());
        params.put("TransactionAmount.CurrencyCode", request.getCurrencyCode());
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // A null value, such as a missing currency code, is left out of both the signed string
            // and the URL, so the two always agree.
            if (entry.getValue() != null) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            }
        }
        // An empty endpoint path is signed as "/", and the same path is used in the final URL, so
        // the signed text matches the request.
        String path = endpoint.getPath().length() == 0 ? "/" : endpoint.getPath();
        String toSign = "GET\n" + endpoint.getHost().toLowerCase(Locale.US) + "\n" + path + "\n" + query;
        Mac mac = Mac.getInstance(AmazonConfig.SignatureMethod);
        mac.init(new SecretKeySpec(AmazonConfig.AwsSecretKey.getBytes(AmazonConfig.DEFAULT_ENCODING), AmazonConfig.SignatureMethod));
        String signature = Base64.encodeToString(mac.doFinal(toSign.getBytes(AmazonConfig.DEFAULT_ENCODING)), Base64.NO_WRAP);
        // The signature is appended after signing and is not part of the signed text; it is
        // encoded because Base64 output can hold '+', '/' and '='.
        return new URL(endpoint.getProtocol(), endpoint.getHost(), endpoint.getPort(),
                path + "?" + query + "&Signature=" + encode(signature));
    }

    /** RFC 3986 encoding, as signature version 2 asks. */
    private static String encode(String s) throws Exception {
        // URLEncoder does form encoding; the replacements turn it into RFC 3986, e.g. "a b*~"
        // becomes "a%20b%2A~" instead of "a+b*%7E".
        return URLEncoder.encode(s, AmazonConfig.DEFAULT_ENCODING).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String xmlValue(String xml, String tag) {
        if (xml != null) {
            // Only the first exact open tag and first close tag count; a tag that carries
            // attributes is not matched. For "<RequestId>ab</RequestId>" the tag has length 9,
            // start is 0, and the substring from 11 gives "ab".
            int start = xml.indexOf("<" + tag + ">");
            int end = xml.indexOf("</" + tag + ">");
            if (start != -1 && end > start) {
                return xml.substring(start + tag.length() + 2, end).trim();
            }
        }
        return null;
    }

    private void report(String url, String key1, String value1, String key2, String value2) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Every report carries the request's caller reference along with the two given values.
        params.put("callerReference", request.getCallerReference());
        params.put(key1, value1 != null ? value1 : "");
        params.put(key2, value2 != null ? value2 : "");
        URL reportUrl = WebUtils.createURL(WebUtils.compositeUrl(url, params));
        if (reportUrl != null) {
            UrlRequest r = new UrlRequest(reportUrl, false);
            r.start(true);
        }
    }
}
