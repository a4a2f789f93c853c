/*
 * Wraps a lazily created banner ad view and attaches it to a PPYWebView in one of two modes. In
 * fixed mode it sits in the web view at the given absolute layout params. In floating-bottom mode
 * it is added to the controller's main view, pinned to the bottom and centred horizontally. The ad
 * view is created only on the first addToView call, when the type is PPY_Ad_Admob, and
 * removeFromSuperView detaches it so it can be added again.
 */
package com.jalvedex.view;

import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.PPYWebView;

public class PPYAdWrapperView {
	public static final int PPY_Ad_Admob = 0;
	public static final int PPY_Ad_Tapjoy = 1;

	public static final int PPY_Ad_Show_Mode_Fix = 0;
	public static final int PPY_Ad_Show_Mode_Float_Bottom = 1;

	public int adType = 0;
	public int showMode = 0;

	/**
	 * Used only in fixed mode; the single-argument constructor leaves it null because floating
	 * mode builds its own params.
	 */
	private AbsoluteLayout.LayoutParams params;
	private View adView = null;

	// for tapjoy
	public static boolean runTapjoyInstance = false;

	public PPYAdWrapperView(int adType, AbsoluteLayout.LayoutParams params) {
		this.adType = adType;
		this.showMode = PPY_Ad_Show_Mode_Fix;
		this.params = params;
	}

	public PPYAdWrapperView(int adType) {
		this.adType = adType;
		this.showMode = PPY_Ad_Show_Mode_Float_Bottom;
	}

	public void setParams(AbsoluteLayout.LayoutParams params) {
		this.params = params;
	}

	public void removeFromSuperView() {
		if (adView != null) {
			ViewUtils.removeFromSuperView(adView);
		}
	}

	public void addToView(PPYWebView _webView) {
		// The view is created only once, so later calls re-attach the same instance.
		if (adView == null && adType == PPY_Ad_Admob) {
			AdView ad = new AdView(_webView.getActivity());
			ad.setBackgroundColor(0x0);
			ad.setTextColor(0xFFFFFF);
			ad.setKeywords("Android application");
			ad.setRequestInterval(500);
			// gender birthday
			if (EntryActivity.papaya.gender == 1)
				AdManager.setGender(AdManager.Gender.FEMALE);
			else if (EntryActivity.papaya.gender == 0)
				AdManager.setGender(AdManager.Gender.MALE);
			if (EntryActivity.papaya.bday != null) {
				String bday = EntryActivity.papaya.bday;
				// bday is read as digits: the first four are the year, the next two the month, and
				// the rest the day. A string shorter than seven characters or one with non-digits
				// throws here.
				AdManager.setBirthday(Integer.parseInt(bday.substring(0, 4)), Integer.parseInt(bday.substring(4, 6)),
						Integer.parseInt(bday.substring(6)));
			}
			adView = ad;
		}

		if (showMode == PPY_Ad_Show_Mode_Float_Bottom) {
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			param.addRule(RelativeLayout.CENTER_HORIZONTAL);
			_webView.getController().getMainView().addView(adView, param);
		} else {
			_webView.addView(adView, params);
		}
	}
}
