/*
 * A floating dialog built as a FrameLayout and added straight to the WindowManager as a
 * system-alert window, with no Activity dialog involved. The constructor inflates the
 * custom_dialog layout, looks up its parts by resource name and routes all three buttons to this
 * view's own onClick, which hides the overlay and then calls the stored per-button listener.
 * Setters fill the title, message, custom view, list and buttons. show() then works out which
 * sections are visible from what was filled in, removes any earlier attachment and adds the view
 * again. The nested Builder collects the same settings and applies them to a new instance in
 * create().
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

/**
 * Acts both as the window's root view and as the click listener for its own buttons.
 */
public class PPYOverlayCustomDialog extends FrameLayout implements View.OnClickListener {
	/**
	 * Receives the dialog plus a DialogInterface button constant, or, for list item clicks from
	 * initListView, the item position.
	 */
	public interface OnClickListener {
		public void onClick(PPYOverlayCustomDialog dialog, int which);
	}
	/**
	 * Copied into the window params on every getWindowManagerLayoutParams call, so changing it
	 * affects the next show or relayout.
	 */
	protected float alpha = 0.95f;
	protected int gravity = Gravity.CENTER;
	/**
	 * Read only by onKeyDown; when false, the back key no longer hides the dialog or calls the
	 * negative listener.
	 */
	boolean cancelable = true;
	int iconID;
	Drawable iconDrawable;
	/**
	 * Window manager the view is added to; show(Context) can swap it, and hide() removes the view
	 * from whichever one is current at that moment.
	 */
	protected WindowManager wm;
	protected View childView;
	RelativeLayout titleContent;
	ImageView iconView;
	DynamicTextView titleView;
	LinearLayout content;
	DynamicTextView messageView;
	ScrollView scrollView;
	FrameLayout customContent;
	View customView;
	LinearLayout buttonContent;
	Button positiveButton, neutralButton, negativeButton;

	/**
	 * Stays null until initListView runs; updateVisibility counts a non-null list as content that
	 * keeps the content area visible.
	 */
	ListView listView;

	/**
	 * Set through setButton and called from onClick after the dialog has been hidden; a null
	 * listener means the button only hides the dialog.
	 */
	OnClickListener positiveListener;
	OnClickListener neutralListener;
	OnClickListener negativeListener;

