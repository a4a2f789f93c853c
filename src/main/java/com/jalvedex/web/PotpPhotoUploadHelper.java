package com.jalvedex.web;

import android.app.Activity;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.utils.ViewUtils;

import java.util.ArrayList;

/**
 * Hands the photo upload results that the server pushes (potp command 71) to the WebActivity in
 * front. Results that come while no WebActivity is in front wait for the next one that resumes.
 */
public final class PotpPhotoUploadHelper {
  // {uploadId, photoId}; photoId -1 marks a failed upload. Touched on the main thread only.
  private static final ArrayList<int[]> results = new ArrayList<int[]>(2);

  private PotpPhotoUploadHelper() {
  }

  public static void onImageUploaded(int uploadId, int photoId) {
    addResult(new int[] {uploadId, photoId});
  }

  public static void onImageUploadFailed(int uploadId) {
    addResult(new int[] {uploadId, -1});
  }

  private static void addResult(final int[] result) {
    // Posted so that the list is only touched on the main thread, whatever thread reports the
    // result.
    ViewUtils.runInHandlerThread(new Runnable() {
      public void run() {
        results.add(result);
        // With no WebActivity in front nothing is delivered here, and the result waits until
        // WebActivity.onResume calls deliverResults.
        deliverResults(PPYActivityManager.getActiveActivity());
      }
    });
  }

  static void deliverResults(Activity activity) {
    if (activity instanceof WebActivity && !activity.isFinishing()) {
      WebActivity webActivity = (WebActivity) activity;
      for (int[] result : results) {
        if (result[1] == -1) {
          webActivity.onImageUploadFailed(result[0]);
        } else {
          webActivity.onImageUploaded(result[0], result[1]);
        }
      }
      // Cleared only after a delivery, so every result reaches exactly one page. While no
      // WebActivity is in front, results pile up until then or until clear().
      results.clear();
    }
  }

  /** Called on the main thread when Papaya quits. */
  public static void clear() {
    results.clear();
  }
}
