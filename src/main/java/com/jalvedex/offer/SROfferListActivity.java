/*
 * Shows a paged list of offers inside a relative layout, with a loading view laid over the list.
 * refresh() works in two steps: while offerConfig is null it requests the "sr_config"
 * configuration, and once offerConfig is set it requests the next page of offers. The two
 * callbacks receive this activity in their constructors. The adapter draws rows from offerState,
 * the page state that onResume replaces when OfferTracker asks for a reload. Tapping an offer row
 * opens OfferDetailActivity. Tapping the trailing "more" row calls refresh() again to fetch the
 * next page.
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
import com.jalvedex.oi.ConfigCallback;
import com.jalvedex.oi.ErrorLog;
import com.jalvedex.oi.LocaleStrings;
import com.jalvedex.oi.MultiPayoutOffer;
import com.jalvedex.oi.OfferCallback;
import com.jalvedex.oi.OfferConfig;
import com.jalvedex.oi.OfferPageState;
import com.jalvedex.oi.OfferTracker;
import com.jalvedex.oi.PageRequest;
import com.jalvedex.oi.RemoteImageView;
import com.jalvedex.oi.RequestManager;
import com.jalvedex.oi.StringUtils;
import com.jalvedex.oi.ApiUtils;
import com.jalvedex.oi.ViewUtils2;
import com.jalvedex.view.LoadingView;

import java.io.Serializable;
import java.util.HashMap;

public class SROfferListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
  private RelativeLayout rootLayout;
  public View contentView;
  private LoadingView loadingView;
  private TextView offerLabel;
  private ListView listView;

  public TextView titleView;
  /**
   * Reads offerState and offerConfig straight from the activity, so it must be told of changes
   * through notifyDataSetChanged.
   */
  public OfferAdapter adapter;
  /**
   * Replaced with a fresh instance on reload; the adapter reads whatever object this field holds
   * at draw time.
   */
  public OfferPageState offerState = new OfferPageState();
  public OfferConfig offerConfig;
  public TextView countView;
  private String userId;

  private ApiRequest.ApiListener configCallback = new ConfigCallback(this);
  private ApiRequest.ApiListener offerCallback = new OfferCallback(this);

  /**
   * Offer rows are built in code, and the optional "more" row is inflated from a platform layout.
   * Each row type is recycled only into a row of the same type.
   */
  public final class OfferAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private SROfferListActivity activity;

    public OfferAdapter(Context context) {
      this.activity = SROfferListActivity.this;
      this.context = context;
      this.inflater = LayoutInflater.from(context);
    }

    @Override
    public final int getCount() {
      // A negative pageIndex gives zero rows; refresh() treats -1 as "nothing loaded yet". For
      // example, pageIndex 0 with pageCount 3 and 20 offers gives 21 rows, while pageIndex 2 with
      // pageCount 3 gives 20.
      if (activity.offerState.pageIndex >= 0) {
        // one extra row for "more" while further pages exist
        return activity.offerState.pageIndex < activity.offerState.pageCount - 1
            ? activity.offerState.offers.size() + 1 : activity.offerState.offers.size();
      } else {
        return 0;
      }
    }

    @Override
    public final Object getItem(int position) {
      // Returns the position, not the offer; callers look up offerState.offers themselves.
      return position;
    }

    @Override
    public final long getItemId(int position) {
      return position;
    }

    @Override
    public final int getItemViewType(int position) {
      // Type 0 is an offer row and type 1 is the trailing "more" row, which matches the two types
      // reported by getViewTypeCount.
      return position < activity.offerState.offers.size() ? 0 : 1;
    }

    @Override
    public final int getViewTypeCount() {
      return 2;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
      if (position < activity.offerState.offers.size()) {
        // bind cell for offer
        ViewHolder holder;
        // Only offer rows are LinearLayouts carrying a ViewHolder tag, so any other recycled view
        // is rebuilt.
        if (convertView != null && convertView instanceof LinearLayout) {
          holder = (ViewHolder) convertView.getTag();
        } else {
          LinearLayout layout = new LinearLayout(context);
          layout.setOrientation(LinearLayout.HORIZONTAL);
          // The layout holds the icon, then a weighted vertical column for title and description,
          // then the price text on the right.
          layout.setPadding(0, ViewUtils2.dp(2), 0, ViewUtils2.dp(2));

          holder = new ViewHolder();

          holder.icon = new RemoteImageView(context);
          LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewUtils2.dp(48), ViewUtils2.dp(48));
          imageParams.gravity = Gravity.CENTER_VERTICAL;
          holder.icon.setLayoutParams(imageParams);
          layout.addView(holder.icon);

          LinearLayout layout2 = new LinearLayout(context);
          LinearLayout.LayoutParams layout2Params = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
          layout2Params.leftMargin = ViewUtils2.dp(10);
          layout2.setLayoutParams(layout2Params);
          layout2.setOrientation(LinearLayout.VERTICAL);
          layout.addView(layout2);

          holder.titleText = new TextView(context);
          holder.titleText.setTextAppearance(context, android.R.style.TextAppearance_Medium);
          holder.titleText.setGravity(Gravity.CENTER_VERTICAL);
          LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          holder.titleText.setLayoutParams(titleParams);
          layout2.addView(holder.titleText);

          holder.priceText = new TextView(context);
          holder.priceText.setTextAppearance(context, android.R.style.TextAppearance_Small);
          LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          priceParams.gravity = Gravity.CENTER_VERTICAL;
          holder.priceText.setLayoutParams(priceParams);
          // offerConfig is read while the row is built, so it must be non-null before any offer
          // row is drawn.
          if (activity.offerConfig.showGiftIcon) {
            Drawable giftIcon = ViewUtils2.loadDrawable("giftcard.png");
            giftIcon.setBounds(0, 0, ViewUtils2.dp(24), ViewUtils2.dp(24));
            holder.priceText.setCompoundDrawables(giftIcon, null, null, null);
            holder.priceText.setCompoundDrawablePadding(ViewUtils2.dp(4));
          }
          layout2.addView(holder.priceText);

          holder.detailText = new TextView(context);
          holder.detailText.setTextAppearance(context, android.R.style.TextAppearance_Small);
          holder.detailText.setGravity(Gravity.CENTER_VERTICAL);
          LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          holder.detailText.setLayoutParams(detailParams);
          layout.addView(holder.detailText);

          // put holder in tag
          layout.setTag(holder);
          convertView = layout;
        }

        // The cast requires every entry in offers to be a MultiPayoutOffer.
        MultiPayoutOffer offer = (MultiPayoutOffer) activity.offerState.offers.get(position);
        holder.titleText.setText(offer.title);
        // The description goes into priceText, shortened through StringUtils.truncate with a limit
        // of 60. The price goes into detailText on the right.
        holder.priceText.setText(StringUtils.truncate(offer.description, 60));
        holder.detailText.setText(offer.getPriceText());
        holder.icon.setImageUrl(offer.iconUrl);
        // A null URL hides the icon with GONE, so the text column takes the freed width.
        if (offer.iconUrl != null) {
          holder.icon.setVisibility(View.VISIBLE);
        } else {
          holder.icon.setVisibility(View.GONE);
        }
      } else {
        // bind "more" cell
        if (convertView == null || convertView instanceof ViewGroup) {
          // A null view or a recycled offer row (a ViewGroup) is replaced. simple_list_item_1
          // inflates a TextView, which makes the casts below hold.
          convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
          ((TextView) convertView).setGravity(Gravity.CENTER);
        }
        ((TextView) convertView).setText(LocaleStrings.getString("OfferListActivity.text_more"));
      }
      return convertView;
    }
  }

  final class ViewHolder {
    RemoteImageView icon;
    TextView titleText, priceText, detailText;
  }

  /**
   * Static and public so code holding the activity can hide the overlay.
   */
  public static void hideLoading(SROfferListActivity activity) {
    activity.loadingView.setVisibility(View.INVISIBLE);
  }

  private void showLoading() {
    loadingView.setVisibility(View.VISIBLE);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A missing extra becomes "", so the request parameters and the detail intent always get a
    // non-null user id.
    userId = getIntent().getStringExtra("user_id");
    if (userId == null) userId = "";

    rootLayout = new RelativeLayout(this);
    setContentView(rootLayout);

    // setup content view
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);

    titleView = new TextView(this);
    titleView.setVisibility(View.VISIBLE);
    titleView.setSingleLine(true);
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
    titleView.setGravity(Gravity.CENTER);
    titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    // The title spans the full width and is ellipsized in the middle on one line.
    layout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    LinearLayout headerLayout = new LinearLayout(this);
    headerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    headerLayout.setOrientation(LinearLayout.HORIZONTAL);
    headerLayout.setBackgroundResource(android.R.drawable.dark_header);
    layout.addView(headerLayout);

    offerLabel = new TextView(this);
    // Weight 1 makes the label take the spare width, which pushes countView to the right end of
    // the header.
    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
    offerLabel.setLayoutParams(labelParams);
    // This still applies after setLayoutParams because the same params object is mutated. The
    // margin is in raw pixels.
    labelParams.leftMargin = 10;
    offerLabel.setTextColor(Color.WHITE);
    offerLabel.setTypeface(Typeface.DEFAULT_BOLD);
    headerLayout.addView(offerLabel);

    countView = new TextView(this);
    LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    countParams.rightMargin = 10;
    countView.setLayoutParams(countParams);
    countView.setTextColor(Color.WHITE);
    countView.setTypeface(Typeface.DEFAULT_BOLD);
    headerLayout.addView(countView);

    offerLabel.setText(LocaleStrings.getString("OfferListActivity.text_offer"));
    countView.setText("");

    listView = new ListView(this);
    adapter = new OfferAdapter(this);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
    listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    layout.addView(listView);
    // The vertical layout of title, header and list becomes the content shown under the loading
    // overlay.
    contentView = layout;

    // setup loading view
    loadingView = new LoadingView(this);
    RelativeLayout.LayoutParams loadingViewParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    loadingViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    loadingView.setLayoutParams(loadingViewParams);

    RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    contentView.setLayoutParams(contentParams);
    // Content starts hidden. onCreate does not call refresh itself; loading begins in onResume.
    contentView.setVisibility(View.INVISIBLE);

    rootLayout.addView(contentView);
    // Added after the content, so the loading view draws on top of the list.
    rootLayout.addView(loadingView);

    // track
    OfferTracker.track(3);
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    // Clicks are ignored while loading is visible, so a second "more" tap cannot send a duplicate
    // page request.
    if (loadingView.getVisibility() != View.VISIBLE) {
      try {
        if (position < offerState.offers.size()) {
          Intent intent = new Intent(this, OfferDetailActivity.class);
          // The offer must be Serializable. A failed cast or a failed start is caught below and
          // only logged.
          intent.putExtra("offer", (Serializable) offerState.offers.get(position));
          intent.putExtra("parent", 3);
          intent.putExtra("user_id", userId);
          startActivity(intent);
        } else {
          // Only the "more" row reaches this branch, and it loads the next page.
          refresh();
        }
      } catch (Exception e) {
        ErrorLog.log("internal error of processing clicking, %s", e);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (OfferTracker.shouldReload(3)) {
      // Discarding the old state before refresh() means a reload starts again from the first page.
      offerState = new OfferPageState();
      refresh();
      // Redraws at once so the list reflects the fresh, empty state instead of stale rows.
      adapter.notifyDataSetChanged();
    }
  }

  /** Refresh the offer wall, load more if possible. */
  public final void refresh() {
    // The configuration must be loaded first; only a later call with a non-null offerConfig can
    // fetch offer pages.
    if (offerConfig == null) {
      showLoading();
      HashMap<String, Object> params = new HashMap<String, Object>(2);
      params.put("user_id", userId);
      RequestManager.getInstance().send(configCallback, ApiUtils.buildRequest("sr_config", params));
    } else {
      showLoading();
      // Requests page 0 when nothing is loaded, or the next page while more exist. For example,
      // pageIndex 1 with pageCount 3 requests page 2. pageIndex 2 with pageCount 3 sends nothing.
      if (offerState.pageIndex == -1 || offerState.pageIndex + 1 < offerState.pageCount) {
        HashMap<String, Object> params = new HashMap<String, Object>(4);
        // Adds uid only when the configured URL does not already carry one. The value joins
        // baseUrl, DUID and userId with offerConfig.separator.
        if (!offerConfig.url.contains("&uid=")) {
          params.put("uid", offerConfig.baseUrl +
              offerConfig.separator + StringUtils.DUID +
              offerConfig.separator + userId);
        }
        params.put("page", offerState.pageIndex + 1);
        if (!offerConfig.url.contains("&ip=")) {
          params.put("ip", StringUtils.getIpAddress());
        }
        RequestManager.getInstance().send(offerCallback,
            new PageRequest(ApiUtils.buildUrl(offerConfig.url, params, false, false), offerState.pageIndex+1));
      }
    }
  }
}
