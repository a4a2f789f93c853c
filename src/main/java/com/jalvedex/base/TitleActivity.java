/*
 * An Activity that shows a title-bar layout and stacks sub-screens inside one window.
 * startSubActivity saves the current "title" view group in history and installs a fresh title
 * layout holding the sub-screen's layout. It also pushes the previous SubActivity. back pops both
 * stacks and restores the saved view. Dialog creation is routed to the current SubActivity, and
 * the activity's own quit-confirm dialog is used when no sub-screen is showing. The back key pops
 * a sub-screen or, when none is showing, asks whether to quit.
 */
package com.jalvedex.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvedex.login.PapayaLoginWebActivity;
import com.jalvedex.utils.LogUtils;

import java.util.Vector;

public class TitleActivity extends Activity{
	/**
	 * When current is non-null, history holds one more entry than activitystack: after two
	 * startSubActivity calls, history has 2 entries and activitystack has 1. When current is null,
	 * both are empty.
	 */
	protected Vector<ViewGroup> history = new Vector<ViewGroup>();
	Vector<SubActivity> activitystack = new Vector<SubActivity>();
	SubActivity current = null;
    View	title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with the entry activity when the launcher runs; a screen of the SDK
		// (ExternalWebActivity) also runs without it.
		if (EntryActivity.instance != null)
			EntryActivity.instance.childs.add(this);
		// The "title" layout is the frame, and the subclass's own layout is inflated into its
		// "title" group below.
		setContentView(RR.layout("title"));
	
		String titletext = title();
		if (titletext == null){
			titletext = toptitle();
			((TextView)findViewById(RR.id("title_text"))).setText(titletext);
		}else {
			((TextView)findViewById(RR.id("title_text"))).setText(titletext);
		}
		
        ViewGroup top = (ViewGroup) findViewById(RR.id("title"));
		getLayoutInflater().inflate(myLayout(), top);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (EntryActivity.instance != null)
			EntryActivity.instance.childs.remove(this);
	}
	public void startSubActivity(SubActivity sub) {
		ViewGroup top = (ViewGroup) findViewById(RR.id("title"));
		// The old container is saved before setContentView replaces it, so back can restore it
		// later.
		history.add(top);
		
		setContentView(RR.layout("title"));
        top = (ViewGroup) findViewById(RR.id("title"));
		
		getLayoutInflater().inflate(sub.myLayout(), top);
		String titletext = sub.title();
		if (titletext == null){
			titletext = toptitle();
			((TextView)findViewById(RR.id("title_text"))).setText(titletext);
		}else {
			((TextView)findViewById(RR.id("title_text"))).setText(titletext);
		}
		
		// A null current (the activity's own screen) is not pushed, which keeps activitystack one
		// entry shorter than history.
		if (current != null)
			activitystack.add(current);
		current = sub;
		// onCreate runs after the layout is inflated, so the sub-screen can find its views through
		// parent.findViewById; savedInstanceState is always null here.
		sub.onCreate(null);
	}
	@Override 
	protected Dialog onCreateDialog(int id) {
		// While a sub-screen is showing, it supplies every dialog; only with no sub-screen does
		// the quit confirm (id -1) come from onMyDialog.
		return (current != null) ? current.onCreateDialog(id) : onMyDialog(id);
	}
  
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (current != null) {
			current.onPrepareDialog(id, dialog);
		}
		super.onPrepareDialog(id, dialog);
	}
	
	public void back() {
	  if (current != null) {
	    current.onDestroy();
	  }
	  if (activitystack.size() > 0){
	    current = activitystack.remove(activitystack.size()-1);
	  }
	  else { 
	    current = null;
	  }
	  // A sub-screen must have been started first, because on an empty history remove(-1) throws.
	  ViewGroup top = history.remove(history.size()-1);
	  // Restores the saved container as the whole content view and drops the sub-screen's view.
	  setContentView(top);
	}
  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Keys other than back return false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (history.size() > 0){
				back();
				handled = true;
			} else { 
			  // With no sub-screen left, back opens the quit confirm, id -1, built by onMyDialog.
			  showDialog(-1);
			  handled = true;
			}
		}
		
		return handled;
	}
  
	public void setPapayaTitle(String newTxt){
		// Does nothing if the current content has no title_text view.
		TextView tv = (TextView) findViewById(RR.id("title_text"));
		if (tv != null)
			tv.setText(newTxt);
	}
	//quit confirm
	protected Dialog onMyDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case -1 :
				dialog = new AlertDialog.Builder(this).setMessage(
					getString(RR.string("base_exit_confirm"))).setPositiveButton(
					getString(RR.string("base_yes")), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (PapayaLoginWebActivity.instance() != null) {
								LogUtils.e("closing login activity");
								PapayaLoginWebActivity.instance().finish();
							}
							else
								LogUtils.e("login activity is null");
							// Yes closes any open login activity, then the entry activity, or this
							// screen when there is none.
							if (EntryActivity.instance != null)
								EntryActivity.instance.finish();
							else
								TitleActivity.this.finish();
						}
					}
				).setNegativeButton(getString(RR.string("base_no")), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					}
				).create();
				break;
		}
		return dialog;
	}
	
	public void updateTitle(){
		toptitle();
	}
	protected String toptitle(){
		// Shows the display name when one is set, otherwise the not-logged-in string.
		return (EntryActivity.papaya.dispname != null) ? EntryActivity.papaya.dispname : getString(RR.string("base_title_notlogin"));
	}
	protected String title() {
		return null;
	}
	protected int myLayout() {
		return 0;
	}
	
}
