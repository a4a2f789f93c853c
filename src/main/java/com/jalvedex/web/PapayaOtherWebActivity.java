/*
 * A secondary web activity shown on one EntryActivity tab to open a given address. It remembers
 * the tab it was opened from and returns there on back or hide.
 */
package com.jalvedex.web;

import android.view.KeyEvent;

import com.jalvedex.base.EntryActivity;

public class PapayaOtherWebActivity extends PapayaWebActivity {
	
	private int lastView;
	
	private PPYWebViewController _parentController;
	
	/**
	 * Looks the instance up in PapayaWebActivity.web_activities, so it must be registered before
	 * view is called.
	 */
	public static PapayaOtherWebActivity instance() {
		return (PapayaOtherWebActivity) PapayaWebActivity.web_activities.get(PapayaOtherWebActivity.class);
	}
	public static void view(String addr) {
		// The current tab is recorded before switching so that back and hide return to the tab the
		// user came from.
		int idx = EntryActivity.instance.currentIndex;
		EntryActivity.instance.setCurrentTab(6);
		PapayaOtherWebActivity ins = instance();
		ins.lastView = idx;
		ins.openUrl(addr);
	}
	
	public PPYWebViewController getParentManager() {
		return _parentController;
	}
	
	public void setParentManager(PPYWebViewController parentController) {
		_parentController = parentController;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The web view controller gets the first chance to handle back; only when it declines
			// does the activity return to the remembered tab. Back is consumed either way, so it
			// never reaches the superclass.
			if (_webViewController != null && _webViewController.onBackClicked()) {
				return true;
			}
			EntryActivity.instance.setCurrentTab(lastView);
			_parentController = null;
			return true; 
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void hide() {
		_parentController = null;
		EntryActivity.instance.setCurrentTab(lastView);
	}
	
	@Override
	protected String title() {
		return "";
	}
	
	@Override
	protected String getInitUrl() {
		return null;
	}
	
	public int getLastIdx() {
		return lastView;
	}
}
