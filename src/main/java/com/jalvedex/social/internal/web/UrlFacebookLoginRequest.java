/*
 * Builds a non-dispatchable request to json_fb_login that needs no session id and sends the token
 * unencrypted as the t query parameter.
 */
package com.jalvedex.social.internal.web;

import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;

import java.util.HashMap;
import java.util.Map;

public class UrlFacebookLoginRequest extends UrlRequest {

  public UrlFacebookLoginRequest(String token) {
    requireSid = false;
    dispatchable = false;

    Map<String, Object> params = new HashMap<String, Object>();
    params.put("t", token);

    this.url = WebUtils.createURL(WebUtils.compositeUrl("json_fb_login", params));
  }

}
