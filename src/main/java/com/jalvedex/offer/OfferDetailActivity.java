/*
 * Shows the details of one offer passed in the launch intent and lets the user accept it. onCreate
 * builds the whole screen in code: an action button and, for offers with several payouts, a
 * spinner of payout choices. Pressing the button accepts at once when creditType is 0, or first
 * shows a confirmation dialog whose positive button accepts. Accepting shows a progress dialog and
 * sends a request through the shared RequestManager; onRequestComplete closes that dialog, opens
 * the returned url, records tracking events and hides the controls.
 */
package com.jalvedex.offer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvedex.offer.internal.BaseActivity;
import com.jalvedex.oi.ApiRequest;
import com.jalvedex.oi.ApiUtils;
import com.jalvedex.oi.ErrorLog;
import com.jalvedex.oi.LocaleStrings;
import com.jalvedex.oi.MultiPayoutOffer;
import com.jalvedex.oi.Offer;
import com.jalvedex.oi.OfferTracker;
import com.jalvedex.oi.RemoteImageView;
import com.jalvedex.oi.RequestManager;
import com.jalvedex.oi.StringUtils;
import com.jalvedex.oi.ViewUtils2;

import java.util.HashMap;

import org.json.JSONObject;

public class OfferDetailActivity extends BaseActivity
implements DialogInterface.OnClickListener, View.OnClickListener, ApiRequest.ApiListener {

	/**
	 * Read from the "offer" extra; its type, status and creditType choose the layout, the request
	 * kind and the messages throughout.
	 */
	Offer offer;
	/**
	 * Read from the "parent" extra, defaulting to 0, and passed to OfferTracker.trackEvent after a
	 * successful accept.
	 */
	private int parentId;
	private String userId;
	/**
	 * Only created when hasPayouts is true; otherwise it stays null.
	 */
	private Spinner payoutSpinner;
	private Button actionButton;
	/**
	 * True only for type 3 offers with at least one payout option; it chooses between the spinner
	 * row and the single button, and whether acceptOffer reads a selected payout.
	 */
	private boolean hasPayouts = false;
	
	/**
	 * Shows managed progress dialog 0, which onRequestComplete dismisses. Type 3 offers are cast
	 * to MultiPayoutOffer and send sr_accept with the offer's fields; every other type sends
	 * accept with only offer_key and user_id. This activity receives the response as the request
	 * listener.
	 */
	private void acceptOffer() {
		showDialog(0);
		if (offer.type == 3) {
			MultiPayoutOffer sro = (MultiPayoutOffer)offer;
			HashMap<String, Object> params = new HashMap<String, Object>(4);
			params.put("sr_oid", sro.offerId);
			params.put("sr_name", sro.name);
			params.put("sr_icon", sro.iconUrl);
			String surl = sro.url;
            // The spinner position indexes getPayoutOptions, which relies on the spinner adapter
            // being built from getPayoutNames in the same order. Example: picking the second name
            // sends the amount, payout and description of option index 1, and that amount is also
            // added to the url.
            if (hasPayouts) {
            	HashMap<String, Object> addParams = new HashMap<String, Object>(0);
            	addParams.put("amount", ((MultiPayoutOffer.PayoutOption) sro.getPayoutOptions().get(payoutSpinner.getSelectedItemPosition())).amount);
            	surl = ApiUtils.buildUrl(surl, addParams, false, false);
    			params.put("sr_payout", ((MultiPayoutOffer.PayoutOption) sro.getPayoutOptions().get(payoutSpinner.getSelectedItemPosition())).payout); 
		    	params.put("sr_description", ((MultiPayoutOffer.PayoutOption) sro.getPayoutOptions().get(payoutSpinner.getSelectedItemPosition())).description); 
		    } else {
		    	params.put("sr_payout", sro.payout);
		    	params.put("sr_description", sro.description);
		    }
			// Carries the url with the amount added when a payout was picked, otherwise the
			// offer's url unchanged.
			params.put("sr_url", surl);
			params.put("user_id", userId);
			RequestManager.getInstance().send(this, ApiUtils.createRequest(
					"sr_accept", params));
		} else { 
			HashMap<String, Object> params = new HashMap<String, Object>(2);
			params.put("offer_key", offer.offerKey);
			params.put("user_id", userId);
			RequestManager.getInstance().send(this, ApiUtils.createRequest(
					"accept", params));
		}
	}
	
	
	/**
	 * Dismisses progress dialog 0 before checking the response, so it also closes on failure.
	 * checkResponse gets an app-specific error text for type 0 offers and a general one otherwise;
	 * the rest runs only when it returns true.
	 */
	@Override
	public final void onRequestComplete(ApiRequest request, Object result) {
		JSONObject json = (JSONObject)result;
		dismissDialog(0);
		if (ApiUtils.checkResponse(this, json, offer.type == 0 ?
				LocaleStrings.getString("OfferDetailActivity.error_failed_open_app") :
				LocaleStrings.getString("OfferDetailActivity.error_failed_open_offer")
				)) {
			String url = ApiUtils.getString(json, "url");
			
			// Any exception from parsing the url or starting the view intent, such as
			// ActivityNotFoundException when nothing can handle the url, shows an alert instead;
			// type 0 offers get a second line of text.
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			} catch (Exception e) {
				if (offer.type == 0) {
					ViewUtils2.showAlert(this, android.R.drawable.ic_dialog_alert,
							LocaleStrings.getString("OfferDetailActivity.error_failed_open_app"), LocaleStrings.getString("OfferDetailActivity.alert_verify_market"));
				} else {
					ViewUtils2.showAlert(this, android.R.drawable.ic_dialog_alert,
							LocaleStrings.getString("OfferDetailActivity.error_failed_open_offer"), null);
				}
			}
			
			// Tracking runs after the intent attempt, whether or not the url opened.
			OfferTracker.trackEvent(parentId);
			OfferTracker.trackEvent(2);
			
			// The action controls are hidden after any successful response, including when the url
			// failed to open.
			ViewUtils2.setVisibility(actionButton, View.GONE);
			ViewUtils2.setVisibility(payoutSpinner, View.GONE);
		}
	}


	/**
	 * Positive button of confirmation dialog 1; its negative button has no listener and only
	 * dismisses.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			acceptOffer();
		}
	}
	
	/**
	 * Shared by the action button in both layouts: creditType 0 accepts directly, and any other
	 * value shows confirmation dialog 1 first.
	 */
	@Override
	public void onClick(View view) {
		if (offer.creditType == 0) {
			acceptOffer();
		} else {
			showDialog(1);
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Ends at once, before any extras are read, when OfferTracker has no instance.
		if (OfferTracker.instance == null) {
			finish();
			return;
		}
		offer = (Offer)getIntent().getSerializableExtra("offer");
		parentId = getIntent().getIntExtra("parent", 0);
		userId = getIntent().getStringExtra("user_id");
		
		// The && stops before the cast unless the type is 3.
		hasPayouts = offer.type == 3 && !((MultiPayoutOffer)offer).getPayoutOptions().isEmpty();
		
        // Stacks a header row, the action area, an optional gift card row, a description label and
        // a scrolling description vertically.
        LinearLayout ll = new LinearLayout(this);
        ll.setPadding(0, ViewUtils2.dp(10), 0, 0);
        ll.setOrientation(LinearLayout.VERTICAL);
        
        LinearLayout head = new LinearLayout(this);
        head.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        head.setOrientation(LinearLayout.HORIZONTAL);
        ll.addView(head);
        
        RemoteImageView ic = new RemoteImageView(this);
        // The icon is 48 by 48 dp, and the name text takes the remaining width through weight 1.
        ic.setLayoutParams(new LinearLayout.LayoutParams(ViewUtils2.dp(48), ViewUtils2.dp(48)));
        ic.setImageUrl(offer.iconUrl);
        head.addView(ic);

        TextView tv = new TextView(this);
        tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding(ViewUtils2.dp(10), 0, 0, 0);
        tv.setTextColor(Color.WHITE);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextSize(20);
        tv.setText(offer.name);
        head.addView(tv);
        
        TextView ic2 = new TextView(this);
        ic2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
		ic2.setTextColor(Color.WHITE);
		ic2.setTypeface(Typeface.DEFAULT_BOLD);
	    ic2.setPadding(0, 0, ViewUtils2.dp(6), 0);
        // With payouts the header reward text is hidden and the payout names appear in the spinner
        // instead.
        if (hasPayouts) {
        	ic2.setVisibility(View.GONE);
        } else {
        	// Payout prefix on the first line and rewardText on the second.
        	ic2.setText(offer.getPayoutPrefix() + "\n" + offer.rewardText);
        }
        head.addView(ic2);

        // Multi-payout layout: the spinner takes the spare width, with a fixed Open button to its
        // right.
        if (hasPayouts) {
        	LinearLayout action = new LinearLayout(this);
        	action.setOrientation(LinearLayout.HORIZONTAL);
        	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
        			ViewGroup.LayoutParams.WRAP_CONTENT);
        	lp.gravity = Gravity.CENTER_HORIZONTAL;
        	ll.addView(action, lp);
        	
    		payoutSpinner = new Spinner(this);  
             
            ArrayAdapter<String> aa = new ArrayAdapter<String>(this,  
                    android.R.layout.simple_spinner_item, ((MultiPayoutOffer)offer).getPayoutNames());  
            aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
            payoutSpinner.setAdapter(aa);  
            
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            alp.leftMargin = ViewUtils2.dp(10);
            action.addView(payoutSpinner, alp);
        
            actionButton = new Button(this);
            actionButton.setText("Open"); 
            LinearLayout.LayoutParams alp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            alp2.leftMargin = ViewUtils2.dp(10);
            alp2.rightMargin = ViewUtils2.dp(10); 
            action.addView(actionButton, alp2);
            actionButton.setOnClickListener(this);
        } else {
        	// Single-button layout, full width with 10 dp margins on every side.
        	actionButton = new Button(this);
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            alp.leftMargin = ViewUtils2.dp(10);
            alp.topMargin = ViewUtils2.dp(10);
            alp.rightMargin = ViewUtils2.dp(10);
            alp.bottomMargin = ViewUtils2.dp(10);
            actionButton.setLayoutParams(alp);
            // Status -1 or 0 gets a label by type: market for type 0, browser for every other
            // type. Status 0 with an empty offerKey hides the button, and status 1 always hides
            // it; any other status leaves it visible with no label set here.
            if (offer.status == -1 || offer.status == 0) {
                if (offer.type == 0) {
                    actionButton.setText(LocaleStrings.getString("OfferDetailActivity.btn_open_in_market"));
                } else {
                    actionButton.setText(LocaleStrings.getString("OfferDetailActivity.btn_open_in_browser"));
                }
                actionButton.setVisibility(offer.status == 0 && StringUtils.isEmpty(offer.offerKey)
                		? View.GONE : View.VISIBLE);
            } else if (offer.status == 1) {
                actionButton.setVisibility(View.GONE);
            }
            actionButton.setOnClickListener(this);             
            ll.addView(actionButton);
        }
        
        // Gift card row: the code in a single-line box plus a Copy button that writes it to the
        // clipboard. The award toast below appears every time onCreate runs for a gift card offer.
        if (offer.isGiftCard) {
        	LinearLayout giftcard = new LinearLayout(this);
        	giftcard.setOrientation(LinearLayout.HORIZONTAL);
        	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
        			ViewGroup.LayoutParams.WRAP_CONTENT);
        	lp.gravity = Gravity.CENTER_HORIZONTAL;
        	giftcard.setLayoutParams(lp);
        	
        	ImageView giftIcon = new ImageView(this);
        	giftIcon.setImageDrawable(ViewUtils2.loadDrawable("giftcard.png"));
        	LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        			ViewGroup.LayoutParams.WRAP_CONTENT);
        	slp.gravity = Gravity.CENTER_VERTICAL;
        	giftcard.addView(giftIcon, slp);
        	
        	TextView ex = new TextView(this);
        	LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        			ViewGroup.LayoutParams.MATCH_PARENT);
        	elp.weight = 1;
        	elp.gravity = Gravity.CENTER_VERTICAL;
        	elp.topMargin = ViewUtils2.dp(4);
        	elp.bottomMargin = ViewUtils2.dp(4);
        	ex.setSingleLine(true);
        	ex.setText(offer.giftCardCode);
        	ex.setBackgroundResource(android.R.drawable.editbox_background_normal);
        	ex.setTextSize(18);
        	ex.setTextColor(Color.DKGRAY);
        	ex.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        	giftcard.addView(ex, elp);
        	
        	Button copy = new Button(this);
        	copy.setText("Copy");
        	LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        			ViewGroup.LayoutParams.WRAP_CONTENT);
        	clp.gravity = Gravity.CENTER_VERTICAL;
        	giftcard.addView(copy, clp);
        	final OfferDetailActivity activity = this;
        	copy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View src) {
					// Any failure getting the clipboard service or setting its text falls through
					// to the failure toast.
					try {
						((ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText(activity.offer.giftCardCode);
						Toast.makeText(activity, "The gift card code is saved in the clipboard. Please " + 
		        				"redeem it for orbits in any apps supported by Orbit.", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(activity, "Failed to copy the gift card code.", Toast.LENGTH_SHORT).show();
					}
				}
        		
        	});
        	
        	Toast.makeText(this, "You have been awarded a gift card. Please " + 
        				"redeem it for orbits in any apps supported by Orbit.", Toast.LENGTH_SHORT).show();
        			
        	ll.addView(giftcard);
        }
        
        // Description label; INVISIBLE rather than GONE keeps its space when the description is
        // empty.
        tv = new TextView(this);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dlp.bottomMargin = ViewUtils2.dp(4);
        tv.setLayoutParams(dlp);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setText(LocaleStrings.getString("OfferDetailActivity.text_description"));
        ll.addView(tv);
        if (StringUtils.isEmpty(offer.description)) {
        	tv.setVisibility(View.INVISIBLE);
        }
        
        // The ScrollView fills the remaining height, so a long description scrolls while the
        // header and buttons stay in place.
        ScrollView sv = new ScrollView(this);
        sv.setLayoutParams(new LinearLayout.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        tv = new TextView(this);
        tv.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setText(offer.description);
        sv.addView(tv);
        ll.addView(sv);
        
        setContentView(ll);
        
        // Hint toasts only appear for offers not in status 1. Type 0 picks the launch or
        // paid-credit text by creditType; type 1, or type 3 with a status other than 0, gets the
        // finish reminder; any other combination shows none.
        if (offer.status != 1) {
        	if (offer.type == 0) {
		        if (offer.creditType == 0) {
		        	Toast.makeText(this, StringUtils.format(LocaleStrings.getString("OfferDetailActivity.tip_remember_launch"), offer.rewardText), Toast.LENGTH_SHORT).show();
		        } else {
		        	Toast.makeText(this, StringUtils.format(LocaleStrings.getString("OfferDetailActivity.tip_paid_credit"), offer.rewardText), Toast.LENGTH_SHORT).show();
		        }
        	} else if (offer.type == 1 || 
        			(offer.type == 3 && offer.status != 0)) {
        		Toast.makeText(this, StringUtils.format(LocaleStrings.getString("OfferDetailActivity.tip_remember_finish"), offer.rewardText), Toast.LENGTH_SHORT).show();
        	}
        }
	}



	/**
	 * Managed dialogs: the Activity creates each id once and reuses it on later showDialog calls,
	 * so these texts reflect the offer at first creation. Id 0 is the progress dialog from
	 * acceptOffer, and id 1 is the paid-credit confirmation from onClick. Unknown ids are logged
	 * and yield null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dlg = null;
		switch (id) {
		case 0: {
			// ProgressDialog is a subclass of AlertDialog, so dlg can hold either kind of dialog.
			ProgressDialog dialog = new ProgressDialog(this);
			dlg = dialog;
			dialog.setTitle(offer.type == 0 ? LocaleStrings.getString("OfferDetailActivity.tip_opening_app") : LocaleStrings.getString("OfferDetailActivity.tip_opening_offer"));
			dialog.setMessage(offer.type == 0 ? LocaleStrings.getString("OfferDetailActivity.tip_opening_app_2nd") : LocaleStrings.getString("OfferDetailActivity.tip_opening_offer_2nd"));
			break;
		}
		case 1:
			dlg = new AlertDialog.Builder(this).
			setMessage(StringUtils.format(LocaleStrings.getString("OfferDetailActivity.tip_paid_credit"), offer.rewardText)).
			setTitle(LocaleStrings.getString("OfferDetailActivity.alert_title_continue")).
			setPositiveButton(LocaleStrings.getString("OfferDetailActivity.btn_accept"), this).
			setNegativeButton(LocaleStrings.getString("OfferDetailActivity.btn_cancel"), null).
			create();				
			break;
		default:
			ErrorLog.log("unknown dialog id %d", id);
		}
		return dlg;
	}
	
	
}
