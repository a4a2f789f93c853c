/*
 * UrlRequest carries one web request for a shared dispatcher: its URL, flags, POST fields, an
 * optional save file and the response bytes. Once bytes arrive through setData,
 * fireRequestFinished first stores them, either in the web cache or as a keyed database entry
 * described by a "__db_cache=" query value. It then notifies a weakly held delegate, moving the
 * call to the handler thread when the delegate implements MainThreadCallback and the caller is off
 * the main thread. Responses marked "__COMPOSITE__" are cut down to their "__ORIGINAL__" part
 * while their payloads go to the social handler. Decoded bitmaps are shared across requests in a
 * static cache keyed by URL string.
 */
package com.jalvedex.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.db.Database;
import com.jalvedex.db.WebDatabaseManager;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.BitmapCache;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.Pair;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrlRequest
{
    /**
     * Marks the query parameter whose URL-encoded JSON value tells saveRequestToDB which database,
     * scope, key and life to use.
     */
    private static final String K_QUERY_DB_CACHE = "__db_cache=";
    /**
     * Static, so every request and both getCachedBitmap methods share it, keyed by the full URL
     * string.
     */
    public static BitmapCache BM_CACHE = new BitmapCache(10);

    protected URL url;
    protected int requestType = 0;
    protected int connectionType = 0;
    protected boolean cacheable = false;
    protected boolean requireSid = true;
    /**
     * A weak reference, so a pending request does not keep its delegate reachable; null means no
     * delegate was set.
     */
    @CheckForNull protected WeakReference<RequestDelegate> delegateRef;
    protected File saveFile;
    /**
     * Maps a field name to a pair of a FIELD_* tag and its value; it is created lazily and stays
     * null until a field is added.
     */
    protected HashMap<String, Pair<Integer, Object>> postParams;
    protected boolean dispatchable = false;
    protected long dataLength;
    protected byte[] data;

    public int connectTimeout = -1;
    public int readTimeout = -1;
    
    /**
     * Type tags stored with each POST field; the two-argument addPostParam always uses
     * FIELD_STRING.
     */
    public static final int FIELD_STRING = 0;
    public static final int FIELD_CACHE_URL = 1;
    public static final int FIELD_BYTES = 2;

    public UrlRequest() {
    }

    public UrlRequest(@NonNull URL url, boolean cacheable) {
        this.url = url;
        this.cacheable = cacheable;
    }

    /**
     * The JSON runs from just after the marker to the next '&' or the end of the URL, and is
     * URL-decoded before parsing. For example, "...?a=1&__db_cache=%7B%22key%22%3A%22k%22%7D&b=2"
     * yields {"key":"k"}. A URL without the marker gives an empty object.
     */
    public JSONObject getDBCacheJSON() throws ParseDBCacheException {
        if (!isDBCache()) {
            return new JSONObject();
        } else {
            int start, end;
            JSONObject jsonObject = null;
            try {
                start = getDBCacheIndex();
                String url = this.url.toString();
                // The search for '&' starts at the marker, so parameters before it cannot end the
                // value early.
                end = url.indexOf('&', start);
                if (end == -1) {
                    end = url.length();
                }
                String json = Uri.decode(url.substring(start + K_QUERY_DB_CACHE.length(), end));
                jsonObject = WebUtils.parseJsonObject(json);
            } catch (IndexOutOfBoundsException e) {
                throw new ParseDBCacheException("Index out of bound when try to get json substring", e);
            }
            return jsonObject;
        }
    }

    public boolean isDBCache() {
        return getDBCacheIndex() > -1;
    }

    /**
     * Returns -1 when absent; a match anywhere in the full URL string counts.
     */
    private int getDBCacheIndex() {
        return this.url.toString().indexOf(K_QUERY_DB_CACHE);
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public boolean isRequireSid() {
        return requireSid;
    }

    public void setRequireSid(boolean requireSid) {
        this.requireSid = requireSid;
    }

    /**
     * Passing null clears the delegate, which is how cancel silences callbacks.
     */
    public void setDelegate(@CheckForNull RequestDelegate delegate) {
        if (delegate == null) {
            this.delegateRef = null;
        } else {
            this.delegateRef = new WeakReference<RequestDelegate>(delegate);
        }
    }

    public interface RequestDelegate
    {
        public void requestFinished(@CheckForNull UrlRequest request);

        public void requestFailed(@CheckForNull UrlRequest request, int status);
    }

    public File getSaveFile() {
        return saveFile;
    }

    public void setSaveFile(File saveFile) {
        this.saveFile = saveFile;
    }

    /**
     * Returns null both when no delegate was set and when it has been collected; only dev builds
     * log the second case.
     */
    @CheckForNull
    public RequestDelegate getDelegate() {
        if (PapayaConfigBase.DEV_BUILD && delegateRef != null && delegateRef.get() == null) {
            LogUtils.w("the delegate has been GCed, please check if it caused any problems.");
        }
        return delegateRef != null ? delegateRef.get() : null;
    }

    @Override
    @NonNull
    public String toString() {
        // Release builds print only the URL path, leaving out host and query, which may carry the
        // db-cache JSON.
        return (PapayaConfigBase.DEV_BUILD)
                ? "UrlRequest{" +
                "_url=" + url +
                ", _requestType=" + requestType +
                ", _connectionType=" + connectionType +
                ", _cacheable=" + cacheable +
                ", _requireSid=" + requireSid +
                ", _delegateRef=" + delegateRef +
                '}'
                : "UrlRequest{" +
                "_url=" + ((url == null) ? null : url.getPath()) +
                ", _requestType=" + requestType +
                ", _connectionType=" + connectionType +
                ", _cacheable=" + cacheable +
                ", _requireSid=" + requireSid +
                ", _delegateRef=" + delegateRef +
                '}';
    }

    /**
     * The delegate is cleared before removal, so a request the dispatcher cannot remove still
     * reaches no one; removal errors are only logged.
     */
    public void cancel() {
        this.setDelegate(null);
        try {
            Papaya.webDispatcher.removeRequest(this);
        } catch (Exception e) {
            LogUtils.e(e, "Failed to cancel request");
        }
    }

    /**
     * first selects insertRequest instead of appendRequest on the shared dispatcher.
     */
    public void start(boolean first) {
        if (first) {
            Papaya.webDispatcher.insertRequest(this);
        } else {
            Papaya.webDispatcher.appendRequest(this);
        }
    }

    public void addPostParam(@CheckForNull String fieldName, @CheckForNull String value) {
        addPostParam(fieldName, value, FIELD_STRING);
    }

    /**
     * A null name or value is silently ignored. A repeated name replaces the earlier value because
     * the map is keyed by name.
     */
    public void addPostParam(@CheckForNull String fieldName, @CheckForNull Object value, int fieldType) {
        if (fieldName == null || value == null) {
            return;
        }
        if (postParams == null) {
            postParams = new HashMap<String, Pair<Integer, Object>>();
        }
        postParams.put(fieldName, new Pair<Integer, Object>(fieldType, value));
    }

    public void setDispatchable(boolean dispatchable) {
        this.dispatchable = dispatchable;
    }

    public boolean isDispatchable() {
        return dispatchable;
    }

    public long getDataLength() {
        return dataLength;
    }

    public void setDataLength(long dataLength) {
        this.dataLength = dataLength;
    }

    /**
     * The order matters. The raw bytes go to the save file before any composite unwrapping, so the
     * file keeps the full response while the data held in memory may be cut down to the original
     * text.
     */
    public void setData(byte[] data) {
        this.data = data;
        if (data == null) {
            this.setDataLength(0L);
        } else {
            this.setDataLength(data.length);
            // an answer over the socket comes as data; it goes to the save file, as an http
            // download does (and as PapayaUrlConnection.setData does)
            if (getSaveFile() != null) {
                IOUtils.writeBytesToFile(getSaveFile(), data);
            }
        }
        // Only dispatchable requests are unwrapped. The string check is a cheap test before JSON
        // parsing, and if parsing yields nothing the data stays unchanged.
        if (this.isDispatchable() && this.data != null) {
            String stringData = LangUtils.utf8String(this.data, "");
            if (stringData.contains("__COMPOSITE__")) {
                String tmp = parseCompositeString(stringData);
                if (tmp != null) {
                    this.data = LangUtils.getBytes(tmp);
                    this.setDataLength(this.data.length);
                }
            }
        }
    }

    /**
     * Unlike setData, this returns null when the marker is present but parseCompositeString finds
     * no JSON object.
     */
    public static String getOriginalString(String data) {
        String ret = data;
        if (data.contains("__COMPOSITE__")) {
            ret = parseCompositeString(data);
        }
        return ret;
    }

    /**
     * Returns the "__ORIGINAL__" value as text, or null if the input does not parse. The payloads
     * are handed to the social handler on the handler thread. When "__COMPOSITE__" is 1 the whole
     * "__PAYLOAD__" array is one response; otherwise each element is taken as its own array.
     */
    public static String parseCompositeString(String stringData) {
            JSONObject json = WebUtils.parseJsonObject(stringData);
            String ret = null;
            if (json != null) {
                ret = LangUtils.toString(WebUtils.getJsonObject(json, "__ORIGINAL__"), "");
                if (LangUtils.intValue(Build.VERSION.SDK, 0) >= 8) ret = ret.replaceAll("\\\\/", "/");
                final int type = WebUtils.getJsonInt(json, "__COMPOSITE__");
                final JSONArray payloads = WebUtils.getJsonArray(json, "__PAYLOAD__");
                ViewUtils.runInHandlerThread(new Runnable() {
                    public void run() {
                        if (type == 1) {
                            SocialInternalBase.getInstance().handleResponse(payloads);
                        } else {
                            // optJSONArray gives null for an element that is not an array, and
                            // that null is passed on as it is.
                            for (int i = 0; i < payloads.length(); i++) {
                                SocialInternalBase.getInstance().handleResponse(payloads.optJSONArray(i));
                            }
                        }
                    }
                });
            }
            return ret;
    }

    /**
     * Lazily reads the save file when nothing is held in memory and keeps the bytes; dataLength is
     * not updated here.
     */
    public byte[] getData() {
        if(data == null && getSaveFile() != null) {
            data = IOUtils.dataFromFile(getSaveFile());
        }
        return data;
    }

    /**
     * The response is stored before the delegate runs, so the delegate already finds it cached or
     * in the database.
     */
    public void fireRequestFinished() {
        this.saveRequest();

        final RequestDelegate delegate = getDelegate();
        if (delegate != null) {
            // The call is posted only when both conditions hold; otherwise the delegate runs
            // synchronously on the current thread.
            if (!ViewUtils.isMainThread() && delegate instanceof MainThreadCallback) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    public void run() {
                        delegate.requestFinished(UrlRequest.this);
                    }
                });
            } else {
                delegate.requestFinished(this);
            }
        }
    }

    /**
     * Unlike fireRequestFinished, this stores nothing before notifying.
     */
    public void fireRequestFailed(final int statusCode) {
        final RequestDelegate delegate = getDelegate();
        if (delegate != null) {
            if (!ViewUtils.isMainThread() && delegate instanceof MainThreadCallback) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    public void run() {
                        delegate.requestFailed(UrlRequest.this, statusCode);
                    }
                });
            } else {
                delegate.requestFailed(this, statusCode);
            }
        }
    }

    /**
     * The lookup key is the full URL string. On a hit the bytes pass through setData, so the
     * save-file write and composite unwrapping also apply.
     */
    public boolean findRequestInCache() {
        File cacheFile = CacheManagerBase.getWebCache().cachedFile(getUrl().toString(), true);
        if (cacheFile != null) {
            byte[] data = IOUtils.dataFromFile(cacheFile);
            this.setData(data);
            this.setDataLength(data.length);
            if (LogUtils.D) LogUtils.d("Cache hit: %s", getUrl().toString());
            return true;
        } else {
            return false; 
        }
    }

    /**
     * Empty data is only logged. A non-cacheable request goes to the database, falling back to the
     * defaults of an empty db-cache JSON when the URL has no marker. A cacheable request without a
     * save file goes to the web cache under its URL, and one with a save file needs nothing more
     * since setData already wrote the file.
     */
    private void saveRequest() {
        if (getDataLength() <= 0) {
            LogUtils.w("null data from %s", getUrl());
        } else if (!isCacheable()) {
            saveRequestToDB();
        } else if(getSaveFile() == null) {
            CacheManagerBase.getWebCache().saveBytesWithKey(getUrl().toString(), data );
        }
    }

    /**
     * The life comes from the URL JSON, but content containing "__life__" is parsed and its own
     * "life" wins. Content containing "__redirect__" stores null with life 0 under the key. Any
     * exception, such as content that is not JSON, is logged and the save is skipped.
     */
    private void saveRequestToDB() {
        try {
            JSONObject json = getDBCacheJSON();
            // The null fallback makes undecodable bytes skip the save.
            String content = LangUtils.utf8String(data, null);

            if (content != null) {
                int life = json.optInt("life", 0);
                if (content.contains("__life__")) {
                    JSONObject contentJson = WebUtils.parseJsonObject(content);
                    life = contentJson.optInt("life", 0);
                }
                WebDatabaseManager dm = WebDatabaseManager.getInstance();
                Database db = dm.findDatabase(json.optString("name", ""), json.optInt("scope", 0));

                if (db != null) {
                    if (content.contains("__redirect__")) {
                        db.kvSave(json.optString("key"), null, 0);
                    } else {
                        db.kvSave(json.optString("key"), content, life);
                    }
                } else {
                    LogUtils.d("db is null %s", json);
                }
            } else {
                LogUtils.d("content is null");
            }
        } catch (Exception e) {
            LogUtils.w("failed to handle db cache: %s", e);
        }
    }

    @CheckForNull
    public static Bitmap getCachedBitmap(String url) {
        return BM_CACHE.get(url);
    }

    @CheckForNull
    public static Bitmap getCachedBitmap(URL url) {
        return BM_CACHE.get(url.toString());
    }

    /**
     * Checks the shared cache first. On a miss it decodes getData, which may read the save file,
     * and caches only successful decodes; any exception leaves the result null.
     */
    public Bitmap getBitmap() {
        Bitmap returnBitmap = null;
        try {
            String cacheName = getUrl().toString();
            // find cache first.
            Bitmap bitmap = BM_CACHE.get(cacheName);
            if (bitmap == null) {
                byte[] data = getData();
                if (data != null && data.length > 0) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap != null) {
                        BM_CACHE.put(cacheName, bitmap);
                    }
                }
            }
            returnBitmap = bitmap;
        } catch (Exception e) {
            // ignore bitmap decode error.
        }

        return returnBitmap;
    }

    /**
     * A non-static inner class, so each instance belongs to an UrlRequest; getDBCacheJSON throws
     * it when substring indices fail.
     */
    public class ParseDBCacheException extends Exception
    {
        public ParseDBCacheException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }
}
