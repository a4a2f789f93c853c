package com.jalvedex.web;

import android.app.Activity;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.lang.ref.WeakReference;

/**
 * Holds the activity that owns an object only weakly, so the object never keeps a finished activity
 * alive.
 */
public class WeakActivityContainer<T extends Activity> {
    @CheckForNull
    private WeakReference<T> ownerRef;

    @CheckForNull
    public T getOwnerActivity() {
        // Null both when no owner was set and once the activity has been collected, so callers
        // must check every time.
        return ownerRef != null ? ownerRef.get() : null;
    }

    public void setOwnerActivity(@CheckForNull T activity) {
        // Passing null drops the reference.
        ownerRef = activity != null ? new WeakReference<T>(activity) : null;
    }
}
