/*
 * A horizontally scrolling strip of avatar item buttons that loads an item list from a URL,
 * fetches missing icons and item images, and reports taps to JavaScript in the attached web view.
 * refreshWithCtx clears all state and queues a request for the list named by "items_url".
 * requestFinished parses the list into AvatarItem records, creates one button per item and queues
 * downloads for icons that are not ready. _buttons, _items and _iconRequests stay index-aligned,
 * and a null request slot means no icon download is pending. A tap moves or toggles the selection
 * frame, then calls avatarbartapped at once or after the item images arrive.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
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

public class AvatarBar extends RelativeLayout 
                    implements UrlRequest.RequestDelegate, View.OnClickListener, MainThreadCallback {
    
    /**
     * Scrolls _contentView, which holds the selection frame and every item button at absolute
     * positions.
     */
    private HorizontalScrollView _backgroundView;
    private PPYAbsoluteLayout _contentView;
    private ProgressBar _loadindView;
    private TextView _infoLabel;
    private ImageView _selectedView;
    private PPYWebView _webView; 
    
    private String _itemListUrlString;
    /**
     * -1 means nothing is selected; refreshWithCtx, selectButton and onClick keep it in step with
     * the frame's visibility.
     */
    private int _selectedIndex;
    /**
     * refreshWithCtx first sets this to the caller's base and then to the resolved list URL, so
     * item and icon paths resolve against the list's own location.
     */
    private URL _itemBaseUri;
    private UrlRequest _itemListRequest;
    private ArrayList<ImageButton> _buttons = new ArrayList<ImageButton>();
    private ArrayList<AvatarItem> _items = new ArrayList<AvatarItem>();
    /**
     * One slot per button at the same index; onClick refuses taps on an index whose slot still
     * holds a request.
     */
    private ArrayList<UrlRequest> _iconRequests = new ArrayList<UrlRequest>();
    /**
     * Image downloads for the most recent tap only; requestFinished sends the full avatarbartapped
     * call once this list empties.
     */
    private ArrayList<UrlRequest> _imgRequests = new ArrayList<UrlRequest>();
    private JSONObject _itemListCtx;
    /**
     * The list's "flag" value, passed unchanged to avatarbartapped; -1 until a list loads.
     */
    private int _flag;
    /**
     * Index of the item whose images are downloading, or -1; requestFinished checks it before
     * sending the delayed call.
     */
    private int _reqIndex;
    
    public AvatarBar(Context context) {
        super(context);
        
        setBackgroundColor(ViewUtils.color(0x878581));
        setupViews(context);
    }
    
    /**
     * Adds children in z-order: the scroller, then a centred spinner and an info label that both
     * start hidden. The selection frame lives inside the scroll content and survives refreshes,
     * because clearResources removes only the buttons.
     */
    public void setupViews(Context context) {       
        Resources res = context.getResources();
        
        _backgroundView = new HorizontalScrollView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        _backgroundView.setLayoutParams(params);
        _backgroundView.setHorizontalScrollBarEnabled(true);
        _backgroundView.setScrollBarStyle(SCROLLBARS_OUTSIDE_INSET);
        addView(_backgroundView);
        
        _loadindView = new ProgressBar(context);
        params = new RelativeLayout.LayoutParams(ViewUtils.rp(50), RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        _loadindView.setLayoutParams(params);
        _loadindView.setIndeterminate(true);
        addView(_loadindView);
        _loadindView.setVisibility(View.GONE);
        
        _infoLabel = new TextView(context);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        _infoLabel.setLayoutParams(params);
        _infoLabel.setGravity(Gravity.CENTER);
        _infoLabel.setText(RR.stringID("avatarbar_empty"));
        _infoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        _infoLabel.setVisibility(View.GONE);
        addView(_infoLabel);
        
        _contentView = new PPYAbsoluteLayout(context);
        // Wrap-content width lets the content grow with each added button, which gives the
        // scroller a range to scroll.
        FrameLayout.LayoutParams flayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, 
                FrameLayout.LayoutParams.MATCH_PARENT);
        _backgroundView.addView(_contentView, flayout);
        
        _selectedView = new ImageView(context);
        _selectedView.setImageDrawable(res.getDrawable(RR.drawableID("avatar_selected")));
        // The frame starts at the origin; later only its centre matters, because selectButton and
        // onClick position it by centre.
        _selectedView.setLayoutParams(new PPYAbsoluteLayout.LayoutParams(ViewUtils.rp(60), ViewUtils.rp(60), 0, 0));
        _contentView.addView(_selectedView);
    }
    
    public PPYWebView getWebView() {
        return _webView;
    }
    
    public void setWebView(PPYWebView webView) {
        _webView = webView;
    }
    
    /**
     * Removes all buttons and cancels every pending list, icon and image request, clearing each
     * delegate before removing the request from the dispatcher. _selectedIndex, _flag and the
     * frame are left alone; refreshWithCtx resets those itself.
     */
    public void clearResources() {
        CacheManagerBase.getWebCache();
        for(int i = 0; i < _buttons.size(); i++) {
            ImageButton btn = _buttons.get(i);
            ViewUtils.removeFromSuperView(btn);
        }
        _buttons.clear();
        
        for(int i = 0; i < _iconRequests.size(); i++) {
            UrlRequest request = _iconRequests.get(i);
            if (request != null) {
                request.setDelegate(null);
                Papaya.webDispatcher.removeRequest(request);
            }
        }
        _iconRequests.clear();
        clearImageRequests();
        _items.clear();
        if (_itemListRequest != null) {
            _itemListRequest.setDelegate(null);
            Papaya.webDispatcher.removeRequest(_itemListRequest);
            _itemListRequest = null;
        }
        _itemListCtx = null;
        _backgroundView.scrollTo(0, 0);
    }
    
    /**
     * Also resets _reqIndex, so an image completion that still arrives cannot match a tap and send
     * a callback.
     */
    private void clearImageRequests() {
        CacheManagerBase.getWebCache();
        for(int i = 0; i < _imgRequests.size(); i++) {
            UrlRequest request = _imgRequests.get(i);
            if (request != null) {
                request.setDelegate(null);
                Papaya.webDispatcher.removeRequest(request);
            }
        }
        _imgRequests.clear();
        _reqIndex = -1;
    }
    
    public int getSelectedIndex() {
        return _selectedIndex;
    }
    
    public void setSelectedIndex(int selectedIndex) {
        _selectedIndex = selectedIndex;
    }
    
    /**
     * Call with each new context. If d has no "items_url", the empty label is shown and nothing is
     * requested. If the URL cannot be resolved, all three overlays stay hidden and the bar is
     * blank.
     */
    public void refreshWithCtx(JSONObject d, URL baseUri) {
        _itemBaseUri = baseUri;
        _selectedView.setVisibility(View.GONE);
        _loadindView.setVisibility(View.GONE);
        _infoLabel.setVisibility(View.GONE);
        _infoLabel.setText(RR.stringID("avatarbar_empty"));
        
        // Reset before clearResources, so a failed or empty load leaves no stale selection or
        // flag.
        _selectedIndex = -1;
        _flag = -1;
        clearResources();
        _itemListUrlString = WebUtils.getJsonString(d, "items_url");
        if (_itemListUrlString != null) {
        	CacheManagerBase.getWebCache();
            _itemBaseUri = WebUtils.createURL(_itemListUrlString, baseUri);
            if (_itemBaseUri != null) {
                _itemListRequest = new UrlRequest(_itemBaseUri, false);
                _itemListRequest.setConnectionType(1);
                _itemListRequest.setDelegate(this);
                Papaya.webDispatcher.insertRequest(_itemListRequest);
                // The spinner stays up until requestFinished or requestFailed hides it.
                _loadindView.setVisibility(VISIBLE);
            }
        } else {
            _infoLabel.setVisibility(VISIBLE);
        }
    }
    
    /**
     * Selecting the current index does nothing, and deselecting it hides the frame; deselecting
     * any other index does nothing. A new index gets the frame and a smooth scroll but no
     * JavaScript call, and i must index an existing button, so call this only after the list has
     * loaded.
     */
    public void selectButton(int i, boolean b) {
        if (_selectedIndex == i) {
            if (!b) {
                _selectedIndex = -1;
                _selectedView.setVisibility(GONE);
            }
            return;
        }
        
        if (b) {
            ImageButton btn = _buttons.get(i);
            PPYAbsoluteLayout.setCenter(_selectedView, PPYAbsoluteLayout.getCenter(btn.getLayoutParams()));
            _selectedView.setVisibility(VISIBLE);
            _selectedIndex = i;
            scrollToItem(i, true);
        }
    }
    
    /**
     * Scrolls to the button's left x, so the button is brought to the left edge of the strip as
     * far as the scroller allows.
     */
    public void scrollToItem(int i, boolean smooth) {
        ImageButton lastBtn = _buttons.get(i);
        PPYAbsoluteLayout.LayoutParams params = (PPYAbsoluteLayout.LayoutParams)lastBtn.getLayoutParams();
        if (!smooth) {
            _backgroundView.scrollTo(params.x, 0);
        } else {
            _backgroundView.smoothScrollTo(params.x, 0);
        }
    }

    @Override
    public void requestFailed(final UrlRequest urlRequest, int errCode) {
        LogUtils.w("failed to finish %s", urlRequest);
        if (urlRequest == _itemListRequest) {
            _itemListRequest = null;
            _loadindView.setVisibility(View.GONE);
            _infoLabel.setText(RR.stringID("avatarbar_items_load_fail"));
            _infoLabel.setVisibility(View.VISIBLE); 
        } else if (_iconRequests.contains(urlRequest)) {
            int idx = _iconRequests.indexOf(urlRequest);
            _iconRequests.set(idx, null);
        } else if (_imgRequests.contains(urlRequest)) {
            _imgRequests.remove(urlRequest);
        }
    }

    @Override
    public void requestFinished(final UrlRequest urlRequest) {
        if (urlRequest == _itemListRequest) {
            _loadindView.setVisibility(View.GONE);
                
            String str = IOUtils.decodeData(urlRequest.getData(), "UTF-8");
            _itemListCtx = WebUtils.parseJsonObject(str);
            // An empty object, or one without "items", leads to the empty label below.
            if (_itemListCtx.length() > 0) {
                JSONArray arr = WebUtils.getJsonArray(_itemListCtx, "items");
                _flag = WebUtils.getJsonInt(_itemListCtx, "flag");
                if (arr != null) {
                    int len = arr.length();
                    // each item takes 7 consecutive entries in the flat array
                    for(int i = 0; i < len; i+= 7) {
                        // Each group of seven holds id, icon URL, item URL, price, x, y and z at
                        // offsets 0 to 6; a 14-entry array yields two items, starting at indices 0
                        // and 7.
                        AvatarItem item = new AvatarItem();
                        item.itemId = WebUtils.getJsonInt(arr, i);
                        item.iconUrlString = WebUtils.getJsonString(arr, i + 1);
                        item.itemUrlString = WebUtils.getJsonString(arr, i + 2);
                        item.price = WebUtils.getJsonInt(arr, i + 3);
                        item.x = WebUtils.getJsonInt(arr, i + 4);
                        item.y = WebUtils.getJsonInt(arr, i + 5);
                        item.z = WebUtils.getJsonInt(arr, i + 6);
                        _items.add(item);
                    }
                }
            }
            
            if (_items.isEmpty()) {
                _infoLabel.setText(RR.stringID("avatarbar_empty"));
                _infoLabel.setVisibility(View.VISIBLE);
            } else {
                // create buttons for items
                WebCache cache = CacheManagerBase.getWebCache();
                Resources res = getContext().getResources();
                for (int i = 0; i < _items.size(); i++) {
                    AvatarItem item = _items.get(i);
                    ImageButton btn = new ImageButton(getContext());
                    btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    btn.setBackgroundDrawable(null);
                    btn.setPadding(0, 0, 0, 0);
                    UrlRequest iconReq = new UrlRequest();
                    iconReq.setDelegate(this);
                    // The code below treats a non-null fd as an icon to show now and a URL left on
                    // iconReq as one to download; it checks the two separately.
                    CacheFileDescriptor fd = cache.fdFromPapayaUri(item.iconUrlString, _itemBaseUri, iconReq);
                    if (fd != null) {
                        btn.setImageDrawable(ViewUtils.drawableFromFD(fd));
                        btn.setEnabled(true);
                    } else {
                        btn.setImageDrawable(res.getDrawable(RR.drawableID("avatar_item_default")));
                        // The button stays disabled with the default icon until its download
                        // arrives, so taps on it never reach onClick.
                        btn.setEnabled(false);
                    }
                    if (iconReq.getUrl() != null) {
                        if (LogUtils.DW) LogUtils.dw("avatar icon not in bundle %s", item.iconUrlString);
                        // Saves the download into the cache's file for that URL.
                        iconReq.setSaveFile(cache.cachedFile(iconReq.getUrl().toString(), false));
                        _iconRequests.add(iconReq);
                    } else {
                        // A null placeholder keeps this list aligned with _buttons and _items by
                        // index.
                        _iconRequests.add(null);
                    }
                    
                    // Each button is 54 by 54 at x = i * 58 + 3, y = 3; for example i = 2 lands at
                    // x = 119, with a gap of 4 between buttons.
                    btn.setLayoutParams(ViewUtils.rawPPYAbsoluteLayoutParams(getContext(), 54, 54, i * 58 + 3, 3));
                    
                    btn.setOnClickListener(this);
                    _contentView.addView(btn);
                    _buttons.add(btn);
                }
                // Queued together after the loop, so every button exists before any icon callback
                // looks one up by index.
                Papaya.webDispatcher.insertRequests(_iconRequests);
            }
        } 
        else if (_iconRequests.contains(urlRequest)) {
            // The icon's index is found through its request; clearing the slot first lets onClick
            // accept the tap once the button is enabled.
            int idx = _iconRequests.indexOf(urlRequest);
            _iconRequests.set(idx, null);
            ImageButton btn = _buttons.get(idx);
            ByteArrayInputStream in = new ByteArrayInputStream(urlRequest.getData());
            try {
                Drawable drawable = Drawable.createFromStream(in, "icon");
                btn.setImageDrawable(drawable);
            } finally {
                IOUtils.close(in);
            }
            btn.setEnabled(true);
        } 
        else {
            // Any other request is taken to be an item image. The call fires only when the last
            // outstanding image of the current tap arrives, and then resolves URLs from the cache
            // with no request, since the files should now be local.
            _imgRequests.remove(urlRequest);
            if (_reqIndex > -1 && _imgRequests.isEmpty()) {
                WebCache cache = CacheManagerBase.getWebCache();
                AvatarItem item = _items.get(_reqIndex);
                
                ArrayList<String> itemUrls = new ArrayList<String>();
                for(String iu: item.itemUrlString.split("~")) {
                    String contentUrl = cache.contentUriFromPapayaUri(iu, _itemBaseUri, null);
                    if (contentUrl != null) {
                        itemUrls.add(contentUrl);
                    } else {
                        LogUtils.w("should not be null here");
                    }
                }
                String iconUrl = cache.contentUriFromPapayaUri(item.iconUrlString, _itemBaseUri, null);
                // Falls back to a relative URI when the icon has no content URI.
                if (iconUrl == null) iconUrl = cache.relativeUriFromPapayaUri(item.iconUrlString);
                // Rejoins the resolved URLs with "~", the same separator used to split
                // itemUrlString.
                String imgUrl = LangUtils.concatStrings("~", itemUrls.toArray(new String[itemUrls.size()]));
                if (_webView != null) {
                    _webView.callJS(LangUtils.format(
                            "avatarbartapped(%d, %d, %d, %s, %s, %d, %d, %d, %d)", 
                            _reqIndex == _selectedIndex ? 1 : 0, 
                            _flag, item.itemId, jsString(imgUrl), jsString(iconUrl), item.price, item.x, item.y, item.z));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Finds the item by the button's position in _buttons; a tap is rejected while that item's
        // icon request is still pending.
        int idx = _buttons.indexOf(v);
        if (_iconRequests.get(idx) != null) {
            LogUtils.w("request is not null %d", idx);
        } else {
             ImageButton btn = (ImageButton)v;
             PPYAbsoluteLayout.LayoutParams lp1 = (PPYAbsoluteLayout.LayoutParams)_selectedView.getLayoutParams();
             PPYAbsoluteLayout.LayoutParams lp2 = (PPYAbsoluteLayout.LayoutParams)btn.getLayoutParams();
             // Centres within 1 of each other mean the framed button was tapped again, so the
             // frame's visibility toggles; otherwise the frame moves onto this button and is
             // shown.
             if (Math.abs(lp1.centerX() - lp2.centerX()) < 1) {
                 if (_selectedView.getVisibility() == View.VISIBLE) {
                     _selectedView.setVisibility(View.INVISIBLE);
                 } else {
                     _selectedView.setVisibility(View.VISIBLE);
                 }
             } else {
                 lp1.setCenter(lp2.getCenter());
                 _selectedView.setVisibility(View.VISIBLE);
                 _selectedView.setLayoutParams(lp1);
             }
             // The index follows the frame, so toggling off the framed button leaves -1.
             _selectedIndex = _selectedView.getVisibility() == VISIBLE ? idx : -1;
             // Cancels image downloads from an earlier tap, so only the latest tap can trigger the
             // delayed call.
             clearImageRequests();
             
             WebCache cache = CacheManagerBase.getWebCache();
             ArrayList<String> itemUrls = new ArrayList<String>();
             AvatarItem item = _items.get(idx);
             // An item with no item URLs sends no JavaScript call at all.
             if (item.itemUrlString != null) {
                 for(String iu: item.itemUrlString.split("~")) {
                     UrlRequest request = new UrlRequest();
                     request.setDelegate(this);
                     // Either yields a local content URI now or leaves a URL on the request to
                     // download; a URL that gives neither is dropped.
                     String contentUrl = cache.contentUriFromPapayaUri(iu, _itemBaseUri, request);
                     if (contentUrl != null) {
                         itemUrls.add(contentUrl);
                     } else if (request.getUrl() != null) {
                         _imgRequests.add(request);
                     }
                 }
                 String iconUrl = cache.contentUriFromPapayaUri(item.iconUrlString, _itemBaseUri, null);
                 if (iconUrl == null) iconUrl = cache.relativeUriFromPapayaUri(item.iconUrlString);
                 // All images are local, so a single call carries the joined URLs.
                 if (_imgRequests.isEmpty()) {
                     String imgUrl = LangUtils.concatStrings("~", itemUrls.toArray(new String[itemUrls.size()]));
                     if (_webView != null) {
                         _webView.callJS(LangUtils.format(
                                 "avatarbartapped(%d, %d, %d, %s, %s, %d, %d, %d, %d)", 
                                 idx == _selectedIndex ? 1 : 0, 
                                 _flag, item.itemId, jsString(imgUrl), jsString(iconUrl), item.price, item.x, item.y, item.z));
                     }
                 } else {
                     // Sends an immediate call with an empty image argument and records idx;
                     // requestFinished sends the full call when the downloads finish.
                     Papaya.webDispatcher.insertRequests(_imgRequests);
                     _reqIndex = idx;
                     if (_webView != null) {
                         _webView.callJS(LangUtils.format(
                                 "avatarbartapped(%d, %d, %d, '', %s, %d, %d, %d, %d)", 
                                 idx == _selectedIndex ? 1 : 0, 
                                 _flag, item.itemId, jsString(iconUrl), item.price, item.x, item.y, item.z));
                     }
                 }
             }
        }
    }
    
    /**
     * Produces a quoted JavaScript string literal with escaping; a null value becomes the string
     * "null", not a JavaScript null.
     */
    private static String jsString(String value) {
        return JSONObject.quote(String.valueOf((Object) value));
    }
    
    /**
     * One record from the flat items array; x, y and z are passed to JavaScript unchanged.
     */
    public static final class AvatarItem {
        public int itemId;
        String iconUrlString;
        String itemUrlString;
        int price;
        int x;
        int y;
        int z;
    }
}
