// Stand-in for the AppFlood ad SDK's banner view (no registry serves it). The ad network is not
// rebuilt: the banner takes no room and shows nothing.
package com.jalvedex.appflood;

import android.app.Activity;
import android.view.View;

public class AFBannerView extends View {
    public AFBannerView(Activity activity, int adType, boolean autoRefresh) {
        super(activity);
        setVisibility(View.GONE);
    }
}
