/*
 * A dialog with its own title, icon, message or list, custom-view area and three buttons, built
 * from one layout whose child views are looked up once in the constructor. Setters write text and
 * listeners into those views. show() then runs updateVisibility, so empty areas and buttons are
 * hidden based on their contents at that moment. A button click dismisses the dialog before
 * calling the listener stored for that button. The nested Builder collects settings and applies
 * them in create() to a new dialog, turning a plain item array into an adapter-backed list when no
 * adapter was given.
 */
package com.jalvedex.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.method.ScrollingMovementMethod;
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
import android.widget.RelativeLayout;

import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

public class CustomDialog extends Dialog implements DialogInterface, View.OnClickListener {
  Drawable iconDrawable;
  int iconID;

  ImageView iconView;
  RelativeLayout titleContent;
  DynamicTextView titleView;

  LinearLayout content;
  DynamicTextView messageView;
  ListView listView;

  FrameLayout customContent;
  View customView;

  LinearLayout buttonContent;
  Button positiveButton;
  Button neutralButton;
  Button negativeButton;

  /**
   * These are filled by setButton and called from onClick. A null listener means a click only
   * dismisses the dialog.
   */
  OnClickListener positiveListener;
  OnClickListener negativeListener;
  OnClickListener neutralListener;

  public CustomDialog(Context context) {
    super(context, RR.styleID("DialogTheme"));
    // Requested before setContentView, because Android rejects window features requested after the
    // content is set. The layout's own title area is then the only title shown.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(RR.layoutID("custom_dialog"));
    titleContent = f("dialog_title_content");
    iconView = f("dialog_icon");
    titleView = f("dialog_title");
    content = f("dialog_content");
    messageView = f("dialog_message");
    // The scrolling movement method lets a long message scroll inside its view.
    messageView.setMovementMethod(new ScrollingMovementMethod());
    customContent = f("dialog_custom_content");
    buttonContent = f("dialog_button_content");
    positiveButton = f("dialog_button_positive");
    neutralButton = f("dialog_button_neutral");
    negativeButton = f("dialog_button_negative");

    // All three buttons share this dialog as their click handler, and onClick tells them apart by
    // identity.
    positiveButton.setOnClickListener(this);
    neutralButton.setOnClickListener(this);
    negativeButton.setOnClickListener(this);
  }

  @SuppressWarnings("unchecked")
  protected <T> T f(String id) {
    View ret = findViewById(RR.id(id));
    if (ret == null) {
      LogUtils.w("can't find view with id %s", id);
    }
    return (T) ret;
  }

  /**
   * Returns null until initListView has run.
   */
  public ListView getListView() {
    return listView;
  }

  @CheckForNull
  public Button getButton(int whichButton) {
    Button btn = null;
    switch (whichButton) {
    case Dialog.BUTTON1: // positive button
      btn = positiveButton;
      break;
    case Dialog.BUTTON2:
      btn = negativeButton;
      break;
    case Dialog.BUTTON3:
      btn = neutralButton;
      break;
    }
    return btn;
  }

  @Override
  public void setTitle(CharSequence title) {
    // Sets the window title and also the visible title view, since the platform title bar is
    // turned off.
    super.setTitle(title);
    titleView.setText(title);
  }

  public void setMessage(CharSequence message) {
    messageView.setText(message);
  }

  /**
   * Passing null clears the custom area. A non-null view replaces the message/list area once
   * updateVisibility runs.
   */
  public void setView(View view) {
    customView = view;
    customContent.removeAllViews();
    if (customView != null) {
      customContent.addView(customView);
    }
  }

  public View getCustomView() {
    return customView;
  }

  public void setPositiveButton(CharSequence text, OnClickListener listener) {
    setButton(BUTTON1, text, listener);
  }

  public void setNegativeButton(CharSequence text, OnClickListener listener) {
    setButton(BUTTON2, text, listener);
  }

  public void setNeutralButton(CharSequence text, OnClickListener listener) {
    setButton(BUTTON3, text, listener);
  }

  /**
   * Unknown button ids are ignored, so neither text nor listener is stored. The text alone decides
   * visibility at show(): a button with empty text is hidden.
   */
  public void setButton(int whichButton, CharSequence text, OnClickListener listener) {
    Button button = getButton(whichButton);
    if (button != null) {
      button.setText(text);
      switch (whichButton) {
      case Dialog.BUTTON1:
        positiveListener = listener;
        break;
      case Dialog.BUTTON2:
        negativeListener = listener;
        break;
      case Dialog.BUTTON3:
        neutralListener = listener;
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
   * When an item-selected listener is given, it takes precedence and the click listener is not
   * attached. Clicking an item dismisses the dialog first, then reports the item's position as the
   * which argument. The list replaces every current child of the content area.
   */
  public void initListView(ListAdapter adapter, final OnClickListener onClickListener, AdapterView.OnItemSelectedListener onItemSelectedListener) {
    listView = (ListView) getLayoutInflater().inflate(RR.layoutID("list_dialog"), null);
    listView.setAdapter(adapter);
    if (onItemSelectedListener != null) {
      listView.setOnItemSelectedListener(onItemSelectedListener);
    } else if (onClickListener != null) {
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
          dismiss();
          onClickListener.onClick(CustomDialog.this, arg2);
        }

      });
    }
    content.removeAllViews();
    content.addView(listView);
  }

