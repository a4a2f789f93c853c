/*
 * Dialog that shows a grid of icons from a JSON context string and reports the tapped icon to a
 * PPYWebView. The constructor parses "width", "height" and "icons". It decodes icons the web cache
 * has locally and queues fetches for the rest, keeping _drawables and _requests index-aligned with
 * the icons array. Fetch callbacks fill or clear the matching slot and refresh the adapter, which
 * shows a progress bar while a fetch is pending and an image button otherwise. A tap sends the
 * icon's index and URI to the "action" function and dismisses the dialog, and dismiss drops the
 * pending requests.
 */
package com.jalvedex.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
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
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PapayaWebPicturesDialog extends AlertDialog implements PapayaUrlConnection.Delegate, View.OnClickListener {
  private PPYWebView _webView;
  private ArrayList<PPYUrlRequest> _requests = new ArrayList<PPYUrlRequest>();
  private ArrayList<Drawable> _drawables = new ArrayList<Drawable>();
  private JSONObject _ctx;
  private GridView _gridView;
  private int _width;
  private int _height;
  private MyAdapter _adapter;
  /**
   * ctx is JSON text. If it does not parse, no icons are loaded and the grid stays empty.
   */
  public PapayaWebPicturesDialog(Context context, PPYWebView webView, String ctx) {
    super(context);
    _webView = webView;
    _ctx = WebUtils.parseJsonObject(ctx);
    if(_ctx != null) {
      // Cell size in pixels for both the progress bars and the buttons; it defaults to 120 by 60
      // when the keys are absent.
      _width = WebUtils.getJsonInt(_ctx, "width", 120);
      _height = WebUtils.getJsonInt(_ctx, "height", 60);

      JSONArray arr = WebUtils.getJsonArray(_ctx, "icons");
      PapayaWebCache cache = EntryActivity.instance.getWebCache();
      if(arr != null) {
        for(int i=0; i<arr.length(); i++) {
          String uri = WebUtils.getJsonString(arr, i);
          PPYUrlRequest request = new PPYUrlRequest();
          request.setDelegate(this);
          PPYFileDescriptor fd = cache.fdFromPapayaUri(uri, _webView.getPapayaURI(), request);
          // A local descriptor is decoded now and needs no request. Otherwise the request is
          // appended to the cache, and the slot waits for a callback.
          if(fd != null) {
            InputStream stream = fd.openInput(context.getAssets());
            Drawable dr = Drawable.createFromStream(stream, "icon");
            _drawables.add(dr);
            _requests.add(null);
          }
          else {
            _drawables.add(null);
            _requests.add(request);
            cache.appendRequest(request);
          }
        }
      }
    }

    _gridView = (GridView) LayoutInflater.from(context).inflate(RR.layout("picdlgview"), null);
    // -1 lets the grid fit as many columns as the width allows
    _gridView.setNumColumns(-1);
    _gridView.setColumnWidth(_width);
    _gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); 
    _adapter = new MyAdapter(context);
    _gridView.setAdapter(_adapter);

    setView(_gridView);
    final EntryActivity activity = EntryActivity.instance;
    // With a null listener, the close button relies on the dialog's default dismissal, which goes
    // through the overridden dismiss below.
    setButton(activity.getString(RR.string("close")), (DialogInterface.OnClickListener)null);
  }

  /**
   * Cancels pending fetches before closing. Each request leaves the cache and loses this delegate,
   * and clearing the lists makes late callbacks find no index.
   */
  @Override
  public void dismiss() {
    PapayaWebCache cache = EntryActivity.instance.getWebCache();
    for(PPYUrlRequest r : _requests) {
      if(r != null) {
        cache.removeRequest(r);
        r.setDelegate(null);
      }
    }
    _requests.clear();
    _drawables.clear();
    super.dismiss();
  }

  /**
   * A failed fetch clears its slot and refreshes the grid, so the cell changes from a progress bar
   * to an image button with no icon from this slot.
   */
  public void connectionFailed(final PapayaUrlConnection connection, int status) {
    ViewUtils.getHandler().runInHandlerThread(new Runnable() {
      public void run() {
        PPYUrlRequest r = connection.getRequest();
        int index = _requests.indexOf(r);
        if(index != -1) {
          _requests.set(index, null);
          _adapter.notifyDataSetChanged();
        }
      }
    });
  }

  public void connectionFinished(final PapayaUrlConnection connection) {
    ViewUtils.getHandler().runInHandlerThread(new Runnable() {
      public void run() {
        PPYUrlRequest r = connection.getRequest();
        // -1 means the request was cleared by dismiss or already handled, so the data is ignored.
        int index = _requests.indexOf(r);
        if(index != -1) {
          _requests.set(index, null);
          final ByteArrayInputStream stream = new ByteArrayInputStream(connection.getData());
          try {
            Drawable dr = Drawable.createFromStream(stream, "icon");
            _drawables.set(index, dr);
            _adapter.notifyDataSetChanged();
          }
          finally {
            IOUtils.close(stream);
          }
        }
      }
    });
  }

  public void onClick(View view) {
    String actionStr = WebUtils.getJsonString(_ctx, "action");
    if(actionStr != null) {
      JSONArray jsonIcons = WebUtils.getJsonArray(_ctx, "icons");
      // The tag is the adapter position set in getView.
      int index = (Integer) view.getTag();
      String icon = WebUtils.getJsonString(jsonIcons, index);
      // Prefers a content URI from the cache and falls back to the raw icon string. For example,
      // action "onPick" at index 2 runs onPick(2, 'uri').
      icon = EntryActivity.instance.getWebCache().contentUriFromPapayaUri(icon, _webView.getPapayaURI(), null);
      if(icon != null) {
        _webView.callJS(LangUtils.format("%s(%d, '%s')", actionStr, index, WebUtils.escapeJS(icon)));
      }
      else {
        _webView.callJS(LangUtils.format("%s(%d, '%s')", actionStr, index, WebUtils.escapeJS(WebUtils.getJsonString(jsonIcons, index))));
      }
    }
    // Dismisses even when there is no action, so any tap closes the dialog.
    dismiss();
  }

  private class MyAdapter extends BaseAdapter {
    private Context _context;

    public MyAdapter(Context context) {
      _context = context;
    }

    /**
     * The count follows _drawables, which dismiss empties.
     */
    public int getCount() {
      return _drawables.size();
    }

    public Object getItem(int i) {
      return i;
    }

    public long getItemId(int i) {
      return i;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
      Drawable dr = _drawables.get(i);
      LogUtils.d("%d, %s", i, dr);
      // A progress bar appears only while the icon is missing and its request is still pending. A
      // recycled view of the other kind is replaced, not reused.
      if(dr == null && _requests.get(i) != null) {
        if(view == null || !(view instanceof ProgressBar)) {
          ProgressBar progressBar = new ProgressBar(_context);
          progressBar.setLayoutParams(new AbsListView.LayoutParams(_width, _height));
          view = progressBar;
        }
      }
      else {
        if(view == null || !(view instanceof ImageButton)) {
          ImageButton button = new ImageButton(_context);
          button.setLayoutParams(new AbsListView.LayoutParams(_width, _height));
          button.setAdjustViewBounds(false);
          button.setScaleType(ImageView.ScaleType.CENTER_CROP);
          button.setOnClickListener(PapayaWebPicturesDialog.this);
          view = button;
        }
        // recycled buttons must report their current position on click
        view.setTag(i);
        if(dr != null) {
          ((ImageButton)view).setImageDrawable(dr);
        }
      }
      return view;
    }
  }
}
