/*
 * Configures the circle tab's web activity: a localized menu title, the start page key
 * static_mycircles, and a lookup of its running instance from a map keyed by class.
 */
package com.jalvedex.circles;

import com.jalvedex.base.RR;
import com.jalvedex.web.PapayaWebActivity;

public class PapayaCirclesWebActivity extends PapayaWebActivity {
  public static PapayaCirclesWebActivity instance() {
    return (PapayaCirclesWebActivity) web_activities.get(PapayaCirclesWebActivity.class);
  }

  @Override
  protected String title() {
    return getString(RR.string("base_menu_circle"));
  }

  @Override
  protected String getInitUrl() {
    return "static_mycircles";
  }

  @Override
  public String getTabName() {
    return "circle";
  }
}
