/*
 * Shows a transient toast-style panel above the app by adding itself to the WindowManager as a
 * toast window, slides or fades its single child in when attached, and removes itself after a
 * timeout or on tap. The static show*Message helpers build one of three child views, copy timeout,
 * gravity and alpha onto a new instance, wire an optional click action, and call show(). show()
 * schedules a HideTask in the shared hideTask field. For a two-stage message that task swaps in
 * the second text, switches to fade mode and shows again before the final hide.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.base.RR;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.CancelableTask;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

/**
 * Message box shows in front of the screen. The style is fixed.
 *
 */
public class OverlayMessage extends FrameLayout implements View.OnClickListener {
	/**
	 * Milliseconds before auto-hide when no other timeout is set; 5000 keeps the panel up for five
	 * seconds.
	 */
	public static final int DEFAULT_TIMEOUT = 5000;
	/**
	 * Private sentinel stored in gravity to mean fade mode: show() places the window at
	 * Gravity.TOP, and onAttachedToWindow picks the fade_in animation instead of a slide. Within
	 * this class only HideTask sets it.
	 */
	private static final int FADE_GRAVITY = 123;
	/**
	 * Zero or a negative value disables the automatic hide in show().
	 */
	protected int hideTimeout = DEFAULT_TIMEOUT;
	protected int gravity = Gravity.TOP;
	/**
	 * Window alpha from 0 to 1; the factory methods derive it from a percentage.
	 */
	protected float alpha = 0.95F;
	/**
	 * Taken from the constructor's context and replaced when show(Context) gets a non-null
	 * context; hide() removes the view through whichever instance is current.
	 */
	protected WindowManager wm;
	protected View childView;
	/**
	 * The listener callers register through setOnClickListener; the view's real click listener
	 * stays this object, which hides first and then forwards.
	 */
	protected View.OnClickListener onClickListener;
	/**
	 * The pending auto-hide, cancelled before every reschedule and in hide(), so at most one timer
	 * from this instance is live.
	 */
	protected HideTask hideTask;
	private String iconUri;
	private String textSecond;
	/**
	 * True for a two-stage message; HideTask clears it on the first timeout so that the second
	 * timeout hides for good.
	 */
	private boolean isContinue = false;

	public OverlayMessage(Context context, View childView, boolean isContinue) {
		super(context);
		wm = ViewUtils.getWindowManager(context);
		this.isContinue = isContinue;
		this.childView = childView;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(childView, lp);
		// super is required here: the overridden setOnClickListener only stores a listener, so
		// calling it would leave the view without a click handler and taps would never reach
		// onClick.
		super.setOnClickListener(this);
	}
	
	public void setTextSecond(String textSecond) {
		this.textSecond = textSecond;
	}
	
	public void setIconUri(String iconUri) {
		this.iconUri = iconUri;
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		this.onClickListener = l;
	}

