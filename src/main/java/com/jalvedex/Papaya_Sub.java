/*
 * Adds setup around the base init: a third-party SDK is started and preloaded before it, and two
 * wrappers are set up after it on the calling thread. A service and one more wrapper run within
 * the base's background steps, and cleanup destroys the first SDK.
 */
package com.jalvedex;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.PPYGCMManager;
import com.jalvedex.ads.ChartboostWrapper;
import com.jalvedex.ads.SponsorpayWrapper;
import com.jalvedex.appflood.AppFlood;
import com.jalvedex.game.GameConfig;
import com.jalvedex.service.PapayaService;
import com.jalvedex.utils.LogUtils;

public class Papaya_Sub extends Papaya {
	/* (non-Javadoc)
	 * @see com.jalvedex.Papaya#initInstance(android.content.Context)
	 */
	@Override
	protected void initInstance(Context ctx) {
		// getApplicationContext falls back to PPYApplication.getInstance() here because the base
		// has not stored the context yet; these calls run even when the base returns early.
		AppFlood.initialize(getApplicationContext(), GameConfig.APPFLOOD_ID, GameConfig.APPFLOOD_SECRET, 0);
		AppFlood.preload(0, null);
		super.initInstance(ctx);
		initialize3rdInMT();
	}

	protected Application getInstanceApplicationContext() {
		return applicationContext == null ? PPYApplication.getInstance() : applicationContext;
	}

	private void initialize3rdInMT() {
		PPYGCMManager.initialize(applicationContext);
		ChartboostWrapper.initialize(applicationContext);
	}

	protected void initializeServices() {
		try {
			applicationContext.startService(new Intent(applicationContext, PapayaService.class));
		} catch (Exception e) {
			LogUtils.w(e, "Failed to start NotifyingService");
		}
		super.initializeServices();
	}

	protected void initialize3rd() {
		super.initialize3rd();
		SponsorpayWrapper.initialize(applicationContext);
	}

	/* (non-Javadoc)
	 * @see com.jalvedex.Papaya#cleanSelf()
	 */
	@Override
	protected void cleanSelf() {
		AppFlood.destroy();
	}


}
