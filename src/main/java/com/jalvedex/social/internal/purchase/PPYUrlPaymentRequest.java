/*
 * Sends one encrypted in-app purchase request for a PPYPayment and reports the result to a
 * PPYPaymentDelegate, falling back to the payment's own delegate when none is given. The
 * constructor builds the full URL, so the caller only starts the request; the reply is decrypted
 * and judged by its status field.
 */
package com.jalvedex.social.internal.purchase;

import android.net.Uri;

import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;

import org.json.JSONObject;

public class PPYUrlPaymentRequest extends UrlRequest 
    implements UrlRequest.RequestDelegate, MainThreadCallback {
  private PPYPayment payment;
  private PPYPaymentDelegate delegate;
  private long startTime = System.currentTimeMillis();
  
  public PPYUrlPaymentRequest(PPYPayment p, PPYPaymentDelegate delegate) {
    this.payment = p;
    this.delegate = delegate;
    if (this.delegate == null)
      this.delegate = p.getDelegate();
    setCacheable(false);
    setDispatchable(true);
    setRequireSid(true);
    setDelegate(this);
    StringBuilder b = new StringBuilder("json_iap?x=");
    JSONObject j = new JSONObject();
    try {
      j.put("name", payment.getName());
      j.put("desc", payment.getDescription());
      j.put("ppys", payment.getPapayas());
      if (payment.getPayload() != null)
        j.put("payload", payment.getPayload().toString());
      // Whole seconds since the epoch: milliseconds divided by 1000, truncated to int.
      j.put("secret", (int)(System.currentTimeMillis() / 1000.0));
    } catch (Exception e) {
      LogUtils.e("Failed to construct payment request: " + e);
    }
    // The JSON text is encrypted, then URI-encoded, then appended after x=.
    b.append(Uri.encode(WebUtils.encrypt(j.toString())));
    url = WebUtils.createURL(b.toString()); 
    startTime = System.currentTimeMillis();
  }
  public boolean isExpired() {
    // True once more than 15000 ms have passed since the constructor finished.
    return (System.currentTimeMillis() - startTime > 15000);
  }
  public void requestFailed(UrlRequest request, int statusCode) {
    if (delegate != null)
      delegate.onPaymentFailed(payment, 0, "Failed to finish payment");
  }
  public void requestFinished(UrlRequest request) {
    if (delegate != null) {
      try {
        String encryptData = LangUtils.utf8String(request.getData(), null);
        String data = WebUtils.decrypt(encryptData);
        JSONObject json = WebUtils.parseJsonObject(data);
        int status = json.optInt("status", 0);
        // Any positive status is success and fills in transaction id and receipt; zero, negative
        // or missing status goes to onPaymentFailed with that status as the error code.
        if (status > 0) {
          payment.setTransactionID(json.optString("tid", null));
          payment.setReceipt(json.optString("receipt", null));
          delegate.onPaymentFinished(payment);
        } else {
          delegate.onPaymentFailed(
              payment, status, json.optString("error", "Invalid server response"));
        }
      } catch (Exception e) {
        // Decrypt or parse errors are logged and reported as a failure with code 0.
        LogUtils.w(e, "Failed to process");
        delegate.onPaymentFailed(payment, 0, "Internal error: " + e);
      }
    }
  }
}
