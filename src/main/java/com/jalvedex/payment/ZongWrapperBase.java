/*
 * Picks one Zong payment handler when the class loads. If com.jalvedex.payment.ZongWrapper exists,
 * it is created by name; otherwise this base class is used, and its startZong does nothing.
 * preStartZong forwards each call to the chosen instance.
 */
package com.jalvedex.payment;

import android.app.Activity;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.web.WebViewController;

public class ZongWrapperBase {

    public static boolean SUPPORT_ZONG	=	false;
    
    private static ZongWrapperBase instance = getInstance();
    
    private static ZongWrapperBase getInstance() {
    	if (instance == null) {
        	if (LangUtils.existClass("com.jalvedex.payment.ZongWrapper")) {
        		instance = (ZongWrapperBase)LangUtils.newInstance("com.jalvedex.payment.ZongWrapper");
        		
        	} else {
        		instance =  new ZongWrapperBase();
        		
        	}

    	}
    	
    	return instance;
    }
    
    public static void preStartZong(Activity activity, WebViewController controller, String paymentID) {
        instance.startZong(activity, controller, paymentID);
    }
    
    /**
     * Subclasses override this; in the base class it is a no-op.
     */
    protected void startZong(Activity activity, WebViewController controller, String paymentID) {}
    
}
