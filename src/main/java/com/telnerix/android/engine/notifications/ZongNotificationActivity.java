/*
 * Shows a confirmation screen built from the launching intent's data URI: the first path segment
 * is used as the game name, and the creditsAmount, price and confirmationId query parameters are
 * put into one sentence.
 */
package com.telnerix.android.engine.notifications;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.jalvedex.papayaandroidfarm.R;

public class ZongNotificationActivity  extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addim);
		TextView tx = (TextView) findViewById(R.id.addimtext);
		// With no data URI or no path segment, an exception is thrown and caught below, and the
		// text stays as the layout defines it.
		try {
			Uri uri = getIntent().getData();
			String gameName = uri.getPathSegments().get(0);
			String creditsAmount = uri.getQueryParameter("creditsAmount");
			String price = uri.getQueryParameter("price");
			String confirmationId = uri.getQueryParameter("confirmationId");

			tx.setText("You have received " + creditsAmount
					+ " credits for the " + gameName + " game for a total price of $"
					+ price + ". Your confirmation id is " + confirmationId);
		} catch (Exception ex) {
		}
	}
}
