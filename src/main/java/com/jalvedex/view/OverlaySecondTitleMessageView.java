/*
 * Builds a two-part banner panel on a transparent background: a top strip 38 units high with a
 * logo and a bold title side by side, and below it a strip with a caller-supplied icon and a
 * centered line of text. The title is set once from the constructor argument. OverlayMessage
 * writes the body through getTextView, including the second text it swaps in for a two-stage
 * message.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.base.RR;
import com.jalvedex.utils.ViewUtils;

public class OverlaySecondTitleMessageView<IV extends ImageView> extends LinearLayout {
	private TextView titleView;
	private IV imageView;
	private TextView textView;
	/**
	 * These ids exist so the title can be placed RIGHT_OF the logo inside the inner
	 * RelativeLayout; they only need to differ among that layout's children.
	 */
	private static final int ID_TITLE = 1;
	private static final int ID_LOGO = 2;	
	private ImageView logoImage;

	public OverlaySecondTitleMessageView(Context context, IV imageView, String title) {
		super(context);
		this.imageView = imageView;
		// Both the panel and its bottom strip keep a minimum width of 200 units, so short messages
		// do not shrink the banner.
		setMinimumWidth(ViewUtils.rp(200));
		setBackgroundColor(0x00000000);
		setOrientation(LinearLayout.VERTICAL);
		
		////////top/////////////////////////////////////////////
		RelativeLayout r_in = new RelativeLayout(context);
		LinearLayout l_top = new LinearLayout(context);
		l_top.setOrientation(LinearLayout.HORIZONTAL);
		l_top.setBackgroundResource(RR.drawableID("toast_s_top"));
		l_top.setGravity(Gravity.CENTER);
		logoImage = new ImageView(context);
		logoImage.setImageResource(RR.drawableID("banner_logo"));
		logoImage.setId(ID_LOGO);
		RelativeLayout.LayoutParams lp_r = new RelativeLayout.LayoutParams(
				ViewUtils.rp(26), ViewUtils.rp(29));
		lp_r.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp_r.addRule(RelativeLayout.CENTER_VERTICAL);
		r_in.addView(logoImage, lp_r);
		titleView = new TextView(context);
		titleView.setId(ID_TITLE);
		titleView.setText(title);
		titleView.setTextColor(0xffffffff);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setTextSize(15);
		// A shadow with radius 10, offset -11 horizontally and 5 vertically, in opaque brown, is
		// drawn behind the white title.
		titleView.setShadowLayer(10, -11, 5, 0xff712b02);
		titleView.setGravity(Gravity.CENTER);
		titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		lp_r = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp_r.addRule(RelativeLayout.CENTER_VERTICAL);
		lp_r.addRule(RelativeLayout.RIGHT_OF, ID_LOGO);
		lp_r.leftMargin = ViewUtils.rp(2);
		r_in.addView(titleView, lp_r);
		LinearLayout.LayoutParams lp_l = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewUtils.rp(38));
		lp_l.gravity = Gravity.CENTER;
		l_top.addView(r_in, lp_l);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.rp(38));
		addView(l_top, lp);
		////////bottom///////////////////////////////////////////////////
		LinearLayout l_bottom = new LinearLayout(context);
		l_bottom.setBackgroundResource(RR.drawableID("toast_s_bottom"));
		l_bottom.setMinimumWidth(ViewUtils.rp(200));
		LinearLayout.LayoutParams lp_bottom = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp_bottom.gravity = Gravity.CENTER;
		addView(l_bottom, lp_bottom);
		
		
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				ViewUtils.rp(context, 24), ViewUtils.rp(context, 24));
		lp2.gravity = Gravity.CENTER_VERTICAL;
		lp2.leftMargin = ViewUtils.rp(5);
		lp2.rightMargin = ViewUtils.rp(5);
		l_bottom.addView(imageView, lp2);

		textView = new TextView(context);
		textView.setTextColor(0xff6d2800);
		textView.setTextSize(15);		
		textView.setGravity(Gravity.CENTER);
		textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		// The text fills the remaining width and is centered within it, so short messages sit in
		// the middle of the strip.
		LinearLayout.LayoutParams lp_t = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp_t.gravity = Gravity.CENTER;
		lp_t.leftMargin = ViewUtils.rp(5);
		lp_t.rightMargin = ViewUtils.rp(5);
		l_bottom.addView(textView, lp_t);
		
		LinearLayout.LayoutParams lp_bt = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public TextView getTitleView() {
		return titleView;
	}

	public IV getImageView() {
		return imageView;
	}

	public TextView getTextView() {
		return textView;
	}
}
