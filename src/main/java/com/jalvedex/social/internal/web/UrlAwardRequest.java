/*
 * Builds a dispatchable request that asks the server to award a number of papayas and reports the
 * outcome to the award's delegate. The count and the current Unix second go into the URL as
 * encrypted JSON. The reply body is decrypted and parsed, and a status of 1 means success. The
 * request expires when the award is canceled or when more than 45 seconds have passed since
 * construction.
 */
package com.jalvedex.social.internal.web;

import android.net.Uri;

import com.jalvedex.social.PPYSocialAward;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.utils.util;
import com.jalvedex.web.UrlRequest;

import org.json.JSONObject;

public class UrlAwardRequest extends UrlRequest implements
    UrlRequest.RequestDelegate, MainThreadCallback {

  public static final int QUERY_EXPIRE_INTERVAL = 45 * 1000;
  private long startTime = System.currentTimeMillis();
  private PPYSocialAward award;

  public UrlAwardRequest(PPYSocialAward award) {
    super();
    this.award = award;
    String verifyKey = String.valueOf(util.getmd5(String
        .valueOf(award.getPapayas()).getBytes()));
    JSONObject awardRequest = new JSONObject();
    try {
      awardRequest.put("number", award.getPapayas());
      // Milliseconds are divided into whole seconds, so a clock reading of 1700000123456 ms is
      // sent as 1700000123.
      awardRequest.put("secret", (int) (System.currentTimeMillis() / 1000.0));
    } catch (Exception e) {
      LogUtils.e(e, "Failed add JSON into awardRequest in URLAwardRuest");
    }
    // The encrypted JSON is URI-encoded because it travels as the award query parameter.
    String request = "award_papayas?award=" + Uri.encode(WebUtils.encrypt(awardRequest.toString()));
    this.url = WebUtils
        .createURL(request);
    this.dispatchable = true;
    setDelegate(this);
  }

  /**
   * The time is counted from object creation, not from dispatch; for example, a check 46000 ms
   * after construction returns true.
   */
  public boolean isExpired() {
    return award.isCanceled()
        || (System.currentTimeMillis() - startTime > QUERY_EXPIRE_INTERVAL);
  }

  public void requestFailed(UrlRequest request, int responseCode) {
    PPYSocialAward.AwardDelegate delegate = award.getAwardDelegate();
    if (delegate != null) {
      delegate.onAwardFailed(award, "failed to award papayas!");
    }

  }

  public void requestFinished(UrlRequest request) {
    PPYSocialAward.AwardDelegate delegate = award.getAwardDelegate();
    if (delegate != null) {
      String encryptData = LangUtils.utf8String(request.getData(), null);
      String data = WebUtils.decrypt(encryptData);
      JSONObject retJson = WebUtils.parseJsonObject(data);
      // A missing status reads as 0, so any reply other than status 1 goes to onAwardFailed with
      // the reply's error text.
      if (WebUtils.getJsonInt(retJson, "status", 0) == 1) {
        delegate.onAwardResponse(award, retJson);
      } else {
        delegate.onAwardFailed(award, WebUtils.getJsonString(retJson, "error"));
      }
    }
  }

}
