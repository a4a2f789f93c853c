/*
 * Text view whose background switches between two drawables, showing the checked drawable while
 * pressed or while its own selected flag is set. The flag lives in this class rather than in the
 * view's built-in selection, and it is turned into the checked drawable state.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.widget.TextView;

public class PushButton extends TextView {
  private boolean _selected;

  private static final int[] CHECKED_STATE = { android.R.attr.state_checked };

  public PushButton(Context context, int idNormal, int idChecked) {
    super(context);
    _selected = false;
    StateListDrawable sld = new StateListDrawable();
    Resources res = getContext().getResources();
    // StateListDrawable uses the first entry that matches, so the empty state set must come last
    // as the fallback to the normal drawable.
    sld.addState(new int[]{android.R.attr.state_pressed}, res.getDrawable(idChecked));
    sld.addState(new int[]{android.R.attr.state_checked}, res.getDrawable(idChecked));
    sld.addState(new int[]{}, res.getDrawable(idNormal));
    setBackgroundDrawable(sld);
  }

  public boolean isSelected() {
    return _selected;
  }

  public void setSelected(boolean selected) {
    // Refreshes the drawable state only when the flag actually changes.
    if(_selected != selected) {
      _selected = selected;
      refreshDrawableState();
    }
  }

  @Override
  protected int[] onCreateDrawableState(int extraSpace) {
    // one extra slot for the checked state shown while selected
    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
    if(_selected) {
      mergeDrawableStates(drawableState, CHECKED_STATE);
    }
    return drawableState;
  }
}
