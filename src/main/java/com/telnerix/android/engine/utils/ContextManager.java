/*
 * Keeps one weakly held Context per string key, so registering a context never keeps it alive; a
 * lookup returns null once its key is absent or the context has been collected.
 */
package com.telnerix.android.engine.utils;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ContextManager {

    private HashMap<String, WeakReference<Context>> contextObjects = new HashMap<String, WeakReference<Context>>();

    /**
     * All three methods lock the instance, so the map is never changed concurrently.
     */
    public synchronized Context getActiveContext(String className) {
        WeakReference<Context> ref = contextObjects.get(className);
        return ref == null ? null : ref.get();
    }

    public synchronized void setActiveContext(String className, Context context) {
        WeakReference<Context> ref = new WeakReference<Context>(context);
        contextObjects.put(className, ref);
    }

    public synchronized void resetActiveContext(String className) {
        contextObjects.remove(className);
    }
}
