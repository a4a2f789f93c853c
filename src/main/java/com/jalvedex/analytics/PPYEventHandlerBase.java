/*
 * Provides the analytics hooks as empty methods and a lazily built shared instance. Callers can
 * use getInstance() and call any hook whether or not a working handler exists.
 */
package com.jalvedex.analytics;

import android.content.Context;

import com.jalvedex.PPYKeepClass;
import com.jalvedex.base.PotpConnectionDelegate;
import com.jalvedex.utils.LangUtils;

import java.util.Map;

public class PPYEventHandlerBase implements PotpConnectionDelegate, PPYKeepClass
{
    private static PPYEventHandlerBase instance = null;
    public static PPYEventHandlerBase getInstance()
    {
        // The first call asks LangUtils.newSubClassInstance for an instance using the
        // PPYEventHandler and base class names and caches it; later calls return the same object.
        if (instance == null)
        {
            instance = (PPYEventHandlerBase) LangUtils.newSubClassInstance(
                    "com.jalvedex.analytics.PPYEventHandler",
                    "com.jalvedex.analytics.PPYEventHandlerBase");
        }
        return instance;
    }

    public void loginStart(String userId)
    {

    }

    public void loginSuccess(long time)
    {

    }

    public void loginFail(String ret)
    {

    }

    public void onEvent(String eventID, Map<String, Object> params)
    {

    }

    public void initialize(Context context)
    {

    }

    @Override
    public void onConnectionEstablished()
    {

    }

    @Override
    public void onConnectionLost()
    {

    }

}
