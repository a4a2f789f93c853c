/*
 * Supplies do-nothing defaults for the billing interface: support checks report false, lookups
 * return null, and the purchase methods taking an item key only show the bill_nopurchase message.
 * PPYBilling overrides every one of these methods.
 */
package com.jalvedex.billing;

import android.content.Context;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.purchase.PPYPayment;

import java.util.ArrayList;
import java.util.Vector;

public class PPYBilling15 {

	public void clean(){}
	
	public boolean checkSupport(){return false;}

	public boolean billingSupported(){return false;}
	
	public boolean billingV2Supported(){return false;}
	
    public void purchase(Context c, Object delegate){}
    /**
     * Unlike the keyless overload above, these two tell the user that purchasing is unavailable.
     */
    public void purchase(Context c, Object delegate, String pid){
    		PPYActivityManager.showInfo(Papaya.getString("bill_nopurchase"));
    }
    public void purchase(Context c, Object delegate, String pid, boolean sub){
		PPYActivityManager.showInfo(Papaya.getString("bill_nopurchase"));
    }	
	
    
    public void sendItemsRequest(){
		
	}	
	
	public void setItems(Vector s){
		
	}
	
	public String getItemId(String key){
		return null;
	}	
	
	public synchronized void register(Object controller){}

	public synchronized void unregister(Object controller){}

	public void initPurchaseDB(int uid){}
	
	public PurchaseObserver getObserver(){return null;}
	
	public void setPurchaseDetail(String pid, PPYPayment payment){}
	
	public void verifyPurchases(String signedData, String signature, ArrayList ids){}
	
}
