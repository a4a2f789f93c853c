/*
 * Entry activity that brings an existing SocialRegistrationActivity to the front when it is
 * created. Key presses go to the embedded current child activity first, and Back closes this
 * activity only when the child does not handle it.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.social.SocialRegistrationActivity;

public class CheckinWebActivity extends EntryActivity{

	private String init_Url = null;
	protected void onCreate(Bundle savedInstanceState){
		// The reorder intent is sent before super.onCreate, and only when a registration activity
		// is already known to the activity manager.
		Activity socialActivity = PPYActivityManager.findActivity(SocialRegistrationActivity.class);
		if (socialActivity != null) {
			startActivity(new Intent(getApplicationContext(),SocialRegistrationActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		}

		super.onCreate(savedInstanceState);
	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		LocalActivityManager manager = getLocalActivityManager();
		Activity current = manager.getCurrentActivity();
		// A child that returns true from onKeyDown consumes the key, so this activity neither
		// finishes nor passes the key to super.
		if (current == null || !current.onKeyDown(keyCode, event)) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
				ret = true;
			}else{
				ret = super.onKeyDown(keyCode, event);
			}
		}else {
			ret = true;
		}
		return ret;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent, so later getIntent calls see the new intent instead of the
		// one that launched the activity.
		setIntent(intent);
		super.onNewIntent(intent);
	}
}
