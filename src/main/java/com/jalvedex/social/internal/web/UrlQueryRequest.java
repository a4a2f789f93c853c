/*
 * Sends a social query's payload to the query endpoint on the default web URL and reports the
 * result to the query's delegate. A JSON reply with status 1 goes to onQueryResponse, and any
 * other reply goes to onQueryFailed with its error text. A transport failure passes a null error.
 * The request expires once the query is canceled or more than 45 seconds after construction.
 */
package com.jalvedex.social.internal.web;

import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UrlQueryRequest extends UrlRequest implements UrlRequest.RequestDelegate, MainThreadCallback {
  public static final int QUERY_EXPIRE_INTERVAL = 45 * 1000;
  private long startTime = System.currentTimeMillis();
  private PPYSocialQuery query;

  public UrlQueryRequest(PPYSocialQuery query) {
    super();
    this.query = query;
    Map<String, Object> params = new HashMap<String, Object>(1);
    params.put("payload", query.getPayloadString());
    this.url = WebUtils.createURL(WebUtils.compositeUrl("query", params), PapayaConfigBase.DEFAULT_WEB_URL);
    this.dispatchable = true;
    setDelegate(this);
  }

  public boolean isExpired() {
    return (query.isCanceled() || (System.currentTimeMillis() - startTime > QUERY_EXPIRE_INTERVAL));
  }

  @Override
  public void requestFailed(UrlRequest request, int responseCode) {
    PPYSocialQuery.QueryDelegate delegate = query.getQueryDelegate();
    if (delegate != null) {
      delegate.onQueryFailed(query, null);
    }
  }

  @Override
  public void requestFinished(UrlRequest request) {
    PPYSocialQuery.QueryDelegate delegate = query.getQueryDelegate();
    if (delegate != null) {
      // With the "{}" fallback, a body that yields no text parses to an object without a status.
      // That status reads as 0 and counts as a failure.
      JSONObject retJson = WebUtils.parseJsonObject(LangUtils.utf8String(request.getData(), "{}"));
      if (WebUtils.getJsonInt(retJson, "status", 0) == 1) {
        delegate.onQueryResponse(query, retJson);
      } else {
        delegate.onQueryFailed(query, WebUtils.getJsonString(retJson, "error"));
      }
    }
  }
}
