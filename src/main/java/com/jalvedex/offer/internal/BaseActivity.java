/*
 * Base activity that passes itself to ViewUtils2.releaseResources after the platform's onDestroy.
 */
package com.jalvedex.offer.internal;

import android.app.Activity;

import com.jalvedex.oi.ViewUtils2;

public class BaseActivity extends Activity {
  @Override
  protected void onDestroy() {
    super.onDestroy();
    ViewUtils2.releaseResources(this);
  }
}
