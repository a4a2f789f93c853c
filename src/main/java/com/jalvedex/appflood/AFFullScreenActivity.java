/*
 * Shows a full-screen interstitial ad. onCreate locks the orientation, sizes the ad to the screen
 * and builds an initially invisible layout holding the ad image, a close button anchored to its
 * corner and a countdown frame around it. It then hands the image to AdDisplayHelper, which
 * answers through onDisplayResult: the layout either animates into view or the screen closes.
 * Tapping close and pressing back both go through closeScreen, which clears the views, detaches
 * the helper's listener, finishes the activity and reports an event.
 */
package com.jalvedex.appflood;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import unnamed.AdDisplayHelper;
import unnamed.Config;
import unnamed.CountdownView;
import unnamed.DeviceInfo;
import unnamed.EventReporter;
import unnamed.ImageLoader;
import unnamed.Utils;

public class AFFullScreenActivity extends Activity implements AdDisplayHelper.Listener {
    private RelativeLayout.LayoutParams adLayoutParams;
    private ImageView adImage;
    private RelativeLayout.LayoutParams closeLayoutParams;
    private RelativeLayout.LayoutParams countdownLayoutParams;
    private AdDisplayHelper displayHelper;
    private float adHeight;
    /**
     * After onCreate, screenWidth holds the longer display side and screenHeight the shorter,
     * whatever orientation the display reported.
     */
    private float screenWidth;
    private float screenHeight;
    private float verticalOffset;
    private CountdownView countdownView;
    private int closeSize;
    private RelativeLayout rootLayout;
    private ImageView closeImage;
    private float adWidth;
    private int countdownSeconds;
    private float horizontalOffset;
    private boolean portrait;

    /**
     * These defaults stand only until onCreate replaces the screen, ad and offset sizes with
     * measured values; closeSize is in dp and countdownSeconds is passed to the CountdownView.
     */
    public AFFullScreenActivity() {
        this.displayHelper = null;
        this.adImage = null;
        this.closeImage = null;
        this.rootLayout = null;
        this.closeSize = 0x1A;
        this.horizontalOffset = 0.0f;
        this.verticalOffset = 0.0f;
        this.screenWidth = 480.0f;
        this.screenHeight = 800.0f;
        this.adWidth = 750.0f;
        this.adHeight = 450.0f;
        this.countdownSeconds = 6;
        this.portrait = false;
    }

    /**
     * 关闭广告屏幕
     */
    final void closeScreen() {
        RelativeLayout layout = this.rootLayout;
        if(layout != null) {
            layout.removeAllViews();
        }

        // Clearing the listener stops the helper from calling onDisplayResult on this activity
        // once it has finished.
        AdDisplayHelper helper = this.displayHelper;
        if(helper != null) {
            helper.listener = null;
            this.displayHelper = null;
        }

        this.finish();

        EventReporter reporter = EventReporter.getInstance();

        reporter.report(false, Utils.mapOf("type", Integer.valueOf(3)));
    }

