/*
 * Talks to the store's billing service. Each public call wraps its work in a BillingRequest and
 * calls runRequest. If the service is connected, the request is sent right away; otherwise it is
 * queued and the service is bound, and onServiceConnected sends the queue in order. A request that
 * gets a non-negative request id is kept in the static sentRequests map. The store later answers
 * with a RESPONSE_CODE broadcast, which BillingReceiver passes to a fresh instance; handleCommand
 * finds the request there and calls responseCodeReceived. Notify broadcasts fetch the purchase
 * details, and purchase-state broadcasts are reported, verified and then confirmed.
 */
package com.jalvedex.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.jalvedex.utils.LogUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the store's billing service (in-app billing version 2). It binds on demand, sends the
 * queued requests once connected, and passes every answer to the observer of
 * PPYBillingManager.getBilling(). Purchases are never granted here: the signed data and signature
 * go unchanged to verifyPurchases, which asks the server.
 */
public class BillingService implements ServiceConnection {
    /**
     * Gives the random nonces of RestoreTransactions and GetPurchaseInformation.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Requests waiting for their RESPONSE_CODE broadcast, by request id. Static because the
     * broadcast reaches a new instance made by BillingReceiver.
     */
    private static final HashMap<Long, BillingRequest> sentRequests = new HashMap<Long, BillingRequest>();

    private final Context mContext;
    /**
     * Null until onServiceConnected runs. It is set back to null after a RemoteException, a
     * disconnect or unbind; runIfConnected sends only while it is set.
     */
    private IMarketBillingService mService;
    /**
     * Stays true from a successful bindService until unbind, so a second request that arrives
     * before the connection is made is queued instead of binding again.
     */
    private boolean mBound = false;
    /**
     * Set by handleCommand, so an instance created for a broadcast unbinds as soon as its queued
     * requests are sent.
     */
    private boolean unbindWhenIdle = false;
    private final LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();

    public BillingService(Context context) {
        mContext = context;
    }

    abstract class BillingRequest {
        protected long mRequestId;

        /**
         * Sends now when connected, else queues the request and binds. False when the billing
         * service cannot be bound.
         */
        boolean runRequest() {
            // Returns true when the request was queued as well, so true does not mean the request
            // has reached the service yet.
            if (runIfConnected()) {
                return true;
            }
            if (bindToMarketBillingService()) {
                pendingRequests.add(this);
                return true;
            }
            return false;
        }

        boolean runIfConnected() {
            if (mService != null) {
                try {
                    mRequestId = run();
                    // Only non-negative ids are stored; a request whose run returns the invalid id
                    // expects no RESPONSE_CODE broadcast and is never looked up again.
                    if (mRequestId >= 0) {
                        synchronized (sentRequests) {
                            sentRequests.put(mRequestId, this);
                        }
                    }
                    // A negative id still counts as sent, so the caller does not queue the
                    // request.
                    return true;
                } catch (RemoteException e) {
                    LogUtils.w(e, "billing service failed");
                    // With mService cleared this returns false, and runRequest falls back to
                    // queuing the request and binding.
                    mService = null;
                }
            }
            return false;
        }

