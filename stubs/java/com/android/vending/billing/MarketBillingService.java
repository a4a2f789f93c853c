// Stand-in for the store's in-app billing service (action
// com.android.vending.billing.MarketBillingService.BIND). The store is not rebuilt: every request
// is answered with RESPONSE_CODE 3 (billing unavailable) and no purchase intent, so nothing can be
// bought or granted through it. Only a test may set responseCode to another value.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class MarketBillingService extends Service {
    public static int responseCode = 3;

    private final IMarketBillingService.Stub binder = new IMarketBillingService.Stub() {
        @Override
        public Bundle sendBillingRequest(Bundle request) {
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", responseCode);
            response.putLong("REQUEST_ID", -1);
            return response;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
