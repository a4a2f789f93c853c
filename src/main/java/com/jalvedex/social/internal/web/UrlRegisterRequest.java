/*
 * Builds a non-dispatchable registration request to json_b that requires a session id, with all
 * parameters in the URL query. The username, password, device ids and system and telephony info
 * are encrypted. The app and API identifiers, model 6, language and source are sent as plain
 * values. Its parameters are the same as UrlOtherRequest's; only the endpoint differs.
 */
package com.jalvedex.social.internal.web;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;

import java.util.HashMap;
import java.util.Map;

public class UrlRegisterRequest extends UrlRequest {

  public UrlRegisterRequest(String username, String password) {
    requireSid = true;
    dispatchable = false;

    Map<String, Object> params = new HashMap<String, Object>();
    params.put("_u", WebUtils.encrypt(username));
    params.put("_p", WebUtils.encrypt(password));
    params.put("device", WebUtils.encrypt(SysUtils.ANDROID_ID));
    params.put("duid", WebUtils.encrypt(SysUtils.TELE_DEVICE_ID));
    params.put("app_id", PapayaConfigBase.PACKAGE_NAME);
    params.put("api_key", SocialInternalBase.getInstance().getApiKey());
    params.put("api_version", SocialConfigBase.SOCIAL_VERSION);
    params.put("model", 6);
    params.put("lang", PapayaConfigBase.LANG);
    params.put("source", PapayaConfigBase.SOURCE);

    params.put("sys_info", WebUtils.encrypt(SysUtils.getSystemInfo(null, Papaya.getApplicationContext()).toString()));
    params.put("tele_info", WebUtils.encrypt(SysUtils.getTelephonyInfo(null, Papaya.getApplicationContext()).toString()));
    this.url = WebUtils.createURL(WebUtils.compositeUrl("json_b", params));
  }
}
