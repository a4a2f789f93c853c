/*
 * Shows an image loaded from a URL, displaying a default drawable until the bitmap arrives.
 * setImageUrl picks the source. Content URLs are read at once through the web cache's file
 * descriptor. Other URLs come from the bitmap cache, or from an asynchronous UrlRequest whose
 * result arrives in requestFinished. Every bitmap passes through setBitmapWithAnimation, which
 * fades it in while the animation budget lasts.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebCache;

import java.net.URL;

public class LazyImageView extends ImageView implements UrlRequest.RequestDelegate, MainThreadCallback {
  /**
   * Red, green and blue each become the same weighted sum of the input red, green and blue. The
   * weights add up to 0.3 + 0.59 + 0.11 = 1.0, so white stays white, and alpha passes through
   * unchanged.
   */
  public final static ColorMatrixColorFilter GREYSCALE_FILTER = new ColorMatrixColorFilter(new float[] {
    0.3f, 0.59f, 0.11f, 0, 0,
    0.3f, 0.59f, 0.11f, 0, 0,
    0.3f, 0.59f, 0.11f, 0, 0,
    0.0f, 0.0f, 0.0f, 1.f, 0
  });

  private boolean roundedCorner = false;

  private String imageUrl;
  private Drawable defaultDrawable;
  private UrlRequest request;

  /**
   * 0 turns the fade off, and a negative value fades every bitmap. A positive value counts down by
   * one per fade, so the default of 1 fades only the first bitmap.
   */
  private int maxAnimationCount = 1;
  private boolean grayscaled = false;

  public LazyImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setScaleType(ScaleType.FIT_CENTER);
  }

  public LazyImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setScaleType(ScaleType.FIT_CENTER);
  }

  public LazyImageView(Context context) {
    super(context);
    setScaleType(ScaleType.FIT_CENTER);
  }

  public int getMaxAnimationCount() {
    return maxAnimationCount;
  }

  public void setMaxAnimationCount(int maxAnimationCount) {
    this.maxAnimationCount = maxAnimationCount;
  }

  public boolean isRoundedCorner() {
    return roundedCorner;
  }

  public void setRoundedCorner(boolean roundedCorner) {
    this.roundedCorner = roundedCorner;
  }

  public void setDefaultDrawable(Drawable defaultDrawable) {
    // The new default replaces what is shown only when nothing or the previous default is showing,
    // so an already loaded bitmap stays.
    if (getDrawable() == null || getDrawable() == this.defaultDrawable)
      setImageDrawable(defaultDrawable);
    this.defaultDrawable = defaultDrawable;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public void setImageUrl(String imageUrl) {
    try {
      // Setting the same URL again does nothing, so rebinding the view neither reloads nor flashes
      // the default.
      if (this.imageUrl == null || !this.imageUrl.equals(imageUrl)) {
        this.imageUrl = imageUrl;
        setImageDrawable(defaultDrawable);
        // Cancelling and dropping the old request stops a slow earlier download from overwriting
        // the new image.
        if (request != null) {
          request.cancel();
          request = null;
        }
        if (imageUrl != null && imageUrl.length() > 0) {
          if (WebCache.isContentUrl(imageUrl))
            setBitmapWithAnimation(ViewUtils.bitmapFromFD(CacheManagerBase.getWebCache().fdFromContentUrl(imageUrl)));
          else {
            URL uri = WebUtils.createURL(imageUrl);
            if (uri != null) {
              Bitmap bm = UrlRequest.getCachedBitmap(uri);
              if (bm != null)
                setBitmapWithAnimation(bm);
              else {
                request = new UrlRequest(uri, true);
                request.setRequireSid(false);
                request.setDelegate(this);
                request.start(false);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      LogUtils.w("Failed to setImageUrl: %s", e);
    }
  }

  @Override
  protected void onAnimationEnd() {
    super.onAnimationEnd();
    // Clearing the finished animation stops it from being kept attached to the view.
    setAnimation(null);
  }

  protected void setBitmapWithAnimation(Bitmap bm) {
    setImageDrawable(new BitmapDrawable(bm));
    // A 667 ms fade from transparent to opaque.
    if (maxAnimationCount != 0) {
      AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
      animation.setDuration(667l);
      startAnimation(animation);
      if (maxAnimationCount > 0)
        maxAnimationCount--;
    }
  }

  @Override
  public void requestFailed(UrlRequest request, int statusCode) {
  }

  @Override
  public void requestFinished(UrlRequest request) {
    // The identity check drops callbacks from requests that were since replaced or cancelled.
    if (request == this.request) {
      try {
        this.request = null;
        Bitmap bitmap = request.getBitmap();
        setBitmapWithAnimation(bitmap);
      } catch (Exception e) {
        LogUtils.w("Failed to execute bitmap callback: %s", e);
      }
    }
  }

  public boolean isGrayscaled() {
    return grayscaled;
  }

  public void setGrayScaled(boolean grayScale) {
    this.grayscaled = grayScale;
    if (grayScale)
      setColorFilter(LazyImageView.GREYSCALE_FILTER);
    else
      setColorFilter(null);
  }

}
