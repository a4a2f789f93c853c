// Stand-in for the Alipay mobile secure-pay client (no registry serves it). The payment service
// is not rebuilt: pay() starts nothing and answers false, so no order is ever paid.
package alipay;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MobileSecurePayer {
    public boolean pay(String orderInfo, Context context, Activity activity) {
        Log.w("AlipayStandIn", "no payment service for order " + orderInfo);
        return false;
    }
}
