/*
 * Fetches the player's papaya balance and the in-app purchase package list, then opens the dialog
 * that fits: a confirm dialog when the balance covers the price, or a top-up path when it doesn't.
 * The constructor shows a progress dialog and starts the request with this object as delegate;
 * both callbacks dismiss that progress dialog first.
 */
package com.jalvedex.social.internal.purchase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.registration.RegistrationDialog;
import com.jalvedex.web.UrlRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreatePaymentOverlayDialog implements UrlRequest.RequestDelegate {
	
	private Context ctx;
	/**
	 * Static and overwritten by each constructor; the registration callback and dialog runnables
	 * read it when they run, not when they were created.
	 */
	public static PPYPayment payment;
	private ProgressDialog dlg;
	private final String IAB_LIST = "iab_list";
	private final String IAB_PAPAYAS = "papayas";
	private final String IAB_ITEM = "item";
	private int credit;
	private boolean showMorePapayasButton;
	public CreatePaymentOverlayDialog(Context ctx, PPYPayment p, boolean showMorePapayasButton) {
		this.ctx = ctx;
		payment = p;
		this.showMorePapayasButton = showMorePapayasButton;
		// A negative amount only logs: no progress dialog and no request, so neither callback
		// runs.
		if(payment.getAmount() < 0)
			LogUtils.e("the number you want to buy is negative!");
		else {
			ProgressDialog dlg = ProgressDialog.show(ctx, "", Papaya.getString("web_loading"), true, true);
			this.dlg = dlg;
			URL requestUrl = WebUtils.createURL("json_get_credit_and_iab_list?identifier=" + Papaya.getApplicationContext().getPackageName() + "&version="+SocialConfigBase.SOCIAL_VERSION);
			LogUtils.d("send request: %s", requestUrl.toString());
			UrlRequest request = new UrlRequest(requestUrl, false);
			request.setDelegate(this);
			request.start(true);
		}
		
	}
	
	

	
	
	@Override
	public void requestFailed(UrlRequest request, int statusCode) {
		dlg.dismiss();
		ViewUtils.showToast(Papaya.getString("toast_failpay"), Toast.LENGTH_LONG); 
		LogUtils.w("connectionFailed: %d",statusCode);

	}

	@Override
	public void requestFinished(UrlRequest request) {
		try{
			dlg.dismiss();
			PPYActivityManager.hideAllOverlayDialogs();
			String json = new String(request.getData());
			JSONObject response = new JSONObject(json);
			// A negative balance is read as zero.
			credit = (response.getInt("papayas") >= 0 ? response.getInt("papayas") : 0);
			JSONArray spread = response.getJSONArray(IAB_LIST);
			// Enough papayas: the registration dialog comes first, and its callback opens the
			// purchase dialog.
			if(credit >= payment.getPapayas()) {
				RegistrationDialog.PPYRegisterDelegate del  = new RegistrationDialog.PPYRegisterDelegate() {
					@Override
					public void onRegisterFinish(int ret) {
						// Result 5 shows nothing more; any other result opens PaymentOverlayDialog
						// or NewPaymentOverlayDialog, chosen by showMorePapayasButton.
						if (ret == 5) {
							// do nothing
						} else {
							if(showMorePapayasButton) {
								GATrackWrapperBase.trackEvent("Client_SDK_payment", "dialog_buyitem_display", Papaya.getApplicationContext().getPackageName(), 1);
								ViewUtils.runInHandlerThread(new Runnable(){
									public void run() {
										PaymentOverlayDialog pdlg = new PaymentOverlayDialog(ctx, payment, credit);
										pdlg.show();
									}   
								});
							}
							else {
								ViewUtils.runInHandlerThread(new Runnable(){
									public void run() {
										NewPaymentOverlayDialog pdlg = new NewPaymentOverlayDialog(ctx, payment, credit);
										pdlg.show();
									}   
								});
							}
							
						}
					}
				};
				ViewUtils.showRegister(ctx, 2, false, del);
			}
			else {
				LogUtils.w("Region = %s  ", SocialInternalBase.getInstance().getSocialConfig().getSNSRegion());

				// China region with an unbanned source goes to showCharge; otherwise the package
				// path needs a non-empty list, the source "market" and billing support, and
				// missing any of these opens the top-up dialog with no preselected package.
				if(SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.CHINA && !isBlockSource(PapayaConfigBase.SOURCE))
					ViewUtils.showCharge((Activity) ctx, (String)payment.getName(), payment.getUnitPrice(), payment.getAmount(), credit);
				else if(isSpreadWrong(spread) || !PapayaConfigBase.SOURCE.equals("market") || !PPYBillingManager.getBilling().billingSupported()){
					GATrackWrapperBase.trackEvent("Client_SDK_payment", "dialog_buypapayas_No_IAB_display", Papaya.getApplicationContext().getPackageName(), 1);
					ViewUtils.runInHandlerThread(new Runnable(){
						public void run() {
							PurchasePapayasOverlayDialog pdlg = new PurchasePapayasOverlayDialog(ctx, payment, credit);
							pdlg.show();
						}   
					});

				}
				else {
					// Picks the first package that covers the shortfall, else the last one: with
					// credit 30, price 100 and packages 50, 100, 200, 50+30 is 80 and falls short,
					// 100+30 is 130, so the 100 package is offered.
					for(int i = 0; i < spread.length(); i++) {
						JSONObject spreadTable = spread.getJSONObject(i);
						final int papayas = spreadTable.getInt(IAB_PAPAYAS);
						final String desc = spreadTable.getString(IAB_ITEM);
						if(spreadTable.getInt(IAB_PAPAYAS) + credit >= payment.getPapayas() || i + 1 == spread.length()) {
							GATrackWrapperBase.trackEvent("Client_SDK_payment", "dialog_buypapayas_IAB_display", Papaya.getApplicationContext().getPackageName(), 1);
							ViewUtils.runInHandlerThread(new Runnable(){
								public void run() {
									PurchasePapayasOverlayDialog pdlg = new PurchasePapayasOverlayDialog(ctx, payment, papayas, desc, credit);
									pdlg.show();
								}   
							});

							break;
						}

					}
				}


			}
		}

		catch(JSONException e) {
			LogUtils.e(e, "create payment error");
		}

	}

	/**
	 * Null and empty both count as wrong.
	 */
	private boolean isSpreadWrong(JSONArray spread) {
		if(spread == null || spread.length() == 0)
			return true;

		return false;
	}

	/**
	 * Reads papaya.cfg from the app assets on each call; if reading fails the map stays empty and
	 * nothing is blocked. The match is a substring test, so a ban value of "xyz,abc" blocks source
	 * "abc".
	 */
	private boolean isBlockSource(String source){
		Map<String,String> map=new HashMap<String,String>();
		try{	
			InputStream is = Papaya.getApplicationContext().getAssets().open("papaya.cfg");
			IOUtils.mapFromStream(is, map);
			is.close();
		}catch(IOException e){
			e.printStackTrace();
		}
		if(map.containsKey("ban") && map.get("ban").indexOf(source) != -1)
			return true;

		return false;
	}
}