        protected Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, method);
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, Consts.BILLING_API_VERSION);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
            return request;
        }

        protected Consts.ResponseCode responseCodeOf(Bundle response) {
            // A null bundle or a missing code reaches ResponseCode.valueOf as -1.
            return Consts.ResponseCode.valueOf(response == null ? -1
                    : response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, -1));
        }

        protected long requestIdOf(Bundle response) {
            return response == null ? Consts.BILLING_RESPONSE_INVALID_REQUEST_ID
                    : response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        /**
         * Sends the request and returns its request id, or -1 when no answer will follow.
         */
        protected abstract long run() throws RemoteException;

        /**
         * By default the code is ignored; RequestPurchase and RestoreTransactions override this to
         * tell the observer.
         */
        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
        }
    }

    class CheckBillingSupported extends BillingRequest {
        private final String type;

        CheckBillingSupported(String type) {
            this.type = type;
        }

        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle(Consts.METHOD_CHECK_BILLING_SUPPORTED);
            request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, type);
            // The answer comes back in the same call, so no broadcast follows and run returns the
            // invalid id.
            Consts.ResponseCode code = responseCodeOf(mService.sendBillingRequest(request));
            PurchaseObserver observer = observer();
            if (observer != null) {
                observer.onBillingSupported(code == Consts.ResponseCode.RESULT_OK, type);
            }
            return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
        }
    }

    public class RequestPurchase extends BillingRequest {
        public final String mProductId;
        private final String type;

        RequestPurchase(String productId, String type) {
            mProductId = productId;
            this.type = type;
        }

        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle(Consts.METHOD_REQUEST_PURCHASE);
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, type);
            Bundle response = mService.sendBillingRequest(request);
            PendingIntent pendingIntent = response == null ? null
                    : (PendingIntent) response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
            PurchaseObserver observer = observer();
            // With no buy page the observer is told at once. A RESULT_OK that comes without an
            // intent is reported as RESULT_ERROR, so a purchase never looks accepted when no buy
            // page was shown.
            if (pendingIntent == null || observer == null) {
                LogUtils.w("no buy page for %s", mProductId);
                responseCodeReceived(responseCodeOf(response) == Consts.ResponseCode.RESULT_OK
                        ? Consts.ResponseCode.RESULT_ERROR : responseCodeOf(response));
                return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
            }
            // The store's page is started by the observer; the outcome comes later as a
            // RESPONSE_CODE broadcast carrying the id returned below.
            observer.startBuyPageActivity(pendingIntent, new Intent());
            return requestIdOf(response);
        }

        @Override
        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
            PurchaseObserver observer = observer();
            if (observer != null) {
                observer.onRequestPurchaseResponse(this, responseCode);
            }
        }
    }

    public class RestoreTransactions extends BillingRequest {
        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle(Consts.METHOD_RESTORE_TRANSACTIONS);
            // A new random nonce is drawn for each request.
            request.putLong(Consts.BILLING_REQUEST_NONCE, RANDOM.nextLong());
            return requestIdOf(mService.sendBillingRequest(request));
        }

        @Override
        protected void responseCodeReceived(Consts.ResponseCode responseCode) {
            PurchaseObserver observer = observer();
            if (observer != null) {
                observer.onRestoreTransactionsResponse(this, responseCode);
            }
        }
    }

    class GetPurchaseInformation extends BillingRequest {
        private final String[] notifyIds;

        GetPurchaseInformation(String[] notifyIds) {
            this.notifyIds = notifyIds;
        }

        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle(Consts.METHOD_GET_PURCHASE_INFORMATION);
            request.putLong(Consts.BILLING_REQUEST_NONCE, RANDOM.nextLong());
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, notifyIds);
            return requestIdOf(mService.sendBillingRequest(request));
        }
    }

    class ConfirmNotifications extends BillingRequest {
        private final String[] notifyIds;

        ConfirmNotifications(String[] notifyIds) {
            this.notifyIds = notifyIds;
        }

        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle(Consts.METHOD_CONFIRM_NOTIFICATIONS);
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, notifyIds);
            return requestIdOf(mService.sendBillingRequest(request));
        }
    }

    public boolean checkBillingSupported(String type) {
        return new CheckBillingSupported(type).runRequest();
    }

    public boolean requestPurchase(String productId, String type) {
        return new RequestPurchase(productId, type).runRequest();
    }

    /**
     * Handles a broadcast of the store passed on by BillingReceiver, then unbinds once its
     * requests are sent.
     */
    void handleCommand(Intent intent) {
        // Instances made by BillingReceiver live only for one broadcast, so they unbind right
        // after onServiceConnected has sent their requests.
        unbindWhenIdle = true;
        String action = intent.getAction();
        if (Consts.ACTION_NOTIFY.equals(action)) {
            String notifyId = intent.getStringExtra(Consts.NOTIFICATION_ID);
            // The notify broadcast carries only an id; the order details arrive later in a
            // PURCHASE_STATE_CHANGED broadcast.
            new GetPurchaseInformation(new String[] {notifyId}).runRequest();
        } else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA),
                    intent.getStringExtra(Consts.INAPP_SIGNATURE));
        } else if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
            // A missing id gives -1, which is never stored, so the broadcast is ignored; a missing
            // code falls back to the ordinal of RESULT_ERROR.
            long requestId = intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1);
            int code = intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal());
            BillingRequest request;
            synchronized (sentRequests) {
                // The entry is removed, so each request receives at most one response code.
                request = sentRequests.remove(requestId);
            }
            if (request != null) {
                request.responseCodeReceived(Consts.ResponseCode.valueOf(code));
            }
        }
    }

    /**
     * Tells the observer of each order, hands the signed data to the server check, then confirms
     * the notifications to the store.
     */
    private void purchaseStateChanged(String signedData, String signature) {
        if (signedData == null) {
            LogUtils.w("purchase state changed without data");
            return;
        }
        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> notifyIds = new ArrayList<String>();
        try {
            // The JSON is read only for the order fields. The unchanged signedData string is what
            // goes to verifyPurchases; with no "orders" array, verifyPurchases gets an empty list.
            JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
            PurchaseObserver observer = observer();
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                String productId = order.optString("productId", null);
                String notifyId = order.optString("notificationId", null);
                // An order that lacks a product id or a notification id is left out of that list
                // but is still reported to the observer.
                if (productId != null) ids.add(productId);
                if (notifyId != null) notifyIds.add(notifyId);
                if (observer != null) {
                    // A missing purchaseState reaches PurchaseState.valueOf as -1, and a missing
                    // purchaseTime becomes 0.
                    observer.onPurchaseStateChange(Consts.PurchaseState.valueOf(order.optInt("purchaseState", -1)),
                            productId, order.optString("orderId", null), order.optLong("purchaseTime"));
                }
            }
        } catch (JSONException e) {
            LogUtils.e(e, "bad signed data");
            // After a parse error nothing is verified or confirmed.
            return;
        }
        // Verification is requested before the notifications are confirmed to the store.
        PPYBillingManager.getBilling().verifyPurchases(signedData, signature, ids);
        if (!notifyIds.isEmpty()) {
            // The confirmation is sent only when at least one order carried a notification id.
            new ConfirmNotifications(notifyIds.toArray(new String[notifyIds.size()])).runRequest();
        }
    }

    private PurchaseObserver observer() {
        return PPYBillingManager.getBilling().getObserver();
    }

    private boolean bindToMarketBillingService() {
        // Being bound but not yet connected still counts as success, so the caller adds its
        // request to the queue.
        if (mBound) {
            return true;
        }
        try {
            Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
            ResolveInfo info = mContext.getPackageManager().resolveService(intent, 0);
            if (info == null || info.serviceInfo == null) {
                LogUtils.w("no billing service");
                return false;
            }
            // The resolved package and class make the bind intent explicit.
            intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
            mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            LogUtils.e(e, "cannot bind to the billing service");
        }
        return mBound;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IMarketBillingService.Stub.asInterface(service);
        // Requests go out in the order they were queued. A RemoteException clears mService and
        // stops the loop, and the clear below then drops the requests that were not sent.
        while (mService != null && !pendingRequests.isEmpty()) {
            pendingRequests.removeFirst().runIfConnected();
        }
        pendingRequests.clear();
        if (unbindWhenIdle) {
            unbind();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // mBound stays true, so later requests keep queuing until the service connects again.
        mService = null;
    }

    public void unbind() {
        if (mBound) {
            try {
                mContext.unbindService(this);
            } catch (IllegalArgumentException e) {
                LogUtils.w("billing service was not bound");
            }
            // The flag is cleared even when the unbind fails, so the next request binds again.
            mBound = false;
        }
        mService = null;
    }
}
