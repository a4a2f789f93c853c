package com.jalvedex.view;

import android.content.Context;

import com.jalvedex.base.RR;

/**
 * Lazy image view for a user's avatar: it shows the default avatar until the picture has loaded.
 */
public class UserImageView extends LazyImageView {
	public UserImageView(Context context) {
		super(context);
		// Set in the constructor so the default shows before any picture is requested.
		setDefaultDrawable(context.getResources().getDrawable(RR.drawableID("avatar_default")));
	}
}
