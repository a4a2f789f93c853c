/*
 * Queues UrlRequests and runs them either as HTTP connections on a four-thread pool or as potp
 * connections, whose replies arrive as command 400 in handleServerResponse. poll must be called
 * repeatedly. Each call moves eligible requests from the queue into at most four HTTP and two potp
 * connections, answering cacheable requests from cache when it can, and expires potp connections
 * older than a minute. Connections report back through the ConnectionDelegate callbacks, which
 * drop them from the active lists. The queue and connection lists are shared state, guarded by the
 * dispatcher's monitor in every method except onClose.
 */
package com.jalvedex.web;

import com.jalvedex.Papaya;
import com.jalvedex.base.CmdHandler;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;

import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class WebDispatcher implements UrlConnection.ConnectionDelegate, CmdHandler {
  private LinkedList<UrlRequest> requestQueue = new LinkedList<UrlRequest>();
  private ArrayList<UrlBasicHttpConnection> httpConnections = new ArrayList<UrlBasicHttpConnection>(4);
  private ArrayList<UrlPotpConnection> potpConnections = new ArrayList<UrlPotpConnection>(4);
  /**
   * The pool size of 4 matches the HTTP connection limit enforced in poll.
   */
  private ThreadPoolExecutor httpService = (ThreadPoolExecutor)Executors.newFixedThreadPool(4);

  public WebDispatcher() {
    // Registers for command 400 so potp responses are delivered to handleServerResponse.
    Papaya.papaya.registerCmds(this, 400);
  }

  /**
   * Always true, so poll sends only connection type 0 requests over HTTP and always runs the potp
   * phase.
   */
  public boolean encapsuleHttpInTcp() {
    return true;
  }
  
  @Override
  public synchronized void connectionFailed(UrlConnection con, int status) {
    try {
      LogUtils.w("connection failed %d, %s", status, con);
      httpConnections.remove(con);
      potpConnections.remove(con);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public synchronized void connectionFinished(UrlConnection con) {
    try {
      httpConnections.remove(con);
      potpConnections.remove(con);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Detaches delegates from HTTP connections and their requests, then interrupts the pool with
   * shutdownNow and drops it. Potp connections and the queue are left untouched, and this method
   * is not synchronized.
   */
  public void onClose() {
    for (int i=0; i<httpConnections.size(); i++) {
      UrlBasicHttpConnection conn = httpConnections.get(i);
      try {
        conn.setDelegate(null);
      } catch (Exception e) {
      }
      try {
        conn.getRequest().setDelegate(null);
      } catch (Exception e) {
      }
    }
    httpConnections.clear();
    try {
      if (httpService != null) httpService.shutdownNow();
      httpService = null;
    } catch (Exception e) {
      LogUtils.w(e, "failed to shutdown the httpservice");
    }
  }

  /**
   * Adds to the tail; a null URL only raises a warning in dev builds, and the request is still
   * queued.
   */
  public synchronized void appendRequest(UrlRequest request) {
    try {
      if (PapayaConfigBase.DEV_BUILD && request.getUrl() == null) {
        LogUtils.w(new InvalidParameterException("uri in the request is null"), "uri is null");
      }
      requestQueue.add(request);
    } catch (Exception e) {
      LogUtils.e(e, "Failed to appendRequest: "+request);
    }
  }

  /**
   * Appends in list order and skips null entries.
   */
  public synchronized void appendRequests(List<UrlRequest> requestList) {
    int count = 0;
    try {
      int i=0;
      for (; i<requestList.size(); i++) {
        UrlRequest request = requestList.get(i);
        if (request != null) {
          if (PapayaConfigBase.DEV_BUILD && request.getUrl() == null) {
            LogUtils.w(new InvalidParameterException("uri in the request is null"), "uri is null %d", i);
          }
          requestQueue.addLast(request);
          count++;
        }
      }
    } catch (Exception e) {
      LogUtils.e(e, "Failed to appendRequests");
    }
  }

  /**
   * Puts the request at the head, so the next poll considers it first.
   */
  public synchronized void insertRequest(UrlRequest request) {
    try {
      if (PapayaConfigBase.DEV_BUILD && request.getUrl() == null) {
        LogUtils.w(new InvalidParameterException("uri in the request is null"), "uri is null");
      }
      requestQueue.add(0, request);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Walking backwards with addFirst keeps the list's own order at the head: [a, b] leaves the
   * queue starting a, b.
   */
  public synchronized void insertRequests(List<UrlRequest> requestList) {
    try {
      int count = 0;
      UrlRequest request;
      for (int i=requestList.size()-1; i>=0; i--) {
        request = requestList.get(i);
        if (request != null) {
          if (PapayaConfigBase.DEV_BUILD && request.getUrl() == null) {
            LogUtils.w(new InvalidParameterException("uri in the request is null"), "uri is null, %d", i);
          }
          requestQueue.addFirst(request);
          count++;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Checks whether a request for this URL is already running on either connection type; urlEquals
   * does the comparison.
   */
  public synchronized boolean existInWorker(URL url) {
    try {
      for (int i=0; i<httpConnections.size(); i++) {
        if (WebUtils.urlEquals(httpConnections.get(i).getRequest().getUrl(), url)) {
          return true;
        }
      }
      for (int i=0; i<potpConnections.size(); i++) {
        if (WebUtils.urlEquals(potpConnections.get(i).getRequest().getUrl(), url)) {
          return true;
        }
      }
    } catch (Exception e) {
      LogUtils.w(e, "Failed in existInWorker");
    }
    return false;
  }

  /**
   * Also counts active connections, not only queued requests.
   */
  public synchronized boolean existInQueue(URL url) {
    try {
      if (existInWorker(url)) return true;
      for (int i=0; i<requestQueue.size(); i++) {
        if (WebUtils.urlEquals(requestQueue.get(i).getUrl(), url)) {
          return true;
        }
      }
    } catch (Exception e) {
      LogUtils.w(e, "Failed in existQueue");
    }
    return false;
  }

  /**
   * Queued requests are matched with equals and active ones by identity. An active connection is
   * only dropped from its list; nothing is called on it.
   */
  public boolean removeRequest(UrlRequest request) {
    boolean removed = false;
    if (request == null) return false;
    synchronized (this) {
      try {
        if (requestQueue.contains(request)) {
          removed = requestQueue.remove(request);
        } else {
          for (int i=0; i<httpConnections.size(); i++) {
            if (httpConnections.get(i).getRequest() == request) {
              httpConnections.remove(i);
              return true;
            }
          }
          for (int i=0; i<potpConnections.size(); i++) {
            if (potpConnections.get(i).getRequest() == request) {
              potpConnections.remove(i);
              return true;
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return removed;
  }

  public synchronized void poll() {
    try {
      // The session key is read once per poll. Requests that need it stay queued while it is null.
      String sid = SocialSessionInternal.getInstance().getSessionKey();
      if (requestQueue.isEmpty()) return;
      UrlRequest request;
      int idx = 0;
      // idx resumes the scan where the last request was taken, because removing it shifts the next
      // candidate into that index. idx becomes -1 when a full scan finds nothing eligible.
      while (httpConnections.size() < 4 && !requestQueue.isEmpty() && idx != -1) {
        request = null;
        for (int i=idx; i<requestQueue.size(); i++) {
          UrlRequest r = requestQueue.get(i);
          if (encapsuleHttpInTcp() && r.getConnectionType() != 0) continue;
          if (sid == null && r.isRequireSid()) continue;
          // A cacheable request whose URL is already in flight stays queued, so a later poll can
          // serve it from cache instead of fetching it twice.
          if (r.isCacheable() && existInWorker(r.getUrl())) continue;
          idx = i;
          request = r;
          requestQueue.remove(i);
          break;
        }
        if (request == null) {
          idx = -1;
        } else {
          if (request.isCacheable()) {
            // A cache hit finishes the request at once without using a connection slot, and the
            // loop looks for another request.
            if (request.findRequestInCache()) {
              request.fireRequestFinished();
              continue;
            }
          }
          submitHttpConnection(request);
        }
      }

      // potp connections older than one minute count as timed out
      long timeout = System.currentTimeMillis() - 60*1000;
      // Expired connections are removed before tcpConnectionFailed, so a re-queued request is not
      // seen as still running.
      Iterator<UrlPotpConnection> iter = potpConnections.iterator();
      while (iter.hasNext()) {
        UrlPotpConnection conn = iter.next();
        if (conn.getStartTime() < timeout) {
          iter.remove();
          tcpConnectionFailed(conn);
        }
      }
      if (!encapsuleHttpInTcp()) return;
      idx = 0;
      int headIdx = 0;

      // Takes up to two potp connections. Type 1 requests go first, and any in-flight URL is
      // skipped whether or not the request is cacheable.
      while (potpConnections.size() < 2 && !requestQueue.isEmpty() && idx != -1) {
        request = null;
        for (int i=idx; i<requestQueue.size(); i++) {
          UrlRequest r = requestQueue.get(i);
          if (r.getConnectionType() != 1) continue;
          if (sid == null && r.isRequireSid()) continue;
          if (existInWorker(r.getUrl())) continue;
          idx = i;
          request = r;
          requestQueue.remove(i);
          break;
        }
        // When all four HTTP slots are busy, any eligible request regardless of type may go over
        // potp. This scan has its own resume index, headIdx.
        if (request == null && httpConnections.size() == 4) {
          for (int i=headIdx; i<requestQueue.size(); i++) {
            UrlRequest r = requestQueue.get(i);
            if (sid == null && r.isRequireSid()) continue;
            if (existInWorker(r.getUrl())) continue;
            headIdx = i;
            request = r;
            requestQueue.remove(i);
            break;
          }
        }
        if (request == null) {
          idx = -1;
        } else {
          if (request.isCacheable()) {
            if (request.findRequestInCache()) {
              request.fireRequestFinished();
              continue;
            }
          }
          submitPotpConnection(request);
        }
      }
    } catch (Exception e) {
      LogUtils.w(e, "error occurred in web cache loop");
    }
  }

  private void submitPotpConnection(UrlRequest request) {
    UrlPotpConnection potp = new UrlPotpConnection(request, this);
    potpConnections.add(potp);
    potp.sendRequest();
  }

  private void submitHttpConnection(UrlRequest request) {
    UrlBasicHttpConnection http = new UrlBasicHttpConnection(request, this);
    httpConnections.add(http);
    httpService.submit(http);
  }

  /**
   * A timed-out type 0 request goes back to the head of the queue for another try. Other types
   * fail with status 408.
   */
  private void tcpConnectionFailed(UrlPotpConnection potp) {
    UrlRequest request = potp.getRequest();
    if (request.getConnectionType() == 0 || !encapsuleHttpInTcp()) {
      insertRequest(request);
    } else {
      potp.fireConnectionFailed(408);
    }
  }

  @Override
  public void handleServerResponse(Vector<Object> data) {
    int cmd = LangUtils.intValue(data.get(0));
    if (cmd == 400) {
      String urlString = (String)data.get(1);
      String redirectedUrl = (String)data.get(2);
      int statusCode = LangUtils.intValue(data.get(3));
      byte[] content = (byte[])data.get(4);

      LogUtils.d("url %s, redirect %s, status %d, data %s", urlString, redirectedUrl, statusCode, content);
      synchronized (this) {
        UrlPotpConnection connection = null;
        try {
          for (int i=0; i<potpConnections.size(); i++) {
            UrlPotpConnection c = potpConnections.get(i);
            if (urlString.equals(c.getRequest().getUrl().toString())) {
              connection = c;
              break;
            }
          }
          if (connection != null) {
            if (statusCode == 200 && content != null) {
              if (redirectedUrl != null) {
                URL url = WebUtils.createURL(redirectedUrl, null);
                connection.setRedirectUrl(url);
              }
              UrlRequest request = connection.getRequest();
              request.setData(content);
              connection.fireConnectionFinished();
            } else {
              connection.fireConnectionFailed(statusCode);
            }
          } else {
            LogUtils.w("can't find related url %s", urlString);
          }
        } catch (Exception e) {
          LogUtils.w(e, "error occurred");
        }
      }
    }
  }
}
