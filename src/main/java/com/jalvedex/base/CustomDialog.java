/*
 * Provides an alert-style dialog built from a fixed layout, either configured through its own
 * setters or assembled by the nested Builder, whose create copies the collected values into a new
 * instance. The constructor inflates the layout, looks up each part by resource name and sends all
 * three buttons' clicks to the dialog itself, which dismisses and then forwards to the listener
 * stored for that button. Which areas are visible is only worked out in show, so changing content
 * after show does not update which areas are hidden.
 */
package com.jalvedex.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

public class CustomDialog extends Dialog implements DialogInterface, View.OnClickListener {
	LinearLayout titleContent;
	ImageView iconView;
	TextView titleView;
	LinearLayout content;
	TextView messageView;
	ScrollView scrollView;
	FrameLayout customContent;
	LinearLayout buttonContent;
	Button positiveButton;
	Button neutralButton;
	Button negativeButton;
	ListView listView;
	
	/**
	 * Set through setView; when non-null, updateVisibility shows only the custom area and hides
	 * the content area.
	 */
	View customView;
	
	/**
	 * Stored by setButton and called from onClick after dismiss; a null entry makes that button
	 * only dismiss the dialog.
	 */
	OnClickListener positiveListener;
	OnClickListener neutralListener;
	OnClickListener negativeListener;
	
	int iconID;
	Drawable iconDrawable;

