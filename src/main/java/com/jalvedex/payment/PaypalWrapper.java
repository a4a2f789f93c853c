/*
 * Implements the payment hooks of PaypalWrapperBase on top of the PayPal MEP library;
 * PaypalWrapperBase.getInstance creates this class by name when it is present. A single library
 * object is set up lazily by initPaypal or getPaymentButton and kept in a static field, as is the
 * one checkout button shown at a time. showCheckoutButton places that button at given coordinates
 * on a web view and opens a list dialog built from JSON when it is tapped. showPayment launches
 * the library's payment activity, and onActivityFinished handles the returned result, notifying
 * the game server on success.
 */
package com.jalvedex.payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.WebListDialogWrapper;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.UrlRequest;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalActivity;
import com.paypal.android.MEP.PayPalPayment;

import edu.umd.cs.findbugs.annotations.CheckForNull;

public class PaypalWrapper extends PaypalWrapperBase {

	/**
	 * Only button currently shown; showCheckoutButton replaces it and hideButton clears it.
	 */
	private static CheckoutButton checkoutButton = null;

	/**
	 * Shared library handle, created once by whichever of initPaypal or getPaymentButton runs
	 * first.
	 */
	private static PayPal payPal = null;

	/**
	 * Runs initPaypal so the library is ready before any button or payment call on this instance.
	 */
	public PaypalWrapper() {
		initPaypal();
	}

	public static void initialize(Context ctx) {
	}

	/**
	 * Creates the library on first use when needed, then asks it for a button of the given style.
	 */
	@Override
	public CheckoutButton getPaymentButton(Activity a, int style, int serviceType) {
		if (payPal == null) {
			payPal = PayPal.initWithAppID(Papaya.getApplicationContext(), "YOUR_PAYPAL_APP_ID", 1);
			payPal.setShippingEnabled(false);
		}
		CheckoutButton button = payPal.getPaymentButton(style, a, serviceType);
		return button;
	}

	public static void initPaypal() {
		if (payPal == null) {
			payPal = PayPal.initWithAppID(Papaya.getApplicationContext(), "YOUR_PAYPAL_APP_ID", 1);
			payPal.setShippingEnabled(false);
		}
	}

	@Override
	public void showCheckoutButton(@CheckForNull final PPYWebView webView, int style, int x, int y, final String json) {
		if (webView != null) {
			try {
				final Activity a = webView.getOwnerActivity();
				if (a != null) {
					// Any earlier button is detached first so at most one stays on screen,
					// whichever view it was in.
					if (checkoutButton != null) {
						ViewUtils.removeFromSuperView(checkoutButton);
					}
					checkoutButton = getPaymentButton(a, style, 1);
					// Absolute layout params put the button at offsets x,y inside the web view.
					checkoutButton.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, x, y));
					ViewUtils.addView(webView, checkoutButton, true);
					// A tap opens a list dialog built from the JSON given to this call and tied to
					// the same web view.
					checkoutButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							WebListDialogWrapper list = new WebListDialogWrapper(new CustomDialog.Builder(a).create(),
									webView, WebUtils.parseJsonObject(json));
							list.getDialog().show();
						}
					});
				}
			} catch (Exception e) {
				LogUtils.e(e, "Failed in showCheckoutButton");
			}
		}
	}

	/**
	 * A null activity is ignored; failures while building or launching the payment are logged, not
	 * thrown.
	 */
	@Override
	public void showPayment(final Activity activity, float amount, String currency) {
		LogUtils.w("paypal show payment a %s,mount = %f currency = %s", activity, amount, currency);
		if (activity != null) {
			try {
				PayPalPayment payment = new PayPalPayment();
				payment.setAmount(amount);
				payment.setCurrency(currency);
				payment.setRecipient("merchant@example.com");
				payment.setItemDescription("buy papayas");
				payment.setMerchantName("Example Merchant");
				LogUtils.w("paypal wrappler show !!");
				Intent intent = new Intent(activity, PayPalActivity.class);
				intent.putExtra("com.paypal.android.PAYPAL_PAYMENT", payment);
				// Request code 8 identifies this launch when its result returns.
				PPYActivityManager.startActivityForResult(activity, intent, 8);
			} catch (Exception e) {
				LogUtils.e(e, "Failed in showPayment");
			}
		}
	}

	/**
	 * Removes the button only when it is a direct child of the given view, so a call for another
	 * view leaves it in place.
	 */
	@Override
	public void hideButton(View webView) {
		try {
			if (checkoutButton != null) {
				if (checkoutButton.getParent() == webView) {
					ViewUtils.removeFromSuperView(checkoutButton);
					checkoutButton = null;
				}
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed in hideButton");
		}
	}

	/**
	 * Only a failure result whose error id is "-1" returns a dialog; success, cancel and every
	 * other code return null after logging or server work.
	 */
	@Override
	@CheckForNull
	public Dialog onActivityFinished(int resultCode, Intent data, final Activity a) {
		LogUtils.w("onActivityFinished code = %s", resultCode);
		switch (resultCode) {
			case -1: // Activity.RESULT_OK:
			try {
				String transactionID = data.getStringExtra("com.paypal.android.TRANSACTION_ID");
				if (LogUtils.D)
					LogUtils.d("paypal success:%s", transactionID);
				// requst to game server
				UrlRequest pa = new UrlRequest(WebUtils.createURL("json_paypal_handle_request?transactionid="
						+ transactionID), false);
				UrlRequest.RequestDelegate delegate = new UrlRequest.RequestDelegate() {
					@Override
					public void requestFinished(UrlRequest request) {
						LogUtils.w("paypal request finished ");
					}
					@Override
					public void requestFailed(UrlRequest request, int responseStatusCode) {
						ViewUtils.showToast("Connection Failed", Toast.LENGTH_LONG);
					}
				};
				pa.setDelegate(delegate);
				pa.start(true);
			} catch (Exception e) {
				LogUtils.e(e, "Failed in onActivityFinished");
			}
			break;
			case 0: // Activity.RESULT_CANCELED:
			try {
				if (LogUtils.D)
					LogUtils.d("paypal canceled:");
			} catch (Exception e) {
				LogUtils.e(e, "Failed in onActivityFinished");
			}
			break;
			case 2: // PayPalActivity.RESULT_FAILURE:
			try {
				String err = data.getStringExtra("com.paypal.android.ERROR_ID");
				String mess = data.getStringExtra("com.paypal.android.ERROR_MESSAGE");
				LogUtils.w("paypal failed:%s,%s", err, mess);
				// Only this error id produces the returned dialog, whose OK button has an empty
				// handler.
				if ("-1".equals(err)) {
					return new CustomDialog.Builder(a).setMessage(RR.stringID("paypal_start_failed"))
							.setPositiveButton(RR.stringID("alert_button_ok"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				}
			} catch (Exception e) {
				LogUtils.e(e, "Failed in onActivityFinished");
			}
			break;
		}
		return null;
	}
}
