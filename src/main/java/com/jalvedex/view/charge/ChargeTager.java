/*
 * Builds price labels for the charge screens as SpannableStrings with a coin icon in them. A
 * number is turned into text by dropping a trailing ".0" and may get a localized unit after it. A
 * "*" marker is put in front of the price, and toSpannable then draws the icon over the first "*".
 * getToltalString can put an amount (price divided by a multiplier) before the starred price. Each
 * public method adds its own label and ends by calling toSpannable, so every string it passes has
 * a "*" in it.
 */
package com.jalvedex.view.charge;

import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;

public class ChargeTager {

	public static final double GAME_MULTIPLIER = 100.0f;

	/**
	 * Divisor that getMoneyString and getMoneyToChargeString use to turn papayas into the
	 * displayed money amount, for example 400 papayas / 200 = 2.
	 */
	public static final double REAL_MULTIPLIER = 200.0f;

	private static final String ICON_SRC = "papayas_unit";

	/**
	 * Double.toString gives "5.0" for 5, which becomes "5", while 2.5 stays "2.5".
	 */
	private static String tryParsePrice(double input) {
		String priceStr = Double.toString(input);
		if (priceStr.endsWith(".0")) {
			priceStr = priceStr.replace(".0", "");
		}
		return priceStr;
	}

	/**
	 * The amount is padded with two leading spaces and one trailing space so it sits apart from
	 * the label before it and the icon after it.
	 */
	private static String getHowManyString(double howMuch, boolean hasUnit) {
		String priceStr = tryParsePrice(howMuch);
		String howManyStr = priceStr;
		if (hasUnit) {
			howManyStr += Papaya.getString(RR.stringID("charge_unitYuan"));
		}
		return "  " + howManyStr + " ";
	}

	/**
	 * Gives "*400" when no amount is shown and "(*400)" when an amount comes before it, so the
	 * price then reads as a note in brackets.
	 */
	private static String getItemPriceString(double price, boolean hasUnit, boolean isShowAmount) {
		String priceStr = tryParsePrice(price);
		if (hasUnit) {
			priceStr += Papaya.getString(RR.stringID("charge_unitPPY"));
		}
		if (!isShowAmount) {
			priceStr = "*" + priceStr;
		} else {
			priceStr = "(*" + priceStr + ")";
		}
		return priceStr;
	}

	/**
	 * With price 400, multiplier 200 and both units on, the result is "  2<yuan> (*400<ppy>)".
	 * With isShowAmount false, it is only the starred price.
	 */
	private static String getToltalString(double price, double multiplier, boolean hasUnit, boolean hasPriceUnit,
			boolean isShowAmount) {
		String itmStr = "";
		if (isShowAmount) {
			itmStr += getHowManyString(price / multiplier, hasUnit);
		}
		itmStr += getItemPriceString(price, hasPriceUnit, isShowAmount);
		return itmStr;
	}

	/**
	 * The ImageSpan replaces exactly one character, the first "*". setBounds gives the drawable
	 * its intrinsic size, which it needs before it can be drawn. The input must contain a "*".
	 */
	private static SpannableString toSpannable(String org) {
		SpannableString rtn = new SpannableString(org);
		Drawable drawable = Papaya.getDrawable(ICON_SRC);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		ImageSpan span = new ImageSpan(drawable, "", ImageSpan.ALIGN_BOTTOM);
		int start = org.indexOf("*");
		rtn.setSpan(span, start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return rtn;
	}

	/**
	 * The money part is taken from column 1 of row index of ChargeActivity.paypal and shown inside
	 * "($ ...)" after the papaya amount.
	 */
	public static SpannableString getPaypalMoneyString(double howMuch, int index) {
		String itmStr = "*";

		String priceStr = tryParsePrice(howMuch);

		itmStr += priceStr;

		itmStr += Papaya.getString(RR.stringID("charge_unitPPY"));
		itmStr += "($ " + ChargeActivity.paypal[index][1] + ")";

		return toSpannable(itmStr);
	}

	public static SpannableString getMoneyString(double howMuchPapayas) {
		String itmStr = getToltalString(howMuchPapayas, REAL_MULTIPLIER, true, false, true);
		return toSpannable(itmStr);
	}

	public static SpannableString getMoneyToChargeString(double howMuchPapayas) {
		String itmStr = Papaya.getString(RR.stringID("charge_needToCharge")) + ":";

		itmStr += getToltalString(howMuchPapayas, REAL_MULTIPLIER, true, true, true);
		return toSpannable(itmStr);
	}

	/**
	 * Here the multiplier is the unit price, so the amount is the item count: totalPrice 300 with
	 * price 100 gives "  3 (*300<ppy>)".
	 */
	public static SpannableString getItemToBuyString(String item, double totalPrice, double price, boolean isShowAmount) {
		String itmStr = Papaya.getString(RR.stringID("charge_itemToBuy")) + item + ":";
		itmStr += getToltalString(totalPrice, price, false, true, isShowAmount);
		return toSpannable(itmStr);

	}

}
