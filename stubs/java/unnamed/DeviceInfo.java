// Stand-in for the AppFlood ad SDK's internal device facts (no registry serves it).
package unnamed;

import android.os.Build;

public class DeviceInfo {
    public static int sdkVersion = Build.VERSION.SDK_INT;
}
