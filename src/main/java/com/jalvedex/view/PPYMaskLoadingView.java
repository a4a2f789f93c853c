/*
 * Provides a transparent, clickable overlay that holds a loading view placed according to the
 * Style and Position constants. showInView sizes the overlay to fill an AbsoluteLayout or
 * RelativeLayout parent before adding it, and hide removes it again. Because the overlay is
 * clickable, it takes touches meant for the views beneath it while it is shown.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.jalvedex.utils.ViewUtils;

public class PPYMaskLoadingView extends RelativeLayout implements ViewControl {
	/**
	 * Fill stretches the loading view to the overlay's width; Wrap sizes it to its content.
	 */
	public static final class Style {
		public static final int Fill = 0;
		public static final int Wrap = 1;
	}
	public static final class Position {
		public static final int Center = 0;
		public static final int Top = 1;
		public static final int Bottom = 2;
	}

	private LoadingView _loadingView;
	private int _position;
	private int _style;

	public PPYMaskLoadingView(Context context) {
		this(context, Style.Wrap, Position.Bottom);
	}

	public PPYMaskLoadingView(Context context, int style, int position) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		setClickable(true);
		_position = position;
		_style = style;
		setupViews();
	}

	public LoadingView getLoadingView() {
		return _loadingView;
	}

	private void setupViews() {
		_loadingView = new LoadingView(getContext());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				_style == Style.Fill ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		if (_position == Position.Center) {
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		} else {
			// Any position other than Center or Bottom is placed at the top.
			layoutParams.addRule(_position == Position.Bottom ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		}
		// The 20-pixel bottom margin applies to every position, including Center and Top.
		layoutParams.setMargins(0, 0, 0, 20);
		addView(_loadingView, layoutParams);
	}

	public void showInView(ViewGroup parentView, boolean animated) {
		// For any other parent type the overlay keeps whatever layout params it already has.
		if (parentView instanceof AbsoluteLayout) {
			setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
		} else if (parentView instanceof RelativeLayout) {
			setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		ViewUtils.addView(parentView, this, true);
	}

	public void hide(boolean animated) {
		ViewUtils.removeFromSuperView(this);
	}

	public void setText(String text) {
		_loadingView.getTextView().setText(text);
	}
}
