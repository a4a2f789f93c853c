// Stand-in for the AppFlood ad SDK's image loader (no registry serves it). The ad network is not
// rebuilt: there is no ad host to load from, so the view is left as it is.
package unnamed;

import android.util.Log;
import android.widget.ImageView;

public class ImageLoader {
    private final String url;

    public ImageLoader(String url, byte kind) {
        this.url = url;
    }

    public void loadInto(ImageView view, boolean portrait) {
        Log.i("AppFloodStandIn", "no ad host to load " + url + " from");
    }
}