	/**
	 * Inflates with a null parent and then attaches with explicit wrap-content params, so the
	 * 15-unit margins from ViewUtils.rp surround the dialog body inside this frame.
	 */
	public PPYOverlayCustomDialog(Context context) {
		super(context);
		this.wm = ViewUtils.getWindowManager(context);
		LayoutInflater inflater = getLayoutInflater();
		childView = inflater.inflate(RR.layoutID("custom_dialog"), null);
		FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		rlp.leftMargin = ViewUtils.rp(15);
		rlp.rightMargin = ViewUtils.rp(15);
		rlp.topMargin = ViewUtils.rp(15);
		rlp.bottomMargin = ViewUtils.rp(15);
		addView(childView, rlp);

		titleContent = (RelativeLayout) findViewByName("dialog_title_content");
		iconView = (ImageView) findViewByName("dialog_icon");
		titleView = (DynamicTextView) findViewByName("dialog_title");
		content = (LinearLayout) findViewByName("dialog_content");

		messageView = (DynamicTextView) findViewByName("dialog_message");
		scrollView = (ScrollView) findViewByName("dialog_scroll");
		scrollView.setFocusable(false);

		customContent = (FrameLayout) findViewByName("dialog_custom_content");

		buttonContent = (LinearLayout) findViewByName("dialog_button_content");
		positiveButton = (Button) findViewByName("dialog_button_positive");
		neutralButton = (Button) findViewByName("dialog_button_neutral");
		negativeButton = (Button) findViewByName("dialog_button_negative");

		// The three buttons share one listener; onClick tells them apart by comparing the view
		// reference.
		positiveButton.setOnClickListener(this);
		neutralButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);
	}

	/**
	 * Resolves the name to an id through RR and searches this view's tree; a miss is only logged
	 * and null is returned, and the cast to T happens at the caller's assignment.
	 */
	private <T> T findViewByName(String id) {
		View ret = findViewById(RR.id(id));
		if (ret == null) {
			LogUtils.w("can't find view with id %s", id);
		}
		return (T)ret;
	}

	/**
	 * Keeps the current window manager.
	 */
	public void show() {
		show(null);
	}

	/**
	 * Order matters: visibility of sections is recomputed first, the view is hidden so it does not
	 * appear before onAttachedToWindow applies the preferred visibility, and an existing
	 * attachment is removed because addView on a view that already has a parent throws. Errors are
	 * logged, not rethrown.
	 */
	public void show(Context context) {
		updateVisibility();
		setVisibility(View.GONE);
		try {
			if (getParent() != null) {
				wm.removeView(this);
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed to removeView in show");
		}
		// A non-null context moves the dialog to that context's window manager before it is added
		// again.
		if (context != null) {
			wm = ViewUtils.getWindowManager(context);
		}
		try {
			if (wm != null) {
				WindowManager.LayoutParams lp = getWindowManagerLayoutParams();
				// Set here rather than in getWindowManagerLayoutParams, so only the params passed
				// to addView carry this type.
				lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
				wm.addView(this, lp);
			} else {
				LogUtils.w("wm is null");
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to showInContext");
		}
	}

    /**
     * Goes GONE first; the view is removed only when it is attached, and failures are logged only
     * when LogUtils.DW is set.
     */
    public void hide() {
        try {
            setVisibility(View.GONE);
            if (wm != null && this.getParent() != null) {
                wm.removeView(this);
            }
        } catch (Exception e) {
            if (LogUtils.DW) {
                LogUtils.dw(e, "Failed to hide overlay");
            }
        }
    }

	/**
	 * Disables all three buttons; hideLoading enables them again, and neither one changes
	 * isLoading.
	 */
	public void showLoading() {
		positiveButton.setEnabled(false);
		neutralButton.setEnabled(false);
		negativeButton.setEnabled(false);
	}

	public void hideLoading() {
		positiveButton.setEnabled(true);
		neutralButton.setEnabled(true);
		negativeButton.setEnabled(true);
	}

	/**
	 * Always returns false, so in onKeyDown the back-key branch is decided by cancelable alone.
	 */
	public boolean isLoading() {
		return false;
	}
	
	/**
	 * The visibility change is posted rather than applied at once, so it runs after attachment
	 * completes. The runnable checks getParent again because hide() may have removed the view
	 * before it runs. The result comes from getPreferredVisibility, so the dialog stays GONE when
	 * no activity is active.
	 */
	@Override
	protected void onAttachedToWindow() {
		try {
			if (childView != null && wm != null && getParent() != null) {
				ViewUtils.post(new Runnable() {
					@Override
					public void run() {
						if (getParent() != null) {
							setVisibility(getPreferredVisibility());
							// Build.VERSION.SDK is a string, parsed here so it can be compared
							// with 14.
							int sdk = Integer.valueOf(Build.VERSION.SDK);
							if (sdk < 14) {
								// older platforms need the layout re-applied after attaching
								wm.updateViewLayout(PPYOverlayCustomDialog.this, getWindowManagerLayoutParams());
							}
						}

					}
				});
			}
			// The super call sits inside the same try, so a failure in it is logged only when
			// LogUtils.DW is set.
			super.onAttachedToWindow();
		} catch (Exception e) {
			if (LogUtils.DW) {
				LogUtils.dw(e, "Failed to onAttachedToWindow");			
			}
		}
	}

	public ListView getListView() {
		return listView;
	}

	/**
	 * Any constant other than the three DialogInterface button values gives null, which makes both
	 * setButton variants do nothing.
	 */
	public Button getButton(int whichButton) {
		Button button = null;
		switch(whichButton) {
		case DialogInterface.BUTTON_POSITIVE:
			button = positiveButton;
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			button = negativeButton;
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			button = neutralButton;
			break;
		}
		return button;
	}

	public DynamicTextView getTitleView() {
		return titleView;
	}

	public DynamicTextView getMessageView() {
		return messageView;
	}

	public void setTitle(int id) {
		titleView.setText(id);
	}

	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public void setMessage(int id) {
		getMessageView().setText(id);
	}

	public void setMessage(CharSequence message) {
		getMessageView().setText(message);
	}

	/**
	 * Passing null clears the custom area, and updateVisibility then falls back to the message and
	 * list content.
	 */
	public void setView(View view) {
		customView = view;
		customContent.removeAllViews();
		if (customView != null) {
			customContent.addView(customView);
		}
	}

	public void setPositiveButton(CharSequence text, OnClickListener listener) {
		setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
	}

	public void setNegativeButton(CharSequence text, OnClickListener listener) {
		setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
	}

	public void setNeutralButton(CharSequence text, OnClickListener listener) {
		setButton(DialogInterface.BUTTON_NEUTRAL, text, listener);
	}
	
	public void setPositiveButton(CharSequence text, Drawable d, OnClickListener listener) {
		setButton(DialogInterface.BUTTON_POSITIVE, text, d, listener);
	}

	public void setNegativeButton(CharSequence text, Drawable d, OnClickListener listener) {
		setButton(DialogInterface.BUTTON_NEGATIVE, text, d, listener);
	}

	public void setNeutralButton(CharSequence text, Drawable d, OnClickListener listener) {
		setButton(DialogInterface.BUTTON_NEUTRAL, text, d, listener);
	}
	
	/**
	 * The text is applied even when the listener is null; non-empty text is what makes the button
	 * visible at the next show.
	 */
	public void setButton(int whichButton, CharSequence text, OnClickListener listener) {
		Button button = getButton(whichButton);
		if (button != null) {
			button.setText(text);
			switch(whichButton) {
			case DialogInterface.BUTTON_POSITIVE:
				positiveListener = listener;
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				negativeListener = listener;
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				neutralListener = listener;
				break;
			}
		}
	}

	/**
	 * Same as the public variant but also replaces the button's background with d.
	 */
	private void setButton(int whichButton, CharSequence text, Drawable d, OnClickListener listener) {
		Button button = getButton(whichButton);
		if (button != null) {
			button.setText(text);
			switch(whichButton) {
			case DialogInterface.BUTTON_POSITIVE: {
				positiveListener = listener;
				positiveButton.setBackgroundDrawable(d);
			}
			break;
			case DialogInterface.BUTTON_NEGATIVE: {
				negativeButton.setBackgroundDrawable(d);
				negativeListener = listener;
			}
			break;
			case DialogInterface.BUTTON_NEUTRAL: {
				neutralListener = listener;
				neutralButton.setBackgroundDrawable(d);
			}
			break;
			}
		}
	}
	
	public void setIcon(int resId) {
		iconView.setImageResource(resId);
		iconID = resId;
	}

	public void setIcon(Drawable icon) {
		iconView.setImageDrawable(icon);
		iconDrawable = icon;
	}

	public void setTitleBgRes(int resid) {
		titleContent.setBackgroundResource(resid);
	}
	
	public void setTitleColor(int color) {
		titleView.setTextColor(color);
	}
	
	public boolean isCancelable() {
		return cancelable;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	protected LayoutInflater getLayoutInflater() {
		return LayoutInflater.from(getContext());
	}

	/**
	 * A non-null item-selected listener wins, and the item click listener is then not installed.
	 * On an item click the dialog hides first and then reports the position as which. The list
	 * replaces every child of the content container.
	 */
	protected void initListView(ListAdapter adapter, final OnClickListener onClickListener, final AdapterView.OnItemSelectedListener onItemSelectedListener) {
		listView = (ListView) getLayoutInflater().inflate(RR.layoutID("list_dialog"), null);
		listView.setAdapter(adapter);
		if (onItemSelectedListener != null) {
			listView.setOnItemSelectedListener(onItemSelectedListener);
		} else if (onClickListener != null) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					dismiss();
					onClickListener.onClick(PPYOverlayCustomDialog.this, position);
				}				
			});
		}
		content.removeAllViews();
		content.addView(listView);
	}

	private void dismiss() {
		hide();
	}

	/**
	 * A custom view takes precedence and hides the content area. Otherwise content shows when
	 * there is message text or a list. The button row hides only when all three texts are empty;
	 * otherwise each button shows only if it has text. Example: only the positive text "OK" set,
	 * so the row and the positive button are visible and the other two are GONE.
	 */
	protected void updateVisibility() {
		if (customView != null) {
			customContent.setVisibility(View.VISIBLE);
			content.setVisibility(View.GONE);
		} else {
			customContent.setVisibility(View.GONE);
			if (LangUtils.isEmpty(messageView.getText()) && listView == null) {
				content.setVisibility(View.GONE);
			} else {
				content.setVisibility(View.VISIBLE);
			}
		}

		if (LangUtils.isEmpty(positiveButton.getText()) && LangUtils.isEmpty(neutralButton.getText()) && LangUtils.isEmpty(negativeButton.getText())) {
			buttonContent.setVisibility(View.GONE);
		} else {
			buttonContent.setVisibility(View.VISIBLE);
			positiveButton.setVisibility(LangUtils.isEmpty(positiveButton.getText()) ? GONE : VISIBLE);
			negativeButton.setVisibility(LangUtils.isEmpty(negativeButton.getText()) ? GONE : VISIBLE);
			neutralButton.setVisibility(LangUtils.isEmpty(neutralButton.getText()) ? GONE : VISIBLE);
		}
	}

	/**
	 * Hides before calling the listener, so the listener runs with the overlay already detached.
	 */
	@Override
	public void onClick(View v) {
		dismiss();
		if (v == positiveButton) {
			if (positiveListener != null) {
				positiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
			}
		} else if (v == negativeButton) {
			if (negativeListener != null) {
				negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
			}
		} else if (v == neutralButton) {
			if (neutralListener != null) {
				neutralListener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
			}
		}
	}

	/**
	 * When the normal dispatch does not consume the event, event.dispatch(this) hands it to this
	 * view's KeyEvent.Callback methods, so onKeyDown below still runs.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event) ? true : event.dispatch(this);
	}

	/**
	 * Back key on a cancelable dialog calls the negative listener and then hides; note this order
	 * is the reverse of onClick. On a non-cancelable dialog, back hides it and opens the
	 * connect-exit overlay only when the title equals the base_stilllogin string; otherwise it
	 * goes to the superclass. Other keys always go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			if (isLoading() || !cancelable) {
				if (getTitleView().getText().equals(Papaya.getApplicationContext().getString(RR.stringID("base_stilllogin")))) {
					hide();
					PPYActivityManager.showOverlayDialog(PPYActivityManager.DIALOG_TYPE_CONNECT_EXIT);
					return true;
				}
				return super.onKeyDown(keyCode, event);
			} else {
				if (negativeListener != null) {
					negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
				}
				hide();
				return true;
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Used after attaching, so a dialog shown while no activity is active stays attached but
	 * invisible.
	 */
	protected int getPreferredVisibility() {
		return PPYActivityManager.getActiveActivity() != null ? View.VISIBLE : View.GONE;
	}

    /**
     * Builds fresh params on every call: wrap-content size, the current gravity and alpha, the
     * platform dialog animation, a translucent pixel format and a dim amount of 0.7.
     */
    private WindowManager.LayoutParams getWindowManagerLayoutParams() {
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        lp.gravity = gravity;
        lp.windowAnimations = android.R.style.Animation_Dialog;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        lp.dimAmount = 0.7f;
        lp.alpha = alpha;
		return lp;
    }

	/**
	 * Stores settings only; nothing touches a view until create() builds a new dialog from them.
	 */
	public static class Builder {
		CharSequence title;
		CharSequence message;
		int iconID;
		Drawable iconDrawable;
		CharSequence positiveButtonText;
		CharSequence neutralButtonText;
		CharSequence negativeButtonText;
		CharSequence[] items;
		ListAdapter listAdapter;

		OnClickListener onClickListener;
		OnClickListener positiveButtonListener;
		OnClickListener neutralButtonListener;
		OnClickListener negativeButtonListener;

		AdapterView.OnItemSelectedListener onItemSelectedListener;
		
		View.OnKeyListener onKeyListener;
		View customView;
		boolean cancelable = true;
		Context ctx;

		/**
		 * The title starts as PapayaConfig.APP_LABEL, so a dialog built without setTitle still
		 * shows that label.
		 */
		public Builder(Context context) {
			this.title = PapayaConfig.APP_LABEL;
			ctx = context;
		}

		/**
		 * Resource ids are resolved at once through the builder's context, not when create() runs.
		 */
		public Builder setTitle(int titleId) {
			title = ctx.getText(titleId);
			return this;
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(int messageId) {
			message = ctx.getText(messageId);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setIcon(int iconId) {
			iconID = iconId;
			return this;
		}

		public Builder setIcon(Drawable icon) {
			iconDrawable = icon;
			return this;
		}

		public Builder setPositiveButton(int textId, PPYOverlayCustomDialog.OnClickListener listener) {
			positiveButtonText = ctx.getText(textId);
			positiveButtonListener = listener;
			return this;
		}

		public Builder setPositiveButton(CharSequence text, PPYOverlayCustomDialog.OnClickListener listener) {
			positiveButtonText = text;
			positiveButtonListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, PPYOverlayCustomDialog.OnClickListener listener) {
			negativeButtonText = ctx.getText(textId);
			negativeButtonListener = listener;
			return this;
		}

		public Builder setNegativeButton(CharSequence text, PPYOverlayCustomDialog.OnClickListener listener) {
			negativeButtonText = text;
			negativeButtonListener = listener;
			return this;
		}

		public Builder setNeutralButton(int textId, PPYOverlayCustomDialog.OnClickListener listener) {
			neutralButtonText = ctx.getText(textId);
			neutralButtonListener = listener;
			return this;
		}

		public Builder setNeutralButton(CharSequence text, PPYOverlayCustomDialog.OnClickListener listener) {
			neutralButtonText = text;
			neutralButtonListener = listener;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setOnKeyListener(View.OnKeyListener onKeyListener) {
			this.onKeyListener = onKeyListener;
			return this;
		}

		/**
		 * Items and an adapter share onClickListener; in create() an adapter set with setAdapter
		 * takes precedence over these items.
		 */
		public Builder setItems(int itemsId, OnClickListener listener) {
			items = ctx.getResources().getTextArray(itemsId);
			onClickListener = listener;
			return this;
		}

		public Builder setItems(CharSequence[] items, OnClickListener listener) {
			this.items = items;
			this.onClickListener = listener;
			return this;
		}

		public Builder setAdapter(ListAdapter adapter, OnClickListener listener) {
			this.listAdapter = adapter;
			this.onClickListener = listener;
			return this;
		}

		public Builder setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
			this.onItemSelectedListener = listener;
			return this;
		}
		
		public Builder setView(View view) {
			this.customView = view;
			return this;
		}

		/**
		 * Applies the settings in a fixed order, and setView is called even with a null view,
		 * which clears the custom area. The key listener is attached only when one was given. A
		 * list is built only when there is an adapter or items.
		 */
		public PPYOverlayCustomDialog create() {
			PPYOverlayCustomDialog d = new PPYOverlayCustomDialog(ctx);
			d.titleView.setText(this.title);
			if (iconID != 0) {
				d.setIcon(iconID);
			}
			// Applied after the resource icon, so when both are set the drawable is what the icon
			// view shows.
			if (iconDrawable != null) {
				d.setIcon(iconDrawable);
			}
			d.setView(customView);
			d.setMessage(this.message);
			if( positiveButtonText !="")
			d.setButton(DialogInterface.BUTTON_POSITIVE, this.positiveButtonText, positiveButtonListener);
			else
				d.positiveButton.setVisibility(View.GONE);
			if( negativeButtonText!="")
			d.setButton(DialogInterface.BUTTON_NEGATIVE, this.negativeButtonText, negativeButtonListener);
			else
				d.negativeButton.setVisibility(View.GONE);
			if( neutralButtonText !="")
			d.setButton(DialogInterface.BUTTON_NEUTRAL, this.neutralButtonText, neutralButtonListener);
			else
				d.neutralButton.setVisibility(View.GONE);
			d.setCancelable(cancelable);
			if (onKeyListener != null) {
				d.setOnKeyListener(onKeyListener);
			}
			// Items become an ArrayAdapter using the platform select_dialog_item row and its text1
			// field.
			if (listAdapter == null && items != null) {
				listAdapter = new ArrayAdapter<CharSequence>(ctx, android.R.layout.select_dialog_item, android.R.id.text1, items);
			}
			if (listAdapter != null) {
				d.initListView(listAdapter, onClickListener, onItemSelectedListener);
			}
			return d;
		}

		/**
		 * Creates and shows the dialog in one step, returning it so the caller can hide it later.
		 */
		public PPYOverlayCustomDialog show() {
			PPYOverlayCustomDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
