/*
 * Lays out a horizontal toast-style row on the toast_bg background: a caller-supplied icon, then
 * bold white text, then a small accessory image, each centered vertically. OverlayMessage fills
 * the icon and text through the getters and toggles the accessory's visibility.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.base.RR;
import com.jalvedex.utils.ViewUtils;

/**
 * IV lets callers pass an ImageView subclass, such as the LazyImageView used by OverlayMessage,
 * and get it back typed from getImageView without a cast.
 */
public class OverlayMessageView<IV extends ImageView> extends LinearLayout {
	private IV imageView;
	private ImageView accessoryView;
	private TextView textView;

	public OverlayMessageView(Context context, IV imageView) {
		super(context);
		this.imageView = imageView;
		setBackgroundResource(RR.drawableID("toast_bg"));
		setOrientation(LinearLayout.HORIZONTAL);
		// FIT_CENTER keeps the whole icon visible inside the fixed 24 by 24 box, whatever its
		// source size.
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewUtils.rp(context, 24), ViewUtils.rp(context, 24));
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.topMargin = ViewUtils.rp(5);
		lp.bottomMargin = ViewUtils.rp(5);
		lp.leftMargin = ViewUtils.rp(5);
		lp.rightMargin = ViewUtils.rp(5);
		addView(imageView, lp);

		textView = new TextView(context);
		textView.setTextColor(0xffffffff);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		// The text gets no left margin because the icon's right margin already separates the two.
		lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.topMargin = ViewUtils.rp(5);
		lp.bottomMargin = ViewUtils.rp(5);
		lp.rightMargin = ViewUtils.rp(5);
		addView(textView, lp);

		accessoryView = new ImageView(context);
		accessoryView.setImageResource(RR.drawableID("chat_icon_fild"));
		lp = new LinearLayout.LayoutParams(ViewUtils.rp(context, 11),
				ViewUtils.rp(context, 20));
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.topMargin = ViewUtils.rp(5);
		lp.bottomMargin = ViewUtils.rp(5);
		lp.leftMargin = ViewUtils.rp(5);
		lp.rightMargin = ViewUtils.rp(5);
		addView(accessoryView, lp);
	}

	public IV getImageView() {
		return imageView;
	}

	public TextView getTextView() {
		return textView;
	}

	public ImageView getAccessoryView() {
		return accessoryView;
	}
}
