/*
 * Supplies the concrete hooks that PPYInterfaceBase chooses when this class exists. They connect
 * the shared layer to the game canvas, check-in, ads, referral tracking and social setup. Most
 * hooks test the static CanvasActivity.instance: a game counts as on when it and its engine are
 * non-null. initPPYSocial loads GameConfig before building the PPYSocial config from its static
 * fields. makesurePapayaInit calls initPPYSocial with the application when the social layer is not
 * yet initialized.
 */
package com.jalvedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import com.jalvedex.ads.AppiaWrapper;
import com.jalvedex.analytics.PPYEventHandlerBase;
import com.jalvedex.checkin.CheckinUtil;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.GameConfig;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.ViewUtils;
import com.tapjoy.TapjoyReferralTracker;

public class PPYInterface extends PPYInterfaceBase {
	@Override
	public boolean gameOnback() {
		// Returns true whenever a game engine exists. The canvas is brought forward and told
		// "onback" only when it is also in the activity stack.
		if (CanvasActivity.instance != null
				&& CanvasActivity.instance.engine != null) {
			if (PPYActivityManager
					.findActivity(CanvasActivity.class) != null) {
				Intent notificationIntent = new Intent(Papaya
						.getApplicationContext(), CanvasActivity.class);
				notificationIntent.setAction(Intent.ACTION_MAIN);
				notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				// The flag is needed because the intent is started from the application context,
				// not from an Activity.
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Papaya.getApplicationContext()
						.startActivity(notificationIntent);
				CanvasActivity.instance.engine.call("onback", null);
			}
			return true;
		}
		return false;
	}

	@Override
	public void tryHideCheckin(Context context) {
		CheckinUtil.tryHide(context);
	}

	@Override
	public void notifyCanvasActivityConnectionLost() {
		// A final local copy makes the posted runnable finish this exact activity, even if
		// instance changes before it runs.
		final CanvasActivity canvasActivity = CanvasActivity.instance;
		if (canvasActivity != null && !canvasActivity.canPersistent()) {
			ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					canvasActivity.finish();
				}
			});
		}
	}

	@Override
	public void resumeGame() {
		CanvasActivity canvasActivity = CanvasActivity.instance;
		if (canvasActivity != null && canvasActivity.canPersistent()) {
			// Sent only for a canvas that can persist, and carries the engine's game id.
			Papaya.papaya.send(
					56,
					0, canvasActivity.engine.gameid);
		}
	}

	@Override
	public void sendAppia(Context context, Intent intent) {
		final String packageName = context.getPackageName();
		final String deviceId = Settings.Secure.getString(context
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		String action = intent.getAction();
		// Only install-referrer broadcasts reach the ad wrapper; any other action is ignored.
		if ("com.android.vending.INSTALL_REFERRER".equals(action)) {
			final String referrer = intent.getStringExtra("referrer");
			AppiaWrapper.sendToAppia(packageName, deviceId, referrer);
		}
	}

	@Override
	public void quitPotpActivity() {
		// The canvas is finished only when it is the active activity.
		if (PPYActivityManager.getActiveActivity() instanceof CanvasActivity)
			CanvasActivity.instance.finish();
	}

	@Override
	public void makesurePapayaInit() {
		if (!SocialInternalBase.getInstance().isInitialized()) {
			initPPYSocial(PPYApplication.getInstance());
		}
	}

	@Override
	public void sendThirdReceive(Context context, Intent intent) {
		try {
			// Exceptions from the tracker are logged, so the caller's receiver keeps running.
			new TapjoyReferralTracker().onReceive(context, intent);
		} catch (Exception e) {
			LogUtils.w(e, "Failed to pass referrer to tapjoy");
		}
	}

	@Override
	public boolean isGameOn() {
		return CanvasActivity.instance != null
				&& CanvasActivity.instance.engine != null;
	}

	@Override
	public void initPPYSocial(Context context) {
		try {
			GameConfig.initialize(context);
		} catch (Exception e) {
			Toast.makeText(context, "Failed to parse game.config: " + e,
					Toast.LENGTH_LONG).show();
			LogUtils.w("Failed to parse game.config: " + e);
		}
        PPYSocial.initWithConfig(context, new PPYSocial.Config() {
			@Override
			public String getApiKey() {
                return GameConfig.SOCIAL_KEY;
			}

			@Override
			public String getPreferredLanguage() {
				return "auto";
			}

			@Override
			public String getChinaApiKey() {
                return GameConfig.SOCIAL_KEY;
			}

			@Override
			public PPYSNSRegion getSNSRegion() {
				return GameConfig.REGION;
			}

			@Override
			public int getBillingChannels() {
				// For example, a SOURCE_NAME of "Amazon" returns 256, and any other name returns
				// Integer.MAX_VALUE.
				return GameConfig.SOURCE_NAME.equalsIgnoreCase("amazon") ? 256
						: Integer.MAX_VALUE;
			}

			@Override
			public boolean isSkipEnabledInRegistration() {
				return GameConfig.SKIP_REGISTER;
			}
		});
        PPYEventHandlerBase.getInstance().initialize(context);
	}

	@Override
	public void showNetErrorDialog(Activity activity) {
		// The no-network overlay appears only when no network is available.
		if (!SysUtils.isNetworkAvailable(activity)) {
			PPYActivityManager
					.showOverlayDialog(PPYActivityManager.DIALOG_TYPE_NO_NETWORK,
							activity);
		}
	}

	@Override
	public void setupConfig(Context ctx) {
		CheckinUtil.setupConfig(ctx);
	}
}
