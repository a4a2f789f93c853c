// Stand-in for the legacy AdMob SDK's AdView (no registry serves it). The ad network is not
// rebuilt: the view keeps its settings and shows nothing.
package com.admob.android.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
    private int textColor;
    private String keywords;
    private int requestInterval;

    public AdView(Activity activity) {
        super(activity);
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setRequestInterval(int seconds) {
        this.requestInterval = seconds;
    }
}
