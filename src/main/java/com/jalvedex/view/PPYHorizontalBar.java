/*
 * Builds a horizontally scrolling strip of tab buttons inside a relative layout, with left and
 * right arrow buttons laid over its edges. refreshWithCtx rebuilds the buttons from the "tabs"
 * array of a JSON context. Button taps go to a weakly held delegate together with the matching tab
 * object. Scroll callbacks and every layout pass recompute which arrows are visible, and the first
 * layout pass also scrolls the selected tab toward the middle. Arrow taps scroll the strip one
 * step in their direction.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvedex.base.RR;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PPYHorizontalBar extends RelativeLayout implements View.OnClickListener, HorizontalScrollView.Delegate, JsonConfigurable {
	/**
	 * Receives tab taps; the context argument is the element of "tabs" at the tapped index.
	 */
	public static interface Delegate {
		public void barButtonClicked(PPYHorizontalBar sender, int index, JSONObject context);
	}

	/**
	 * Held weakly, so the bar does not keep its delegate alive; the caller must hold its own
	 * reference or taps stop being reported.
	 */
	private WeakReference<Delegate> _delegateRef;
	private HorizontalScrollView _scrollView;
	private ImageButton _leftView;
	private ImageButton _rightView;
	private LinearLayout _scrollLayout;

	/**
	 * Bar buttons in tab order; an index into this list is the index passed to the delegate and
	 * taken by setActiveButton.
	 */
	private ArrayList<PushButton> _barButtons = new ArrayList<PushButton>(10);
	/**
	 * Set after the first layout pass, so centering on the selected tab happens once and not again
	 * on later layouts or refreshes.
	 */
	private boolean _centered = false;
	private JSONObject _ctx;
	private String _viewId;

	public PPYHorizontalBar(Context context, AbsoluteLayout.LayoutParams layoutParams) {
		super(context);
		setLayoutParams(layoutParams);
		setupViews();
	}

	public void setDelegate(Delegate delegate) {
		if (delegate == null) {
			_delegateRef = null;
		} else {
			_delegateRef = new WeakReference<Delegate>(delegate);
		}
	}

	public Delegate getDelegate() {
		return _delegateRef != null ? _delegateRef.get() : null;
	}

	public String getViewId() {
		return _viewId;
	}

	public void setViewId(String viewId) {
		_viewId = viewId;
	}

	/**
	 * Selects only the button at index and clears every other one; an index outside the list
	 * clears all of them.
	 */
	public void setActiveButton(int index) {
		for (int i = 0; i < _barButtons.size(); i++) {
			PushButton button = _barButtons.get(i);
			button.setSelected(index == i);
		}
	}

	/**
	 * Old buttons are detached and their listeners cleared first, so a tap on a removed button
	 * cannot reach onClick.
	 */
	public void refreshWithCtx(JSONObject ctx) {
		_ctx = ctx;

		int i;
		for (i = 0; i < _barButtons.size(); i++) {
			PushButton button = _barButtons.get(i);
			button.setOnClickListener(null);
			ViewUtils.removeFromSuperView(button);
		}
		_barButtons.clear();

		PushButton button;
		LinearLayout.LayoutParams layoutParams;

		JSONObject json;
		JSONArray tabCtx = WebUtils.getJsonArray(_ctx, "tabs");
		if (tabCtx != null) {
			for (i = 0; i < tabCtx.length(); i++) {
				try {
					json = tabCtx.getJSONObject(i);
					// The first tab uses the left-edge images and the last uses the right-edge
					// ones; a single tab takes the left-edge images because i == 0 is checked
					// first.
					if (i == 0) {
						button = new PushButton(getContext(), RR.drawable("hori_btn_left"), RR.drawable("hori_btn_hover_left"));
					} else if (i == tabCtx.length() - 1) {
						button = new PushButton(getContext(), RR.drawable("hori_btn_right"), RR.drawable("hori_btn_hover_right"));
					} else {
						button = new PushButton(getContext(), RR.drawable("hori_btn"), RR.drawable("hori_btn_hover"));
					}
					button.setText(WebUtils.getJsonString(json, "text"));
					button.setTextColor(Color.BLACK);
					button.setTypeface(Typeface.DEFAULT_BOLD);
					button.setGravity(Gravity.CENTER_VERTICAL);
					button.setPadding(10, 6, 10, 10);
					// Only an "active" value of 1 starts the tab selected; centerSelected later
					// scrolls to the first selected tab.
					if (WebUtils.getJsonInt(json, "active") == 1) {
						button.setSelected(true);					
					}

					layoutParams = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					// The one-pixel right margin leaves a gap between neighbouring tabs.
					layoutParams.rightMargin = 1;
					button.setLayoutParams(layoutParams);

					_scrollLayout.addView(button);
					button.setOnClickListener(this);
					_barButtons.add(button);
				} catch (Exception e) {
					LogUtils.w(e, "Failed to config with ctx");
				}
			}
		}
	}

	private void setupViews() {
		// The null check means the view tree is built only once.
		if (_scrollView == null) {
			_scrollView = new HorizontalScrollView(getContext());
			_scrollView.setDelegate(this);
			_scrollView.setHorizontalScrollBarEnabled(false);
			_scrollView.setFadingEdgeLength(10);
			_scrollView.setHorizontalFadingEdgeEnabled(true);

			_leftView = new ImageButton(getContext());
			_rightView = new ImageButton(getContext());
			_leftView.setImageDrawable(getContext().getResources().getDrawable(RR.drawable("hori_arrow_l")));
			_leftView.setBackgroundColor(Color.TRANSPARENT);
			_rightView.setImageDrawable(getContext().getResources().getDrawable(RR.drawable("hori_arrow_r")));
			_rightView.setBackgroundColor(Color.TRANSPARENT);

			_scrollLayout = new LinearLayout(getContext());
			_scrollLayout.setBackgroundColor(Color.TRANSPARENT);

			_scrollView.setLayoutParams(new LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			_scrollView.addView(_scrollLayout);

			// Each arrow is 34 by 36 and vertically centred at its edge; because the arrows are
			// added after the scroll view, they are drawn over its content.
			LayoutParams params = new LayoutParams(34, 36);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			_leftView.setLayoutParams(params);
			_leftView.setOnClickListener(this);

			params = new LayoutParams(34, 36);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			_rightView.setLayoutParams(params);
			_rightView.setOnClickListener(this);

			addView(_scrollView);
			addView(_leftView);
			addView(_rightView);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == _leftView) {
			_scrollView.arrowScroll(View.FOCUS_LEFT);
		} else if (v == _rightView) {
			_scrollView.arrowScroll(View.FOCUS_RIGHT);
		} else {
			Delegate delegate = getDelegate();
			if (delegate != null) {
				// The tapped view is looked up in _barButtons to get the index passed to the
				// delegate.
				int index = _barButtons.indexOf(v);
				JSONArray tabCtx = WebUtils.getJsonArray(_ctx, "tabs");
				JSONObject btnCtx = WebUtils.getJsonObject(tabCtx, index);
				delegate.barButtonClicked(this, index, btnCtx);
			}
		}
	}

	/**
	 * The scroll view calls this through the delegate registered in setupViews on each scroll, so
	 * the arrows follow the scroll position.
	 */
	public void scrollChanged(int l, int t, int oldl, int oldt) {
		refreshArrows();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		refreshArrows();
		if (!_centered) {
			centerSelected();
			_centered = true;
		}
	}
	
	/**
	 * Finds the first selected button and smooth-scrolls so its centre lands in the middle of the
	 * visible width, clamped at the ends of the strip. Example: width 300, scroll 0, centre at 500
	 * and last right edge at 600 give newX 350, which is then clamped to 600 - 300 = 300 so the
	 * strip does not scroll past its end.
	 */
	private void centerSelected() {
		int index = -1;
		for (int i = 0; i < _barButtons.size(); i++) {
			PushButton button = _barButtons.get(i);
			if (button.isSelected()) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			PushButton btn = _barButtons.get(index);
			float btnCenterX = btn.getLeft() + btn.getWidth() / 2.0f;
			float btnMinX = _barButtons.get(0).getLeft();
			float btnMaxX = _barButtons.get(_barButtons.size() - 1).getRight();

			float offsetX = _scrollView.getScrollX();
			float width = _scrollView.getWidth();
			
			if (btnCenterX - offsetX > width / 2.0f) {
				float newX = btnCenterX - width / 2.0f;
				if (btnMaxX- newX < width) {
					newX = btnMaxX - width;
				}
				_scrollView.smoothScrollTo((int)newX, 0);
			} else if (btnCenterX - offsetX < width / 2.0f) {
				float newX = btnCenterX - width / 2.0f;
				// A negative target, or one past the first button's left edge, is replaced by that
				// left edge, so scrolling stops at the start of the strip.
				if (newX < 0 || btnMinX - newX < 0) {
					newX = btnMinX ;
				}
				_scrollView.smoothScrollTo((int)newX, 0);
			}
		}
	}
	
	/**
	 * Hides the left arrow when the strip is scrolled fully left, and shows the right arrow only
	 * while the last button's right edge lies beyond the visible width. Example: right edge 600,
	 * scrollX 300 and width 300 give 300, which is not greater than 300, so the right arrow is
	 * hidden.
	 */
	private void refreshArrows() {
		int scrollX = _scrollView.getScrollX();
		if (scrollX == 0) {
			_leftView.setVisibility(View.GONE);
		} else {
			_leftView.setVisibility(View.VISIBLE);
		}

		if (_barButtons.size() > 0) {
			PushButton btn = _barButtons.get(_barButtons.size() - 1);
			if (btn.getRight() - scrollX > _scrollView.getWidth()) {
				_rightView.setVisibility(View.VISIBLE);
			} else {
				_rightView.setVisibility(View.GONE);
			}
		} else {
			_rightView.setVisibility(View.GONE);
		}

	}

}
