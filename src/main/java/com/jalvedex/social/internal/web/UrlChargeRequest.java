/*
 * A UrlRequest subclass that sets no URL, flags or parameters of its own.
 */
package com.jalvedex.social.internal.web;

import com.jalvedex.web.UrlRequest;

public class UrlChargeRequest extends UrlRequest {
  public UrlChargeRequest() {
  }
}
