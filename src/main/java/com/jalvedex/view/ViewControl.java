/*
 * Contract for components that show themselves inside a given ViewGroup and hide again, with or
 * without animation.
 */
package com.jalvedex.view;

import android.view.ViewGroup;

public interface ViewControl {
  public void showInView(ViewGroup viewGroup, boolean animated);
  public void hide(boolean animated);
}
