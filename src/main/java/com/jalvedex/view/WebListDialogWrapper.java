/*
 * Builds a list dialog from a JSON context: the constructor sets the title, with a resource string
 * as fallback, inflates a ListView and, for each option, either loads a cached icon at once or
 * queues a UrlRequest with the web dispatcher. Replies come back through requestFinished and
 * requestFailed, which post a Runnable through ViewUtils.post, find the request's position in
 * _requests and fill _drawables before refreshing the adapter. _requests and _drawables run
 * parallel to the options array. A tap writes the option into the page through JavaScript,
 * dismisses the dialog and empties both lists.
 */
package com.jalvedex.view;

import android.app.Dialog;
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

import com.jalvedex.CacheManagerBase;
import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.CacheFileDescriptor;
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

/**
 * Fills a dialog with the list of a JSON context ("title", "options") and writes the picked option
 * back into the web view, as PapayaWebListDialogWrapper does for the URI generation. Icons that are
 * not cached are fetched through the web dispatcher and filled in later.
 */
public class WebListDialogWrapper implements UrlRequest.RequestDelegate, AdapterView.OnItemClickListener {
	private JSONObject _ctx;
	private ListView _listView;
	private JSONArray _optionsCtx;
	private MyBaseAdapter _adapter;
	private PPYWebView _webView;
	private Dialog _dialog;
	/**
	 * Slot i holds the pending icon request of option i, or null when there is none or it has
	 * finished or failed.
	 */
	private ArrayList<UrlRequest> _requests = new ArrayList<UrlRequest>();
	/**
	 * Slot i holds the icon of option i once it is cached or loaded; a null slot leaves the row's
	 * icon hidden.
	 */
	private ArrayList<Drawable> _drawables = new ArrayList<Drawable>();

	public WebListDialogWrapper(Dialog dialog, PPYWebView webView, JSONObject ctx) {
		_dialog = dialog;
		_webView = webView;
		_ctx = ctx;
		configure();
	}

	public Dialog getDialog() {
		return _dialog;
	}

	/**
	 * Detaches every pending icon request, so a late reply cannot touch a dismissed dialog.
	 */
	private void clearResources() {
		for (UrlRequest r : _requests) {
			if (r != null) {
				Papaya.webDispatcher.removeRequest(r);
				r.setDelegate(null);
			}
		}
		_requests.clear();
		_drawables.clear();
	}

	private void configure() {
		Context context = _dialog.getContext();
		String title = WebUtils.getJsonString(_ctx, "title");
		if (title == null) {
			title = context.getString(RR.stringID("web_selector_title"));
		}
		_dialog.setTitle(title);

		LayoutInflater inflater = LayoutInflater.from(context);
		_listView = (ListView) inflater.inflate(RR.layoutID("list_dialog"), null);
		_optionsCtx = WebUtils.getJsonArray(_ctx, "options");
		// Relative icon URLs are resolved against the web view's current page.
		URL baseURL = _webView.getPapayaURL();
		if (_optionsCtx != null) {
			WebCache cache = CacheManagerBase.getWebCache();
			for (int i = 0; i < _optionsCtx.length(); i++) {
				// One slot per option, separators too, so both lists stay aligned with positions.
				_drawables.add(null);
				_requests.add(null);
				JSONObject opCtx = WebUtils.getJsonObject(_optionsCtx, i);
				if (!"separator".equals(WebUtils.getJsonString(opCtx, "type"))) {
					String icon = WebUtils.getJsonString(opCtx, "icon");
					if (icon != null) {
						UrlRequest r = new UrlRequest();
						r.setDelegate(this);
						// fdFromPapayaUri gives the cached file when there is one; otherwise r is
						// queued only if it came back with a URL to fetch.
						CacheFileDescriptor fd = cache.fdFromPapayaUri(icon, baseURL, r);
						if (fd != null) {
							_drawables.set(i, ViewUtils.drawableFromFD(fd));
						} else if (r.getUrl() != null) {
							_requests.set(i, r);
						}
					}
				}
			}
			// The list is passed with its null slots, because its positions must stay those of the
			// options.
			Papaya.webDispatcher.insertRequests(_requests);
		}
		_adapter = new MyBaseAdapter(inflater);
		_listView.setAdapter(_adapter);
		_listView.setBackgroundResource(android.R.color.background_light);
		_listView.setOnItemClickListener(this);
		// A CustomDialog places the list through setView, and any other dialog takes it as its
		// whole content view.
		if (_dialog instanceof CustomDialog) {
			((CustomDialog) _dialog).setView(_listView);
		} else {
			_dialog.setContentView(_listView);
		}
	}