	/**
	 * Protected, so outside code gets instances through the Builder or a subclass. Style, layout
	 * and every view are found by name through RR, and the window title feature is turned off
	 * because the layout has its own title row.
	 */
	protected CustomDialog(Context context) {
		super(context, RR.style("NewBorderDialogTheme"));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(RR.layout("alertdialog"));
		
		titleContent = (LinearLayout) findView("dialog_title_content");
		iconView = (ImageView) findView("dialog_icon");
		titleView = (TextView) findView("dialog_title");
		content = (LinearLayout) findView("dialog_content");
		messageView = (TextView) findView("dialog_message");
		scrollView = (ScrollView) findView("dialog_scroll");
		scrollView.setFocusable(false);
		customContent = (FrameLayout) findView("dialog_custom_content");
		buttonContent = (LinearLayout) findView("dialog_button_content");
		positiveButton = (Button) findView("dialog_button_positive");
		neutralButton = (Button) findView("dialog_button_neutral");
		negativeButton = (Button) findView("dialog_button_negative");
		// All three buttons share this dialog as their click listener; onClick tells them apart by
		// reference.
		positiveButton.setOnClickListener(this);
		neutralButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);
	}
	
	/**
	 * Casts to whatever type the caller assigns the result to; a missing id only logs a warning
	 * and returns null rather than throwing here.
	 */
	private <T> T findView(String id) {
		View ret = findViewById(RR.id(id));
		if (ret == null) {
			LogUtils.w("can't find view with id %s", id);
		}
		return (T) ret;
	}

	/**
	 * Null until initListView has run, which happens only when the Builder was given items or an
	 * adapter.
	 */
	public ListView getListView() {
		return listView;
	}
	
	/**
	 * Maps the AlertDialog button constants to the three buttons; any other value yields null,
	 * which setButton treats as a no-op.
	 */
	public Button getButton(int whichButton) {
		Button button = null;
		switch (whichButton) {
		case AlertDialog.BUTTON_POSITIVE:
			button = positiveButton;
			break;
		case AlertDialog.BUTTON_NEUTRAL:
			button = neutralButton;
			break;
		case AlertDialog.BUTTON_NEGATIVE:
			button = negativeButton;
			break;
		}
		return button;
	}
	
	/**
	 * Sets both the platform title and the layout's own title text; only the layout's text is
	 * drawn, because the window has no title feature.
	 */
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		titleView.setText(title);
	}
	
	public void setMessage(CharSequence message) {
		messageView.setText(message);
	}
	
	/**
	 * Replaces any earlier custom view; passing null just empties the custom area, which
	 * updateVisibility then hides.
	 */
	public void setView(View view) {
		customView = view;
		customContent.removeAllViews();
		if (customView != null) {
			customContent.addView(customView);
		}
	}
	
	/**
	 * The label later decides visibility in updateVisibility. Example: setButton(BUTTON_NEGATIVE,
	 * "", l) stores l, but the negative button is hidden on show, so l cannot fire.
	 */
	public void setButton(int whichButton, CharSequence text, OnClickListener listener) {
		Button button = getButton(whichButton);
		if (button != null) {
			button.setText(text);
			switch (whichButton) {
			case AlertDialog.BUTTON_POSITIVE:
				positiveListener = listener;
				break;
			case AlertDialog.BUTTON_NEUTRAL:
				neutralListener = listener;
				break;
			case AlertDialog.BUTTON_NEGATIVE:
				negativeListener = listener;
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
	
	/**
	 * Inflates a new list, fills it from the adapter and makes it the only child of the content
	 * area. A selection listener takes precedence: when one is given, the click listener is not
	 * attached at all. Otherwise a tap dismisses the dialog first and then reports the row
	 * position as which; tapping the third row calls onClick(dialog, 2).
	 */
	void initListView(ListAdapter adapter, OnClickListener onClickListener, AdapterView.OnItemSelectedListener onItemSelectedListener) {
		listView = (ListView) getLayoutInflater().inflate(RR.layout("list_dialog"), null);
		listView.setAdapter(adapter);
		if (onItemSelectedListener != null) {
			listView.setOnItemSelectedListener(onItemSelectedListener);
		} else {
			if (onClickListener != null) {
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						dismiss();
						onClickListener.onClick(CustomDialog.this, arg2);
					}
				});
			}
		}
		content.removeAllViews();
		content.addView(listView);
	}
	
	/**
	 * A custom view hides the content area entirely; otherwise the content area stays only if
	 * there is message text or a list. The button row is hidden when all three labels are empty;
	 * otherwise each button is shown or hidden by its own label.
	 */
	void updateVisibility() {
		if (customView != null) {
			customContent.setVisibility(View.VISIBLE);
			content.setVisibility(View.GONE);
		} else {
			customContent.setVisibility(View.GONE);
			// The text is converted to a String, so styled text such as a Spanned value passed to
			// setMessage is checked the same way.
			if (LangUtils.isEmpty(messageView.getText().toString()) && listView == null) {
				content.setVisibility(View.GONE);
			} else {
				content.setVisibility(View.VISIBLE);
			}
		}
		
		if (LangUtils.isEmpty(positiveButton.getText().toString()) && LangUtils.isEmpty(neutralButton.getText().toString()) && LangUtils.isEmpty(negativeButton.getText().toString())) {
			buttonContent.setVisibility(View.GONE);
		} else {
			buttonContent.setVisibility(View.VISIBLE);
			positiveButton.setVisibility(LangUtils.isEmpty(positiveButton.getText().toString()) ? View.GONE : View.VISIBLE);
			negativeButton.setVisibility(LangUtils.isEmpty(negativeButton.getText().toString()) ? View.GONE : View.VISIBLE);
			neutralButton.setVisibility(LangUtils.isEmpty(neutralButton.getText().toString()) ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Visibility is recomputed on every show, so setters called before show take effect.
	 */
	@Override
	public void show() {
		updateVisibility();
		super.show();
	}

	/**
	 * Dismisses before calling the listener, so the listener runs with this dialog already
	 * closing. The which value passed is the AlertDialog constant for the pressed button.
	 */
	@Override
	public void onClick(View v) {
		dismiss();
		if (v == positiveButton) {
			if (positiveListener != null) {
				positiveListener.onClick(this, AlertDialog.BUTTON_POSITIVE);
			}
		} else if (v == negativeButton) {
			if (negativeListener != null) {
				negativeListener.onClick(this, AlertDialog.BUTTON_NEGATIVE);
			}
		} else if (v == neutralButton) {
			if (neutralListener != null) {
				neutralListener.onClick(this, AlertDialog.BUTTON_NEUTRAL);
			}
		}
	}

	/**
	 * Collects settings without touching any view; create builds the dialog and applies them all
	 * in one pass, and show is create followed by show.
	 */
	public static class Builder {
		CharSequence title;
		CharSequence message;
		int iconID;
		Drawable iconDrawable;
		CharSequence positiveButtonText;
		CharSequence negativeButtonText;
		CharSequence neutralButtonText;
		DialogInterface.OnClickListener positiveButtonListener;
		DialogInterface.OnClickListener negativeButtonListener;
		DialogInterface.OnClickListener neutralButtonListener;
		/**
		 * Defaults to true, and create always passes it on, so without setCancelable the dialog
		 * can be cancelled.
		 */
		boolean cancelable = true;
		DialogInterface.OnCancelListener onCancelListener;
		DialogInterface.OnKeyListener onKeyListener;
		
		CharSequence[] items;
		DialogInterface.OnClickListener onClickListener;
		AdapterView.OnItemSelectedListener onItemSelectedListener;
		
		ListAdapter listAdapter;
		
		View customView;
		
		Context ctx;
		
		public Builder(Context context) {
			ctx = context;
		}
		
		/**
		 * Resource ids are resolved against the builder's context right away, so the text is fixed
		 * at call time.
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
			this.iconID = iconId;
			return this;
		}
		
		public Builder setIcon(Drawable icon) {
			this.iconDrawable = icon;
			return this;
		}
		
		public Builder setPositiveButton(int textId, OnClickListener listener) {
			positiveButtonText = ctx.getText(textId);
			positiveButtonListener = listener;
			return this;
		}
		
		public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
			positiveButtonText = text;
			positiveButtonListener = listener;
			return this;
		}
		
		public Builder setNegativeButton(int textId, OnClickListener listener) {
			negativeButtonText = ctx.getText(textId);
			negativeButtonListener = listener;
			return this;
		}
		
		public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
			negativeButtonText = text;
			negativeButtonListener = listener;
			return this;
		}
		
		public Builder setNeutralButton(int textId, OnClickListener listener) {
			neutralButtonText = ctx.getText(textId);
			neutralButtonListener = listener;
			return this;
		}
		
		public Builder setNeutralButton(CharSequence text, OnClickListener listener) {
			neutralButtonText = text;
			neutralButtonListener = listener;
			return this;
		}
		
		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}
		
		public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
			this.onCancelListener = onCancelListener;
			return this;
		}
		
		public Builder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
			this.onKeyListener = onKeyListener;
			return this;
		}
		
		public Builder setItems(int itemsId, OnClickListener listener) {
			items = ctx.getResources().getTextArray(itemsId);
			onClickListener = listener;
			return this;
		}
		
		/**
		 * Items and setAdapter share onClickListener, so the later call's listener wins; create
		 * only wraps items in an adapter when no adapter was given.
		 */
		public Builder setItems(CharSequence[] items, OnClickListener listener) {
			this.items = items;
			this.onClickListener = listener;
			return this;
		}
		
		public Builder setAdapter(ListAdapter adapter, OnClickListener listener) {
			listAdapter = adapter;
			this.onClickListener = listener;
			return this;
		}
		
		public Builder setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
			onItemSelectedListener = listener;
			return this;
		}
		
		public Builder setView(View view) {
			customView = view;
			return this;
		}
		
		/**
		 * The title goes straight to titleView rather than through setTitle, so the platform title
		 * stays unset. An icon id of 0 is skipped, and when both an id and a drawable were given,
		 * the drawable is applied second and is the one shown. setView runs even with null, so the
		 * custom area starts empty.
		 */
		public CustomDialog create() {
			CustomDialog d = new CustomDialog(ctx);
			
			d.titleView.setText(title);

			// Replaces whatever title background the layout defines.
			d.titleContent.setBackgroundResource(RR.drawable("dialog_title_bg"));
			if (iconID != 0) {
				d.setIcon(iconID);
			}
			if (iconDrawable != null) {
				d.setIcon(iconDrawable);
			}
			d.setView(customView);
			d.setMessage(message);
			
			if (positiveButtonText != "")
				d.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonText, positiveButtonListener);
			else {
				d.positiveButton.setVisibility(View.GONE);
			}
			if (negativeButtonText != "")
				d.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButtonText, negativeButtonListener);
			else {
				d.negativeButton.setVisibility(View.GONE);
			}
			if (neutralButtonText != "")
				d.setButton(AlertDialog.BUTTON_NEUTRAL, neutralButtonText, neutralButtonListener);
			else {
				d.neutralButton.setVisibility(View.GONE);
			}
			
			// The cancel listener is always set, so null clears it; the key listener is only set
			// when non-null.
			d.setCancelable(cancelable);
			d.setOnCancelListener(onCancelListener);
			
			if (onKeyListener != null) {
				d.setOnKeyListener(onKeyListener);
			}
			
			// An explicit adapter wins over items; each item becomes one text row using the
			// platform's dialog item layout.
			if (listAdapter == null && items != null) {
				listAdapter = new ArrayAdapter<CharSequence>(ctx, android.R.layout.select_dialog_item, android.R.id.text1, items);
			}
			
			// With neither items nor an adapter no list is built and getListView stays null.
			if (listAdapter != null) {
				d.initListView(listAdapter, onClickListener, onItemSelectedListener);
			}
			return d;
		}
		
		public CustomDialog show() {
			CustomDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
