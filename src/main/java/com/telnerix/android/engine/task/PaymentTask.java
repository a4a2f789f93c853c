package com.telnerix.android.engine.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.telnerix.android.engine.exceptions.ZgHttpLoadException;
import com.telnerix.android.engine.http.HttpLoader;
import com.telnerix.android.engine.paytask.PayTaskPayload;
import com.telnerix.android.engine.paytask.PayTaskResult;
import com.telnerix.android.engine.paytask.PayTaskStatus;
import com.telnerix.android.engine.xml.pojo.flow.ZgAction;
import com.telnerix.android.engine.xml.pojo.flow.ZgRespond;

import java.util.HashMap;

/**
 * Runs one payment flow off the main thread. The payload's url gives the first step; each answer
 * names the next step in its first action, whose message is passed on as a status. The flow ends
 * at an action without url, and it succeeded only when the server calls that last action
 * "success".
 */
public class PaymentTask extends AsyncTask<PayTaskPayload, PayTaskStatus, PayTaskResult> {

	private static final String LOG_TAG = PaymentTask.class.getSimpleName();

	public static final int ERROR_FLOW = 1;
	public static final int ERROR_NETWORK = 2;
	private static final int MAX_STEPS = 20;

	private final IPaymentTask owner;

	/**
	 * ctx is not kept.
	 */
	public PaymentTask(IPaymentTask owner, Context ctx) {
		this.owner = owner;
	}

	@Override
	protected void onPreExecute() {
		owner.startTransaction();
	}

	@Override
	protected PayTaskResult doInBackground(PayTaskPayload... payloads) {
		PayTaskPayload payload = payloads[0];
		PayTaskResult result = new PayTaskResult();
		// The result starts as a flow error. A null answer, running out of steps or a cancel all
		// end as ERROR_FLOW.
		result.setErrorCode(ERROR_FLOW);

		HashMap<String, String> params = new HashMap<String, String>();
		putIfSet(params, "purchaseKey", payload.getPurchaseKey());
		putIfSet(params, "transactionRef", payload.getTransactionRef());
		putIfSet(params, "itemDesc", payload.getItemDesc());
		putIfSet(params, "msisdn", payload.getMsisdn());
		// The simulation mode is sent only when set, as its toString().
		if (payload.getSimulationMode() != null) {
			params.put("simulation", payload.getSimulationMode().toString());
		}

		try {
			ZgRespond respond = HttpLoader.getResponse(payload.getUrl(), params);
			// At most MAX_STEPS (20) answers are read. A flow that needs more ends as ERROR_FLOW.
			for (int step = 0; respond != null && step < MAX_STEPS && !isCancelled(); step++) {
				ZgAction action = HttpLoader.getAction(respond);
				if (action.getMessage() != null) {
					publishProgress(new PayTaskStatus(action.getMessage()));
				}
				// The view of the latest answer is kept, so the result carries the last page even
				// on failure.
				result.setView(respond.getView());
				if (action.getUrl() == null) {
					// "success" is compared ignoring case, and any other type is a flow error.
					boolean success = "success".equalsIgnoreCase(action.getType());
					result.setSucess(success);
					result.setErrorCode(success ? 0 : ERROR_FLOW);
					break;
				}
				respond = HttpLoader.getResponse(action.getUrl(), HttpLoader.getMap(action, params));
			}
		} catch (ZgHttpLoadException e) {
			Log.e(LOG_TAG, "payment flow failed", e);
			// A load error replaces the flow code, but a view that was already set stays.
			result.setErrorCode(ERROR_NETWORK);
		}
		return result;
	}

	private static void putIfSet(HashMap<String, String> params, String name, String value) {
		if (value != null) {
			params.put(name, value);
		}
	}

	@Override
	protected void onProgressUpdate(PayTaskStatus... values) {
		owner.notifyTransaction(values);
	}

	@Override
	protected void onPostExecute(PayTaskResult result) {
		owner.closeTransaction(result);
	}

	/**
	 * Stops the flow and closes the transaction as failed with the given code.
	 */
	public void exit(int errorCode) {
		// cancel(true) interrupts the background thread, and a cancelled AsyncTask skips
		// onPostExecute. The owner then gets this result instead of the flow's.
		cancel(true);
		PayTaskResult result = new PayTaskResult();
		result.setErrorCode(errorCode);
		owner.closeTransaction(result);
	}
}
