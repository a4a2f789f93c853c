/*
 * Stores the running Application in a static field so code without a Context can reach it.
 * onCreate throws if the application context is not this object. getInstance returns null until
 * onCreate runs.
 */
package com.jalvedex;

import android.app.Application;

import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.NonNull;

public class PPYApplication extends Application {
    private static PPYApplication instance;

    public void onCreate() {
        super.onCreate();
        instance = this;
        LogUtils.w("on create ppyapplication");
        if (getApplicationContext() != this) {
            throw new RuntimeException("not equal!!!!");
        }
    }

    public void onTerminate() {
        super.onTerminate();
    }

    @NonNull
    public static PPYApplication getInstance() {
        return instance;
    }
}
