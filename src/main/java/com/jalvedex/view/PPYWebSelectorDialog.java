/*
 * Shows a list dialog of options described by a JSON context, gives each option an icon taken from
 * the web cache or downloaded later, and reports taps to a web view as JavaScript calls.
 * refreshWithCtx rebuilds two parallel lists, _drawables and _requests, with one slot for each
 * option, so an adapter position indexes straight into both. Connection callbacks are posted to
 * the ViewUtils handler before they touch these lists, find their slot by request, and then empty
 * it. clear cancels pending requests, so a late callback finds no slot. setWebView must come
 * before refreshWithCtx, which reads the web view's base URI.
 */
package com.jalvedex.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.utils.Clearable;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.PPYFileDescriptor;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYUrlRequest;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.PapayaUrlConnection;
import com.jalvedex.web.PapayaWebCache;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PPYWebSelectorDialog extends AlertDialog implements PapayaUrlConnection.Delegate, 
	AdapterView.OnItemClickListener, JsonConfigurable, Clearable {
	
	private JSONObject _ctx;
	private JSONArray _optionsCtx;
	private PPYWebView _webView;
	private String _viewId;
	/**
	 * Pending icon downloads, one slot per option; a slot is null for separators, options without
	 * an icon, cached icons, and downloads that have finished or failed.
	 */
	private ArrayList<PPYUrlRequest> _requests = new ArrayList<PPYUrlRequest>();
	/**
	 * Icons, parallel to _requests; null leaves the row's header hidden.
	 */
	private ArrayList<Drawable> _drawables = new ArrayList<Drawable>();
	
	private ListView _listView;
	private MyBaseAdapter _adapter;
	
	private static class ViewHolder {
		ImageView header;
	    TextView text;
	    ImageView accessory;
	}
	
	private class MyBaseAdapter extends BaseAdapter {
		LayoutInflater _inflater;
		
		private MyBaseAdapter(LayoutInflater inflater) {
			_inflater = inflater;
		}
		
		public int getCount() {
			// Zero before the first refresh, or when the context has no "options" array.
			return _optionsCtx == null ? 0 : _optionsCtx.length();
		}
		/**
		 * The item is just its position, because getView and onItemClick read the option JSON from
		 * _optionsCtx by position.
		 */
		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated once and its three child views are cached in a ViewHolder tag;
			// recycled rows reuse them, so every field below must be set again for each position.
			if (convertView == null) {
				convertView = _inflater.inflate(RR.layout("list_item_3_part_inverse"), null);
				holder = new ViewHolder();
				holder.header = (ImageView)convertView.findViewById(RR.id("list_item_3_header"));
				holder.text = (TextView)convertView.findViewById(RR.id("list_item_3_content"));
				holder.accessory = (ImageView)convertView.findViewById(RR.id("list_item_3_accessory"));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			JSONObject json = WebUtils.getJsonObject(_optionsCtx, position);
			holder.text.setText(WebUtils.getJsonString(json, "text"));
			// Safe to index because refreshWithCtx adds a slot for every option, separators
			// included.
			Drawable headerImg = _drawables.get(position);
			if (headerImg != null) {
				holder.header.setImageDrawable(headerImg);
				holder.header.setVisibility(View.VISIBLE);
				holder.header.setBackgroundColor(Color.TRANSPARENT);
			} else { 
				// INVISIBLE keeps the header's space in the row, and it also hides an icon left
				// over from a recycled row.
				holder.header.setVisibility(View.INVISIBLE);
			}
			
			// "selected" is parsed from a string, defaulting to -1, and only the value 1 shows the
			// check mark; "0" or a missing key hide it.
			int selected = LangUtils.intValue(WebUtils.getJsonString(json, "selected"), -1);
			if (selected == 1) {
				holder.accessory.setVisibility(View.VISIBLE);
				holder.accessory.setImageDrawable(_inflater.getContext().getResources().getDrawable(RR.drawable("ic_check_mark_light")));
				holder.accessory.setBackgroundColor(Color.TRANSPARENT);
			} else {
				holder.accessory.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}
	}
	
	public PPYWebSelectorDialog(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_listView = (ListView)inflater.inflate(RR.layout("list_dialog"), null);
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
		if (title == null)
			title = getContext().getString(RR.string("web_selector_title"));
		setTitle(title);
		// Cancels the previous refresh's downloads and empties both lists before they are rebuilt
		// for the new options.
		clear();
		
		_optionsCtx = WebUtils.getJsonArray(_ctx, "options");
		URI baseUri = _webView.getPapayaURI();
		if (_optionsCtx != null) {
			PapayaWebCache cache = EntryActivity.instance.getWebCache();
			for (int i = 0; i < _optionsCtx.length(); ++i) {
				// Slots are added before the separator check so indices stay aligned: options
				// [item, separator, item] give three slots, and the third option uses index 2.
				_drawables.add(null);
				_requests.add(null);
				JSONObject subCtx = WebUtils.getJsonObject(_optionsCtx, i);
				String type = WebUtils.getJsonString(subCtx, "type");
				if ( "separator".equals(type) ) continue;
				
				String icon = WebUtils.getJsonString(subCtx, "icon");
				LogUtils.d("icon %s", icon);
				if (icon != null) {
					PPYUrlRequest request = new PPYUrlRequest();
					request.setDelegate(this);
					// A non-null descriptor means the icon can be decoded now; otherwise the
					// request is kept only if this call gave it a URI.
					PPYFileDescriptor fd = cache.fdFromPapayaUri(icon, baseUri, request);
					if (fd != null) {
						Drawable drawable = ViewUtils.drawableFromFD(fd, getContext().getAssets());
						_drawables.set(i, drawable);
					} else if (request.getUri() != null) {
						_requests.set(i, request);
					}
				}
			}
			// The whole list goes to the cache, null slots included.
			cache.insertRequests(_requests);
		}
		_adapter.notifyDataSetChanged();
	}

	@Override
	public void clear() {
		PapayaWebCache cache = EntryActivity.instance.getWebCache();
		for (PPYUrlRequest request : _requests) {
			if (request != null) {
				cache.removeRequest(request);
				request.setDelegate(null);
			}
		}
		_requests.clear();
		_drawables.clear();
	}
	
	@Override
	public void connectionFailed(final PapayaUrlConnection connection, int code) {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				PPYUrlRequest req = connection.getRequest();
				int index = _requests.indexOf(req);
				if (index != -1)
					_requests.set(index, null);
			}
		});
	}
	
	@Override
	public void connectionFinished(final PapayaUrlConnection connection) {
		ViewUtils.getHandler().post(new Runnable() {
			@Override
			public void run() {
				PPYUrlRequest req = connection.getRequest();
				// The index is -1 once clear or a new refresh has dropped the request, so stale
				// results are ignored.
				int index = _requests.indexOf(req);
				if (index != -1) {
					_requests.set(index, null);
					ByteArrayInputStream is = new ByteArrayInputStream(connection.getData());
					try {
						// Undecodable data gives a null drawable, and the row then shows no
						// header.
						Drawable drawable = Drawable.createFromStream(is, "icon");
						_drawables.set(index, drawable);
						_adapter.notifyDataSetChanged();
					} finally {
						IOUtils.close(is);
					}
				}
			}
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		JSONObject ctx = WebUtils.getJsonObject(_optionsCtx, position);
		if (_webView != null) {
			String action = WebUtils.getJsonString(_ctx, "action");
			if (!LangUtils.isEmpty(action)) {
				Object value = WebUtils.getJsonValue(ctx, "value");
				if (value == null) {
					_webView.callJSFunc("%s(%d)", action, position);
				} else if (value instanceof Number) {
					_webView.callJSFunc("%s(%s)", action, value);
				} else {
					_webView.callJSFunc("%s('%s')", action, WebUtils.escapeJS(value.toString()));
				}
				return ;
			}
			
			Object value = WebUtils.getJsonValue(ctx, "value");
			if (value == null) {
				_webView.callJSFunc("onSelectorDialogTapped('%s', %d)", _viewId, position);
			} else if (value instanceof Number) {
				_webView.callJSFunc("onSelectorDialogTapped('%s', %d, %s)", _viewId, position, value);
			} else {
				_webView.callJSFunc("onSelectorDialogTapped('%s', %d, '%s')", _viewId, position, WebUtils.escapeJS(value.toString()));
			}
		}
	}
}
