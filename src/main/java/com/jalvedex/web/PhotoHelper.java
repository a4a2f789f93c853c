/*
 * Saves an image referenced by a papaya cache URI to the device's picture gallery through
 * MediaStore. A locally available file is decoded and inserted at once. Otherwise the request that
 * the web cache filled in is started, and it is tracked together with its base URL and photo id.
 * The completion callbacks insert the downloaded image on the handler thread, notify the delegate
 * and drop the tracking entries.
 */
package com.jalvedex.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.ViewUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

public class PhotoHelper implements UrlRequest.RequestDelegate {
  public static interface Delegate {
    void onPhotoSaved(URL url, URL baseUrl, String photoId, boolean successful);
  }

  /**
   * The three lists are parallel: index i in each belongs to the same pending download. Entries
   * are added and removed together while holding the helper's lock.
   */
  private ArrayList<UrlRequest> _requests  = new ArrayList<UrlRequest>(4);
  private ArrayList<URL> _baseUris = new ArrayList<URL>(4);
  private ArrayList<String> _ids     = new ArrayList<String>(4);
  /**
   * The delegate is held weakly, so results are silently dropped once it has been collected.
   */
  private WeakReference<Delegate> delegateRef;
  private Context               _context;

  public PhotoHelper(Context context) {
    _context = context;
  }

  public void setDelegate(Delegate delegate) {
    if (delegate == null) {
      delegateRef = null;
    }
    else {
      delegateRef = new WeakReference<Delegate>(delegate);
    }
  }

  @CheckForNull
  public Delegate getDelegate() {
    return (delegateRef == null ? null : delegateRef.get());
  }

  /**
   * Returns 1 when the image was saved from a local file, 0 when a download was started, and -1
   * for an empty URI or when there is nothing to download.
   */
  public int saveToPictures(String originalUri, URL baseUri, String photoId) {
    if (originalUri != null && originalUri.length() != 0) {
      UrlRequest request = new UrlRequest();
      request.setDelegate(this);
      WebCache cache = CacheManagerBase.getWebCache();
      CacheFileDescriptor fd = cache.fdFromPapayaUri(originalUri, baseUri, request);
      if (fd != null) {
        Bitmap bmp = ViewUtils.bitmapFromFD(fd);
        MediaStore.Images.Media
            .insertImage(_context.getContentResolver(), bmp, "Title", "papaya");
        return 1;
      }
      else {
        // A request without a URL means the cache had no source to fetch, so -1 is returned.
        if (request.getUrl() != null) {
          synchronized (this) {
            // The request is registered before it starts, so a fast callback can still find its
            // entry.
            _requests.add(request);
            _baseUris.add(baseUri);
            _ids.add(photoId);
          }
          request.start(true);
          return 0;
        }
        else {
          return -1;
        }
      }
    }

    return -1;
  }

  public void requestFailed(final UrlRequest request, int statusCode) {
    ViewUtils.runInHandlerThread(new Runnable() {
      public void run() {
        // This locks the helper, so it shares the lock taken in saveToPictures.
        synchronized (PhotoHelper.this) {
          int offset = _requests.indexOf(request);
          if (offset >= 0) {
            Delegate delegate = getDelegate();
            if (delegate != null) {
              delegate.onPhotoSaved(request.getUrl(), _baseUris.get(offset),
                  _ids.get(offset), false);
            }
            _requests.remove(offset);
            _baseUris.remove(offset);
            _ids.remove(offset);
          }
        }
      }
    });
  }

  public void requestFinished(final UrlRequest request) {

    ViewUtils.runInHandlerThread(new Runnable() {
      public void run() {
        // The image is inserted before the lookup, so this happens even for a request that is not
        // tracked.
        byte[] bytes = request.getData();
        MediaStore.Images.Media.insertImage(_context.getContentResolver(),
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length), "Title", "papaya");

        synchronized (PhotoHelper.this) {
          int offset = _requests.indexOf(request);
          if (offset >= 0) {
            Delegate delegate = getDelegate();
            if (delegate != null) {
              delegate.onPhotoSaved(request.getUrl(), _baseUris.get(offset),
                  _ids.get(offset), true);
            }
            _requests.remove(offset);
            _baseUris.remove(offset);
            _ids.remove(offset);
          }
        }
      }
    });
  }
}
