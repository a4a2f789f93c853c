package com.jalvedex.oi;

import android.content.Context;

import com.jalvedex.view.LazyImageView;

/**
 * The offer screens' image view: a LazyImageView, which loads setImageUrl's image off the main
 * thread.
 */
public class RemoteImageView extends LazyImageView {
    /**
     * There is only the Context constructor, so the view can be built in code but not inflated
     * from layout XML.
     */
    public RemoteImageView(Context context) {
        super(context);
    }
}
