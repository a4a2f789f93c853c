/*
 * Starts PapayaService on every broadcast it receives, without checking the intent's action.
 */
package com.jalvedex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		ctx.startService(new Intent(ctx, PapayaService.class));
	}

}
