/*
 * Drives in-app billing through a BillingService and reports verified results to payment delegates
 * and web listeners. Support is learned asynchronously: checkSupport asks about subscriptions, and
 * the Observer relays the answer to onBillingSupported, which may fall back to an in-app query.
 * purchase maps a caller's item key to a store item id from the table set by setItems.
 * verifyPurchases sends the signed store data plus matching PPYPayment entries to the server and
 * keeps a copy in PPYBillingDatabase. requestFinished handles the verdict and deletes that copy,
 * and initPurchaseDB resends copies left from earlier runs.
 */
package com.jalvedex.billing;

import android.content.Context;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebViewController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPYBilling extends PPYBilling15 implements UrlRequest.RequestDelegate {
    /**
     * Replaced by a fresh service bound to the caller's context on every purchase; the previous
     * one is unbound first.
     */
    private BillingService mBillingService ;
    private Observer mObserver;
    /**
     * Set from onBillingSupported: true when either subscription or in-app billing was reported
     * available.
     */
    private boolean support = false;
    /**
     * True only when subscription billing was reported available; an in-app-only answer resets it
     * to false.
     */
    private boolean supportv2 = false;	
    private HashMap<String, String> items = new HashMap<String, String>();	//stores the item => google itemId
    private Vector<WeakReference<Object>> listening = new Vector<WeakReference<Object>>();	//controller listening to the events
    /**
     * First item key from the last setItems call that had pairs; used by the purchase overload
     * that takes no item key.
     */
    private String defaultKey = null;
    /**
     * Null until initPurchaseDB opens it; clean closes it and sets it back to null, which is why
     * the other uses check it first.
     */
    private PPYBillingDatabase _mdb;
    /**
     * An entry is removed once requestFinished has delivered the server's verdict for that item
     * key.
     */
    private HashMap<String, PPYPayment> paymentList = new HashMap<String, PPYPayment>(); //stored item payments

    public PPYBilling(Context con) {
        mBillingService = new BillingService(con);
        mObserver = new Observer(con, this);
    }
    
    @Override
    public void clean(){
        // Releases everything the instance holds: listeners, pending payments, the service binding
        // and the database.
        listening.clear();
    		paymentList.clear();
        mBillingService.unbind();
        if(_mdb!=null){
            _mdb.close();
            _mdb = null;
        }
    }
    
    @Override
    public boolean checkSupport(){
        // The answer that sets the support flags arrives later, through the Observer, in
        // onBillingSupported.
        return checkSupport("subs");
    }
    
    private boolean checkSupport(String type){
    	return mBillingService.checkBillingSupported(type);
    }

  @Override
  public boolean billingSupported(){
      return supportv2 || support;
  }  
    
  @Override
  public boolean billingV2Supported(){
      return supportv2;
  }  
	
  @Override
  public void purchase(Context c, Object delegate){
      if(defaultKey != null){
          purchase(c, delegate, defaultKey);
      }else {
          LogUtils.w("Cannot find default purchase item.");
      }
  }

  @Override
  public void purchase(Context c, Object delegate, String pid){
      purchase(c, delegate, pid, false);
  }

  @Override
  public void purchase(Context c, Object delegate, String pid, boolean sub){
      // A new service is created on the caller's context each time, so the one made in the
      // constructor or by an earlier purchase is unbound and dropped.
      if(mBillingService != null) {
          mBillingService.unbind();
          mBillingService = null;
      }
      mBillingService = new BillingService(c);

      // Until checkSupport has had a positive answer, both flags are false and the user only sees
      // the refusal message.
      if(billingSupported()){
          register(delegate);
          // Keys set through setItems resolve to store item ids; an unknown key is passed on
          // unchanged, e.g. with items {gold=g1}, key gold requests g1 while key g2 requests g2.
          String iid = getItemId(pid);

          String type = sub ? "subs" : "inapp";
          if(iid != null){
              mBillingService.requestPurchase(iid, type);
          }else {
              mBillingService.requestPurchase(pid, type);
              LogUtils.d("start purchse with raw itemid :%s", pid);
          }
      }else{
          PPYActivityManager.showInfo("You are not allowed to make payments!");
      }
  }

  /**
   * Trace: a subs answer of true sets both flags; a subs answer of false starts an inapp query,
   * whose answer then sets support and clears supportv2. Any type other than subs is treated as
   * the in-app answer.
   */
  public void onBillingSupported(boolean supported, String type){
      LogUtils.i("on billing support : %s, %s", supported, type);
      if(type.equals("subs")){
          if(supported){
             support = supported;
             supportv2 = supported;
          }else{
          	 checkSupport("inapp");
          }
      }
      else{
          // Old Version doesn't have subscription billing, just check if user support inapp billing.
          supportv2 = false;
          support = supported;
      }
  }

  public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode){
      // Only a user cancellation produces feedback; OK and every other code are ignored here.
      if (responseCode != Consts.ResponseCode.RESULT_OK) {
          if(responseCode == Consts.ResponseCode.RESULT_USER_CANCELED){
              purchaseCancle(request.mProductId);
          }
      }	
  }

  public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode){
  }

  public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, String orderId, long purchaseTime){
  }	

  /**
   * Called with the store's signed data and the item ids it covers; ids with no PPYPayment
   * recorded by setPurchaseDetail are left out of the payment map, while the signed data is sent
   * whole.
   */
  @Override
  public void verifyPurchases(String signedData, String signature, ArrayList ids){
      HashMap pl = new HashMap();
      //iterate to pick out only effective payments
      Iterator i = ids.iterator();
  		while(i.hasNext()){
  			String id = (String) i.next();
  			if(paymentList.containsKey(id)){
  				pl.put(id, paymentList.get(id));
  				}
  			}
  		
      // The constructor stamps the purchase with a millisecond secret, which keys the database
      // copy and its deletion after the reply.
      final PPYPurchases purchases = new PPYPurchases(signedData, signature, pl);
      PPYInappBillingRequest request = new PPYInappBillingRequest(purchases);
      request.setDelegate(this);
      request.start(true);
      
      // Saved so initPurchaseDB can resend it until requestFinished deletes it; skipped when the
      // database has not been opened.
      if(_mdb != null){
          _mdb.insertPurchase(purchases);
      }
  }

  @Override
  public void requestFinished(UrlRequest request){
      // The reply body is read as UTF-8 text, which WebUtils.decrypt turns into the JSON verdict.
      String encryptData = LangUtils.utf8String(request.getData(), null);
      String data = WebUtils.decrypt(encryptData);
      JSONObject json = WebUtils.parseJsonObject(data);
      if (LogUtils.D) LogUtils.d("request purchase result: %s", json.toString());
      PPYInappBillingRequest billingRequest = (PPYInappBillingRequest)request;
      
      // A missing status reads as 0, which counts as success; only a negative status takes the
      // error branch.
      int status = json.optInt("status");
      //there is no error
      if(status >= 0) {
          JSONArray ps;
  		try {
  			ps = json.getJSONArray("payments");
  			for(int i = 0;i < ps.length(); i++){
  	  			JSONObject p = (JSONObject)ps.get(i);
  	  			String orderid = p.optString("orderId");
  	  			String itemid = p.optString("itemId");
  	  			
  	  			// Only PURCHASED entries show the confirmation and notify web listeners; the
  	  			// delegate feedback below runs for every entry whose item key has a pending
  	  			// payment.
  	  			if(Consts.PurchaseState.valueOf(p.getInt("state")) == Consts.PurchaseState.PURCHASED) {
  	  				PPYActivityManager.showInfo(Papaya.getString("bill_purchase")+ " " + p.optString("itemname"));
  	  				//call web notify functions
  	  				purchaseFinished(orderid, itemid);
  	  			}   
  	  			
  	  			//validation feedback
  	  			if(paymentList.containsKey(itemid) && paymentList.get(itemid) != null){
  	  					// The entry's own status decides: above 0 the payment gets the transaction
  	  					// id and receipt and finishes; 0, below 0 or missing fails it with code 0.
  	  					if(p.optInt("status") > 0) {
  	  						PPYPayment payment = paymentList.get(itemid);
  	  						payment.setTransactionID(p.optString("tid", null));
  	  						payment.setReceipt(p.optString("receipt", null));
  	  						PPYPaymentDelegate d = payment.getDelegate();
  	  						if(d != null) d.onPaymentFinished(paymentList.get(itemid));
  	  					}else {
  		  						PPYPaymentDelegate d = paymentList.get(itemid).getDelegate();
  		  						if(d != null) d.onPaymentFailed(paymentList.get(itemid), 0, null);
  	  					}
  	  					// Removed either way, so a later reply for the same key no longer reaches
  	  					// this payment.
  	  					paymentList.remove(itemid);
  			  	  		}
  	  			}
  	  		// Deleting by the request's secret clears the stored copy even when no entry matched a
  	  		// pending payment; a JSONException skips this, leaving the copy to be resent.
  	  		if(_mdb != null){
  	  			_mdb.deletePurchase(billingRequest.getPurchase().getSecret());
  	         }
  		} catch (JSONException e) {
  			LogUtils.e("failed to finish purchase: %s", e);
  		}
      } else{
          // optString returns an empty string for a missing key, so only a non-empty error message
          // is shown.
          if(json.optString("error") != null && json.optString("error").length()>0){
              PPYActivityManager.showInfo(json.optString("error"));
          }
      }	
  }

  @Override
  public void requestFailed(UrlRequest request, int statusCode){
  }

  @Override
  public void sendItemsRequest(){
      // Requests the item table only while none has been set.
      if(items.size() == 0)
          Papaya.send(502, new Object[0]);	
  }	

  @Override
  public void setItems(Vector s){
      // Index 0 is skipped and the rest is read as key/store id pairs; e.g. [x, gold, g1, silver,
      // s1] gives {gold=g1, silver=s1} with gold as default. A vector of size 0 or 1 leaves the
      // current table and default untouched.
      if(s.size()>1) {
      	items.clear();
          defaultKey = null;
          for(int i = 1; i<s.size(); i+=2){
          	String s1 = (String) LangUtils.sget(s, i);
              items.put((String)s.get(i), (String)s.get(i+1));
              if(defaultKey == null){
                 defaultKey = (String)s.get(i);
                 if(LogUtils.D) LogUtils.d("default item is "+defaultKey);
              }
          }        
      }
      if(LogUtils.D) LogUtils.d("set items: %s",items.toString());
  }

  @Override
  public String getItemId(String key){
 	  return items.containsKey(key) ? items.get(key) : null;	
  }	

  @Override
  public synchronized void register(Object controller){
      // Listeners are compared by identity, so registering the same object twice keeps one entry;
      // the references are weak, so registering does not keep a listener alive.
      for(int i=0; i<listening.size(); i++){
          if(listening.get(i).get() == controller)
              return;		
      }
      listening.add(new WeakReference<Object>(controller));
  }

  @Override
  public synchronized void unregister(Object controller){
	  for(int i=0; i<listening.size(); i++){		
		  if(listening.get(i).get() == controller){
			  listening.remove(i);
			  break;
		  }
	  }
  }
	
  /**
   * Only listeners that are still alive and are WebViewControllers get the script call, with the
   * order id as its first argument.
   */
  private void purchaseFinished(String transactionid, String productIdentifier){
      if(listening.size() > 0){
          for(int i=0; i<listening.size(); i++){
              if(listening.get(i).get() != null && listening.get(i).get() instanceof WebViewController){
                  if(LogUtils.D) LogUtils.d("call js: transaction finished");
                  ((WebViewController)listening.get(i).get()).callJS(LangUtils.format("transactionFinished('%s', '%s', %d);", transactionid, productIdentifier, 1));
              }
          }
      }		
  }	
	
  private void purchaseCancle(String pid){    
     PPYActivityManager.showInfo("You've cancled the payment");

  }
	
  private void purchaseFailed(String productIdentifier){
      PPYActivityManager.showInfo(LangUtils.format("Failded to purchase %s, please try again later.", productIdentifier));
      
      if(listening.size() > 0){
          for(int i=0; i<listening.size(); i++){
              if(listening.get(i).get() != null && listening.get(i).get() instanceof WebViewController){
                  if(LogUtils.D) LogUtils.d("call js: transaction failed");
                  ((WebViewController)listening.get(i).get()).callJS(LangUtils.format("transactionFailed(%s, %d);", productIdentifier, 1));
              }
          }
      }
  }		
	
  private void sendPurchaseRequest(){
      // Assumes _mdb is open; it is only called from initPurchaseDB after the database exists.
      PPYPurchases[] ps = _mdb.getPurchaseList();
      if (LogUtils.D) LogUtils.d("failed purchase %d", ps.length);
      PPYInappBillingRequest r;
      for(int i = 0; i< ps.length ; i++){
          if (LogUtils.D) LogUtils.d("send failed purchase %d,url: %s", ps[i].getSecret(), ps[i].getURL());
          r = new PPYInappBillingRequest(ps[i]);
          r.setDelegate(this);
          r.start(true);
      }    
  }

  @Override
  public void initPurchaseDB(int uid){
      // The database is opened and the support query started only on the first call; every call,
      // including later ones, resends each purchase still stored.
      if(_mdb==null) {
          checkSupport();
          _mdb = new PPYBillingDatabase(uid);
      }
      sendPurchaseRequest();
  }
  
  @Override
  public PurchaseObserver getObserver(){
      return mObserver;
  }
  
  @Override
  public void setPurchaseDetail(String pid, PPYPayment payment){
  	this.paymentList.put(pid,payment);
  }

	private class Observer extends PurchaseObserver {
	
	    /**
	     * Held weakly so the observer does not keep the billing object alive; callbacks arriving
	     * after it is collected are dropped.
	     */
	    private WeakReference<PPYBilling> billing;
	    public Observer(Context c, PPYBilling b) {
	        super(c);
	        billing = new WeakReference<PPYBilling>(b);
	    }
	  
	    @Override
	    public void onBillingSupported(boolean supported, String type) {
	        if(billing.get() != null)
	            billing.get().onBillingSupported(supported, type);	
	    }
	
	    @Override
	    public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, String orderId, long purchaseTime) {
	        if(billing.get() != null)
	            billing.get().onPurchaseStateChange(purchaseState, itemId, orderId, purchaseTime);	
	    }
	
	    @Override
	    public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
	        if(LogUtils.D) LogUtils.d("onRequestPurchaseResponse %s, %s", request, responseCode);
	        if(billing.get() != null)
	            billing.get().onRequestPurchaseResponse(request, responseCode);	
	    }
	    
	    @Override
	    public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
	        if(billing.get() != null)
	            billing.get().onRestoreTransactionsResponse(request, responseCode);	
	    }
	}
}