	public int getGravity() {
		return gravity;
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	public int getHideTimeout() {
		return hideTimeout;
	}

	public void setHideTimeout(int hideTimeout) {
		this.hideTimeout = hideTimeout;
	}

	public void show() {
		show(null);
	}

	/**
	 * context may be null, in which case the WindowManager from construction is reused.
	 */
	public void show(Context context) {
		try {
			// Removing first lets show() be called while already visible: the view is re-added
			// with fresh params instead of a duplicate addView failing.
			if (getParent() != null) {
				wm.removeView(this);
			}
		} catch (Exception ex) {
			if (LogUtils.DW) {
				LogUtils.dw(ex, "Failed to removeView in show");
			}
		}
		if (context != null) {
			wm = ViewUtils.getWindowManager(context);
		}
		try {
			if (wm != null) {
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				// A fractional margin of 0.08 of the display along the vertical axis keeps the
				// panel off the edge its gravity points to.
				lp.verticalMargin = .08f;
				if (gravity == FADE_GRAVITY) {
					lp.gravity = Gravity.TOP;
				} else {
					lp.gravity = gravity;
				}
				lp.windowAnimations = android.R.style.Animation_Toast;
				lp.format = PixelFormat.TRANSLUCENT;
				// Not focusable and not touch-modal: keys and touches outside the panel still
				// reach the window below, while the panel still gets its own taps.
				lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
				lp.alpha = alpha;
				lp.type = WindowManager.LayoutParams.TYPE_TOAST;
				wm.addView(this, lp);
			} else {
				LogUtils.w("wm is null");
			}
		} catch (Exception ex) {
			LogUtils.w(ex, "Failed to showInContext in overlay");
		}
		// This runs even when addView failed above; the later hide() then finds no parent and only
		// cancels the timer.
		CancelableTask.cancelTask(hideTask);
		if (hideTimeout > 0) {
			hideTask = new HideTask();
			ViewUtils.postDelayed(hideTask, hideTimeout);
		}
	}

	/**
	 * Can be called when not shown: getParent() is null then, and only the timer is cancelled.
	 */
	public void hide() {
		CancelableTask.cancelTask(hideTask);
		try {
			if (wm != null && getParent() != null) {
				wm.removeView(this);
			}
		} catch (Exception ex) {
			if (LogUtils.DW) {
				LogUtils.dw(ex, "Failed to hide overlay");
			}
		}
	}

	/**
	 * Runs once the window manager attaches the view; it rebuilds the same placement params as
	 * show() and starts the entry animation of the child.
	 */
	@Override
	protected void onAttachedToWindow() {
		try {
			super.onAttachedToWindow();
			if (childView != null && wm != null) {
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				
				if (gravity == FADE_GRAVITY) {
					lp.gravity = Gravity.TOP;
				} else {
					lp.gravity = gravity;
				}
				lp.windowAnimations = android.R.style.Animation_Toast;
				
				lp.verticalMargin = .08f;
				lp.format = PixelFormat.TRANSLUCENT;
				lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
				lp.alpha = alpha;
				// Build.VERSION.SDK is a string and is parsed here; below API 14 the params are
				// reapplied with updateViewLayout, while on newer versions those passed to addView
				// stand.
				if (Integer.valueOf(Build.VERSION.SDK) < 14) {
					wm.updateViewLayout(this, lp);
				}
				// Fade mode loads the fade_in resource; otherwise ViewUtils builds a slide
				// animation for this gravity, lasting 667 ms.
				Animation anim = null;
				if (gravity == FADE_GRAVITY) {
					anim = AnimationUtils.loadAnimation(getContext(),
							RR.animID("fade_in"));
				} else {
					anim = ViewUtils.makeSlideAnimation(gravity);
					anim.setDuration(667);
				}
				// Applied as a layout animation, so the child animates in on the next layout, in
				// addition to the window's Animation_Toast transition.
				setLayoutAnimation(new LayoutAnimationController(anim));
				startLayoutAnimation();
			}
		} catch (Exception ex) {
			LogUtils.w(ex, "Failed to onAttachedToWindow");
		}
	}

	/**
	 * Any tap on the panel dismisses it, then calls the stored listener with this overlay as the
	 * source; exceptions are only logged.
	 */
	public void onClick(View v) {
		try {
			hide();
			if (onClickListener != null) {
				onClickListener.onClick(this);
			}
		} catch (Exception ex) {
			if (LogUtils.DW) {
				LogUtils.dw(ex, "Failed to onClick");
			}
		}
	}

	/**
	 * Posted by show() after hideTimeout milliseconds; it either advances a two-stage message to
	 * its second text or hides.
	 */
	private class HideTask extends CancelableTask {
		@Override
		protected void runTask() {
			// Example with timeout 5000 and a second text: at 5 s the text is replaced and the
			// panel re-shows with a fade at the top, show() posts another 5 s task, and at 10 s
			// this branch is skipped because isContinue is now false, so the panel hides.
			if (isContinue && !LangUtils.isEmpty(textSecond)) {
				isContinue = false;
				hide();
				gravity = FADE_GRAVITY;
				((OverlaySecondTitleMessageView<LazyImageView>) childView).getTextView().setText(textSecond);
				show();
			} else {
				hide();
			}
		}
	}

	/**
	 * Builds a titled panel and shows it with the given timeout, gravity and alpha percentage; it
	 * returns silently when there is no application context, and any exception is only logged.
	 */
	public static void showTitleMessage(String title, String iconUri,
			String text, final String clickUri,
			final int timeout, final int gravity, final int alpha, String textSecond) {
		try {
			final Context c = Papaya.getApplicationContext();
			if (c != null) {
				OverlayTitleMessageView<LazyImageView> v = new OverlayTitleMessageView<LazyImageView>(
						c, new LazyImageView(c));
				v.getTitleView().setText(LangUtils.isEmpty(title) ? PapayaConfigBase.APP_LABEL : title);
				v.getTitleView().setText(PapayaConfigBase.APP_LABEL);
				v.getImageView().setImageUrl(iconUri);
				v.getTextView().setText(text);
				OverlayMessage m = new OverlayMessage(c, v, true);
				m.setGravity(gravity);
				// alpha arrives as a percentage: 95 becomes 0.95f and 100 is fully opaque.
				m.alpha = (alpha+0.f) / 100.0f;
				m.hideTimeout = timeout;
				m.setIconUri(iconUri);
				// The accessory arrow is shown only when there is something to open on tap.
				if (!LangUtils.isEmpty(clickUri)) {
					v.getAccessoryView().setVisibility(View.VISIBLE);
					m.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String tab = null;
							String uri = clickUri;
							// clickUri may carry a tab before its first '|': "a|b" gives tab "a"
							// and uri "b", "x|y|z" gives tab "x" and uri "y|z", and without a '|'
							// tab stays null and the whole string is the uri.
							int index = clickUri.indexOf('|');
							if (index >= 0) {
								tab = clickUri.substring(0, index);
								uri = clickUri.substring(index + 1);
							}
							PPYActivityManager.openPRIALink(null, uri, tab, true, null);
						}
					});
				} else {
					v.getAccessoryView().setVisibility(View.GONE);
				}
				m.show();
			}
		} catch (Exception ex) {
			if (LogUtils.DW) {
				LogUtils.dw(ex, "Failed to show titleMessage");
			}
		}
	}
	
	/**
	 * Same flow as showTitleMessage, but it uses the banner view, whose title is fixed to the app
	 * label, and stores textSecond so that HideTask can swap it in after the first timeout.
	 */
	public static void showSecondTitleMessage(String title, String iconUri,
			String text, final String clickUri,
			final int timeout, final int gravity, final int alpha, String textSecond) {
		try {
			final Context c = Papaya.getApplicationContext();
			if (c != null) {
				OverlaySecondTitleMessageView<LazyImageView> v = new OverlaySecondTitleMessageView<LazyImageView>(
						c, new LazyImageView(c), PapayaConfigBase.APP_LABEL.toString());
				
				v.getImageView().setImageUrl(iconUri);
				v.getTextView().setText(text);
				OverlayMessage m = new OverlayMessage(c, v, true);
				m.setGravity(gravity);
				m.alpha = (alpha+0.f) / 100.0f;
				m.hideTimeout = timeout;
				m.setIconUri(iconUri);
				m.setTextSecond(textSecond);
				if (!LangUtils.isEmpty(clickUri)) {
					m.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String tab = null;
							String uri = clickUri;
							int index = clickUri.indexOf('|');
							if (index >= 0) {
								tab = clickUri.substring(0, index);
								uri = clickUri.substring(index + 1);
							}
							// The tab and uri split the same way as in showTitleMessage, but the
							// link opens through SocialInternalBase's web activity.
							SocialInternalBase.getInstance().showWebActivity(null, uri, tab, true);
						}
					});
				}
				m.show();
			}
		} catch (Exception ex) {
			if (LogUtils.DW) {
				LogUtils.dw(ex, "Failed to show titleMessage");
			}
		}
	}

	/**
	 * Single-stage variant: isContinue is false, so the first timeout simply hides, and a tap
	 * opens clickUri as given, with no tab parsing.
	 */
	public static void showMessage(String iconUri, String text,
			final String clickUri, final int timeout, final int gravity, final int alpha) {
		try {
			final Context c = Papaya.getApplicationContext();
			if (c != null) {
				OverlayMessageView<LazyImageView> v = new OverlayMessageView<LazyImageView>(
						c, new LazyImageView(c));
				v.getImageView().setImageUrl(iconUri);
				v.getTextView().setText(text);
				OverlayMessage m = new OverlayMessage(c, v, false);
				m.setGravity(gravity);
				m.alpha = (alpha+0.f) / 100.0f;
				m.hideTimeout = timeout;
				if (!LangUtils.isEmpty(clickUri)) {
					v.getAccessoryView().setVisibility(View.VISIBLE);
					m.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SocialInternalBase.getInstance()
									.showURL(c, clickUri);
						}
					});
				} else {
					v.getAccessoryView().setVisibility(View.GONE);
				}
				m.show();
			}
		} catch (Exception ex) {
			if (LogUtils.DW) {
				LogUtils.dw(ex, "Failed to show message");
			}
		}
	}
}
