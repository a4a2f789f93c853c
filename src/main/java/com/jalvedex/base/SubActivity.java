/*
 * A screen shown inside a TitleActivity: the parent inflates myLayout, shows title (or its own
 * title when that is null), then calls onCreate, and back() calls onDestroy; every hook here does
 * nothing by default.
 */
package com.jalvedex.base;

import android.app.Dialog;
import android.os.Bundle;

public class SubActivity {
  protected TitleActivity parent;
  
  public SubActivity(TitleActivity parent) {
    this.parent = parent;
  }
  
  protected void onCreate(Bundle savedInstanceState) { }
  protected void onDestroy() { }
  protected Dialog onCreateDialog(int id) { return null; }
  protected void onPrepareDialog(int id, Dialog dialog) { }
  public String title() { return null; }
  public int myLayout() { return 0; }
  public TitleActivity getParent() { return parent; }
}
