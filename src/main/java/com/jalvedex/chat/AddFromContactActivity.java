/*
 * Lets the user pick a phone number from contacts that have no user id, and returns it to the
 * caller. onCreate copies into all only those entries from EntryActivity.papaya.all with no user
 * id and a non-empty first phone number. The adapter builds name-and-number rows from that list.
 * Tapping a row returns RESULT_OK with the number and finishes. The back key just finishes,
 * bypassing TitleActivity's sub-screen stack and quit dialog.
 */
package com.jalvedex.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.base.TitleActivity;

import java.util.Vector;

public class AddFromContactActivity extends TitleActivity {
	
	Vector<vCard> all;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate inflates myLayout, so phonelist exists before it is looked up below.
		super.onCreate(savedInstanceState);
		// List positions index into this filtered copy, not into papaya.all.
		all = new Vector<vCard>();
		Vector<vCard> tmp = EntryActivity.papaya.all;
		for (int i = 0; i < tmp.size(); i++) {
			vCard v = tmp.elementAt(i);
			if (!v.hasuserid() && v.gettel1().length() > 0)
			{
				all.addElement(v);
			}
		}	
		ListView phonelist = (ListView)findViewById(RR.id("phonelist"));
		phonelist.setAdapter(new PhoneAdapter(this));
        phonelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// The extra named "vCard" carries only the tel1 string, not the card itself.
            	AddFromContactActivity.this.setResult(RESULT_OK, (new Intent()).putExtra("vCard", (all.get(position)).gettel1()));
            	AddFromContactActivity.this.finish();
            }
        });
	}
	@Override
	protected int myLayout() {
		return RR.layout("addfromcontact");
	}

	@Override
	protected String title(){
		return getString(RR.string("chat_addphonebook"));
	}

	
	/**
	 * Finishing without setResult leaves the Activity default, RESULT_CANCELED, for the caller.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			handled = true;
		}
		return handled;
	}

	
    public class PhoneAdapter extends BaseAdapter {
		Context context;
		public PhoneAdapter(Context c) {
			context = c;
		}
		public int getCount() {
			return all.size();
		}

		/**
		 * Rows read all directly, so no item object is needed.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int idx, View convertView, ViewGroup parent) {
			// A new row is built on every call; convertView is ignored.
			LinearLayout x = new LinearLayout(context);
			x.setOrientation(LinearLayout.VERTICAL);
			
			vCard v = all.elementAt(idx);
			TextView username = new TextView(context);
			username.setText(v.getname());
			username.setTextSize(20);
			username.setTextColor(0xFFFFFFFF);
			x.addView(username);
			
			TextView userphone = new TextView(context);
			userphone.setText(v.gettel1());
			x.addView(userphone);
            return x;
		}
    }
}
