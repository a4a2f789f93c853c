/*
 * Builds the dispatchable login request for json_login, and sends every value as a POST parameter
 * instead of in the URL. It gathers device ids, app and API identifiers, a signature, encrypted
 * system and telephony info, and any stored credentials. Those are an older phone and password
 * pair and a logout flag, plus either the saved credential file with its signature or, when that
 * file is absent, the first Google account name. hasCredentialFile repeats the same file check for
 * use outside the constructor.
 */
package com.jalvedex.social.internal.web;

import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.service.AppAccount;
import com.jalvedex.service.AppAccountManager;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.utils.util;
import com.jalvedex.web.UrlRequest;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UrlLoginRequest extends UrlRequest {
  public UrlLoginRequest() {

    requireSid = false;
    dispatchable = true;

    Map<String, Object> params = new HashMap<String, Object>();
    params.put("api_version", SocialConfigBase.SOCIAL_VERSION);
    params.put("model", 6);
    params.put("device", WebUtils.encrypt(SysUtils.ANDROID_ID));
    params.put("device2", WebUtils.encrypt(SysUtils.TELE_DEVICE_ID));
    params.put("encrypt", 1);
    params.put("app_id", PapayaConfigBase.PACKAGE_NAME);
    params.put("api_key", SocialInternalBase.getInstance().getApiKey());
    params.put("db_version", WebPageManager.getInstance().getVersion());
    params.put("lang", PapayaConfigBase.LANG);
    String ver = "Papaya Social 1.7";
    // The sig is the MD5 of the android id, the telephony device id, the API key and the fixed
    // version string, joined by underscores.
    params.put("sig", IOUtils.md5(LangUtils.format("%s_%s_%s_%s", SysUtils.ANDROID_ID, SysUtils.TELE_DEVICE_ID, SocialInternalBase.getInstance().getApiKey(), ver)));
    params.put("__s", WebUtils.encrypt(SysUtils.getSystemInfo(null, Papaya.getApplicationContext()).toString()));
    params.put("__t", WebUtils.encrypt(SysUtils.getTelephonyInfo(null, Papaya.getApplicationContext()).toString()));
    params.put("source", PapayaConfigBase.SOURCE);
    String oldCredential = getOldCredential();
    if (!LangUtils.isEmpty(oldCredential)) {
      params.put("__oldcredential", oldCredential);
    }
    if (util.exist("papayaaccountlogout")) {
      params.put("islogout", true);
    }
    File credentialFile = new File(Papaya.getApplicationContext().getFilesDir(), SocialConfigBase.FILE_CREDENTIAL);
    boolean hasCredential = false;
    // The file counts only if it exists and is non-empty; a zero-length file falls through to the
    // account-name branch.
    if (credentialFile.exists()) {
      if (credentialFile.length() > 0) {
        hasCredential = true;
      }
    }
    if (hasCredential) {
      byte[] data = IOUtils.dataFromFile(credentialFile);
      String jsonData = LangUtils.utf8String(data, null);
      // If the file's bytes do not decode to non-empty text, neither __credential nor nick is
      // sent.
      if (LangUtils.isNotEmpty(jsonData)) {
        params.put("__credential", jsonData);
        // __sig ties the credential text to the API key by hashing the two concatenated.
        params.put("__sig", IOUtils.md5(jsonData + SocialInternalBase.getInstance().getApiKey()));
      }
    } else {
      AppAccount[] accounts = AppAccountManager.getWrapper().listAccountsByType("com.google");
      // The nick comes from the first account of type com.google, and is sent only when at least
      // one such account exists.
      if (accounts.length > 0) {
        params.put("nick", WebUtils.encrypt(accounts[0].name));
      }
    }
    Set<Map.Entry<String, Object>> entrySet = params.entrySet();
    for (Map.Entry<String, Object> entry : entrySet) {
      // Null values are sent as empty strings, and the HashMap gives the parameters no fixed
      // order.
      addPostParam(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().toString());
    }
    url = WebUtils.createURL("json_login");
  }

  /**
   * Reads a phone and password pair from older storage and returns it as encrypted JSON, or null.
   * The papayaaccount1 list holds the phone at index 0 and the password at index 1; if that list
   * is absent, papayaregister holds them at indexes 1 and 2. Any exception, such as a failed cast,
   * is logged and yields null.
   */
  private String getOldCredential() {
    try {
      List data = (List) IOUtils.loadPotpStorage("papayaaccount1");
      String phone = null;
      String pass = null;
      if (data != null) {
        phone = (String) LangUtils.sget(data, 0);
        pass = LangUtils.stringValue(LangUtils.sget(data, 1));
      } else {
        data = (List) IOUtils.loadPotpStorage("papayaregister");
        if (data != null) {
          phone = (String) LangUtils.sget(data, 1);
          pass = LangUtils.stringValue(LangUtils.sget(data, 2));
        }
      }

      // Both parts must be present; a phone without a password sends nothing.
      if (phone != null && pass != null) {
        Map map = new HashMap();
        map.put("phone", phone);
        map.put("pass", pass);

        String oldcredential = WebUtils.object2JSONString(map);
        if (LogUtils.D) {
          LogUtils.d("loaded login: %s", phone);
        }
        return WebUtils.encrypt(oldcredential);
      }
    } catch (Exception e) {
      LogUtils.e(e, "Failed to load login from storage");
    }
    return null;
  }

  /**
   * Uses the same test as the constructor: true only for an existing file longer than zero bytes.
   */
  public static boolean hasCredentialFile() {
    File credentialFile = new File(Papaya.getApplicationContext().getFilesDir(), SocialConfigBase.FILE_CREDENTIAL);
    boolean hasCredential = false;
    if (credentialFile.exists()) {
      if (credentialFile.length() > 0) {
        hasCredential = true;
      }
    }
    return hasCredential;
  }
}
