/*
 * Passes a web page's photo request to the camera or gallery and returns the saved image to the
 * page through a JavaScript callback. takePhoto stores the web view and JSON config in static
 * fields and launches request code 11 (camera) or 12 (gallery). The owning activity must forward
 * its result to onPhotoTaken, which scales the bitmap, caches it and calls the callback with 1 and
 * a path, or 0 and null.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;

import org.json.JSONObject;

public class WebTakePhotoHelper {
  /**
   * Any "source" value other than 0 is treated as gallery.
   */
  private static final int SOURCE_CAMERA = 0, SOURCE_GALLERY = 1;
  // simple design, a new request overrides the pending one
  private static PPYWebView S_WEBVIEW;
  private static JSONObject S_CONFIG;

  public static void takePhoto(@NonNull PPYWebView webview, @NonNull JSONObject config) {
    // A pending request is only logged, then replaced.
    if (S_WEBVIEW != null || S_CONFIG != null) {
      LogUtils.dw("invalid states for takePhoto");
    }
    S_WEBVIEW = webview;
    S_CONFIG = config;
    try {
      Activity activity = webview.getOwnerActivity();
      // With no owner activity nothing is launched, yet the request stays stored until
      // onPhotoTaken or clear.
      if (activity != null) {
        int src = config.optInt("source", SOURCE_CAMERA);
        if (src == SOURCE_CAMERA) {
          ViewUtils.startCameraActivity(activity, 11);
        } else {
          ViewUtils.startGalleryActivity(activity, 12);
        }
      }
    } catch (Exception e) {
      LogUtils.e(e, "Failed to start take picture");
    }
  }

  public static void onPhotoTaken(@NonNull Activity activity, int requestCode, int resultCode,
      @NonNull Intent data) {
    try {
      if (S_WEBVIEW != null && S_CONFIG != null) {
        if (activity != S_WEBVIEW.getOwnerActivity()) {
          LogUtils.dw("activity is not equal!");
        }
        String callback = S_CONFIG.optString("callback");
        String id = S_CONFIG.optString("id", "");
        if (resultCode == Activity.RESULT_OK) {
          int outWidth = S_CONFIG.optInt("width", 128);
          int outHeight = S_CONFIG.optInt("height", 128);
          Bitmap bitmap = null;
          // Any code other than 11 is read as a gallery result from data.getData().
          if (requestCode == 11) {
            bitmap = ViewUtils.getCameraBitmap(activity, data, outWidth, outHeight, true);
          } else {
            bitmap = ViewUtils.createScaledBitmap(activity.getContentResolver(), data.getData(),
                outWidth, outHeight, true);
          }
          if (bitmap != null) {
            // Requests sharing an id, including the default empty id, write to the same cache
            // file.
            String key = "__pria_take_" + id;
            File toFile = CacheManagerBase.getWebCache().getCacheFile(key);
            // Only the exact value "png" gives PNG; anything else saves JPEG.
            boolean bPng = "png".equals(S_CONFIG.optString("format"));
            IOUtils.saveBitmap(bitmap, toFile, bPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                S_CONFIG.optInt("quality", 35));
            String filePath = WebConstants.CONTENT_WEB_CACHE_PREFIX
                + CacheManagerBase.getWebCache().getUriPath(toFile);
            S_WEBVIEW.callJSFunc("%s('%s', %d, '%s')", callback, id, 1,
                filePath);
          } else {
            S_WEBVIEW.callJSFunc("%s('%s', %d, null)", callback, id,
                0);
          }
        } else {
          S_WEBVIEW.callJSFunc("%s('%s', %d, null)", callback, id,
              0);
        }
      } else {
        LogUtils.e("webview or config is null");
      }
    } catch (Exception e) {
      LogUtils.e(e, "Failed to process taken picture");
    }
    // Runs after the catch, so a failed result still frees the request.
    S_WEBVIEW = null;
    S_CONFIG = null;
  }

  /** Drops a pending request, so the web view that asked for the photo is not kept alive. */
  public static void clear() {
    S_WEBVIEW = null;
    S_CONFIG = null;
  }
}
