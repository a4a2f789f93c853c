package com.telnerix.android.engine.web;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.telnerix.android.engine.ZongMobilePayment;
import com.telnerix.android.engine.activities.ZgPaymentRequest;
import com.telnerix.android.engine.activities.ZgPricePointsElement;
import com.telnerix.android.engine.listener.OnCloseTransactionListener;
import com.telnerix.android.engine.listener.OnNotifyTransactionListener;
import com.telnerix.android.engine.paytask.PayTaskResult;
import com.telnerix.android.engine.paytask.PayTaskStatus;
import com.telnerix.android.engine.web.browser.ZgChromeBrowser;
import com.telnerix.android.engine.web.browser.ZgJavaScriptInterface;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The payment screen. It shows the pay page at the request's url, whose script reads the price
 * points and calls buy(); the payment flow then runs, and its last view is shown on completion.
 * The screen ends with RESULT_OK only when the flow succeeded.
 */
public class ZongWebView extends Activity {

	public static final String EXTRA_PAYMENT_REQUEST = "com.telnerix.android.engine.PAYMENT_REQUEST";

	private WebView webView;
	private ZgPaymentRequest request;
	private PayTaskResult lastResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		request = getIntent().getParcelableExtra(EXTRA_PAYMENT_REQUEST);
		// Without a request the screen ends at once as cancelled, and webView stays null.
		if (request == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new ZgChromeBrowser(this));
		webView.addJavascriptInterface(new ZgJavaScriptInterface(this, new WebHandler()), "zong");
		setContentView(webView);
		webView.loadUrl(request.getUrl());
	}

	/**
	 * The labels of the price points as a JSON array.
	 */
	public String getPricepointsDescArray() {
		JSONArray array = new JSONArray();
		for (ZgPricePointsElement pp : request.getPricepointsList()) {
			array.put(pp.getLabel());
		}
		return array.toString();
	}

	/**
	 * The amounts of the price points as a JSON array, in the order of getPricepointsDescArray.
	 */
	public String getPricepointsValueArray() {
		JSONArray array = new JSONArray();
		for (ZgPricePointsElement pp : request.getPricepointsList()) {
			// The amount as text, for example 1.99f gives "1.99". Index i matches label i.
			array.put(String.valueOf(pp.getAmount()));
		}
		return array.toString();
	}

	/**
	 * Calls from the page's script, which arrive off the main thread; each is run on it.
	 */
	public class WebHandler {

		public void loadPayView() {
			runOnUiThread(new Runnable() {
				public void run() {
					webView.loadUrl(request.getUrl());
				}
			});
		}

		public void loadCompletedView() {
			runOnUiThread(new Runnable() {
				public void run() {
					String view = lastResult == null ? null : lastResult.getView();
					// With no result or no view, an empty page is loaded. The request url serves
					// as base so relative links in the view resolve against it.
					webView.loadDataWithBaseURL(request.getUrl(), view == null ? "" : view, "text/html", "utf-8", null);
				}
			});
		}

		public void buy(final int pricePointsSel, final String phoneNo) {
			runOnUiThread(new Runnable() {
				public void run() {
					ArrayList<ZgPricePointsElement> list = request.getPricepointsList();
					// An index outside the list ends the screen as cancelled, and no payment
					// starts.
					if (pricePointsSel < 0 || pricePointsSel >= list.size()) {
						error();
						return;
					}
					ZgPricePointsElement pp = list.get(pricePointsSel);
					ZongMobilePayment payment = new ZongMobilePayment(ZongWebView.this);
					payment.setOnNotifyTransactionListener(new OnNotifyTransactionListener() {
						public void onNotify(PayTaskStatus... status) {
							if (status.length > 0) {
								// Only the newest status of a batch is shown, as the title.
								setTitle(status[status.length - 1].getStatus());
							}
						}
					});
					payment.setOnTerminateTransactionListener(new OnCloseTransactionListener() {
						public void onCloseTransaction(PayTaskResult result) {
							// Kept so that finish() can report RESULT_OK later.
							lastResult = result;
							if (result.isSucess()) {
								loadCompletedView();
							} else {
								error();
							}
						}
					});
					payment.execute(request.getSimulationMode(), request.getUrl(), pp.getKey(),
							request.getTransactionRef(), pp.getItemDesc(), phoneNo);
				}
			});
		}

		public void finish() {
			runOnUiThread(new Runnable() {
				public void run() {
					// RESULT_OK only after a successful flow. Closing before a flow or after a
					// failure gives RESULT_CANCELED.
					setResult(lastResult != null && lastResult.isSucess() ? RESULT_OK : RESULT_CANCELED);
					ZongWebView.this.finish();
				}
			});
		}

		public void error() {
			runOnUiThread(new Runnable() {
				public void run() {
					setResult(RESULT_CANCELED);
					ZongWebView.this.finish();
				}
			});
		}
	}
}
