/*
 * Wraps a banner ad view, creating it on first use, and attaches it to a PPYWebView in one of two
 * places. The one-argument constructor picks floating mode, which places the ad along the bottom
 * of the web controller's content layout. The constructor taking AbsoluteLayout params picks fixed
 * mode, which adds the ad to the web view itself at those coordinates. addToView builds the banner
 * only for the two AppFlood types and keeps it, and removeFromSuperView detaches that same view.
 * Detach it before attaching it again, since Android rejects adding a view that already has a
 * parent.
 */
package com.jalvedex.view;

import android.app.Activity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.jalvedex.appflood.AFBannerView;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.WebViewController;

/**
 * Wraps an ad view and attaches it to a web view
 */


public class AdWrapperView extends AdWrapperViewBase {
	
	public static final int PPY_Ad_Admob = 0;					// Admob ad, don't support
	public static final int PPY_Ad_Tapjoy = 1;					// Tapjoy ad
	public static final int PPY_Ad_Adsense = 2;					// Adsense ad, don't support
	public static final int PPY_Ad_Flurry = 3;					// Flurry ad, don't support
	public static final int PPY_Ad_AppFlood_Small = 4;
	public static final int PPY_AD_AppFlood_Middle = 5;
	
	public static final int PPY_Ad_Show_Mode_Fix = 0;				// fix location show ad
	public static final int PPY_Ad_Show_Mode_Float_Bottom = 1;		// bottom of the screen show ad
	
	public static boolean runTapjoyInstance = true;
	
	/**
	 * Created by addToView and kept across calls, so a second addToView re-adds this view instead
	 * of building a new one; it stays null for every type except the two AppFlood ones.
	 */
	private View adView = null;
	
	/**
	 * Floating mode leaves params unset, which is fine because addToView reads params only in
	 * fixed mode.
	 */
	public AdWrapperView(int adType) {
		super();
		this.adType = adType;
		this.showMode = PPY_Ad_Show_Mode_Float_Bottom;
	}
	
	/**
	 * Fixed mode: these params are what webView.addView receives; setParams on the base class can
	 * replace them before addToView.
	 */
	public AdWrapperView(int adType, AbsoluteLayout.LayoutParams params)
	{
		super();
		this.adType = adType;
		this.showMode = PPY_Ad_Show_Mode_Fix;
		this.params = params;
	}
	
	@Override
	public void removeFromSuperView() {
		// Null before the first addToView that created a banner, and for unsupported types, so
		// there is nothing to detach.
		if(adView != null)
		{
			ViewUtils.removeFromSuperView(adView);
		}
	} 
		
	@Override
	public void addToView(PPYWebView webView)
	{
		if (webView == null)
		{
			return;
		}
		// The owner activity is the banner's context; without one, nothing is created or attached.
		Activity activity = webView.getOwnerActivity();
		if (activity != null)
		{
			if(adView == null)
			{
				if (adType == PPY_Ad_Admob)
				{
					LogUtils.w("do not support admob");
				}else if (adType == PPY_Ad_Adsense)
				{
					LogUtils.w("do not support adsense");
				}else if (adType == PPY_Ad_Flurry)
				{
					LogUtils.w("do not support flurry ads");
				}else if (adType == PPY_Ad_AppFlood_Small)
				{
					AFBannerView adv = new AFBannerView(activity, 12, true);
					adView = adv;
				}
				else if (adType == PPY_AD_AppFlood_Middle)
				{
					AFBannerView adv = new AFBannerView(activity, 11, true);					
					adView = adv;
				}
			}
			// Reached with a null view for unsupported types and for any adType value not listed
			// above.
			if (adView == null)
			{
				// unsupported ad types leave nothing to show
				return;
			}
			if(showMode == PPY_Ad_Show_Mode_Float_Bottom)
			{
				// Full width and content height, placed by two raw RelativeLayout rule ids inside
				// the controller's content layout rather than the web view.
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params2.addRule(12);
				params2.addRule(14);
				WebViewController webViewController = webView.getWebController();
				// With no controller the floating ad is silently not shown, though adView has
				// still been created and kept.
				if (webViewController != null) // the controller may be null
				{
					webViewController.getContentLayout().addView(adView, params2);
				}
			}else
			{
				webView.addView(adView, params);	
			}
		}
	}
}
