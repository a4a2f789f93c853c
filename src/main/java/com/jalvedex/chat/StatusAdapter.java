/*
 * Supplies a fixed list of three presence choices, online, idle and busy, each row built as a 30
 * by 30 icon beside large text.
 */
package com.jalvedex.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;

class StatusAdapter extends BaseAdapter {
	Context context;

	public StatusAdapter(Context ctx) {
		context = ctx;
	}

	public int getCount() {
		return 3;
	}

	/**
	 * No backing objects exist, so callers get null and identify a choice by its position, which
	 * getItemId returns unchanged.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int idx, View convertView, ViewGroup parent) {
		// convertView is ignored, so every call builds a new row.
		LinearLayout x = new LinearLayout(context);
		ImageView iv = new ImageView(context);
		iv.setLayoutParams(new LinearLayout.LayoutParams(30, 30));
		TextView tv = new TextView(context);
		tv.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Icons are numbered from 1, so row 0 uses state_1 and row 2 uses state_3.
		iv.setImageResource(RR.drawable("state_" + (idx+1)));
		switch (idx) {
		case 0: tv.setText(EntryActivity.instance.getString(RR.string("state_online")));
				break;
		case 1:	tv.setText(EntryActivity.instance.getString(RR.string("state_idle"))); break;
		case 2:	tv.setText(EntryActivity.instance.getString(RR.string("state_busy"))); break;
		}
		tv.setTextSize(24);
		x.addView(iv);
		x.addView(tv);
		x.setPadding(0, 10, 0, 10);
		return x;
		}

}
