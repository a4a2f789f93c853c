/*
 * Builds a non-dispatchable request to the json_a endpoint that requires a session id and carries
 * the encrypted username as the _u query parameter.
 */
package com.jalvedex.social.internal.web;

import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;

import java.util.HashMap;
import java.util.Map;

public class UrlCheckRequest extends UrlRequest {

  public UrlCheckRequest(String username) {
    requireSid = true;
    dispatchable = false;

    Map<String, Object> params = new HashMap<String, Object>();
    params.put("_u", WebUtils.encrypt(username));

    this.url = WebUtils.createURL(WebUtils.compositeUrl("json_a", params));
  }

}
