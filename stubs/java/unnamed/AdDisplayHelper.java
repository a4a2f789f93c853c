// Stand-in for the AppFlood ad SDK's internal display helper used by AFFullScreenActivity (no
// registry serves it). The ad network is not rebuilt: there is no ad to show, so the listener is
// told, on the main thread, that nothing was shown.
package unnamed;

import android.widget.ImageView;

public class AdDisplayHelper {
    public interface Listener {
        void onDisplayResult(boolean shown);
    }

    public Listener listener;

    public AdDisplayHelper(ImageView target, int adType, boolean animate, boolean portrait, int timeoutSeconds, Listener listener) {
        this.listener = listener;
        target.post(new Runnable() {
            public void run() {
                if (AdDisplayHelper.this.listener != null) {
                    AdDisplayHelper.this.listener.onDisplayResult(false);
                }
            }
        });
    }
}
