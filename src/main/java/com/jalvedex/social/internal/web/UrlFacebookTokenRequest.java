/*
 * A UrlRequest subclass that adds no fields or behaviour.
 */
package com.jalvedex.social.internal.web;

import com.jalvedex.web.UrlRequest;

public class UrlFacebookTokenRequest extends UrlRequest {
}
