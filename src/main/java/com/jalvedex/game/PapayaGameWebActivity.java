/*
 * Games tab of the web activities. It supplies the title, PapayaConfig.initgameurl as the start
 * URL, and a PPYGameWebViewController bound to the "webbase" layout.
 */
package com.jalvedex.game;

import android.widget.RelativeLayout;

import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.web.PPYWebViewController;
import com.jalvedex.web.PapayaWebActivity;

public class PapayaGameWebActivity extends PapayaWebActivity {

  public static PapayaGameWebActivity instance() {
    return (PapayaGameWebActivity) web_activities.get(PapayaGameWebActivity.class);
  }

  @Override
  protected String title() {
    return getString(RR.string("base_menu_games"));
  }

  @Override
  protected String getInitUrl() {
    return PapayaConfig.initgameurl;
  }

  @Override
  protected PPYWebViewController prepareWebViewController() {
    PPYWebViewController controller = new PPYGameWebViewController(
        (RelativeLayout) findViewById(RR.id("webbase")), getInitUrl());
    return controller;
  }

  /**
   * The cast relies on _webViewController having been built by prepareWebViewController.
   */
  public void onGameClosed() {
    ((PPYGameWebViewController) _webViewController).onGameClosed();
  }

  @Override
  public String getTabName() {
    return "games";
  }

}
