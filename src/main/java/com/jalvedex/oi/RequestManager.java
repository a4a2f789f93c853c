package com.jalvedex.oi;

import com.jalvedex.utils.WebUtils;

import java.util.ArrayList;

/**
 * Sends the requests of the offer screens and keeps them until they are answered, so that they
 * can be cancelled together.
 */
public class RequestManager {
    private static RequestManager instance;

    private final ArrayList<ApiRequest> requests = new ArrayList<ApiRequest>();

    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    public void send(ApiRequest.ApiListener listener, ApiRequest request) {
        request.listener = listener;
        synchronized (requests) {
            requests.add(request);
        }
        request.start(false);
    }

    /**
     * Sends a GET request to url, which is relative to the web server's address or absolute.
     */
    public void addRequest(ApiRequest.ApiListener listener, String url) {
        send(listener, new ApiRequest(WebUtils.createURL(url)));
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
            waiting = new ArrayList<ApiRequest>(requests);
            requests.clear();
        }
        for (ApiRequest request : waiting) {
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
