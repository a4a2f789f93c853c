/*
 * Invite tab web activity that supplies its localized title, the tab name "invite" and the start
 * page "static_invite?method=3"; instance() returns the registered instance from web_activities.
 */
package com.jalvedex.invite;

import com.jalvedex.base.RR;
import com.jalvedex.web.PapayaWebActivity;

public class PapayaInviteWebActivity extends PapayaWebActivity {
	
	public static PapayaInviteWebActivity instance() {
		return (PapayaInviteWebActivity) web_activities.get(PapayaInviteWebActivity.class);
	}
	
	@Override
	protected String title() {
		return getString(RR.string("base_menu_invite"));
	}
	
	@Override
	protected String getInitUrl() {
		return "static_invite?method=3"; //default url in tab
	}

	@Override
	public String getTabName() {
		return "invite";
	}
}
