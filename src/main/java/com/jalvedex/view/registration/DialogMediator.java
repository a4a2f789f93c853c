/*
 * Coordinates the registration dialog and the two dialogs for using an existing account, opened
 * from it. showRegistrationDialog answers at once with a code when the session is not casual or a
 * registration dialog is already showing. Otherwise it raises a pop counter stored in shared
 * preferences, builds the registration dialog and attaches the connector's check and register
 * delegates. The away dialog is created only from the registration dialog's listener, and the
 * login dialog only from the away dialog's listener, so the fields read by later steps are already
 * set.
 */
package com.jalvedex.view.registration;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.jalvedex.analytics.GATrackWrapperBase;
import com.jalvedex.facebook.FacebookWrapper;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.ViewUtils;

public class DialogMediator {
	private InputDialog _away, _awayLogin;
	private RegistrationDialog _registration;
	private Context _context;
	private DialogConnector _connector;
	/**
	 * Static so DialogConnector can put it in its registration-success analytics event. It holds
	 * the stored count after the most recent showRegistrationDialog.
	 */
	public static int popCount = 0;
	private final String POP_COUNT = "pop_count";
	private final String POP_COUNT_LABEL = "pop_count_label";
	private String callback;

	public DialogMediator(Context context) {
		_context = context;
		_connector = new DialogConnector();
	}

	/**
	 * Reached only from the away dialog's Papaya listener, so _away and _registration are already
	 * set for the login delegate to dismiss and end.
	 */
	private void showAwayLoginDialog() {
		_awayLogin = new AwayLoginDialog(_context);
		AwayLoginDialog dialog = (AwayLoginDialog) _awayLogin;
		final RegistrationDialog registration = _registration;
		final AwayDialog away = (AwayDialog) _away;
		_connector.setPapayaDelegate(dialog, registration, away);
		dialog.show();
	}

	private void showAwayDialog() {
		_away = new AwayDialog(_context);
		final AwayDialog away = (AwayDialog) _away;
		away.setPapayaListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				GATrackWrapperBase.trackEvent("Client_SDK_registration_dialog", "papayaaccount_click", "", 6544);
				showAwayLoginDialog();
			}
		});
		away.setFacebokListener(new View.OnClickListener() {
			public void onClick(View v) {
				GATrackWrapperBase.trackEvent("Client_SDK_registration_dialog", "facebookaccount_click", "", 6544);
				// The Facebook login needs an Activity, so the context passed to this mediator
				// must be one.
				Activity activity = (Activity) _context;
				FacebookWrapper.setFacebookDelegate(_connector.getFacebookDelegate(away, _registration));
				ViewUtils.loginWithFacebook(activity);
			}
		});
		away.show();
	}

	public void showRegistrationDialog(int dialogContext, boolean skippable,
			RegistrationDialog.PPYRegisterDelegate delegate) {
		// Non-casual sessions get code 34952 and a registration dialog already showing gets 34953.
		// In both cases no dialog is created and the counter stays the same.
		if (!SocialSessionInternal.getInstance().isCasual()) {
			RegistrationDialog.fireRegisterDelegate(delegate, 34952);
		} else if (isShown()) {
			RegistrationDialog.fireRegisterDelegate(delegate, 34953);
		} else {
			// Mode 0 is Context.MODE_PRIVATE. The count is read, raised by one and written back
			// with commit, which writes before returning, so a first pop stores 1.
			SharedPreferences settings = _context.getSharedPreferences(POP_COUNT, 0);
			popCount = settings.getInt(POP_COUNT_LABEL, 0);
			popCount++;
			Log.d("OP", "Pop " + popCount + " times");
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(POP_COUNT_LABEL, popCount);
			editor.commit();
			_registration = new RegistrationDialog(_context, dialogContext, delegate);
			_registration.setSkippable(skippable);
			_registration.setAwayListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					GATrackWrapperBase.trackEvent("Client_SDK_registration_dialog", "another_click", "Scene no: "
							+ _registration.dialogContext, 6544);
					showAwayDialog();
				}
			});
			_connector.setCheckDelegate(_registration);
			_connector.setRegisterDelegate(_registration);
			_registration.show();
		}
	}

	public boolean isShown() {
		return RegistrationDialog.isShown;
	}
}
