package com.jalvedex.oi;

import java.util.ArrayList;

/**
 * Sends the requests of the offer screens and keeps them until they are answered, so that they
 * can be cancelled together.
 */
public class RequestManager {
    private static RequestManager instance;

    private final ArrayList<ApiRequest> requests = new ArrayList<ApiRequest>();

    /**
     * Static synchronized, so it holds the class lock that release also takes when it drops the
     * instance.
     */
    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    public void send(ApiRequest.ApiListener listener, ApiRequest request) {
        // The listener is set before start, so an answer that arrives at once still finds it.
        request.listener = listener;
        synchronized (requests) {
            requests.add(request);
        }
        request.start(false);
    }

    void remove(ApiRequest request) {
        synchronized (requests) {
            requests.remove(request);
        }
    }

    /**
     * Cancels every request still waiting; their listeners are not called.
     */
    public void cancelQueries() {
        ArrayList<ApiRequest> waiting;
        synchronized (requests) {
            // The list is copied and cleared under the lock and walked outside it, so remove calls
            // made meanwhile do not change the list being iterated.
            waiting = new ArrayList<ApiRequest>(requests);
            requests.clear();
        }
        for (ApiRequest request : waiting) {
            // The listener is cleared before cancel, so a cancelled request reports nothing.
            request.listener = null;
            request.cancel();
        }
    }

    /**
     * Cancels every request and drops this manager; the next getInstance makes a new one.
     */
    public void release() {
        cancelQueries();
        synchronized (RequestManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
