/*
 * Resolves web resource URIs to local sources: either bundled assets named in a manifest, or files
 * in a storage cache whose store names are MD5 hashes of the host-stripped URL. Initialization
 * loads the asset manifest into a set, and every later bundle lookup consults that set. Cache
 * lookups go through the inherited getCacheFile. The papaya_cache_* resolvers try the bundle
 * and/or the cache, and when neither has the resource they point a UrlRequest at the resolved URL.
 * That request is marked cacheable only for the file and cdn schemes. Results are content URIs
 * (asset URLs, or CONTENT_WEB_CACHE_PREFIX plus a path) or CacheFileDescriptors, and
 * fdFromContentUrl turns such a URI back into a descriptor.
 */
package com.jalvedex.web;

import android.content.Context;

import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.base.StorageCache;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;

public class WebCache extends StorageCache {
  /**
   * Holds normalized asset paths, each beginning with "web-resources/", read from
   * web-resources.lst. If the manifest fails to load the set stays empty and every bundle lookup
   * misses; 2000 is only an initial capacity.
   */
  private HashSet<String> assets = new HashSet<String>(2000);

  public WebCache(String cacheDirName, Context context){
    super(cacheDirName, context);
  }

  /**
   * Recognizes the two URI forms the content-URI methods produce: Android asset URLs and cache
   * content URIs. A null argument gives false.
   */
  public static boolean isContentUrl(String url) {
    return url != null &&
            ((url.startsWith("file:///android_asset/")) ||
                    (url.startsWith(WebConstants.CONTENT_WEB_CACHE_PREFIX)));
  }

  /**
   * Removes a leading DEFAULT_WEB_ADDRESS, so an absolute URL on the default host and its bare
   * path yield the same string and therefore the same store name.
   */
  @NonNull
  private static String stripHost(@NonNull String hostAddress) {
    if (hostAddress.startsWith(PapayaConfigBase.DEFAULT_WEB_ADDRESS)) {
      hostAddress = hostAddress.substring(PapayaConfigBase.DEFAULT_WEB_ADDRESS.length());
    }
    return hostAddress;
  }

  @Override
  protected boolean doInitCache() {
    // The manifest must be loaded here, before any bundle lookup, since bundleFilename only
    // consults the in-memory set.
    collectAssets();
    setup();
    return true;
  }

  @Override
  protected String keyToStoreName(@NonNull String key) {
    // Example: DEFAULT_WEB_ADDRESS + "img/a.png" and "img/a.png" both hash "img/a.png", so they
    // share one cache file.
    return IOUtils.md5(stripHost(key));
  }

  @Override
  protected void doClose() { }

  private void setup() {
  }

  @CheckForNull
  public synchronized File cachedFile(String absoluteUriString, boolean checkExist) {
    File file = null;
    try {
      file = getCacheFile(absoluteUriString);
      if (checkExist && !file.exists()) {
        file = null;
      }
    } catch (Exception e) {
      LogUtils.e(e, "Failed to invoke cachedFile");
      file = null;
    }
    return file;
  }


