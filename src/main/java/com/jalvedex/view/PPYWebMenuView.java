/*
 * Displays a list of text rows taken from the "items" array of a JSON context and forwards row
 * taps to a web view as JavaScript. The inner adapter reads the current items array directly, so
 * refreshWithCtx swaps the array and then notifies the adapter. pack shrinks the list's
 * absolute-layout height to fit its rows, and each refresh first restores the layout params given
 * at construction.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebView;

import org.json.JSONArray;
import org.json.JSONObject;

public class PPYWebMenuView extends ListView {
	private MyBaseAdapter _adapter;
	private JSONArray _itemsCtx;
	private JSONObject _ctx;
	private int _rowHeight;

	private PPYWebView _webView;
	private String _name;
	/**
	 * Kept so each refresh can restore the original size before pack shrinks it again.
	 */
	private AbsoluteLayout.LayoutParams _initLayoutParams;

	public PPYWebMenuView(Context context, String name, AbsoluteLayout.LayoutParams layoutParams) {
		super(context, null, android.R.attr.listViewStyle);
		setClickable(true);
		setCacheColorHint(Color.TRANSPARENT);
		_adapter = new MyBaseAdapter(context);
		_name = name;

		setAdapter(_adapter);

		_initLayoutParams = layoutParams;
		setLayoutParams(_initLayoutParams);

		setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapter, View v, int index, long id) {
				if (_webView != null) {
					JSONObject json = WebUtils.getJsonObject(_itemsCtx, index);
					String action = WebUtils.getJsonString(json, "action");
					// Only a missing action falls back to menutapped with the menu name and the
					// row index, the index sent as a quoted string.
					if (action == null) {
						_webView.callJS(LangUtils.format("menutapped('%s', '%d')", _name, index));
					} else {
						_webView.callJS(action);
					}
				}
				// The tapped row is selected whether or not a web view is set.
				setSelection(index);
			}
		});
	}

	public PPYWebView getWebView() {
		return _webView;
	}

	public void setWebView(PPYWebView webView) {
		_webView = webView;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public void refreshWithCtx(JSONObject ctx) {
		_ctx = ctx;
		setLayoutParams(_initLayoutParams);
		// Rows default to 24 pixels high when "rowHeight" is missing; pack uses this value.
		_rowHeight = WebUtils.getJsonInt(_ctx, "rowHeight", 24);
		_itemsCtx = WebUtils.getJsonArray(_ctx, "items");
		_adapter.notifyDataSetChanged();

		if (_itemsCtx != null) {
			for (int i = 0; i < _itemsCtx.length(); i++) {
				JSONObject json = WebUtils.getJsonObject(_itemsCtx, i);
				int selected = WebUtils.getJsonInt(json, "selected", 0);
				// Each item with a nonzero "selected" calls setSelection, so the last such item
				// wins.
				if (selected != 0) {
					setSelection(i);
				}
			}
		}
	}

	/**
	 * Only shrinks the list, and requires the current layout params to be AbsoluteLayout params.
	 * Example: rowHeight 24, divider 1 and 4 items give 100, so a height of 200 becomes 100 while
	 * a height of 80 is kept.
	 */
	public void pack() {
		AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) getLayoutParams();
		int realHeight = (_rowHeight + getDividerHeight()) * _adapter.getCount();
		if (layoutParams.height > realHeight) {
			setLayoutParams(new AbsoluteLayout.LayoutParams(layoutParams.width, realHeight, layoutParams.x, layoutParams.y));			
		}
	}

	private class MyBaseAdapter extends BaseAdapter {
		private Context _context;

		private MyBaseAdapter(Context context) {
			_context = context;
		}

		public int getCount() {
			return _itemsCtx != null ? _itemsCtx.length() : 0;
		}

		public Object getItem(int position) {
			return WebUtils.getJsonObject(_itemsCtx, position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView;
			// A recycled row is reused as it is; the cast relies on simple_list_item_1 having a
			// TextView as its root.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(_context);
				textView = (TextView)inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			} else {
				textView = (TextView)convertView;
			}
			JSONObject json = WebUtils.getJsonObject(_itemsCtx, position);
			textView.setText(WebUtils.getJsonString(json, "text"));
			return textView;
		}
	}
}