    @Override
    public final void onDisplayResult(boolean adShown) {
        try {
            if(adShown) {
                // The layout was left INVISIBLE in onCreate; here it fades in while scaling from
                // 10% to full size about its own center over 500 ms.
                AnimationSet animationSet = new AnimationSet(true);
                ScaleAnimation scaleAnimation = new ScaleAnimation(0.1f, 1f, 0.1f, 1f, 1, 0.5f, 1, 0.5f);
                animationSet.addAnimation(new AlphaAnimation(0.0f, 1.0f));
                animationSet.addAnimation(scaleAnimation);
                animationSet.setStartOffset(0);
                animationSet.setDuration(500);
                animationSet.setInterpolator(new AccelerateInterpolator());
                this.rootLayout.startAnimation(animationSet);
                this.rootLayout.setVisibility(View.VISIBLE);
            }
            else {
                // A failed display closes the screen rather than leaving an invisible window open.
                Utils.logMessage(this, "Failed to show screen activity");
                this.closeScreen();
            }
        }
        catch(Throwable e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // isFull defaults to true and portrait stays false when the intent carries no extras.
        boolean isFull = true;
        super.onCreate(savedInstanceState);
        try {
            Bundle extras = this.getIntent().getExtras();
            if(extras != null) {
                isFull = extras.getBoolean("isFull");
                this.portrait = extras.getBoolean("isPortrait");
            }

            // Locks the requested mode, using the sensor-following portrait or landscape value on
            // SDK 9 and above and the fixed value below that.
            if(this.portrait) {
                if(DeviceInfo.sdkVersion >= 9) {
                    this.setRequestedOrientation(7);
                }
                else {
                    this.setRequestedOrientation(1);
                }
            }
            else {
                if(DeviceInfo.sdkVersion >= 9) {
                    this.setRequestedOrientation(6);
                }
                else {
                    this.setRequestedOrientation(0);
                }
            }

            // Feature 1 removes the title bar and has to be requested before setContentView; flag
            // 1024 makes the window full screen.
            this.requestWindowFeature(1);
            if(isFull) {
                this.getWindow().setFlags(1024, 1024);
            }

            DisplayMetrics displayMetrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            this.screenWidth = ((float)displayMetrics.widthPixels);
            this.screenHeight = ((float)displayMetrics.heightPixels);
            // Swapping to landscape measures lets the sizing below work the same whichever
            // orientation the display reports at this point.
            if(this.screenWidth < this.screenHeight) {
                float temp = this.screenWidth;
                this.screenWidth = this.screenHeight;
                this.screenHeight = temp;
            }

            // scale the ad proportionally to the screen width
            this.adWidth = 750f * this.screenWidth / 854f;
            // For an 800x480 screen, adWidth = 750*800/854 ≈ 702.6 and adHeight = 702.6*450/750 ≈
            // 421.5, giving offsets of about 48.7 horizontally and 29.2 vertically, which center
            // the ad.
            this.adHeight = this.adWidth * 450f / 750f;
            this.horizontalOffset = (this.screenWidth - this.adWidth) / 2.0f;
            this.verticalOffset = (this.screenHeight - this.adHeight) / 2.0f;

            this.rootLayout = new RelativeLayout(this);

            this.adImage = new ImageView(this);
            this.adImage.setBackgroundColor(Color.TRANSPARENT);
            this.adImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            this.closeImage = new ImageView(this);
            this.countdownView = new CountdownView(this, this.countdownSeconds);

            new ImageLoader(Config.resourceUrl + "closeBanner.png", (byte) 0).loadInto(this.closeImage, this.portrait);

            // Stays invisible until onDisplayResult reports a shown ad; the background is black at
            // alpha 0x33, so the app behind stays visible.
            this.rootLayout.setVisibility(View.INVISIBLE);
            this.rootLayout.setBackgroundColor(0x33000000);

            if(!this.portrait) {
                this.adLayoutParams = new RelativeLayout.LayoutParams((int)this.adWidth, (int)this.adHeight);
                // The close button is a square of 20 + closeSize dp, which is 46 dp with the
                // default.
                this.closeLayoutParams = new RelativeLayout.LayoutParams(Utils.dpToPx(this, 20 + this.closeSize), Utils
                        .dpToPx(this, 20 + this.closeSize));
                // Rules 6 and 7 align the close button's top and right edges with view id 1, the
                // ad image.
                this.closeLayoutParams.addRule(6, 1);
                this.closeLayoutParams.addRule(7, 1);
                this.closeLayoutParams.topMargin = 5;
                this.closeLayoutParams.rightMargin = 5;
                this.countdownLayoutParams = new RelativeLayout.LayoutParams(((int)this.adWidth) + 14, ((int)this.adHeight) + 14);
                this.adLayoutParams.leftMargin = ((int)this.horizontalOffset);
                this.adLayoutParams.topMargin = ((int)this.verticalOffset);
            }
            else {
                // In portrait the landscape measures are swapped: the ad is adHeight wide and
                // adWidth tall, and the two offsets trade axes so it stays centered.
                this.adLayoutParams = new RelativeLayout.LayoutParams((int)this.adHeight, (int)this.adWidth);
                this.closeLayoutParams = new RelativeLayout.LayoutParams(Utils.dpToPx(this, 20 + this.closeSize), Utils
                        .dpToPx(this, 20 + this.closeSize));
                // Rule 8 aligns the close button's bottom edge with the ad instead of its top,
                // while rule 7 keeps it at the right edge.
                this.closeLayoutParams.addRule(8, 1);
                this.closeLayoutParams.addRule(7, 1);
                this.closeLayoutParams.bottomMargin = 5;
                this.closeLayoutParams.rightMargin = 5;
                this.countdownLayoutParams = new RelativeLayout.LayoutParams(((int)this.adHeight) + 14, ((int)this.adWidth) + 14);
                this.adLayoutParams.leftMargin = ((int)this.verticalOffset);
                this.adLayoutParams.topMargin = ((int)this.horizontalOffset);
            }

            // Id 1 must match the anchor id used by the close button rules above.
            this.adImage.setId(1);
            this.rootLayout.addView(this.adImage, this.adLayoutParams);

            this.closeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    try {
                        AFFullScreenActivity.this.closeScreen();
                    }
                    catch(Throwable t) {
                    }
                }
            });
            this.closeImage.setScaleType(ImageView.ScaleType.CENTER);
            this.rootLayout.addView(this.closeImage, this.closeLayoutParams);

            // the countdown frame is 14px larger than the ad, so shift it by half to surround the ad
            this.countdownLayoutParams.leftMargin = this.adLayoutParams.leftMargin - 7;
            // With the 800x480 example, left margin 48 and top margin 29 place the frame at 41 and
            // 22.
            this.countdownLayoutParams.topMargin = this.adLayoutParams.topMargin - 7;
            this.rootLayout.addView(this.countdownView, this.countdownLayoutParams);

            this.setContentView(this.rootLayout);

            // The helper is created last, once the image is in the layout, and delivers its result
            // to onDisplayResult through this activity as listener.
            this.displayHelper = new AdDisplayHelper(this.adImage, 10, true, this.portrait, 20, this);
            return;
        }
        catch(Throwable t) {
            return;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Key code 4 is the back key; it closes the ad and the event counts as consumed even if
        // closing throws.
        if(keyCode == 4) {
            try {
                this.closeScreen();
                result = true;
            }
            catch(Throwable e) {
                result = true;
            }
        }
        else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }
}
