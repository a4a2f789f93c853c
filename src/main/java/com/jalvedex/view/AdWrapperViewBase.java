/*
 * Holds the ad type, show mode and absolute position for ad wrappers; attach and detach do nothing
 * here and are overridden by AdWrapperView.
 */
package com.jalvedex.view;

import android.widget.AbsoluteLayout;

import com.jalvedex.web.PPYWebView;

public class AdWrapperViewBase {

	public int adType;
	public int showMode;
	
	protected AbsoluteLayout.LayoutParams params;
    
    public void removeFromSuperView()
    {
    	
    }
    
    public void setParams(AbsoluteLayout.LayoutParams params)
	{
		this.params = params;
	}
    
    public void addToView(PPYWebView webView)
	{
		
	}

}
