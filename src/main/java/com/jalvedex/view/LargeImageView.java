package com.jalvedex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view for a full-size picture. The hosting screen sizes it to the picture's aspect ratio,
 * and the picture is scaled to fit inside it.
 */
public class LargeImageView extends ImageView {
	public LargeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// FIT_CENTER keeps the aspect ratio and centres the picture, so a frame of another shape
		// leaves margins instead of cropping.
		setScaleType(ScaleType.FIT_CENTER);
	}
}
