/*
 * Home tab web activity that supplies its localized title, the tab name "home" and the start page
 * "static_home" to PapayaWebActivity; instance() returns the registered instance from
 * web_activities.
 */
package com.jalvedex.home;

import com.jalvedex.base.RR;
import com.jalvedex.web.PapayaWebActivity;

public class PapayaHomeWebActivity extends PapayaWebActivity {
	
	public static PapayaHomeWebActivity instance() {
		return (PapayaHomeWebActivity) web_activities.get(PapayaHomeWebActivity.class);
	}
	
	@Override
	protected String title() {
		return getString(RR.string("base_menu_home"));
	}
	
	@Override
	protected String getInitUrl() {
		return "static_home"; //default url in tab
	}

	@Override
	public String getTabName() {
		return "home";
	}
}
