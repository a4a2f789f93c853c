/*
 * Shows a list of options, each with an optional icon and check mark, built from a JSON context,
 * and reports the tapped option to a web view as a JavaScript call. refreshWithCtx rebuilds
 * everything. It clears earlier loads, reserves one drawable slot and one request slot per option,
 * fills cached icons at once and hands uncached loads to the shared dispatcher. Load callbacks are
 * posted back, find their slot by request identity and store the decoded icon. setWebView must
 * come before refreshWithCtx, which reads the web view's URL without a null check.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.Clearable;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebCache;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebSelectorDialog extends CustomDialog implements UrlRequest.RequestDelegate, AdapterView.OnItemClickListener, JsonConfigurable, Clearable {
	/**
	 * Parallel to the "options" array after a refresh; null means no pending load for that row,
	 * which covers separators and rows without an icon.
	 */
	private ArrayList<UrlRequest> _requests;
	private ArrayList<Drawable> _drawables;
	private String _viewId;
	private PPYWebView _webView;
	private JSONObject _ctx;
	private ListView _listView;
	private MyBaseAdapter _adapter;
	private JSONArray _optionsCtx;

	public WebSelectorDialog(Context context) {
		super(context);
		_requests = new ArrayList<UrlRequest>();
		_drawables = new ArrayList<Drawable>();
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_listView = (ListView) inflater.inflate(RR.layoutID("list_dialog"), null);
		_adapter = new MyBaseAdapter(inflater);
		_listView.setAdapter(_adapter);
		_listView.setBackgroundResource(android.R.color.background_light);
		_listView.setOnItemClickListener(this);
		setView(_listView);
	}

	public PPYWebView getWebView() {
		return _webView;
	}

	public void setWebView(PPYWebView webView) {
		_webView = webView;
	}

	public String getViewId() {
		return _viewId;
	}

	public void setViewId(String viewId) {
		_viewId = viewId;
	}

	@Override
	public void refreshWithCtx(JSONObject ctx) {
		_ctx = ctx;
		String title = WebUtils.getJsonString(_ctx, "title");
		if (title == null) {
			title = getContext().getString(RR.stringID("web_selector_title"));
		}
		setTitle(title);
		// clear() runs before the options are read so that slots left from an earlier context
		// cannot shift the new indexes.
		clear();
		_optionsCtx = WebUtils.getJsonArray(_ctx, "options");
		URL baseURL = _webView.getPapayaURL();
		if (_optionsCtx != null) {
			WebCache cache = CacheManagerBase.getWebCache();
			for (int i = 0; i < _optionsCtx.length(); i++) {
				// Both slots are added before any check, so every list index matches its option
				// index, separators included.
				_drawables.add(null);
				_requests.add(null);
				JSONObject opCtx = WebUtils.getJsonObject(_optionsCtx, i);
				String type = WebUtils.getJsonString(opCtx, "type");
				if (!"separator".equals(type)) {
					String iconUri = WebUtils.getJsonString(opCtx, "icon");
					if (iconUri != null) {
						UrlRequest req = new UrlRequest();
						req.setDelegate(this);
						CacheFileDescriptor fd = cache.fdFromPapayaUri(iconUri, baseURL, req);
						if (fd != null) {
							Drawable d = ViewUtils.drawableFromFD(fd);
							_drawables.set(i, d);
						} else if (req.getUrl() != null) {
							_requests.set(i, req);
						}
					}
				}
			}
			// The whole list, null slots included, goes to the dispatcher in one call; the
			// requests are not started one by one here.
			Papaya.webDispatcher.insertRequests(_requests);
		}
		_adapter.notifyDataSetChanged();
	}
	
	@Override
	public void clear() {
		CacheManagerBase.getWebCache();
		// Each pending request leaves the dispatcher and drops its delegate; a callback already
		// posted then finds index -1 in the emptied list and does nothing.
		for (UrlRequest req : _requests) {
			if (req != null) {
				Papaya.webDispatcher.removeRequest(req);
				req.setDelegate(null);
			}
		}
		_requests.clear();
		_drawables.clear();
	}

	@Override
	public void requestFailed(final UrlRequest request, int statusCode) {
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				// A failed load only frees its slot; the row's header is already hidden, so the
				// adapter is not refreshed.
				int ri = _requests.indexOf(request);
				if (ri != -1) {
					_requests.set(ri, null);
				}
			}
		});
	}

	@Override
	public void requestFinished(final UrlRequest request) {
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				int ri = _requests.indexOf(request);
				if (ri != -1) {
					_requests.set(ri, null);
					// The bytes are decoded in memory; a null result from
					// Drawable.createFromStream keeps that row's header hidden.
					ByteArrayInputStream bais = new ByteArrayInputStream(request.getData());
					try {
						Drawable d = Drawable.createFromStream(bais, "icon");
						_drawables.set(ri, d);
						_adapter.notifyDataSetChanged();
					} finally {
						IOUtils.close(bais);
					}
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// pos equals the index in "options" because the adapter maps rows one to one onto that
		// array.
		JSONObject opCtx = WebUtils.getJsonObject(_optionsCtx, pos);
		if (_webView != null) {
			String action = WebUtils.getJsonString(_ctx, "action");
			// With an "action" name, only the value or the position is passed: value 5 gives
			// choose(5), value "red" gives choose('red') after escaping, and no value on row 3
			// gives choose(3).
			if (!LangUtils.isEmpty(action)) {
				Object value = WebUtils.getJsonValue(opCtx, "value");
				if (value == null) {
					_webView.callJSFunc("%s(%d)", action, pos);
				} else if (value instanceof Number){
					_webView.callJSFunc("%s(%s)", action, value);
				} else {
					_webView.callJSFunc("%s('%s')", action, WebUtils.escapeJS(value.toString()));
				}
			} else {
				// Without an action, the view id and position are always passed, plus the value
				// when present: view id "v1", row 2 and value "red" give
				// onSelectorDialogTapped('v1', 2, 'red').
				Object value = WebUtils.getJsonValue(opCtx, "value");
				if (value == null) {
					_webView.callJSFunc("onSelectorDialogTapped('%s', %d)", _viewId, pos);
				} else if (value instanceof Number) {
					_webView.callJSFunc("onSelectorDialogTapped('%s', %d, %s)", _viewId, pos, value);
				} else {
					_webView.callJSFunc("onSelectorDialogTapped('%s', %d, '%s')", _viewId, pos, WebUtils.escapeJS(value.toString()));
				}
			}
		}
	}

	/**
	 * Holds the three child views of a row so that a recycled row skips findViewById.
	 */
	private static class ViewHolder {
		ImageView header;
		TextView	text;
		ImageView accessory;
	}

	private class MyBaseAdapter extends BaseAdapter {
		LayoutInflater _inflater;

		private MyBaseAdapter(LayoutInflater inflater) {
			_inflater = inflater;
		}

		@Override
		public int getCount() {
			// Row count follows _optionsCtx, which is null until the first refresh, so a list that
			// was never refreshed shows no rows.
			return _optionsCtx == null ? 0 : _optionsCtx.length();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = _inflater.inflate(RR.layoutID("list_item_3_part_inverse"), null);
				holder = new ViewHolder();
				holder.header = (ImageView) convertView.findViewById(RR.id("list_item_3_header"));
				holder.text = (TextView)convertView.findViewById(RR.id("list_item_3_content"));
				holder.accessory = (ImageView) convertView.findViewById(RR.id("list_item_3_accessory"));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			JSONObject opCtx = WebUtils.getJsonObject(_optionsCtx, position);
			holder.text.setText(WebUtils.getJsonString(opCtx, "text"));
			Drawable d = _drawables.get(position);
			if (d != null) {
				holder.header.setImageDrawable(d);
				holder.header.setVisibility(View.VISIBLE);
				holder.header.setBackgroundColor(0);
			} else {
				// INVISIBLE still takes up the header's space in the layout, unlike GONE.
				holder.header.setVisibility(View.INVISIBLE);
			}
			// The check mark shows only when the "selected" string reads as 1 through
			// LangUtils.intValue, whose fallback here is -1.
			if (LangUtils.intValue(WebUtils.getJsonString(opCtx, "selected"), -1) == 1){
				holder.accessory.setVisibility(View.VISIBLE);
				holder.accessory.setImageDrawable(_inflater.getContext().getResources().getDrawable(RR.drawableID("ic_check_mark_light")));
				holder.accessory.setBackgroundColor(0);
			} else {
				holder.accessory.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}
}
