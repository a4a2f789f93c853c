package com.jalvedex.oi;

import com.jalvedex.utils.LangUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * String helpers of the offer screens.
 */
public class StringUtils {
    /**
     * The device id sent to the offer wall; set by OfferTracker.initWithConfig.
     */
    public static String DUID;

    public static String format(String fmt, Object... args) {
        return LangUtils.format(fmt, args);
    }

    public static boolean isEmpty(CharSequence s) {
        return LangUtils.isEmpty(s);
    }

    /**
     * Cuts s to at most max characters, the last three being "...".
     */
    public static String truncate(String s, int max) {
        if (s == null || s.length() <= max) {
            return s;
        }
        // With max 10, "Hello wonderful world" becomes "Hello w..." (10 characters). Below a max
        // of 3 the result is just "...".
        return s.substring(0, Math.max(0, max - 3)) + "...";
    }

    /**
     * This cast is unchecked. A wrong T fails only at the caller's assignment, with a
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object o) {
        return (T) o;
    }

    /**
     * The first IPv4 address of this device that is not a loopback one, or "" when there is none.
     */
    public static String getIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // A 4-byte address is IPv4, so IPv6 addresses are passed over.
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // An error is logged and gives the same "" as having no address.
            ErrorLog.logWarning("failed to get ip address, %s", e);
        }
        return "";
    }
}
