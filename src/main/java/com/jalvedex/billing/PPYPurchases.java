/*
 * Holds one server verification request: the URL carrying the signed store data, and the secret
 * that identifies it. The first constructor builds that URL from fresh data; the second rebuilds
 * an entry read back from the database.
 */
package com.jalvedex.billing;

import android.net.Uri;

import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONStringer;

public class PPYPurchases {
    private String signedData;
    private String signature;
    private URL encodeUrl;
    private long secret;
    private HashMap paymentList;
    
    public PPYPurchases(String data, String sig, HashMap payment){
        this.signedData = data;
        this.signature = sig;
        this.paymentList = payment;   
  	  
  	  // The JSON is {data, signature, payments}, where payments holds each item key's payment JSON
  	  // plus the secret; it is encrypted and URL-encoded into the x parameter of json_iab_verify.
  	  JSONStringer js = new JSONStringer();
  	  
  	  try {
  		  js.object().key("data").value(data).key("signature").value(sig);
  		  
  		  if(paymentList!=null){
	  		  JSONStringer j = new JSONStringer();
	  		  j.object();
	  		  
  			  Iterator i = paymentList.keySet().iterator();
  			  while(i.hasNext()){
  				  String key = (String) i.next();
  				  PPYPayment v = (PPYPayment) paymentList.get(key);
  				  j.key(key).value(v.getJson());
  			  }
  			  
  			  // The secret is the current time in milliseconds and is set only when a payment map
  			  // is given; otherwise it stays 0.
  			  secret = System.currentTimeMillis();
  			  j.key("secret").value(secret);
  			  j.endObject();
  			  js.key("payments").value(j);
  		  }

  		js.endObject();
  					
  		String x = WebUtils.encrypt(js.toString());
  		encodeUrl = WebUtils.createURL("json_iab_verify" + "?x=" + Uri.encode(x));
  	} catch (JSONException e) {
		LogUtils.e(e, "Failed to construct Purchase Object");
	}
  		
      
    }
    
    public PPYPurchases(String encodeUrl, long secret){
    	try {
			this.encodeUrl = new URL(encodeUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
        this.secret = secret;
    }
    
    public URL getURL(){
        return encodeUrl;
    }
    
    public long getSecret(){
        return secret;
    }
    
}
