/*
 * Shows a paged list of offers of one kind, chosen by the "type" intent extra (0, 1 or 2), and
 * loads more pages from the server on demand. onCreate builds the whole view tree in code and
 * calls loadNextPage, which sends a "list" or "status" request through RequestManager.
 * onRequestComplete parses the JSON reply into Offer objects, appends them to listData and
 * refreshes the adapter. OfferAdapter reads listData through the activity on every call and adds a
 * trailing "more" row while pages remain; tapping that row loads the next page, and tapping an
 * offer opens OfferDetailActivity. onResume can drop listData and start loading again when
 * OfferTracker asks for a reload.
 */
package com.jalvedex.offer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvedex.offer.internal.BaseActivity;
import com.jalvedex.oi.ApiRequest;
import com.jalvedex.oi.ApiUtils;
import com.jalvedex.oi.ErrorLog;
import com.jalvedex.oi.LocaleStrings;
import com.jalvedex.oi.MultiPayoutOffer;
import com.jalvedex.oi.Offer;
import com.jalvedex.oi.OfferListData;
import com.jalvedex.oi.OfferTracker;
import com.jalvedex.oi.RemoteImageView;
import com.jalvedex.oi.RequestManager;
import com.jalvedex.oi.StringUtils;
import com.jalvedex.oi.ViewUtils2;
import com.jalvedex.view.LoadingView;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfferListActivity extends BaseActivity implements AdapterView.OnItemClickListener, ApiRequest.ApiListener {
    private TextView tipText;
    private RelativeLayout rootLayout;
    private ListView listView;
    private TextView titleText, rightText;
    private View contentLayout;

    /**
     * Paging state and the accumulated offers. onResume replaces the whole object, so other code
     * must read it through this field rather than keep its own reference.
     */
    OfferListData listData = new OfferListData();
    private LoadingView loadingView;
    private OfferAdapter adapter;
    private String userId;
    /**
     * List kind from the intent, or -1 when the extra is absent. Value 2 selects the "status"
     * request and the completed/ongoing labels; other values are sent as the "type" parameter of
     * the "list" request.
     */
    int type;

    /**
     * Requests page listData.page + 1 only while more pages remain. A negative page always counts
     * as nothing loaded yet; otherwise page must be below totalPage - 1. With page 1 and totalPage
     * 3 it asks for page 2; with page 2 it sends nothing, although tracking still runs. The
     * loading view shown here is hidden again in onRequestComplete.
     */
    private void loadNextPage() {
        OfferTracker.trackListLoad(type);
        if (listData.page < 0 || listData.page < listData.totalPage - 1) {
            loadingView.setVisibility(View.VISIBLE);
            Map<String, Object> params = new HashMap<String, Object>(4);
            // Status lists use the "status" endpoint and send no type parameter.
            if (type == 2) {
                params.put("page", listData.page + 1);
                params.put("user_id", userId);
                RequestManager.getInstance().send(this, ApiUtils.buildRequest("status", params));
            } else {
                params.put("type", type);
                params.put("page", listData.page + 1);
                params.put("user_id", userId);
                RequestManager.getInstance().send(this, ApiUtils.buildRequest("list", params));
            }
        }
    }

    /**
     * Handles the reply to either request; result is cast to JSONObject. On success the paging
     * fields are overwritten from the reply and the new offers appended, so pages accumulate in
     * arrival order. On failure listData is left unchanged. In both cases the loading view is
     * hidden and the content shown, which is what first reveals the list after onCreate.
     */
    @Override
    public final void onRequestComplete(ApiRequest req, Object result) {
        JSONObject res = (JSONObject) result;
        String alertTitle = null;
        // The failure title passed to checkResponse depends on the list kind; for any type outside
        // 0 to 2 it stays null.
        if (type == 0) alertTitle = LocaleStrings.getString("OfferListActivity.alert_title_failed_load_app");
        else if (type == 1) alertTitle = LocaleStrings.getString("OfferListActivity.alert_title_failed_load_offer");
        else if (type == 2) alertTitle = LocaleStrings.getString("OfferListActivity.alert_title_failed_status");
        if (ApiUtils.checkResponse(this, res, alertTitle)) {
            listData.type = ApiUtils.getInt(res, "type");
            listData.page = ApiUtils.getInt(res, "page");
            listData.totalPage = ApiUtils.getInt(res, "total_page");
            listData.currency = ApiUtils.getString(res, "currency", "");
            JSONArray offersJson = ApiUtils.getJSONArray(res, "offers");
            // Remembered so the list can scroll to the first newly added rows below.
            int oldSize = listData.offers.size();
            if (offersJson != null) {
                int cnt = offersJson.length();
                for (int i = 0; i < cnt; i++) {
                    JSONObject offerJson = ApiUtils.getJSONObject(offersJson, i);
                    // This local type shadows the field inside the loop. An offer without its own
                    // "type" takes the list type from the reply. After the loop, type means the
                    // activity's field again.
                    int type = ApiUtils.getInt(offerJson, "type", listData.type);
                    Offer offer = null;
                    // Type 3 offers are built as MultiPayoutOffer; every other value gives a plain
                    // Offer.
                    if (type == 3) offer = new MultiPayoutOffer();
                    else offer = new Offer();
                    offer.type = type;
                    offer.rewardText = ApiUtils.getString(offerJson, "bonus", "");
                    offer.offerKey = ApiUtils.getString(offerJson, "offer_key");
                    offer.brief = ApiUtils.getString(offerJson, "brief");
                    offer.description = ApiUtils.getString(offerJson, "description");
                    offer.name = ApiUtils.getString(offerJson, "name");
                    offer.iconUrl = ApiUtils.getString(offerJson, "icon");
                    offer.status = ApiUtils.getInt(offerJson, "status");
                    // Each offer gets the list-wide currency from the reply, not a value of its
                    // own.
                    offer.currency = listData.currency;
                    offer.creditType = ApiUtils.getInt(offerJson, "paid", 0);
                    // Any positive "giftcard" value marks the offer as a gift card.
                    offer.isGiftCard = ApiUtils.getInt(offerJson, "giftcard", 0) > 0;
                    offer.giftCardCode = ApiUtils.getString(offerJson, "giftcard_code");
                    listData.offers.add(offer);
                }
            }
            adapter.notifyDataSetChanged();
            // Skipped on the first page so the list stays at the top. For later pages it scrolls
            // at most two rows into the new data: with 10 old offers and 5 new ones the selection
            // is row 12; with 1 new one it is row 11.
            if (oldSize != 0) {
                listView.setSelection(oldSize + Math.min(2, listData.offers.size() - oldSize));
            }
            // The tip line follows the list type reported by the server, not the intent, and stays
            // hidden for type 2. The localised text is formatted with the currency name.
            if (listData.type == 0 || listData.type == 1) {
                tipText.setVisibility(View.VISIBLE);
                if (listData.type == 0) {
                    tipText.setText(StringUtils.format(LocaleStrings.getString("OfferListActivity.tip_install_app"), listData.currency));
                } else {
                    tipText.setText(StringUtils.format(LocaleStrings.getString("OfferListActivity.tip_finish_open"), listData.currency));
                }
            }
            rightText.setText(listData.currency);
            OfferTracker.trackListLoad(type);
        } else {
            OfferTracker.trackListError(type);
        }
        loadingView.setVisibility(View.INVISIBLE);
        contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the list kind and user id, then builds a RelativeLayout holding a vertical content
     * column (tip line, title bar, list) and a centred loading view, and starts the first load.
     * The content column stays invisible until onRequestComplete runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra("type", -1);
        userId = getIntent().getStringExtra("user_id");
        // A missing user id becomes the empty string, so the requests and detail intents always
        // carry a non-null value.
        if (userId == null) userId = "";
        rootLayout = new RelativeLayout(this);
        setContentView(rootLayout);

        LinearLayout cntLayout = new LinearLayout(this);
        cntLayout.setOrientation(LinearLayout.VERTICAL);
        tipText = new TextView(this);
        tipText.setVisibility(View.GONE);
        tipText.setSingleLine(true);
        tipText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        tipText.setGravity(Gravity.CENTER);
        tipText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        cntLayout.addView(tipText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout titleLayout = new LinearLayout(this);

        titleLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.setBackgroundResource(android.R.drawable.dark_header);
        cntLayout.addView(titleLayout);

        titleText = new TextView(this);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f);
        titleText.setLayoutParams(titleParams);
        // The margin is set after the params are attached. It still applies because the same
        // object is changed before any layout pass.
        titleParams.leftMargin = 10;
        titleText.setTextColor(Color.WHITE);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleLayout.addView(titleText);

        rightText = new TextView(this);
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rightParams.rightMargin = 10;
        rightText.setLayoutParams(rightParams);
        rightText.setTextColor(Color.WHITE);
        rightText.setTypeface(Typeface.DEFAULT_BOLD);

        titleLayout.addView(rightText);

        // Only types 0 to 2 set a title; any other value leaves the title bar blank. For status
        // lists the right label names the status column until a successful reply replaces it with
        // the currency.
        switch (type) {
            case 0:
                titleText.setText(LocaleStrings.getString("OfferListActivity.text_app"));
                rightText.setText("");
                break;
            case 1:
                titleText.setText(LocaleStrings.getString("OfferListActivity.text_offer"));
                rightText.setText("");
                break;
            case 2:
                titleText.setText(LocaleStrings.getString("OfferListActivity.text_your_offer"));
                rightText.setText(LocaleStrings.getString("OfferListActivity.text_status"));
                break;
        }

        listView = new ListView(this);
        adapter = new OfferAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_INSET);
        cntLayout.addView(listView);

        contentLayout = cntLayout;
        loadingView = new LoadingView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingView.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        contentLayout.setLayoutParams(lp);
        contentLayout.setVisibility(View.INVISIBLE);

        // The loading view is added after the content so it is drawn on top of it.
        rootLayout.addView(contentLayout);
        rootLayout.addView(loadingView);
        loadNextPage();
    }

    /**
     * Taps are ignored while a page is loading. A row inside the offer range opens
     * OfferDetailActivity with the offer as a Serializable extra, the list type as "parent" and
     * the user id. A row past that range is the "more" row and loads the next page. Any exception,
     * including a failed cast to Serializable, is logged instead of thrown.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (loadingView.getVisibility() != View.VISIBLE) {
            try {
                if (position < listData.offers.size()) {
                    Intent i = new Intent(OfferListActivity.this, OfferDetailActivity.class);
                    i.putExtra("offer", (Serializable) listData.offers.get(position));
                    i.putExtra("parent", type);
                    i.putExtra("user_id", userId);
                    startActivity(i);
                } else {
                    loadNextPage();
                }
            } catch (Exception e) {
                ErrorLog.logError("internal error of processing clicking, %s", e);
            }
        }
    }

    /**
     * When OfferTracker reports that this list kind needs reloading, every loaded offer is dropped
     * by replacing listData. The adapter is then refreshed against the empty data, and loading
     * starts again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (OfferTracker.shouldReload(type)) {
            listData = new OfferListData();
            adapter.notifyDataSetChanged();
            loadNextPage();
        }
    }

    /**
     * Adapter over the activity's listData. The item and id are just the position, because rows
     * are looked up in listData directly.
     */
    final class OfferAdapter extends BaseAdapter {
        private OfferListActivity activity;
        private LayoutInflater inflater;

        /**
         * The context is used only for the inflater; rows are built against the enclosing
         * activity.
         */
        public OfferAdapter(Context context) {
            activity = OfferListActivity.this;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Returns no rows while page is negative. Otherwise it returns one row per offer, plus one
         * "more" row when page is below totalPage - 1. Page 0 of 3 with 10 offers gives 11 rows;
         * page 2 of 3 gives 10.
         */
        @Override
        public final int getCount() {
            int cnt = 0;
            if (activity.listData.page >= 0) {
                if (activity.listData.page < activity.listData.totalPage - 1) {
                    cnt = activity.listData.offers.size() + 1;
                } else {
                    cnt = activity.listData.offers.size();
                }
            }
            return cnt;
        }

        @Override
        public final Object getItem(int position) {
            return position;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        /**
         * Two row kinds, 0 for offers and 1 for the trailing "more" row, so a recycled view is
         * only handed back to a row of the matching kind.
         */
        @Override
        public final int getViewTypeCount() {
            return 2;
        }

        @Override
        public final int getItemViewType(int position) {
            return (position < activity.listData.offers.size()) ? 0 : 1;
        }

        /**
         * An offer row is a horizontal LinearLayout holding an icon, a column of title and
         * description, and a status label. Its child views are kept in an ItemHolder tag, so a
         * recycled row is only rebound. The "more" row is a centred TextView inflated from the
         * platform simple_list_item_1 layout.
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            if (position < activity.listData.offers.size()) {
                ItemHolder holder = null;
                // Only a LinearLayout is reused here, since that is what this branch builds and
                // tags with a holder.
                if (convertView != null && (convertView instanceof LinearLayout)) {
                    v = (LinearLayout) convertView;
                    holder = (ItemHolder) v.getTag();
                } else {
                    LinearLayout l = new LinearLayout(activity);
                    l.setOrientation(LinearLayout.HORIZONTAL);
                    l.setPadding(0, ViewUtils2.dp(2), 0, ViewUtils2.dp(2));
                    v = l;

                    holder = new ItemHolder();
                    holder.iconView = new RemoteImageView(activity);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewUtils2.dp(48), ViewUtils2.dp(48));
                    layoutParams.gravity = Gravity.CENTER_VERTICAL;
                    holder.iconView.setLayoutParams(layoutParams);
                    l.addView(holder.iconView);

                    LinearLayout tl = new LinearLayout(activity);
                    // Weight 1 lets the text column take the space between the icon and the status
                    // label.
                    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                    layoutParams.leftMargin = ViewUtils2.dp(10);
                    tl.setLayoutParams(layoutParams);
                    tl.setOrientation(LinearLayout.VERTICAL);
                    l.addView(tl);

                    holder.titleView = new TextView(activity);
                    holder.titleView.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
                    holder.titleView.setGravity(Gravity.CENTER_VERTICAL);
                    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    holder.titleView.setLayoutParams(layoutParams);
                    tl.addView(holder.titleView);

                    holder.descView = new TextView(activity);
                    holder.descView.setTextAppearance(activity, android.R.style.TextAppearance_Small);
                    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER_VERTICAL;
                    holder.descView.setLayoutParams(layoutParams);
                    tl.addView(holder.descView);

                    holder.statusView = new TextView(activity);
                    holder.statusView.setTextAppearance(activity, android.R.style.TextAppearance_Small);
                    holder.statusView.setGravity(Gravity.CENTER_VERTICAL);
                    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    holder.statusView.setLayoutParams(layoutParams);
                    l.addView(holder.statusView);

                    v.setTag(holder);
                }
                Offer offer = (Offer) activity.listData.offers.get(position);
                holder.titleView.setText(offer.name);
                holder.descView.setText(offer.brief);
                // The gift card icon is set or cleared on every bind, so a recycled row never
                // keeps the icon of an earlier offer.
                if (offer.isGiftCard) {
                    Drawable iconDrawable = ViewUtils2.getDrawable("giftcard.png");
                    iconDrawable.setBounds(0, 0, ViewUtils2.dp(24), ViewUtils2.dp(24));
                    holder.descView.setCompoundDrawables(iconDrawable, null, null, null);
                    holder.descView.setCompoundDrawablePadding(ViewUtils2.dp(4));
                } else {
                    holder.descView.setCompoundDrawables(null, null, null, null);
                }
                // Status lists show completed for status 1 and ongoing for anything else; other
                // lists let the offer produce its own label.
                if (activity.type == 2) {
                    holder.statusView.setText(offer.status == 1 ? LocaleStrings.getString("Offer.status_completed") : LocaleStrings.getString("Offer.status_ongoing") );
                } else {
                    holder.statusView.setText(offer.getStatusLabel());
                }
                holder.iconView.setImageUrl(offer.iconUrl);
                // Rows without an icon URL hide the icon view, so the text moves left.
                if (offer.iconUrl != null) {
                    holder.iconView.setVisibility(View.VISIBLE);
                } else {
                    holder.iconView.setVisibility(View.GONE);
                }
            } else {
                // A null view or a recycled ViewGroup gets a freshly inflated text row. Any other
                // view is taken to be an earlier "more" row and reused.
                if (convertView == null || convertView instanceof ViewGroup) {
                    v = inflater.inflate(android.R.layout.simple_list_item_1, null);
                    TextView tv = StringUtils.cast(v);
                    tv.setGravity(Gravity.CENTER);
                } else {
                    v = convertView;
                }
                TextView tv = (TextView) v;
                tv.setText(LocaleStrings.getString("OfferListActivity.text_more"));
            }
            return v;
        }
    }

    /**
     * Child views of one offer row, stored as that row's tag.
     */
    final class ItemHolder {
        RemoteImageView iconView;
        TextView descView;
        TextView titleView;
        TextView statusView;
    }
}
