/*
 * Shows a grid of icons whose URLs, cell size and click action come from a JSON string, and tells
 * a web view which icon was tapped. The constructor fills two lists that share indexes, with one
 * drawable and one request per icon. An icon found in the web cache gets its drawable at once and
 * a null request, while any other gets a null drawable and a started request. The request
 * callbacks later fill the matching slot on the handler thread and refresh the adapter, which
 * draws a progress bar for slots still loading and an image button otherwise. A tap or a dismiss
 * detaches all pending requests and empties both lists.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebPicturesDialog extends CustomDialog implements UrlRequest.RequestDelegate,View.OnClickListener {
	/**
	 * Same length and order as the "icons" array; a null entry means no load is pending for that
	 * index.
	 */
	private ArrayList<UrlRequest> _requests;
	private ArrayList<Drawable> _drawables;
	private JSONObject _ctx;
	private PPYWebView _webView;
	private int _width;
	private int _height;
	private GridView _gridView;
	private MyAdapter _adapter;

	public WebPicturesDialog(Context context, PPYWebView webView, String ctx) {
		super(context);
		_requests = new ArrayList<UrlRequest>();
		_drawables = new ArrayList<Drawable>();
		_webView = webView;
		_ctx = WebUtils.parseJsonObject(ctx);
		// If ctx does not parse, both lists stay empty and _width and _height stay 0, so the grid
		// has no cells.
		if (_ctx != null) {
			// Width and height default to 120 and 60 and size every cell; the width is also the
			// grid's column width.
			_width = WebUtils.getJsonInt(_ctx, "width", 120);
			_height = WebUtils.getJsonInt(_ctx, "height", 60);
			JSONArray icons = WebUtils.getJsonArray(_ctx, "icons");
			WebCache cache = CacheManagerBase.getWebCache();
			if (icons != null) {
				for (int i = 0; i < icons.length(); i++) {
					String icon = WebUtils.getJsonString(icons, i);
					UrlRequest req = new UrlRequest();
					req.setDelegate(this);
					CacheFileDescriptor fd = cache.fdFromPapayaUri(icon, _webView.getPapayaURL(), req);
					if (fd != null) {
						_drawables.add(Drawable.createFromStream(fd.openInput(), "icon"));
						_requests.add(null);
					} else {
						_drawables.add(null);
						_requests.add(req);
						req.start(false);
					}
				}
			}
		}
		_gridView = (GridView) LayoutInflater.from(context).inflate(RR.layoutID("picdlgview"), null);
		_gridView.setNumColumns(GridView.AUTO_FIT);
		_gridView.setColumnWidth(_width);
		_gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		_adapter = new MyAdapter(context);
		_gridView.setAdapter(_adapter);
		setView(_gridView);
		setTitle(Papaya.getString("group_id"));
	}

	@Override
	public void dismiss() {
		CacheManagerBase.getWebCache();
		// Each pending request is removed from the dispatcher and loses its delegate; a callback
		// already posted then finds index -1 in the emptied list and does nothing.
		for (UrlRequest req : _requests) {
			if (req != null) {
				Papaya.webDispatcher.removeRequest(req);
				req.setDelegate(null);
			}
		}
		_requests.clear();
		_drawables.clear();
		super.dismiss();
	}

	@Override
	public void requestFailed(final UrlRequest request, int statusCode) {
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				// On failure the slot's request becomes null while its drawable stays null, so
				// getView turns that cell into a button with no image.
				int index = _requests.indexOf(request);
				if (index != -1) {
					_requests.set(index, null);
					_adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void requestFinished(final UrlRequest request) {
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				int ri = _requests.indexOf(request);
				if (ri != -1) {
					_requests.set(ri, null);
					// The downloaded bytes are decoded in memory; Drawable.createFromStream
					// returns null for data it cannot decode, which also leaves an empty button.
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
	public void onClick(View view) {
		String action = WebUtils.getJsonString(_ctx, "action");
		if (action != null) {
			JSONArray icons = WebUtils.getJsonArray(_ctx, "icons");
			// The tag is the Integer set in getView, so pos indexes the same "icons" array that
			// built the grid.
			int pos = (Integer) view.getTag();
			String url = WebUtils.getJsonString(icons, pos);
			// When the cache has a content URI for the icon, that URI replaces the original URL.
			// Example: action "pick" and pos 2 give pick(2, 'url'), with the URL escaped.
			String contentUri = CacheManagerBase.getWebCache().contentUriFromPapayaUri(url, _webView.getPapayaURL(), null);
			if (contentUri != null) {
				url = contentUri;
			}
			_webView.callJS(LangUtils.format("%s(%d, '%s')", action, pos, WebUtils.escapeJS(url)));
		}
		// The dialog closes on every tap, even when no "action" is configured.
		dismiss();
	}

	private class MyAdapter extends BaseAdapter {
		private Context _context;

		public MyAdapter(Context context) {
			_context = context;
		}

		@Override
		public int getCount() {
			return _drawables.size();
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
			Drawable drawable = _drawables.get(position);
			// A progress bar is used only while the drawable is missing and its request is still
			// pending; finished and failed slots fall through to the button.
			if (drawable == null && _requests.get(position) != null) {
				// A recycled view is reused only if it is the kind this slot needs; otherwise a
				// new one is made at the configured cell size.
				if (convertView == null || !(convertView instanceof ProgressBar)) {
					ProgressBar v = new ProgressBar(_context);
					v.setLayoutParams(new AbsListView.LayoutParams(_width, _height));
					convertView = v;
				}
			} else {
				if (convertView == null || !(convertView instanceof ImageButton)) {
					ImageButton v = new ImageButton(_context);
					v.setLayoutParams(new AbsListView.LayoutParams(_width, _height));
					v.setAdjustViewBounds(false);
					v.setScaleType(ImageView.ScaleType.CENTER_CROP);
					v.setOnClickListener(WebPicturesDialog.this);
					convertView = v;
				}
				// a recycled button must report the position it now shows
				convertView.setTag(position);
				if (drawable != null) {
					((ImageButton) convertView).setImageDrawable(drawable);
				}
			}
			return convertView;
		}
	}
}
