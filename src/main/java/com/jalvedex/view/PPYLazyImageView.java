/*
 * ImageView that shows a default drawable and then loads a bitmap from a URL. It uses the
 * connection cache when it can, and otherwise queues a request on the entry activity's web cache
 * with itself as delegate. Only the response to the current request is applied, and bitmaps are
 * set through a fade-in that maxAnimationCount limits. A greyscale colour filter can be toggled.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYUrlRequest;
import com.jalvedex.web.PapayaUrlConnection;

import java.net.URI;

public class PPYLazyImageView extends ImageView implements PapayaUrlConnection.Delegate {
  /**
   * Each RGB output row uses the same weighted sum of the input red, green and blue, so the three
   * channels come out equal. Alpha is passed through.
   */
  public static final ColorMatrixColorFilter GREYSCALE_FILTER = 
    new ColorMatrixColorFilter(new float[] {
      0.3f, 0.59f, 0.11f, 0, 0, 
      0.3f, 0.59f, 0.11f, 0, 0, 
      0.3f, 0.59f, 0.11f, 0, 0, 
      0, 0, 0, 1, 0
  });
  private Drawable defaultDrawable;
  private String imageUrl;
  /**
   * Zero disables the fade. A positive value counts down once per bitmap shown. A negative value
   * fades every time. The default of 1 fades only the first bitmap.
   */
  private int maxAnimationCount = 1;
  private PPYUrlRequest request;
  private boolean roundedCorner = false;
  
  public PPYLazyImageView(Context context) {
    super(context);
    setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    // defaultDrawable is still null here, so the view starts empty until setDefaultDrawable is
    // called.
    setImageDrawable(defaultDrawable);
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
  
  public void setDefaultDrawable(Drawable drawable) {
    defaultDrawable = drawable;
    // The default is applied only when nothing is shown, so it does not replace a loaded bitmap.
    if (getDrawable() == null) {
      setImageDrawable(defaultDrawable);
    }
  }
  
  public String getImageUrl() {
    return imageUrl;
  }
  
  public void setImageUrl(String imageUrl) {
    try {
      // Setting the same non-null URL again is a no-op. A different URL resets the view to the
      // default and cancels any pending request.
      if (this.imageUrl != null && this.imageUrl.equals(imageUrl))
        return;
      this.imageUrl = imageUrl;
      setImageDrawable(defaultDrawable);
      if (request != null) {
        request.cancel();
        request = null;
      }
      // A null or empty URL leaves just the default drawable.
      if (imageUrl != null && imageUrl.length() > 0) {
        URI uri = WebUtils.createURI(imageUrl);
        // A cached bitmap is shown at once; otherwise the bitmap arrives later through
        // connectionFinished.
        Bitmap bm = PapayaUrlConnection.getCachedBitmap(uri);
        if (bm != null) {
          setBitmapWithAnimation(bm);
        } else {
          request = new PPYUrlRequest(uri, true);
          request.setRequireSid(false);
          request.setDelegate(this);
          EntryActivity.instance.getWebCache().appendRequest(request);
        }
      }
    } catch (Exception e) {
      LogUtils.w("Failed to setImageUrl: %s", e);
    }
  }
  
  @Override
  protected void onAnimationEnd() {
    super.onAnimationEnd();
    // Detaches the finished fade so it does not stay attached to the view.
    setAnimation(null);
  }
  
  @Override
  public void connectionFailed(PapayaUrlConnection connection, int responseCode) {
    // Forgets the pending request; the default drawable remains shown.
    this.request = null;
  }
  
  protected void setBitmapWithAnimation(Bitmap bm) {
    setImageBitmap(bm);
    if (maxAnimationCount != 0) {
      // Fades from fully transparent to opaque over 667 ms.
      AlphaAnimation aa = new AlphaAnimation(0, 1);
      aa.setDuration(667);
      startAnimation(aa);
      if (maxAnimationCount > 0) {
        maxAnimationCount--;
      }
    }
  }
  
  @Override
  public void connectionFinished(final PapayaUrlConnection connection) {
    // Responses for a request that has since been replaced or cancelled are dropped.
    if (connection.getRequest() == this.request) {
      try {
        this.request = null;
        // The bitmap is read and set inside the runnable given to ViewUtils.runInHandlerThread,
        // rather than in this callback.
        ViewUtils.runInHandlerThread(new Runnable() {
          public void run() {
            Bitmap bm = connection.getBitmap();
            setBitmapWithAnimation(bm);
          }
        });
      } catch (Exception e) {
        LogUtils.w("Failed to execute bitmap callback: %s", e);
      }
    }
  }
  
  public void setGrayScaled(boolean grayScale) {
    if (grayScale) {
      setColorFilter(GREYSCALE_FILTER);
    } else {
      setColorFilter(null);
    }
  }
}
