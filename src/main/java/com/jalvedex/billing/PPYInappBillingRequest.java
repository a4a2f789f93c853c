/*
 * Wraps a PPYPurchases as a URL request to its encoded verification URL, requiring a session id,
 * and keeps the purchase so the reply handler can read its secret.
 */
package com.jalvedex.billing;

import com.jalvedex.web.UrlRequest;

public class PPYInappBillingRequest extends UrlRequest {

    private PPYPurchases purchases;
    public PPYInappBillingRequest(PPYPurchases purchase){
       super(purchase.getURL(),false);
       this.purchases = purchase;
       this.setRequireSid(true);
    }
    
    public PPYPurchases getPurchase(){
    	return purchases;
    }
    
}
