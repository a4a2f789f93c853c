/*
 * Shows a horizontally scrolling row of avatar item buttons built from a downloaded JSON list, and
 * reports taps to a web view through a JavaScript call. refreshWithCtx resets the bar and queues
 * the list request. connectionFinished parses the list, builds one button per item and queues the
 * icon downloads. onClick moves the selection highlight, then either calls avatarbartapped at once
 * or queues the missing item images and calls it again once they have all arrived. _items,
 * _buttons and _iconRequests are index-aligned, and every network callback is handed to the
 * ViewUtils handler thread before any view or list is touched.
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

public class PPYAvatarBar extends RelativeLayout implements PapayaUrlConnection.Delegate, View.OnClickListener {
    private HorizontalScrollView _backgroundView;
    /**
     * Parsed list entries in list order, one per button.
     */
    private ArrayList<AvatarItem> _items;
    private PapayaAbsoluteLayout _contentView;
    private ImageView _selectedView;
    /**
     * Item buttons, index-aligned with _items; the left edge of each button sits at index * 58 +
     * 3.
     */
    private ArrayList<ImageButton> _buttons;
    private PPYUrlRequest _itemListRequest;
    private URI _itemBaseUri;
    /**
     * One slot per button, holding its pending icon download or null once the icon has loaded,
     * failed, or never needed a download. onClick ignores a button whose slot is still non-null.
     */
    private ArrayList<PPYUrlRequest> _iconRequests;
    /**
     * Item image downloads for the last tapped item; when a finish empties this list, the deferred
     * JS call for _reqIndex is made.
     */
    private ArrayList<PPYUrlRequest> _imgRequests;
    private PPYWebView _webView;
    private JSONObject _itemListCtx;
    /**
     * Index of the item whose full JS call waits on _imgRequests, or -1 when nothing is waiting.
     */
    private int _reqIndex;
    /**
     * Index of the highlighted button, or -1 when nothing is selected.
     */
    private int _selectedIndex;
    /**
     * Value of the list's flag key, passed through to every avatarbartapped call; it is -1 until a
     * list has been parsed.
     */
    private int _flag;
    private ProgressBar _loadindView;
    private TextView _infoLabel;
    private String _itemListUrlString;

    /**
     * The lists are created before setupViews, so clearResources and the callbacks always find
     * them non-null.
     */
    public PPYAvatarBar(Context context) {
        super(context);
        _items = new ArrayList();
        _buttons = new ArrayList();
        _iconRequests = new ArrayList();
        _imgRequests = new ArrayList();

        setBackgroundColor(ViewUtils.color(0x878581));
        setupViews(context);
    }

    /**
     * The scroll view is added first, and the spinner and info label are stacked above it in this
     * relative layout. The buttons and the highlight live in an absolute layout inside the scroll
     * view.
     */
    public void setupViews(Context context) {
        Resources res = context.getResources();
        _backgroundView = new HorizontalScrollView(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        _backgroundView.setLayoutParams(layoutParams);
        _backgroundView.setHorizontalScrollBarEnabled(true);
        addView(_backgroundView);

        _loadindView = new ProgressBar(context);
        layoutParams = new RelativeLayout.LayoutParams(50, LayoutParams.FILL_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        _loadindView.setLayoutParams(layoutParams);
        _loadindView.setIndeterminate(true);
        addView(_loadindView);
        _loadindView.setVisibility(View.GONE);

        _infoLabel = new TextView(context);
        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        _infoLabel.setLayoutParams(layoutParams);
        _infoLabel.setGravity(Gravity.CENTER);
        _infoLabel.setText(RR.string("avatarbar_empty"));
        _infoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        _infoLabel.setVisibility(View.GONE);
        addView(_infoLabel);

        // A wrap-content width lets the absolute layout grow with the buttons, so the row can
        // extend past the visible width of the scroll view.
        _contentView = new PapayaAbsoluteLayout(context);
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.FILL_PARENT);
        _backgroundView.addView(_contentView, layoutParams1);

        // The 60x60 highlight is centred on a 54x54 button, so it overhangs by 3 px on each side.
        // For a button at y 3 the centre is y 30, which puts the top of the highlight at 0.
        _selectedView = new ImageView(context);
        _selectedView.setImageDrawable(res.getDrawable(RR.drawable("avatar_selected")));
        PapayaAbsoluteLayout.LayoutParams layoutParams2 = new PapayaAbsoluteLayout.LayoutParams(60, 60, 0, 0);
        _selectedView.setLayoutParams(layoutParams2);
        _contentView.addView(_selectedView);
    }

    public PPYWebView getWebView() {
        return _webView;
    }

    public void setWebView(PPYWebView webView) {
        _webView = webView;
    }

    /**
     * Drops every button, and detaches and removes all outstanding icon, image and list requests,
     * so that late callbacks no longer reach this bar. The highlight view itself stays in the
     * layout.
     */
    public void clearResources() {
        PapayaWebCache webCache = EntryActivity.instance.getWebCache();

        for (int i = 0; i < _buttons.size(); i++) {
            ImageButton button = _buttons.get(i);
            ViewUtils.removeFromSuperView(button);
        }
        _buttons.clear();

        for (int i = 0; i < _iconRequests.size(); i++) {
            PPYUrlRequest req = _iconRequests.get(i);
            if (req != null) {
                req.setDelegate(null);
                webCache.removeRequest(req);
            }
        }
        _iconRequests.clear();
        clearImageRequests();

        _items.clear();
        if (_itemListRequest != null) {
            _itemListRequest.setDelegate(null);
            webCache.removeRequest(_itemListRequest);
            _itemListRequest = null;
        }
        _itemListCtx = null;
        _backgroundView.scrollTo(0, 0);
    }

    private void clearImageRequests() {
        PapayaWebCache webCache = EntryActivity.instance.getWebCache();

        for (int i = 0; i < _imgRequests.size(); i++) {
            PPYUrlRequest req = _imgRequests.get(i);
            if (req != null) {
                req.setDelegate(null);
                webCache.removeRequest(req);
            }
        }
        _imgRequests.clear();
        // Resetting to -1 keeps a later finish from firing a deferred call for a stale item.
        _reqIndex = -1;
    }

    public int getSelectedIndex() {
        return _selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        _selectedIndex = selectedIndex;
    }

    /**
     * Resets the bar and starts loading the list named by the items_url key of ctx. Without that
     * key, only the empty-info label is shown.
     */
    public void refreshWithCtx(JSONObject ctx, URI baseUri) {
        _itemBaseUri = baseUri;
        _selectedView.setVisibility(View.GONE);
        _loadindView.setVisibility(View.GONE);
        _infoLabel.setVisibility(View.GONE);
        _infoLabel.setText(RR.string("avatarbar_empty"));
        _selectedIndex = -1;
        _flag = -1;
        // Runs after the selection reset and before the new request, so no request from the
        // previous list stays attached to this bar.
        clearResources();
        _itemListUrlString = WebUtils.getJsonString(ctx, "items_url");
        if (_itemListUrlString != null) {
            PapayaWebCache webCache = EntryActivity.instance.getWebCache();
            // The base URI becomes the resolved list URL, so the icon and item paths inside the
            // list resolve relative to it. If the URL cannot be resolved, no request is made and
            // neither the spinner nor the label is shown.
            _itemBaseUri = WebUtils.createURI(_itemListUrlString, baseUri);
            if (_itemBaseUri != null) {
                _itemListRequest = new PPYUrlRequest(_itemBaseUri, false);
                _itemListRequest.setConnectionType(1);
                _itemListRequest.setDelegate(this);
                webCache.insertRequest(_itemListRequest);
                _loadindView.setVisibility(View.VISIBLE);
            }
        } else {
            _infoLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves or clears the highlight from outside the bar. The same index with hl false hides it; a
     * different index with hl true moves it there and smooth-scrolls to it; the other two
     * combinations change nothing.
     */
    public void selectButton(int index, boolean hl) {
        if(_selectedIndex == index) {
            if(hl == false) {
                _selectedIndex = -1;
                _selectedView.setVisibility(View.GONE);
            }
        } else {
            if( hl ) {
                ImageButton button = _buttons.get(index);
                PapayaAbsoluteLayout.setCenter(_selectedView, PapayaAbsoluteLayout.getCenter(button.getLayoutParams()));
                _selectedView.setVisibility(View.VISIBLE);
                _selectedIndex = index;
                scrollToItem(index, true);
            }
        }
    }

    /**
     * Scrolls so that the button's left edge reaches the left of the viewport; for index 2 this is
     * x 119, given the layout set in connectionFinished.
     */
    public void scrollToItem(int index, boolean scrollTo) {
        PapayaAbsoluteLayout.LayoutParams layoutParams = (PapayaAbsoluteLayout.LayoutParams) _buttons.get(index).getLayoutParams();
        if (!scrollTo) {
            _backgroundView.scrollTo(layoutParams.x, 0);
        } else {
            _backgroundView.smoothScrollTo(layoutParams.x, 0);
        }
    }

    /**
     * A failed list shows the load-failure text. A failed icon frees its slot but leaves the
     * button disabled with the default image. A failed item image is only removed, because the
     * deferred JS call is made from connectionFinished alone.
     */
    public void connectionFailed(final PapayaUrlConnection connection, int errorCode) {
        ViewUtils.getHandler().runInHandlerThread(new Runnable() {
            public void run() {
                PPYUrlRequest failedReq = connection.getRequest();
                LogUtils.w("failed to finish %s", failedReq);
                if (failedReq == _itemListRequest) {
                    _itemListRequest = null;
                    _loadindView.setVisibility(View.GONE);
                    _infoLabel.setText(RR.string("avatarbar_items_load_fail"));
                    _infoLabel.setVisibility(View.VISIBLE);
                } else if (_iconRequests.contains(failedReq)) {
                    int index = _iconRequests.indexOf(failedReq);
                    // Setting null rather than removing keeps the slots aligned with _buttons.
                    _iconRequests.set(index, null);
                } else if (_imgRequests.contains(failedReq)) {
                    _imgRequests.remove(failedReq);
                }
            }
        });
    }

    /**
     * Dispatches on which request finished: the item list, one icon, or an item image.
     */
    public void connectionFinished(final PapayaUrlConnection connection) {
        ViewUtils.getHandler().runInHandlerThread(new Runnable() {
            public void run() {
                PPYUrlRequest req = connection.getRequest();
                if (req == _itemListRequest) {
                    _loadindView.setVisibility(View.GONE);

                    String string = IOUtils.decodeData(connection.getData(), "UTF-8");
                    _itemListCtx = WebUtils.parseJsonObject(string);
                    // A list object with no keys adds no items and ends at the empty label below.
                    if (_itemListCtx.length() > 0) {
                        JSONArray jsArray = WebUtils.getJsonArray(_itemListCtx, "items");
                        _flag = WebUtils.getJsonInt(_itemListCtx, "flag");
                        // items is a flat array, 7 values per item
                        for (int len = jsArray.length(), i = 0; i < len; i += 7) {
                            AvatarItem tmp = new AvatarItem();
                            tmp.itemId = WebUtils.getJsonInt(jsArray, i);
                            tmp.iconUrlString = WebUtils.getJsonString(jsArray, i + 1);
                            tmp.itemUrlString = WebUtils.getJsonString(jsArray, i + 2);
                            tmp.price = WebUtils.getJsonInt(jsArray, i + 3);
                            tmp.x = WebUtils.getJsonInt(jsArray, i + 4);
                            tmp.y = WebUtils.getJsonInt(jsArray, i + 5);
                            tmp.z = WebUtils.getJsonInt(jsArray, i + 6);
                            _items.add(tmp);
                        }
                    }

                    if (_items.isEmpty() == false) {
                        PapayaWebCache webCache = EntryActivity.instance.getWebCache();
                        Resources res = getContext().getResources();
                        PPYAvatarBar tmpListener = PPYAvatarBar.this;

                        for (int i = 0; i < _items.size(); i++) {
                            com.jalvedex.view.PPYAvatarBar.AvatarItem tmp = _items.get(i);
                            ImageButton button = new ImageButton(getContext());
                            PPYUrlRequest iconReq = new PPYUrlRequest();
                            iconReq.setDelegate(tmpListener);
                            Drawable drawable = null;
                            // A cached icon yields a file descriptor and an enabled button.
                            // Otherwise the default image is shown, the button stays disabled, and
                            // the lookup may fill in a URI on iconReq for downloading.
                            PPYFileDescriptor fd = webCache.fdFromPapayaUri(tmp.iconUrlString, _itemBaseUri, iconReq);
                            if (fd != null) {
                                drawable = ViewUtils.drawableFromFD(fd, getContext().getAssets());
                                button.setImageDrawable(drawable);
                                button.setEnabled(true);
                            } else {
                                drawable = res.getDrawable(RR.drawable("avatar_item_default"));
                                button.setImageDrawable(drawable);
                                button.setEnabled(false);
                            }

                            // Only requests that were given a URI are kept; the others take a null
                            // slot so that the indices still match _buttons.
                            if (iconReq.getUri() != null) {
                                iconReq.setSaveFile(webCache.cachedFile(iconReq.getUri().toString(), false));
                                _iconRequests.add(iconReq);
                            } else {
                                _iconRequests.add(null);
                            }

                            // Buttons are 54 px wide on a 58 px pitch, so item 0 sits at x 3 and
                            // item 1 at x 61, leaving 4 px between them.
                            PapayaAbsoluteLayout.LayoutParams layoutParams = new PapayaAbsoluteLayout.LayoutParams(54, 54, i * 58 + 3, 3);
                            button.setLayoutParams(layoutParams);
                            button.setOnClickListener(tmpListener);
                            _contentView.addView(button);
                            _buttons.add(button);
                        }
                        webCache.insertRequests(_iconRequests);
                    } else {
                        _infoLabel.setText(RR.string("avatarbar_empty"));
                        _infoLabel.setVisibility(View.VISIBLE);
                    }
                } else if (_iconRequests.contains(req)) {
                    int index = _iconRequests.indexOf(req);
                    _iconRequests.set(index, null);
                    ImageButton button = _buttons.get(index);
                    Drawable drawable = null;

                    ByteArrayInputStream inputStream = new ByteArrayInputStream(connection.getData());
                    try {
                        drawable = Drawable.createFromStream(inputStream, "icon");
                        button.setImageDrawable(drawable);
                    } finally {
                        IOUtils.close(inputStream);
                    }
                    button.setEnabled(true);
                } else {
                    // Any request that is neither the list nor an icon is treated as an item
                    // image.
                    _imgRequests.remove(req);
                    // The full call is made only when the last pending image of the waiting item
                    // arrives.
                    if (_reqIndex > -1 && _imgRequests.isEmpty()) {
                        PapayaWebCache webCache = EntryActivity.instance.getWebCache();
                        com.jalvedex.view.PPYAvatarBar.AvatarItem avatarItem = _items.get(_reqIndex);
                        ArrayList<String> list = new ArrayList();
                        // Each ~-separated path is now looked up in the cache; a path that still
                        // has no content URI is left out of the joined string.
                        String[] itemUrlArray = avatarItem.itemUrlString.split("~");
                        for (String itemUrlString : itemUrlArray) {
                            String uri = webCache.contentUriFromPapayaUri(itemUrlString, _itemBaseUri, null);
                            if (uri != null) {
                                list.add(uri);
                            } else {
                                LogUtils.w("should not be null here");
                            }
                        }
                        String iconUri = webCache.contentUriFromPapayaUri(avatarItem.iconUrlString, _itemBaseUri, null);
                        // Falls back to a relative form of the icon path when the icon has no
                        // cached content URI.
                        if (iconUri == null) {
                            iconUri = webCache.relativeUriFromPapayaUri(avatarItem.iconUrlString);
                        }
                        String itemUrlString = LangUtils.concatStrings("~", (String[]) list.toArray(new String[list.size()]));
                        if (_webView != null) {
                            // The first argument is 1 when the item is still selected at the
                            // moment its images arrive, else 0.
                            _webView.callJS(LangUtils.format("avatarbartapped(%d, %d, %d, '%s', '%s', %d, %d, %d, %d)", new Object[]{Integer.valueOf(_reqIndex == _selectedIndex ? 1 : 0), Integer.valueOf(_flag), Integer.valueOf(avatarItem.itemId), jsStringLiteral(itemUrlString), jsStringLiteral(iconUri), Integer.valueOf(avatarItem.price), Integer.valueOf(avatarItem.x), Integer.valueOf(avatarItem.y), Integer.valueOf(avatarItem.z)}));
                        }
                    }
                }
            }
        });
    }

    /**
     * A tap does nothing while the button's icon download is pending. Tapping the highlighted
     * button toggles the highlight, and tapping any other button moves the highlight there. The
     * item's images are then resolved: if all are cached, one JS call carries them joined by ~;
     * otherwise the missing ones are queued, a call with an empty item string is made now, and the
     * full call follows from connectionFinished.
     */
    public void onClick(View view) {
        int index = _buttons.indexOf(view);
        if (_iconRequests.get(index) != null) {
            LogUtils.w("request is not null %d", index);
        } else {
            ImageButton button = (ImageButton) view;
            PapayaAbsoluteLayout.LayoutParams selectedLayout = (PapayaAbsoluteLayout.LayoutParams) _selectedView.getLayoutParams();
            PapayaAbsoluteLayout.LayoutParams buttonLayout = (PapayaAbsoluteLayout.LayoutParams) button.getLayoutParams();
            // Centres within 1 px mean the tap landed on the button already under the highlight.
            if (Math.abs(selectedLayout.centerX() - buttonLayout.centerX()) < 1.0F) {
                // 0 is View.VISIBLE.
                if (_selectedView.getVisibility() == 0) {
                    _selectedView.setVisibility(View.INVISIBLE);
                } else {
                    _selectedView.setVisibility(View.VISIBLE);
                }
            } else {
                selectedLayout.setCenter(buttonLayout.getCenter());
                _selectedView.setVisibility(View.VISIBLE);
                _selectedView.setLayoutParams(selectedLayout);
            }

            // An invisible highlight counts as deselected, so a second tap on the selected item
            // reports 0 as the first JS argument.
            _selectedIndex = _selectedView.getVisibility() == View.VISIBLE ? index : -1;
            // Cancels the image downloads of any previously tapped item before new ones are
            // queued.
            clearImageRequests();
            PapayaWebCache webCache = EntryActivity.instance.getWebCache();
            ArrayList<String> list = new ArrayList();
            com.jalvedex.view.PPYAvatarBar.AvatarItem avatarItem = _items.get(index);
            // An item without an item URL makes no JS call at all.
            if (avatarItem.itemUrlString != null) {
                String[] itemUrlArray = avatarItem.itemUrlString.split("~");
                for (String itemUrlString : itemUrlArray) {
                    PPYUrlRequest itemUrlReq = new PPYUrlRequest();
                    itemUrlReq.setDelegate(this);
                    // A null result with a URI set on itemUrlReq means that image must be
                    // downloaded first; a null result with no URI drops that path.
                    String uri = webCache.contentUriFromPapayaUri(itemUrlString, _itemBaseUri, itemUrlReq);
                    if (uri != null) {
                        list.add(uri);
                    } else if (itemUrlReq.getUri() != null) {
                        _imgRequests.add(itemUrlReq);
                    }
                }

                String iconUri = webCache.contentUriFromPapayaUri(avatarItem.iconUrlString, _itemBaseUri, null);
                if (iconUri == null) {
                    iconUri = webCache.relativeUriFromPapayaUri(avatarItem.iconUrlString);
                }

                if (_imgRequests.isEmpty() == true) {
                    String itemUrlString = LangUtils.concatStrings("~", (String[]) list.toArray(new String[list.size()]));
                    if (_webView != null) {
                        _webView.callJS(LangUtils.format("avatarbartapped(%d, %d, %d, '%s', '%s', %d, %d, %d, %d)", new Object[]{Integer.valueOf(index == _selectedIndex ? 1 : 0), Integer.valueOf(_flag), Integer.valueOf(avatarItem.itemId), jsStringLiteral(itemUrlString), jsStringLiteral(iconUri), Integer.valueOf(avatarItem.price), Integer.valueOf(avatarItem.x), Integer.valueOf(avatarItem.y), Integer.valueOf(avatarItem.z)}));
                    }
                } else {
                    // Some item images are still downloading; finish the call once they arrive
                    webCache.insertRequests(_imgRequests);
                    // Recorded so that connectionFinished knows which item to report once
                    // _imgRequests empties.
                    _reqIndex = index;
                    if (_webView != null) {
                        _webView.callJS(LangUtils.format("avatarbartapped(%d, %d, %d, '', '%s', %d, %d, %d, %d)", new Object[]{Integer.valueOf(index == _selectedIndex ? 1 : 0), Integer.valueOf(_flag), Integer.valueOf(avatarItem.itemId), jsStringLiteral(iconUri), Integer.valueOf(avatarItem.price), Integer.valueOf(avatarItem.x), Integer.valueOf(avatarItem.y), Integer.valueOf(avatarItem.z)}));
                    }
                }
            }
        }
    }

    private static String jsStringLiteral(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == '%' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    /**
     * One parsed list entry; price, x, y and z are passed through to JS unchanged.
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
