// Stand-in for the AppFlood ad SDK's event reporter (no registry serves it). The ad network is
// not rebuilt: events are logged, not sent.
package unnamed;

import android.util.Log;

import java.util.Map;

public class EventReporter {
    private static final EventReporter instance = new EventReporter();

    public static EventReporter getInstance() {
        return instance;
    }

    public void report(boolean immediately, Map<String, Object> event) {
        Log.i("AppFloodStandIn", "event " + event + " not sent: no ad network");
    }
}