	@Override
	public void requestFailed(final UrlRequest request, int statusCode) {
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				// -1 means the request was cleared meanwhile, so the reply is dropped.
				int index = _requests.indexOf(request);
				if (index != -1) {
					_requests.set(index, null);
				}
			}
		});
	}

	@Override
	public void requestFinished(final UrlRequest request) {
		ViewUtils.post(new Runnable() {
			@Override
			public void run() {
				// Uses the same position lookup as requestFailed, so a reply that arrives after
				// clearResources is not found and its data is ignored.
				int index = _requests.indexOf(request);
				if (index != -1) {
					_requests.set(index, null);
					ByteArrayInputStream stream = new ByteArrayInputStream(request.getData());
					try {
						// createFromStream returns null for data it cannot decode, which keeps
						// that row's icon hidden.
						_drawables.set(index, Drawable.createFromStream(stream, "icon"));
						_adapter.notifyDataSetChanged();
					} finally {
						IOUtils.close(stream);
					}
				}
			}
		});
	}

	/**
	 * A string value is quoted and escaped, any other JSON value is inserted as a literal: valueid
	 * "sel" with value 3 gives sel=3, with value "a" gives sel='a'.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
		// The list position i is also the option index, because the adapter's count is the length
		// of the options array.
		JSONObject opCtx = WebUtils.getJsonObject(_optionsCtx, i);
		if (_webView != null) {
			Object value = WebUtils.getJsonValue(opCtx, "value");
			String text = WebUtils.getJsonString(opCtx, "text");
			String valueid = WebUtils.getJsonString(_ctx, "valueid");
			String textid = WebUtils.getJsonString(_ctx, "textid");
			String action = WebUtils.getJsonString(_ctx, "action");
			if (valueid != null && value != null) {
				_webView.callJS(LangUtils.format("%s=%s", valueid, jsValue(value)));
			}
			// An option without text writes its icon URL instead.
			if (textid != null) {
				_webView.callJS(LangUtils.format("%s='%s'", textid,
						WebUtils.escapeJS(text != null ? text : WebUtils.getJsonString(opCtx, "icon"))));
			}
			if (action != null && value != null) {
				_webView.callJS(LangUtils.format("%s(%s)", action, jsValue(value)));
			}
		}
		// Released only after the calls, which still read _optionsCtx.
		_dialog.dismiss();
		// This empties _drawables, so getView must check the list's size before indexing it.
		clearResources();
	}

	private static String jsValue(Object value) {
		return value instanceof String ? "'" + WebUtils.escapeJS((String) value) + "'" : String.valueOf(value);
	}

	private static class ViewHolder {
		ImageView header;
		TextView text;
		ImageView accessory;
	}

	private class MyBaseAdapter extends BaseAdapter {
		private LayoutInflater _inflater;

		private MyBaseAdapter(LayoutInflater inflater) {
			_inflater = inflater;
		}

		@Override
		public int getCount() {
			return _optionsCtx == null ? 0 : _optionsCtx.length();
		}

		@Override
		public Object getItem(int i) {
			// Rows are identified only by position, so both the item and the id are the index
			// itself.
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder holder;
			// A recycled row reuses the ViewHolder stored in its tag, so both branches below set
			// visibility again to clear what the previous option showed.
			if (view == null) {
				view = _inflater.inflate(RR.layoutID("list_item_3_part_inverse"), null);
				holder = new ViewHolder();
				holder.header = (ImageView) view.findViewById(RR.id("list_item_3_header"));
				holder.text = (TextView) view.findViewById(RR.id("list_item_3_content"));
				holder.accessory = (ImageView) view.findViewById(RR.id("list_item_3_accessory"));
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			JSONObject opCtx = WebUtils.getJsonObject(_optionsCtx, i);
			holder.text.setText(WebUtils.getJsonString(opCtx, "text"));
			// The size check covers the period after clearResources, when the list may still draw
			// rows although the lists are empty.
			Drawable dr = _drawables.size() > i ? _drawables.get(i) : null;
			if (dr != null) {
				holder.header.setImageDrawable(dr);
				holder.header.setVisibility(View.VISIBLE);
				holder.header.setBackgroundColor(Color.TRANSPARENT);
			} else {
				holder.header.setVisibility(View.INVISIBLE);
			}
			// The "selected" field is read as a string and parsed; only a value of 1 shows the
			// check mark, and a missing or unparsable value falls back to -1 and hides it.
			if (LangUtils.intValue(WebUtils.getJsonString(opCtx, "selected"), -1) == 1) {
				holder.accessory.setVisibility(View.VISIBLE);
				holder.accessory.setImageDrawable(_inflater.getContext().getResources().getDrawable(RR.drawableID("ic_check_mark_light")));
				holder.accessory.setBackgroundColor(Color.TRANSPARENT);
			} else {
				holder.accessory.setVisibility(View.INVISIBLE);
			}
			return view;
		}
	}
}
