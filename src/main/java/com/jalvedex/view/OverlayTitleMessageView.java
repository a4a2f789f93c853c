/*
 * Builds a vertical panel on a transparent background: a full-width title strip with its own
 * background, and beneath it a centered body row holding a caller-supplied icon, bold black text
 * and a small accessory image. OverlayMessage sets the title, icon and text through the getters,
 * and shows the accessory only when there is a click target.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.base.RR;
import com.jalvedex.utils.ViewUtils;

public class OverlayTitleMessageView<IV extends ImageView> extends
		LinearLayout {
	private TextView titleView;
	private IV imageView;
	private ImageView accessoryView;
	private TextView textView;

	public OverlayTitleMessageView(Context context, IV imageView) {
		super(context);
		this.imageView = imageView;
		setBackgroundColor(0x00000000);
		setOrientation(LinearLayout.VERTICAL);
		titleView = new TextView(context);
		titleView.setBackgroundResource(RR.drawableID("message_title_bg"));
		titleView.setTextColor(0xff000000);
		titleView.setTextSize(12);
		titleView.setGravity(Gravity.CENTER);
		titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		// Padding of 20 units above and 3 below pushes the title text toward the bottom of its
		// background; the minimum width of 200 sets the panel's narrowest size.
		titleView.setPadding(0, ViewUtils.rp(20), 0, ViewUtils.rp(3));
		titleView.setMinimumWidth(ViewUtils.rp(200));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(titleView, lp);

		LinearLayout ll = new LinearLayout(context);
		ll.setBackgroundResource(RR.drawableID("message_body_bg"));
		// Only the vertical padding is replaced (0 top, 18 bottom); the left and right padding
		// that the body background supplies are kept.
		ll.setPadding(ll.getPaddingLeft(), ViewUtils.rp(0), ll.getPaddingRight(), ViewUtils.rp(18));
		ll.setMinimumWidth(ViewUtils.rp(200));
		
		// The body wraps its content and is centered under the full-width title, so it can be
		// narrower than the title strip.
		lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		addView(ll, lp);

		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				ViewUtils.rp(context, 24), ViewUtils.rp(context, 24));
		lp2.gravity = Gravity.CENTER_VERTICAL;
		lp2.leftMargin = ViewUtils.rp(5);
		lp2.rightMargin = ViewUtils.rp(5);
		ll.addView(imageView, lp2);

		textView = new TextView(context);
		textView.setTextColor(0xff000000);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.rightMargin = ViewUtils.rp(5);
		ll.addView(textView, lp);

		accessoryView = new ImageView(context);
		accessoryView.setImageResource(RR.drawableID("chat_icon_fold"));
		lp = new LinearLayout.LayoutParams(ViewUtils.rp(context, 11),
				ViewUtils.rp(context, 20));
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.leftMargin = ViewUtils.rp(5);
		lp.rightMargin = ViewUtils.rp(5);
		ll.addView(accessoryView, lp);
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

	public ImageView getAccessoryView() {
		return accessoryView;
	}
}
