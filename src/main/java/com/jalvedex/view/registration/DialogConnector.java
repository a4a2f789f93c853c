/*
 * Creates the request delegates that turn server responses into dialog updates for registration,
 * username checks, Papaya login and Facebook login. Each delegate hides a progress indicator. It
 * then either ends or dismisses dialogs on success, or shows a message on the dialog.
 * parseOriginalString writes the shared fields webRet and webMessage, and the delegate that called
 * it reads them right away. The fields belong to this instance, so delegates from one connector
 * share them.
 */
package com.jalvedex.view.registration;

import android.util.Log;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.facebook.FacebookWrapper;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;

import org.json.JSONObject;

public class DialogConnector {
	/**
	 * Result code from the last response parsed by parseOriginalString. WEB_OK (1) means success.
	 */
	private int webRet;
	private String webMessage;
	private static final int WEB_OK = 1;
	private static final int ERROR_CODE = 9;

	/**
	 * Empty input sets ERROR_CODE (9). A missing code key also gives 9. A negative code takes the
	 * server's "msg" text, for example ret -3 shows the server's message. A positive code other
	 * than 1, such as 2 or 9, gives defaultMsg. On success webMessage is left as it was.
	 */
	private void parseOriginalString(String original, String defaultMsg, String retStr) {
		if (!LangUtils.isEmpty(original)) {
			JSONObject ret = WebUtils.parseJsonObject(original);
			webRet = WebUtils.getJsonInt(ret, retStr, ERROR_CODE);
			if (webRet != WEB_OK) {
				if (webRet < 0) {
					webMessage = WebUtils.getJsonString(ret, "msg", defaultMsg);
				} else {
					webMessage = defaultMsg;
				}
			}
		} else {
			webRet = ERROR_CODE;
			webMessage = defaultMsg;
		}
	}

	/**
	 * A username check whose "ret" is 1 shows the localized name-available text. Any other code
	 * shows the server's "msg" or an empty string. A transport failure clears the message.
	 */
	public void setCheckDelegate(final RegistrationDialog dialog) {
		UrlRequest.RequestDelegate delegate = new UrlRequest.RequestDelegate() {

			public void requestFinished(UrlRequest finishedRequest) {
				dialog.hideProgress();
				String data = LangUtils.utf8String(finishedRequest.getData(), null);
				Log.d("OP", "Check: " + data);
				JSONObject retJson = WebUtils.parseJsonObject(data);
				if (WebUtils.getJsonInt(retJson, "ret", ERROR_CODE) == WEB_OK) {
					dialog.changeValide(Papaya.getString("nameAvailable"));
				} else {
					dialog.changeValide(WebUtils.getJsonString(retJson, "msg", ""));
				}
			}

			public void requestFailed(UrlRequest failRequest, int statusCode) {
				dialog.hideProgress();
				dialog.changeValide("");
			}

		};
		dialog.setCheckDelegate(delegate);
	}

	/**
	 * On ret 1 it records a success event with the persisted pop count and the dialog's context,
	 * then ends the registration dialog with code 2. Otherwise it shows the parsed message.
	 * Progress is hidden in both cases.
	 */
	public void setRegisterDelegate(final RegistrationDialog dialog) {
		UrlRequest.RequestDelegate delegate = new UrlRequest.RequestDelegate() {
			public void requestFinished(UrlRequest finishedRequest) {
				String data = LangUtils.utf8String(finishedRequest.getData(), null);
				if (LogUtils.D)
					LogUtils.d("json_b:" + data);
				String original = UrlRequest.getOriginalString(data);
				parseOriginalString(original, Papaya.getString("failRetry"), "ret");
				if (webRet == WEB_OK) {
					GATrackWrapperBase.trackEvent("Client_SDK_registration_succeed", "registered_account",
							"Time: " + DialogMediator.popCount + "\nScene no: " + dialog.dialogContext,
							6544);
					dialog.endDialog(2);
				} else {
					dialog.changeValide(webMessage);
				}
				dialog.hideProgress();
			}

			public void requestFailed(UrlRequest failRequest, int statusCode) {
				dialog.hideProgress();
				dialog.changeValide(Papaya.getString("failRetry"));
			}
		};
		dialog.setRegisterDelegate(delegate);
	}

	/**
	 * A successful Papaya login closes the login dialog and the away dialog, then ends the
	 * registration dialog with code 4. A failure keeps the login dialog open with the message and
	 * records a "Fail" event.
	 */
	public void setPapayaDelegate(final AwayLoginDialog dialog, final RegistrationDialog registration,
			final AwayDialog away) {
		UrlRequest.RequestDelegate delegate = new UrlRequest.RequestDelegate() {

			public void requestFinished(UrlRequest finishedRequest) {
				String data = LangUtils.utf8String(finishedRequest.getData(), null);
				String original = UrlRequest.getOriginalString(data);
				parseOriginalString(original, Papaya.getString("failRetryLogin"), "ret");
				dialog.hideProgress();
				if (webRet == WEB_OK) {
					dialog.dismiss();
					away.dismiss();
					GATrackWrapperBase.trackEvent("Client_SDK_registration_dialog", "login_click", "Ok", 6544);
					registration.endDialog(4);
				} else {
					dialog.hideProgress();
					dialog.changeValide(webMessage);
					GATrackWrapperBase.trackEvent("Client_SDK_registration_dialog", "login_click", "Fail", 6544);
				}
			}

			public void requestFailed(UrlRequest failRequest, int statusCode) {
				GATrackWrapperBase.trackEvent("Client_SDK_registration_dialog", "login_click", "Fail", 6544);
				dialog.hideProgress();
				dialog.changeValide(Papaya.getString("failRetryLogin"));
			}
		};
		dialog.setPapayaDelegate(delegate);
	}

	/**
	 * Facebook responses are checked under the "status" key instead of "ret". Only success changes
	 * the dialogs: the away dialog closes and registration ends with code 3. A transport failure
	 * shows a short toast instead of text on a dialog.
	 */
	public FacebookDelegate getFacebookDelegate(final AwayDialog away, final RegistrationDialog registration) {
		FacebookDelegate delegate = FacebookWrapper.newFacebookDelegate(new UrlRequest.RequestDelegate() {

			public void requestFinished(UrlRequest finishedRequest) {
				String data = LangUtils.utf8String(finishedRequest.getData(), null);
				String original = UrlRequest.getOriginalString(data);
				parseOriginalString(original, Papaya.getString("failRetryLogin"), "status");
				if (webRet == WEB_OK) {
					away.hideProgress();
					away.dismiss();
					registration.endDialog(3);
				}
			}

			public void requestFailed(UrlRequest failRequest, int statusCode) {
				away.hideProgress();
				ViewUtils.showToast(Papaya.getString("failRetryLogin"), Toast.LENGTH_SHORT);
			}
		}, away, false);
		return delegate;
	}
}
