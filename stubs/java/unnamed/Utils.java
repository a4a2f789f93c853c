// Stand-in for the AppFlood ad SDK's internal helpers (no registry serves it).
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Utils {
    public static Map<String, Object> mapOf(String key, Object value) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(key, value);
        return map;
    }

    public static void logMessage(Context context, String message) {
        Log.i("AppFloodStandIn", message);
    }

    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
