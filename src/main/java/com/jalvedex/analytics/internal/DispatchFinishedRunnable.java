/*
 * Logs "dispatch finished" when verbose logging is on, then calls dispatchFinished() on
 * PPYAnalyticsTracker's shared instance.
 */
package com.jalvedex.analytics.internal;

import com.jalvedex.utils.LogUtils;

public class DispatchFinishedRunnable implements Runnable
{
    @Override
    public void run()
    {
        if (LogUtils.V)
        {
            LogUtils.v("dispatch finished");
        }
        PPYAnalyticsTracker.getInstance().dispatchFinished();
    }
}
