/*
 * Static front for Tapjoy calls that forwards to a single instance, built at class load by
 * LangUtils.newSubClassInstance from the TapjoyWrapper and TapjoyWrapperBase class names. In this
 * base class the init and destroy hooks are empty and action completion only logs.
 */
package com.jalvedex.ads;

import android.app.Application;

import com.jalvedex.PPYKeepClass;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

public class TapjoyWrapperBase implements PPYKeepClass {
    private static TapjoyWrapperBase instance = (TapjoyWrapperBase) LangUtils.newSubClassInstance("com.jalvedex.ads.TapjoyWrapper", "com.jalvedex.ads.TapjoyWrapperBase");

    protected void initInstance(Application applicationContext) {
    }

    public static void initialize(Application applicationContext) {
        instance.initInstance(applicationContext);
    }

    protected void destroyInstance() {
    }

    public static void destroy() {
        instance.destroyInstance();
    }

    /**
     * Calls with a null uid or aid are dropped silently and never reach the instance.
     */
    public static void actionComplete(String uid, String aid) {
        if (uid != null && aid != null) {
            instance.instanceActionComplete(uid, aid);
        }
    }

    protected void instanceActionComplete(String uid, String aid) {
        LogUtils.i("tapjoy base action complete uid: %s, aid: %s", uid, aid);
    }
}
