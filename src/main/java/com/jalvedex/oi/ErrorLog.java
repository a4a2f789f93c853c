package com.jalvedex.oi;

import com.jalvedex.utils.LogUtils;

/**
 * Log lines of the offer screens, formatted like StringUtils.format.
 */
public class ErrorLog {
    /**
     * The levels match one to one: log is info, logWarning is warn and logError is error.
     */
    public static void log(String fmt, Object... args) {
        LogUtils.i(fmt, args);
    }

    public static void logWarning(String fmt, Object... args) {
        LogUtils.w(fmt, args);
    }

    public static void logError(String fmt, Object... args) {
        LogUtils.e(fmt, args);
    }
}
