/*
 * Answers a request from the web cache instead of the network. It looks up the cached file by the
 * URL string, loads its bytes into the request, and reports success. If no file is found, it fails
 * with -1.
 */
package com.jalvedex.web;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.utils.IOUtils;

import java.io.File;

/**
 * Cached data connection.
 */
public class UrlCacheConnection extends UrlConnection {

    public UrlCacheConnection(UrlRequest request) {
        super(request);
    }

    public UrlCacheConnection(UrlRequest request, ConnectionDelegate delegate) {
        super(request, delegate);
    }

    public void start() {
        File cacheFile = CacheManagerBase.getWebCache().cachedFile(request.getUrl().toString(), true);
        if (cacheFile == null) {
            fireConnectionFailed(-1);
        } else {
            byte[] data = IOUtils.dataFromFile(cacheFile);
            request.setData(data);
            // The data length equals the number of bytes loaded from the cache file.
            request.setDataLength(data.length);
            fireConnectionFinished();
        }
    }

    // Notifies the delegate before the request
    @Override
    public void fireConnectionFailed(int statusCode) {
        delegateConnectionFailed(this, getDelegate(), statusCode);
        request.fireRequestFailed(statusCode);
    }
}
