/*
 * Subclasses of this observer receive billing results: billing support, purchase state changes,
 * purchase request responses and restore-transaction responses. The base class launches the buy
 * page. The constructor stores a context and looks up a startIntentSender method on the context's
 * runtime class by reflection. startBuyPageActivity uses that method when it was found, and
 * otherwise sends the PendingIntent directly.
 */
package com.jalvedex.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;

public abstract class PurchaseObserver {
    private static final String TAG = "PurchaseObserver";
    private final Context mContext;
    private Method mStartIntentSender;
    /**
     * Argument buffer reused for every reflective call; startBuyPageActivity overwrites all five
     * slots before each invoke.
     */
    private Object[] mStartIntentSenderArgs = new Object[5];
    /**
     * Parameter types for startIntentSender. The first slot holds null until the static block
     * below resolves IntentSender by name, and it stays null if that lookup throws.
     */
    private static Class[] START_INTENT_SENDER_SIG = { null, Intent.class, int.class, int.class, int.class, };

    static {
        try {
            START_INTENT_SENDER_SIG = new Class[] { Class.forName("android.content.IntentSender"), Intent.class, int.class, int.class, int.class };
        } catch (Exception e) {
        }
    }

    public PurchaseObserver(Context context) {
        mContext = context;
        initCompatibilityLayer();
    }

    public abstract void onBillingSupported(boolean supported, String type);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, String orderId, long purchaseTime);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

    private void initCompatibilityLayer() {
        try {
            // getMethod searches the public methods of the context's runtime class and its
            // superclasses. Either caught exception leaves the field null, which selects the
            // fallback path in startBuyPageActivity.
            mStartIntentSender = mContext.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
        } catch (SecurityException e) {
            mStartIntentSender = null;
        } catch (NoSuchMethodException e) {
            mStartIntentSender = null;
        }
    }

    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        if (mStartIntentSender != null) {
            try {
                mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
                mStartIntentSenderArgs[1] = intent;
                // The flags mask, flag values and extra flags are all zero, so no launch flags are
                // added or changed.
                mStartIntentSenderArgs[2] = 0;
                mStartIntentSenderArgs[3] = 0;
                mStartIntentSenderArgs[4] = 0;
                mStartIntentSender.invoke(mContext, mStartIntentSenderArgs);
            } catch (Exception e) {
                Log.e(TAG, "error starting activity", e);
            }
        } else {
            try {
                // Fallback path: fires the PendingIntent with result code 0 and the fill-in
                // intent; a cancelled intent is logged rather than rethrown.
                pendingIntent.send(mContext, 0, intent);
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "error starting activity", e);
            }
        }
    }

    void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId, final int quantity, final long purchaseTime) {
    }
}
