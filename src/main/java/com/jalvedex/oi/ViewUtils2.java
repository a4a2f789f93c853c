package com.jalvedex.oi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.InputStream;
import java.util.HashMap;

/**
 * View helpers of the offer screens. Images are the assets under oi/.
 */
public class ViewUtils2 {
    private static final HashMap<String, Drawable> cache = new HashMap<String, Drawable>();

    public static int dp(int dp) {
        // Rounds to the nearest pixel using the system density: 3 dp at density 1.5 is 4.5, which
        // gives 5 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The image asset oi/name, loaded once and kept until clearCache; null when it is missing.
     */
    public static synchronized Drawable getDrawable(String name) {
        // A missing asset is not cached, so every call tries to load it again.
        Drawable drawable = cache.get(name);
        if (drawable == null) {
            // Loading happens while the class lock is held, so callers at the same moment wait
            // instead of loading the same image twice.
            drawable = loadDrawable(name);
            if (drawable != null) {
                cache.put(name, drawable);
            }
        }
        return drawable;
    }

    /**
     * A new drawable of the image asset oi/name; null when it is missing.
     */
    public static Drawable loadDrawable(String name) {
        // Without a context from OfferTracker no asset can be read, and the result is null as for
        // a missing asset.
        Context context = OfferTracker.getContext();
        if (context == null) {
            return null;
        }
        try {
            InputStream in = context.getAssets().open("oi/" + name);
            try {
                return new BitmapDrawable(context.getResources(), in);
            } finally {
                // The stream is closed whether or not decoding succeeds.
                in.close();
            }
        } catch (Exception e) {
            ErrorLog.logWarning("failed to load image %s: %s", name, e);
            return null;
        }
    }

    /**
     * Later getDrawable calls load fresh copies.
     */
    public static synchronized void clearCache() {
        cache.clear();
    }

    /**
     * Tab labels in white on one line, readable on the dark tab backgrounds.
     */
    public static void applyTabTheme(TabActivity activity) {
        TabWidget tabs = activity.getTabWidget();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Only tabs whose indicator has the platform title view are changed; other indicators
            // are left as they are.
            View title = tabs.getChildAt(i).findViewById(android.R.id.title);
            if (title instanceof TextView) {
                ((TextView) title).setTextColor(Color.WHITE);
                ((TextView) title).setSingleLine(true);
            }
        }
    }

    /**
     * Drops the images shown by the activity's views, so that they can be freed with it.
     */
    public static void releaseResources(Activity activity) {
        if (activity.getWindow() != null) {
            releaseImages(activity.getWindow().getDecorView());
        }
    }

    private static void releaseImages(View view) {
        // A view that is both an ImageView and a ViewGroup loses its drawable and still has its
        // children walked.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                releaseImages(group.getChildAt(i));
            }
        }
    }

    public static void setVisibility(View view, int visibility) {
        // A null view is ignored, so callers can pass an optional one.
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static void showAlert(Activity activity, int iconRes, String title, String message) {
        // The OK button has no listener; it only dismisses the dialog.
        new AlertDialog.Builder(activity).setIcon(iconRes).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
