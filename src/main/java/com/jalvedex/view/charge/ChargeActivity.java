package com.jalvedex.view.charge;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.payment.PaypalWrapperBase;
import com.jalvedex.utils.ViewUtils;

/**
 * Charge screen for buying an item without enough papayas: it shows the item, the papayas still
 * missing, and a PayPal top-up that covers them. ViewUtils.showCharge starts it with the item's
 * name, unit price, amount and the papayas in hand.
 */
public class ChargeActivity extends Activity implements View.OnClickListener {
	/**
	 * The PayPal top-up rows offered on the screen: [papayas, price in US dollars].
	 */
	public static String[][] paypal = new String[0][];

	/** The request code PaypalWrapper starts the PayPal screen with. */
	private static final int REQUEST_PAYPAL = 8;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String name = intent.getStringExtra(ViewUtils.EXTRA_CHARGE_NAME);
		int unitPrice = intent.getIntExtra(ViewUtils.EXTRA_CHARGE_UNIT_PRICE, 0);
		// A missing amount counts as one item.
		int amount = intent.getIntExtra(ViewUtils.EXTRA_CHARGE_AMOUNT, 1);
		int credit = intent.getIntExtra(ViewUtils.EXTRA_CHARGE_CREDIT, 0);
		int total = unitPrice * amount;
		// Zero when the papayas in hand already cover the total.
		int missing = Math.max(total - credit, 0);
		// The top-up is the missing papayas rounded up to whole dollars of GAME_MULTIPLIER papayas
		// each, and at least one dollar: 250 missing gives 300 papayas for $ 3.
		int dollars = Math.max(1, (int) Math.ceil(missing / ChargeTager.GAME_MULTIPLIER));
		// The static table is replaced on every create; the buttons and onClick read rows from it
		// by index.
		paypal = new String[][] { { String.valueOf((int) (dollars * ChargeTager.GAME_MULTIPLIER)), String.valueOf(dollars) } };

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(ViewUtils.rp(10), ViewUtils.rp(10), ViewUtils.rp(10), ViewUtils.rp(10));
		TextView itemView = new TextView(this);
		itemView.setText(ChargeTager.getItemToBuyString(name, total, unitPrice, amount > 1));
		layout.addView(itemView);
		TextView missingView = new TextView(this);
		missingView.setText(ChargeTager.getMoneyToChargeString(missing));
		layout.addView(missingView);
		for (int i = 0; i < paypal.length; i++) {
			Button button = new Button(this);
			button.setText(ChargeTager.getPaypalMoneyString(Double.parseDouble(paypal[i][0]), i));
			// The tag holds the row index that onClick reads back.
			button.setTag(i);
			button.setOnClickListener(this);
			layout.addView(button);
		}
		setContentView(layout);
	}

	@Override
	public void onClick(View v) {
		int row = (Integer) v.getTag();
		// The second column is the price in dollars, paid in USD.
		PaypalWrapperBase.getInstance().showPayment(this, Float.parseFloat(paypal[row][1]), "USD");
	}

	/**
	 * The PayPal result goes to the wrapper, which has the server confirm a paid top-up; the screen
	 * closes then, or when the user dismisses the message that the wrapper shows on it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code is left to the superclass only.
		if (requestCode == REQUEST_PAYPAL) {
			Dialog message = PaypalWrapperBase.getInstance().onActivityFinished(resultCode, data, this);
			// A null message means the wrapper showed nothing, so the screen closes at once;
			// otherwise it closes once the message is dismissed.
			if (message == null) {
				finish();
			} else {
				message.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
			}
		}
	}
}
