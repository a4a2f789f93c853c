/*
 * Supplies the three fixed rows of the contact action menu in FriendActivity dialog 5. Row 0 is
 * call, 1 is SMS and 2 is edit, matching the order that dialog's click handler tests.
 */
package com.jalvedex.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;

class FunctionAdapter extends BaseAdapter {
	Context context;

	public FunctionAdapter(Context c) {
		context = c;
	}

	public int getCount() {
		return 3;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Builds a fresh row on every call instead of reusing convertView. Indexes outside 0 to 2 get
	 * an empty label.
	 */
	public View getView(int idx, View convertView, ViewGroup parent) {
		LinearLayout x = new LinearLayout(context);
		TextView tv = new TextView(context);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		switch (idx) {
		case 0:
			tv.setText(EntryActivity.instance.getString(RR.string("call_friends")));
			break;
		case 1:
			tv.setText(EntryActivity.instance.getString(RR.string("sms_friends")));
			break;
		case 2:
			tv.setText(EntryActivity.instance.getString(RR.string("edit_friends")));
			break;
		}
		tv.setTextSize(24);
		x.addView(tv);
		x.setPadding(0, 10, 0, 10);
		return x;
	}
}
