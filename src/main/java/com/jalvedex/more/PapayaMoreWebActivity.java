/*
 * "More" tab web activity that supplies its localized title, the tab name "more" and the start
 * page "static_more"; instance() returns the registered instance from web_activities.
 */
package com.jalvedex.more;

import com.jalvedex.base.RR;
import com.jalvedex.web.PapayaWebActivity;

public class PapayaMoreWebActivity extends PapayaWebActivity {

	public static PapayaMoreWebActivity instance() {
		return (PapayaMoreWebActivity) web_activities.get(PapayaMoreWebActivity.class);
	}
	
	@Override
	protected String title() {
		return getString(RR.string("base_menu_more"));
	}
	@Override
	protected String getInitUrl() {
		return "static_more"; //default url in tab
	}
	
	@Override
	public String getTabName() {
		return "more";
	}
}
