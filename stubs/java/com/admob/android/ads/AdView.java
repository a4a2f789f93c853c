// Stand-in for the legacy AdMob SDK's AdView (no registry serves it). The ad network is not
// rebuilt: the view takes its settings and shows nothing.
package com.admob.android.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
    public AdView(Activity activity) {
        super(activity);
    }

    public void setTextColor(int textColor) {
    }

    public void setKeywords(String keywords) {
    }

    public void setRequestInterval(int seconds) {
    }
}
