/*
 * Wraps an AlertDialog with a list of options described by a JSON context, and writes the chosen
 * option back into a PPYWebView as JavaScript. configure builds the list. For each entry of
 * "options" it reserves one slot in _drawables and one in _requests, so both lists stay
 * index-aligned with the options array and the adapter. Icons that the web cache has locally are
 * decoded at once; the others are fetched, and the connection callbacks fill the matching drawable
 * slot and refresh the list. A click runs the JavaScript, dismisses the dialog and releases the
 * pending requests.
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

public class PapayaWebListDialogWrapper implements PapayaUrlConnection.Delegate, AdapterView.OnItemClickListener {
  private JSONObject _ctx;
  private ListView _listView;
  private JSONArray _optionsCtx;
  private MyBaseAdapter _adapter;
  private PPYWebView _webView;
  private AlertDialog _dialog;
  /**
   * Holds the pending icon request for each option by position. A slot is null when the icon was
   * decoded locally, when the option has no icon, or when its fetch has ended.
   */
  private ArrayList<PPYUrlRequest> _requests = new ArrayList<PPYUrlRequest>();
  /**
   * Holds the decoded icon for each option by position, null until one is available; the adapter
   * reads it by row.
   */
  private ArrayList<Drawable> _drawables = new ArrayList<Drawable>();

  /**
   * Configures right away, so webView must not be null: configure reads its Papaya URI as the base
   * for icon URIs.
   */
  public PapayaWebListDialogWrapper(AlertDialog dialog, PPYWebView webView, JSONObject ctx) {
    _dialog = dialog;
    _webView = webView;
    _ctx = ctx;
    configure();
  }

  public PPYWebView getWebView() {
    return _webView;
  }

  public void setWebView(PPYWebView webView) {
    _webView = webView;
  }

  public AlertDialog getDialog() {
    return _dialog;
  }

  /**
   * Takes every pending request out of the cache and drops this delegate from it, then empties
   * both lists. After that, late callbacks find no index and do nothing.
   */
  private void clearResources() {
    PapayaWebCache cache = EntryActivity.instance.getWebCache();
    for(PPYUrlRequest r : _requests) {
      if(r != null) {
        cache.removeRequest(r);
        r.setDelegate(null);
      }
    }
    _requests.clear();
    _drawables.clear();
  }

  private void configure() {
    String title = WebUtils.getJsonString(_ctx, "title");
    if(title == null) {
      title = _dialog.getContext().getString(RR.string("web_selector_title"));
    }
    _dialog.setTitle(title);

    LayoutInflater inflater = (LayoutInflater) _dialog.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    _listView = (ListView) inflater.inflate(RR.layout("list_dialog"), null);
    _optionsCtx = WebUtils.getJsonArray(_ctx, "options");
    URI baseUri = _webView.getPapayaURI();
    if(_optionsCtx != null) {
      PapayaWebCache cache = EntryActivity.instance.getWebCache();
      for(int i=0; i<_optionsCtx.length(); i++) {
        // The placeholders come first so that slot i exists for every option, including separators
        // and options without an icon.
        _drawables.add(null);
        _requests.add(null);

        JSONObject ctx = WebUtils.getJsonObject(_optionsCtx, i);
        String type = WebUtils.getJsonString(ctx, "type");
        if(!"separator".equals(type)) {
          String icon = WebUtils.getJsonString(ctx, "icon");
          LogUtils.d("icon %s", icon);
          if(icon != null) {
            PPYUrlRequest r = new PPYUrlRequest();
            r.setDelegate(this);

            // A non-null descriptor means the icon can be decoded now. Otherwise the request r may
            // have been prepared for a fetch.
            PPYFileDescriptor fd = cache.fdFromPapayaUri(icon, baseUri, r);
            if(fd != null) {
              Drawable d = ViewUtils.drawableFromFD(fd, _dialog.getContext().getAssets());
              _drawables.set(i, d);
            }
            else {
              // Only a request that received a URI is kept. With no URI there is nothing to wait
              // for, and the row shows no icon.
              if(r.getUri() != null) {
                _requests.set(i, r);
              }
            }
          }
        }
      }
      // Hands the whole index-aligned list to the cache, null slots included.
      cache.insertRequests(_requests);
    }
    _adapter = new MyBaseAdapter(inflater);
    _listView.setAdapter(_adapter);
    _listView.setBackgroundResource(android.R.color.background_light);
    _listView.setOnItemClickListener(this);
    _dialog.setView(_listView);
  }


  /**
   * Posted to the ViewUtils handler like connectionFinished, so _requests is changed on that
   * handler's thread; a failed icon leaves its row without an image.
   */
  public void connectionFailed(final PapayaUrlConnection connection, int status) {
    ViewUtils.getHandler().post(new Runnable() {
      public void run() {
        PPYUrlRequest r = connection.getRequest();
        int index = _requests.indexOf(r);
        if(index != -1) {
          _requests.set(index, null);
        }
      }
    });
  }

  public void connectionFinished(final PapayaUrlConnection connection) {
    ViewUtils.getHandler().post(new Runnable() {
      public void run() {
        PPYUrlRequest r = connection.getRequest();
        // indexOf is -1 when the request was already cleared, for example by clearResources, so a
        // stale result is dropped.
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

  /**
   * Position i selects the option. For example, with valueid "form.v", value "abc" and action
   * "pick", it runs form.v='abc' and then pick('abc'). A numeric value 3 gives form.v=3 and
   * pick(3).
   */
  public void onItemClick(AdapterView<?> adapterView, View view, int i, long index) {
    JSONObject ctx = WebUtils.getJsonObject(_optionsCtx, i);

    if(_webView != null) {
      Object value = WebUtils.getJsonValue(ctx, "value");
      String text = WebUtils.getJsonString(ctx, "text");
      String icon = WebUtils.getJsonString(ctx, "icon");

      String valueid = WebUtils.getJsonString(_ctx, "valueid");
      String textid = WebUtils.getJsonString(_ctx, "textid");
      String action = WebUtils.getJsonString(_ctx, "action");
      if(valueid != null && value != null) {
        if(value instanceof String) {
          _webView.callJS(LangUtils.format("%s='%s'", valueid, WebUtils.escapeJS((String)value)));
        }
        else {
          _webView.callJS(LangUtils.format("%s=%s", valueid, value));
        }
      }
      if(textid != null) {
        if(text != null) {
          _webView.callJS(LangUtils.format("%s='%s'", textid, WebUtils.escapeJS(text)));
        }
        else {
          _webView.callJS(LangUtils.format("%s='%s'", textid, WebUtils.escapeJS(icon)));
        }
      }
      if(action != null && value != null) {
        if(value instanceof String) {
          _webView.callJS(LangUtils.format("%s('%s')", action, WebUtils.escapeJS((String)value)));
        }
        else {
          _webView.callJS(LangUtils.format("%s(%s)", action, value));
        }
      }
    }
    _dialog.dismiss();
    clearResources();
  }

  /**
   * Caches the three child views of a row so that recycled rows skip the findViewById lookups.
   */
  private static class ViewHolder {
    ImageView header;
    TextView text;
    ImageView accessory;
  }

  private class MyBaseAdapter extends BaseAdapter {
    LayoutInflater _inflater;
    private MyBaseAdapter(LayoutInflater inflater) {
      super();
      _inflater = inflater;
    }

    public int getCount() {
      return _optionsCtx == null ? 0 : _optionsCtx.length();
    }

    /**
     * Items are identified by position only; getView reads the option directly from _optionsCtx.
     */
    public Object getItem(int i) {
      return i;
    }

    public long getItemId(int i) {
      return i;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
      ViewHolder holder;
      if (view == null) {
        view = _inflater.inflate(RR.layout("list_item_3_part_inverse"), null);
        holder = new ViewHolder();
        holder.header = (ImageView) view.findViewById(RR.id("list_item_3_header"));
        holder.text = (TextView) view.findViewById(RR.id("list_item_3_content"));
        holder.accessory = (ImageView) view.findViewById(RR.id("list_item_3_accessory"));
        view.setTag(holder);
      } else {
        holder = (ViewHolder)view.getTag();
      }

      JSONObject ctx = WebUtils.getJsonObject(_optionsCtx, i);
      holder.text.setText(WebUtils.getJsonString(ctx, "text"));

      Drawable dr = _drawables.get(i);
      if(dr != null) {
        holder.header.setImageDrawable(dr);
        holder.header.setVisibility(View.VISIBLE);
        holder.header.setBackgroundColor(Color.TRANSPARENT);
      }
      else {
        // INVISIBLE rather than GONE keeps the header's space, so the text stays aligned with rows
        // that do show an icon.
        holder.header.setVisibility(View.INVISIBLE);
      }

      // "selected" is read as a string and parsed with a default of -1. Only the value 1 shows the
      // check mark; a missing or non-numeric value hides it.
      if(LangUtils.intValue(WebUtils.getJsonString(ctx, "selected"), -1) == 1) {
        holder.accessory.setVisibility(View.VISIBLE);
        holder.accessory.setImageDrawable(_inflater.getContext().getResources().getDrawable(RR.drawable("ic_check_mark_light")));
        holder.accessory.setBackgroundColor(Color.TRANSPARENT);
      }
      else {
        holder.accessory.setVisibility(View.INVISIBLE);
      }
      return view;
    }
  }
}