  /**
   * Runs from show(), so changes made while the dialog is visible take effect only on the next
   * show(). A custom view hides the content area completely. Otherwise, content is hidden only
   * when the message is empty and no list exists. The button bar is hidden when all three texts
   * are empty; otherwise each button shows only if it has text.
   */
  void updateVisibility() {

    // Custom Content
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

    // Buttons
    if (LangUtils.isEmpty(positiveButton.getText()) && LangUtils.isEmpty(neutralButton.getText()) && LangUtils.isEmpty(negativeButton.getText())) {
      buttonContent.setVisibility(View.GONE);
    } else {
      buttonContent.setVisibility(View.VISIBLE);
      positiveButton.setVisibility(LangUtils.isEmpty(positiveButton.getText()) ? View.GONE : View.VISIBLE);
      negativeButton.setVisibility(LangUtils.isEmpty(negativeButton.getText()) ? View.GONE : View.VISIBLE);
      neutralButton.setVisibility(!LangUtils.isEmpty(neutralButton.getText()) ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  public void show() {
    updateVisibility();
    super.show();
  }

  @Override
  public void onClick(View v) {
    // Dismisses on every button click, even when that button has no listener.
    dismiss();
    if (v == positiveButton) {
      if (positiveListener != null) {
        positiveListener.onClick(this, Dialog.BUTTON1);
      }
    } else if (v == negativeButton) {
      if (negativeListener != null) {
        negativeListener.onClick(this, Dialog.BUTTON2);
      }
    } else if (v == neutralButton) {
      if (neutralListener != null) {
        neutralListener.onClick(this, Dialog.BUTTON3);
      }
    }
  }

  public static class Builder {

    /**
     * Defaults to the app label from PapayaConfigBase, so a dialog built without setTitle still
     * has a title.
     */
    CharSequence title = PapayaConfigBase.APP_LABEL;
    CharSequence message;
    CharSequence positiveButtonText;
    OnClickListener positiveButtonListener;
    CharSequence negativeButtonText;
    OnClickListener negativeButtonListener;
    CharSequence neutralButtonText;
    OnClickListener neutralButtonListener;
    boolean cancelable = true;
    OnCancelListener onCancelListener;
    OnKeyListener onKeyListener;
    Drawable iconDrawable;
    int iconID;

    ListAdapter listAdapter;
    CharSequence[] items;
    /**
     * One listener serves both setItems and setAdapter, so the last call sets it. The adapter
     * still wins over items in create().
     */
    OnClickListener onClickListener;
    AdapterView.OnItemSelectedListener onItemSelectedListener;
    /**
     * Used both to resolve resource ids in the int-based setters and to construct the dialog.
     */
    android.content.Context ctx;
    View customView;

    public Builder(Context context) {
      ctx = context;
    }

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

    public Builder setOnCancelListener(OnCancelListener onCancelListener) {
      this.onCancelListener = onCancelListener;
      return this;
    }

    public Builder setOnKeyListener(OnKeyListener onKeyListener) {
      this.onKeyListener = onKeyListener;
      return this;
    }

    public Builder setItems(int itemsId, OnClickListener listener) {
      items = ctx.getResources().getTextArray(itemsId);
      onClickListener = listener;
      return this;
    }

    public Builder setItems(CharSequence[] items, OnClickListener listener) {
      this.items = items;
      onClickListener = listener;
      return this;
    }

    public Builder setAdapter(ListAdapter adapter, OnClickListener listener) {
      listAdapter = adapter;
      onClickListener = listener;
      return this;
    }

    public Builder setOnItemSelectedListener(AdapterView.OnItemSelectedListener l) {
      onItemSelectedListener = l;
      return this;
    }

    public Builder setView(View view) {
      customView = view;
      return this;
    }

    public CustomDialog create() {
      CustomDialog d = new CustomDialog(ctx);
      d.titleView.setText(title);
      // When both an icon id and a drawable are set, the drawable is applied second and so is the
      // one shown.
      if (iconID != 0) {
        d.setIcon(iconID);
      }
      if (iconDrawable != null) {
        d.setIcon(iconDrawable);
      }
      // Called even with null, so the custom area always starts empty.
      d.setView(customView);
      d.setMessage(message);
      if (positiveButtonText != "") {
        d.setButton(BUTTON1, positiveButtonText, positiveButtonListener);
      } else {
        d.positiveButton.setVisibility(View.GONE);
      }

      if (negativeButtonText != "") {
        d.setButton(BUTTON2, negativeButtonText, negativeButtonListener);
      } else {
        d.negativeButton.setVisibility(View.GONE);
      }

      if (neutralButtonText != "") {
        d.setButton(BUTTON3, neutralButtonText, neutralButtonListener);
      } else {
        d.neutralButton.setVisibility(View.GONE);
      }
      d.setCancelable(cancelable);
      // The cancel listener is applied even when null; the key listener is applied only when one
      // was set.
      d.setOnCancelListener(onCancelListener);
      if (onKeyListener != null)
        d.setOnKeyListener(onKeyListener);

      // Items become an ArrayAdapter on the platform select_dialog_item row only when no adapter
      // was given.
      if (listAdapter == null && items != null) {
        listAdapter = new ArrayAdapter<CharSequence>(ctx, android.R.layout.select_dialog_item, android.R.id.text1, items);
      }
      if (listAdapter != null) {
        d.initListView(listAdapter, onClickListener, onItemSelectedListener);
      }
      return d;
    }

    /**
     * Creates and shows the dialog in one step, returning it so the caller can dismiss it later.
     */
    public CustomDialog show() {
      CustomDialog dialog = create();
      dialog.show();
      return dialog;
    }
  }
}
