/*
 * Rewrites every double-quoted papaya_cache reference in an HTML string into a local content URI
 * or a plain URL, and queues downloads for cacheable files that are not yet stored locally. The
 * scheme before "://" chooses the base URL and the policy: the CDN and file schemes download on a
 * miss, while the bundle and css schemes only rewrite. Plain text between references is copied
 * through unchanged. All collected download requests go to the web dispatcher in one batch after
 * the whole string is scanned.
 */
package com.jalvedex.web;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;

import java.net.URL;
import java.util.ArrayList;

public class HtmlPreprocesser {
  public static String createLocalRefHtml(String html, URL baseUri, boolean useAbsoluteUrl, boolean requireSid) {
    // Returns an empty string rather than null, so callers can use the result without a null
    // check.
    if (!Papaya.isInitialized()) return "";
    if (html == null || html.length() == 0) {
      LogUtils.w("empty html content");
      return "";
    }
    WebCache webCache  = CacheManagerBase.getWebCache();
    WebDispatcher webDispatcher = Papaya.webDispatcher;
    assert(webCache != null && webDispatcher != null);
    
    ArrayList<UrlRequest> requests = new ArrayList<UrlRequest>(8);
    // The builder starts with the input length as its capacity, and it is handed back through
    // releaseStringBuilder at the end, which also produces the result.
    StringBuilder sb = LangUtils.acquireStringBuilder(html.length());
    // replace quoted papaya_cache references with cached, bundled or remote urls
    String scheme, relativeUrlString;
    URL uri;
    int start = 0, offset = html.indexOf("\"papaya_cache"), offset2, separator;
    
    for (; offset != -1; offset = html.indexOf("\"papaya_cache", offset + 1)) {
      sb.append(html, start, offset);
      start = offset;
      offset2 = html.indexOf('"', offset+1);
      // With no closing quote, start stays at the opening quote, so the rest of the input is
      // copied verbatim after the loop.
      if (offset2 != -1) {
        start = offset2+1;
        
        String papayaUrlString = html.substring(offset+1, offset2);
        separator = papayaUrlString.indexOf("://");
        if (separator != -1) {
          scheme = papayaUrlString.substring(0, separator);
          relativeUrlString = papayaUrlString.substring(separator+3);
          
          try {
            if ("papaya_cache_cdn".equals(scheme)) {
              // CDN references resolve against the default CDN web URL, not against baseUri, and
              // their downloads never require a session id.
              uri = WebUtils.createURL(relativeUrlString, PapayaConfigBase.DEFAULT_CDN_WEB_URL);
              if (uri != null) {
                String fileUri = webCache.cacheOrBundleContentUri(uri.toString(), relativeUrlString);
                if (fileUri != null) {
                  sb.append('"').append(fileUri).append('"');
                  
                }
                else {
                  // On a cache miss, the tag points at the remote or relative URL for now, and the
                  // download result is saved to the cache file for that URL.
                  UrlRequest r = new UrlRequest(uri, true);
                  r.setRequireSid(false);
                  requests.add(r);
                  r.setSaveFile(webCache.getCacheFile(uri.toString()));
                  LogUtils.i("add request %s relativeUrlString %s", r, relativeUrlString);
                  sb.append('"').append(useAbsoluteUrl ? uri.toString() : relativeUrlString).append('"');
                }
              }
            }
            else {
              uri = WebUtils.createURL(relativeUrlString, baseUri);
              if (uri != null) {
                String uriString = uri.toString();
                if ("papaya_cache_file".equals(scheme)) {
                  String fileUri = webCache.cacheOrBundleContentUri(uriString, relativeUrlString);
                  if (fileUri != null) {
                    sb.append('"').append(fileUri).append('"');
                  }
                  else {
                    UrlRequest r = new UrlRequest(uri, true);
                    r.setRequireSid(requireSid);
                    // Script files are requested with connection type 1, and every other file
                    // keeps the request's default.
                    if (relativeUrlString.endsWith(".js")) {
                      r.setConnectionType(1);
                    }
                    requests.add(r);
                    r.setSaveFile(webCache.getCacheFile(uriString));
                    sb.append('"').append(useAbsoluteUrl ? uriString : relativeUrlString).append('"');
                  }
                }
                else if ("papaya_cache_bundle".equals(scheme)) {
                  // Bundle references never queue a download; on a miss, only the URL is written.
                  String fileUri = webCache.bundleOrCacheContentUri(uriString, relativeUrlString);
                  if (fileUri != null) {
                    sb.append('"').append(fileUri).append('"');
                  }
                  else {
                    sb.append('"').append(useAbsoluteUrl ? uriString : relativeUrlString).append('"');
                  }
                }
                else if ("papaya_cache_css".equals(scheme)) {
                  LogUtils.e("papaya_cache_css is not supported");
                  sb.append('"').append(useAbsoluteUrl ? uriString : relativeUrlString).append('"');
                }
                else {
                  LogUtils.e("unknown papaya_cache scheme: " + scheme);
                }
              }
              else {
                LogUtils.e("uri is null: " + relativeUrlString);
              }
            }
          }
          catch (Exception e) {
            LogUtils.e(e, "Failed to parse html");
            break;
          }
        }
      }
    }
    
    // Copies the tail after the last handled reference, or the whole input when no reference was
    // found.
    if (start < html.length()) {
      sb.append(html, start, html.length());
    }
    
    if (!requests.isEmpty()) {
      webDispatcher.insertRequests(requests);
    }
    
    return LangUtils.releaseStringBuilder(sb);
  }
}