  /**
   * Returns a URI only if the cached file exists; getUriPath supplies the part after the prefix.
   * Failures are printed and give null.
   */
  public synchronized String cacheContentUri(String absoluteUriString) {
    File file;
    String uri = null;
    try {
      file = cachedFile(absoluteUriString, true);
      if (file != null) {
        uri = WebConstants.CONTENT_WEB_CACHE_PREFIX + getUriPath(file);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return uri;
  }

  /**
   * Returns a descriptor only for an existing cached file, otherwise null.
   */
  public synchronized CacheFileDescriptor cachedFD(String absoluteUriString) {
    CacheFileDescriptor fd = null;
    try {
      File file = cachedFile(absoluteUriString, true);
			if (file != null) {
        fd = new CacheFileDescriptor(file);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return fd;
  }

  /**
   * Prefixes "web-resources/" and drops "." and ".." segments without resolving them against
   * earlier segments. Example: "../img/a.png" splits to ["..", "img", "a.png"] and becomes
   * "web-resources/img/a.png". A name without "/" is only prefixed.
   */
  public static String normalizeBundleUri(String relativeUriString) {
    if (!relativeUriString.contains("/")) {
      return "web-resources/" + relativeUriString;
    } else {
      String[] tokens = relativeUriString.split("/");
      // The builder comes from acquireStringBuilder, and releaseStringBuilder hands back the built
      // string that is returned.
      StringBuilder sb = LangUtils.acquireStringBuilder(relativeUriString.length());
      sb.append("web-resources").append('/');
      int count = tokens.length;
      for (int i=0; i<count; i++) {
        String path = tokens[i];
        if (!path.equals("..") && !path.equals(".")) {
          sb.append(path);
          if (i < count - 1) {
            sb.append('/');
          }
        }
      }
      return LangUtils.releaseStringBuilder(sb);
    }
  }

  /**
   * Builds an asset URL only when the normalized path is listed in the manifest; otherwise returns
   * null.
   */
  public String bundleContentUri(String relativeUriString, boolean checkExist) {
    String uri = null;
    String path = bundleFilename(relativeUriString, checkExist);
    if (path != null) {
      uri = "file:///android_asset/" + path;
    }
    return uri;
  }

  /**
   * The manifest check always runs; checkExist only decides whether a miss is logged as a warning.
   */
  public String bundleFilename(String relativeUriString, boolean checkExist) {
    String path = normalizeBundleUri(relativeUriString);
    if (!assets.contains(path)) {
      if (checkExist) {
        LogUtils.w("not found in bundle %s", relativeUriString);
      }
      path = null;
    }
    return path;
  }

  public String bundleContentUri(String relativeUriString) {
    return bundleContentUri(relativeUriString, true);
  }

  @CheckForNull
  public CacheFileDescriptor bundleFD(String relativeUriString) {
    CacheFileDescriptor fd = null;
    String path = bundleFilename(relativeUriString, false);
    if (path != null) {
      fd = new CacheFileDescriptor(path);
    }
    return fd;
  }

  /**
   * Prefers the bundled copy and falls back to the cache.
   */
  public String bundleOrCacheContentUri(String absoluteUriString, String relativeUriString) {
    String uri = bundleContentUri(relativeUriString, false);
    if (uri == null) {
      uri = cacheContentUri(absoluteUriString);
    }
    return uri;
  }

  /**
   * Prefers the cached copy and falls back to the bundle without logging a bundle miss.
   */
  public String cacheOrBundleContentUri(String absoluteUriString, String relativeUriString) {
    String uri = cacheContentUri(absoluteUriString);
    if (uri == null) {
      uri = bundleContentUri(relativeUriString, false);
    }
    return uri;
  }

  public String relativeUriFromPapayaUri(String uri) {
    int index = uri.indexOf("://");
    if (index != -1) {
      return uri.substring(index + 3);
    } else {
      return uri;
    }
  }

  /**
   * The two branches return different forms: the bare name of the cache file, or the normalized
   * "web-resources/..." asset path.
   */
  public String cacheOrBundleFilename(String absoluteUriString, String relativeUriString) {
    String name = null;
    File file = cachedFile(absoluteUriString, false);
    if (file != null && file.exists()) {
      name = file.getName();
    } else {
      name = bundleFilename(relativeUriString, false);
    }
    return name;
  }

  public CacheFileDescriptor cacheOrBundleFD(String absoluteUriString, String relativeUriString) {
    CacheFileDescriptor fd = cachedFD(absoluteUriString);
    if (fd == null) {
      fd = bundleFD(relativeUriString);
    }
    return fd;
  }

  /**
   * Returns null whenever the resource has to be fetched. In that case a non-null request is
   * pointed at the resolved URL instead. Without "://" the string is resolved against rootURL and
   * never looked up locally. Schemes other than the three papaya_cache_* ones, including http, are
   * only logged.
   */
  public String contentUriFromPapayaUri(String uri, URL rootURL, UrlRequest request) {
    int index = uri.indexOf("://");
    String contentUrl = null;

    if (index == -1) {
      URL retURL = WebUtils.createURL(uri, rootURL);
      if (retURL != null) {
        if (request != null) {
          request.setUrl(retURL);
          request.setCacheable(false);
        }
      } else {
        LogUtils.w("malformed url %s, base %s", uri, rootURL);
      }
    } else {
      String scheme = uri.substring(0, index);
      String relativeUrlString = uri.substring(index + 3);
      if ("papaya_cache_bundle".equals(scheme)) {
        // Bundle misses are logged here because the one-argument overload passes checkExist true.
        // The fallback fetch is marked non-cacheable.
        contentUrl = bundleContentUri(relativeUrlString);
        if (contentUrl == null) {
          URL retURL = WebUtils.createURL(relativeUrlString, rootURL);
          if (retURL != null) {
            if (request != null) {
              request.setUrl(retURL);
              request.setCacheable(false);
            }
          } else {
            LogUtils.w("malformed url %s, base %s", relativeUrlString, rootURL);
          }
        }
      } else if ("papaya_cache_file".equals(scheme)) {
        URL retURL = WebUtils.createURL(relativeUrlString, rootURL);
        if (retURL != null) {
          // The cache is keyed by the full resolved URL, while the bundle fallback uses the raw
          // relative part.
          contentUrl = cacheOrBundleContentUri(retURL.toString(), relativeUrlString);
          if (contentUrl == null && request != null) {
            request.setUrl(retURL);
            request.setCacheable(true);
          }
        } else {
          LogUtils.w("malformed url %s, base %s", relativeUrlString, rootURL);
        }
      } else if ("papaya_cache_cdn".equals(scheme)) {
        // Resolves against the CDN base rather than rootURL; otherwise this matches
        // papaya_cache_file.
        URL retURL = WebUtils.createURL(relativeUrlString, PapayaConfigBase.DEFAULT_CDN_WEB_URL);
        if (retURL != null) {
          contentUrl = cacheOrBundleContentUri(retURL.toString(), relativeUrlString);
          if (contentUrl == null && request != null) {
            request.setUrl(retURL);
            request.setCacheable(true);
          }
        } else {
          LogUtils.w("malformed url %s, base %s", relativeUrlString, rootURL);
        }
      } else {
        LogUtils.w("unsupported scheme %s, %s", scheme, uri);
      }
    }
    return contentUrl;
  }

  /**
   * Mirrors contentUriFromPapayaUri but returns descriptors. It also accepts http URIs (request
   * only, result null), cache content URIs and Android asset URLs.
   */
  public CacheFileDescriptor fdFromPapayaUri(String uri, URL rootURL, UrlRequest request) {
    int index = uri.indexOf("://");
    CacheFileDescriptor fd = null;

    if (index == -1) {
      URL retURL = WebUtils.createURL(uri, rootURL);
      if (retURL != null) {
        if (request != null) {
          request.setUrl(retURL);
          request.setCacheable(false);
        }
      } else {
        LogUtils.w("malformed url %s, base %s", uri, rootURL);
      }
    } else {
      String scheme = uri.substring(0, index);
      String relativeUrlString = uri.substring(index + 3);
      if ("papaya_cache_bundle".equals(scheme)) {
        fd = bundleFD(relativeUrlString);
        if (fd == null) {
          URL retURL = WebUtils.createURL(relativeUrlString, rootURL);
          if (retURL != null) {
            if (request != null) {
              request.setUrl(retURL);
              request.setCacheable(false);
            }
          } else {
            LogUtils.w("malformed url %s, base %s", relativeUrlString, rootURL);
          }
        }
      } else if ("papaya_cache_file".equals(scheme)) {
        URL retURL = WebUtils.createURL(relativeUrlString, rootURL);
        if (retURL != null) {
          fd = cacheOrBundleFD(retURL.toString(), relativeUrlString);
          if (fd == null && request != null) {
            request.setUrl(retURL);
            request.setCacheable(true);
          }
        } else {
          LogUtils.w("malformed url %s, base %s", relativeUrlString, rootURL);
        }
      } else if ("papaya_cache_cdn".equals(scheme)) {
        URL retURL = WebUtils.createURL(relativeUrlString, PapayaConfigBase.DEFAULT_CDN_WEB_URL);
        if (retURL != null) {
          fd = cacheOrBundleFD(retURL.toString(), relativeUrlString);
          if (fd == null && request != null) {
            request.setUrl(retURL);
            request.setCacheable(true);
          }
        } else {
          LogUtils.w("malformed url %s, base %s", relativeUrlString, rootURL);
        }
      } else if ("http".equals(scheme)) {
        if (request != null) {
          // Only the URL is set here; the request's cacheable flag is left as it was.
          request.setUrl(WebUtils.createURL(uri, rootURL));
        }
      } else if ("content".equals(scheme)) {
        // Strips the cache prefix to get a path relative to the cache directory. A missing file is
        // logged and yields null.
        String path = uri.substring(WebConstants.CONTENT_WEB_CACHE_PREFIX.length());
        File file = getRelativeFile(path);
        if (!file.exists()) {
          LogUtils.w("cache file doesn't exist %s", file);
        } else {
          fd = new CacheFileDescriptor(file);
        }
      } else if (uri.startsWith("file:///android_asset/")) {
        String assetName = uri.substring("file:///android_asset/".length());
        fd = new CacheFileDescriptor(assetName);
      } else {
        LogUtils.w("unsupported scheme %s, %s", scheme, uri);
      }
    }
    return fd;
  }

  @CheckForNull
  public CacheFileDescriptor fdFromContentUrl(@CheckForNull String contentUrl) {
    if (contentUrl == null) {
      return null;
    }
    CacheFileDescriptor fd = null;
    if (contentUrl.startsWith("file:///android_asset/")) {
      String assetName = contentUrl.substring("file:///android_asset/".length());
      fd = new CacheFileDescriptor(assetName);
    } else if (contentUrl.startsWith(WebConstants.CONTENT_WEB_CACHE_PREFIX)) {
      String path = contentUrl.substring(WebConstants.CONTENT_WEB_CACHE_PREFIX.length());
      File file = getRelativeFile(path);
      fd = new CacheFileDescriptor(file);
    }
    return fd;
  }

  /**
   * Reads one manifest entry per line into the set. A missing manifest or read error is printed
   * and leaves the set as it was.
   */
  private void collectAssets() {
    try {
      InputStream is = context.getAssets().open("web-resources.lst");
      IOUtils.linesFromStream(is, assets);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes to the cache path whether or not a file already exists there. Write errors are logged
   * and not rethrown.
   */
  public synchronized void saveCacheWebFile(String uriString, byte[] bytes) {
    try {
      File file = cachedFile(uriString, false);
      IOUtils.writeBytesToFile(file, bytes);
    } catch (Exception e) {
      LogUtils.e(e, "Failed to saveCacheWebFile");
    }
  }

  @Override
  public boolean isInAssets(String key) {
    return assets.contains(key);
  }
}
