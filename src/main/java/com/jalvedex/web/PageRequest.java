/*
 * Produces the final HTML for a page URL and reports it to a delegate held by weak reference.
 * Pages whose path contains /static_ are looked up by name in the local page store first;
 * otherwise the page is fetched from the network, by name when one is known. analyzePageContent
 * splits the HTML at include directives into a list that mixes text and pending include requests.
 * Once every include has succeeded or failed, combineSegments joins the parts and notifies the
 * delegate. The segment list, the pending-request list and pageContent are shared by these steps
 * and by the two inner delegate classes.
 */
package com.jalvedex.web;

import android.net.Uri;

import com.jalvedex.Papaya;
import com.jalvedex.analytics.DurationTrackerBase;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.db.WebPageManager;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WeakReferenceDelegateContainer;
import com.jalvedex.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.net.URL;
import java.util.ArrayList;

public class PageRequest extends WeakReferenceDelegateContainer<PageRequestDelegate> {
  public PageRequest(@CheckForNull URL url, boolean requireSid) {
    this.url = url;
    this.requireSid = requireSid;
  }

  private URL               url;
  private URL               redirectUrl;
  private String            pageContent;
  private String            pageName;
  private boolean        requireSid;

  public URL getUrl() {
    return url;
  }

  public URL getRedirectUrl() {
    return redirectUrl;
  }

  public String getPageContent() {
    return pageContent;
  }

  public String getPageName() {
    return pageName;
  }

  /**
   * start the page request
   * 1. take the page content from the local page store if available, otherwise request it
   * 2. resolve the include segments of the page
   * 3. present the page content once all segments are ready
   */
  public void start() {
    // The tracker is ended on every call, even when the guard below makes the call a no-op.
    DurationTrackerBase.getInstance().endTrack("client_firedatachange");
    // Makes start a no-op once content is present or a request is already running. A failed
    // request clears contentRequest, which allows a retry.
    if (pageContent == null && contentRequest == null) {
      String path = url.getPath();
      int offset = path.indexOf("/static_");
      if (offset != -1) {
        // Takes the name from the path segment, so /app/static_home gives static_home, or
        // static_home.zh_CN when LANG is zh_CN.
        pageName = appendLang(path.substring(offset+1));
        if (PapayaConfigBase.ENABLE_LOCAL_PAGE_DB) {
          pageContent = WebPageManager.getInstance().newPageContent(pageName, true);
        }
      }

      if (pageContent == null) {
        if (DurationTrackerBase.isRecordPage(pageName)) {
          DurationTrackerBase.getInstance().startLoadEvent(pageName);
          DurationTrackerBase.getInstance().setPageLoadMode(pageName, true);
        }
        DurationTrackerBase.getInstance().startRemotePageLoadTrack(pageName);

        if (!LangUtils.isEmpty(pageName)) {
          // The d parameter is 1 only for development builds with the local page store disabled;
          // otherwise it is 0.
          URL pageUrl = WebUtils.createURL(LangUtils.format("misc/page?name=%s&identifier=%s&version=%d&m=%s&d=%d&lang=%s", 
              Uri.encode(pageName), SocialConfigBase.IDENTIFIER, SocialConfigBase.SOCIAL_VERSION, PapayaConfigBase.SUB_VERSION, 
              (PapayaConfigBase.DEV_BUILD && !PapayaConfigBase.ENABLE_LOCAL_PAGE_DB) ? 1 : 0, PapayaConfigBase.LANG));
          if(null != pageUrl){
        	  contentRequest = new UrlRequest(pageUrl, false);
          }else{
        	  LogUtils.e("page url is null "+pageName);
          }
        }
        // Falls back to the original URL when there is no page name or the named-page URL could
        // not be built.
        if (contentRequest == null) {
          contentRequest = new UrlRequest(url, false);
        }

        contentRequest.setRequireSid(requireSid);
        contentDelegate = new PageContentDelegate();
        contentRequest.setDelegate(contentDelegate);
        contentRequest.start(true);
      } 
      else {
        if (DurationTrackerBase.isRecordPage(pageName)) {
          DurationTrackerBase.getInstance().startLoadEvent(pageName);
          DurationTrackerBase.getInstance().setPageLoadMode(pageName, false);
        }
        DurationTrackerBase.getInstance().startLocalPageLoadTrack(pageName);
        // Locally stored content is analyzed at once, on the calling thread.
        analyzePageContent();
      }
    }
  }

  public void cancel() {

  }

  private PageContentDelegate contentDelegate;
  private UrlRequest          contentRequest;

  protected void parseRequires() {

  }

  private ArrayList<UrlRequest> segmentRequests;
  private SegmentDelegate       segmentDelegate;
  /**
   * Holds String parts and IncludeRequest objects in page order. Each request is replaced in place
   * once its include resolves.
   */
  private ArrayList             segments;

  private static final String SEG_INCLUDE_PREFIX = "<!---include(\"";
  private static final String SEG_INCLUDE_SUFFIX = "\")-->";
  private static final String COMMENTS_END = "-->";

  protected void analyzePageContent() {
    if (pageContent != null) {
      segments = new ArrayList();
      segmentRequests = new ArrayList<UrlRequest>();
      segmentDelegate = new SegmentDelegate();

      int offset = 0, offset2 = 0, start = 0;
      boolean error = false;
      String segName;
      WebPageManager pageManager = WebPageManager.getInstance();
      do {
        // For A<!---include("hdr")-->B, this yields the segments A, then the stored content for
        // hdr or a request for it, then B.
        offset = pageContent.indexOf(SEG_INCLUDE_PREFIX, start);
        if( offset != -1 ) {
          offset2 = pageContent.indexOf(SEG_INCLUDE_SUFFIX, offset);
          if (offset2 != -1) {
            segments.add(pageContent.substring(start, offset));
            start = offset2 + SEG_INCLUDE_SUFFIX.length();

            segName = pageContent.substring(offset+SEG_INCLUDE_PREFIX.length(), offset2);
            segName = appendLang(segName);
            String content = pageManager.newPageContent(segName, true);
            if (content != null) {
              segments.add(content);
            }
            else {
              IncludeRequest req = new IncludeRequest(segName);
              req.setDelegate(segmentDelegate);
              req.setRequireSid(requireSid);
              segments.add(req);
              segmentRequests.add(req);
            }
          }
          else {
            // A directive with a prefix but no matching suffix is skipped up to the next comment
            // end. If there is no comment end at all, parsing stops with an error.
            offset2 = pageContent.indexOf(COMMENTS_END, offset);
            if (offset2 != -1) {
              start = offset2 + COMMENTS_END.length();
            }
            else {
              error = true;
            }
          }
        }
      } while (offset != -1 && !error);

      if (error) {
        LogUtils.e("Failed to parse include syntax: " + url);
      }
      // A start of 0 means no directive was consumed, so the whole page becomes the single
      // segment.
      if (start == 0) {
        segments.add(pageContent);
      } else if (start < pageContent.length()) {
        segments.add(pageContent.substring(start, pageContent.length()));
      }
      if (segmentRequests.isEmpty()) {
        combineSegments();
      }
      else {
        // combineSegments is then triggered by SegmentDelegate when the last of these requests
        // completes.
        Papaya.webDispatcher.insertRequests(segmentRequests);
      }
    }
  }

  /**
   * Requires every include to be resolved, because each segment is cast to String. A first pass
   * adds up the lengths to size the builder, and a second pass appends the segments.
   */
  protected void combineSegments() {
    if (segmentRequests.isEmpty()) {
      if (segments.size() == 1) {
        pageContent = (String)segments.get(0);
      }
      else {
        int i, length = 0;
        for (i = 0; i < segments.size(); i++) {
          Object seg = segments.get(i);
          length += ((String)seg).length();
        }

        StringBuilder sb = LangUtils.acquireStringBuilder(length);
        for (i = 0; i < segments.size(); i++) {
          sb.append((String)segments.get(i));
        }
        pageContent = LangUtils.releaseStringBuilder(sb);
      }
      // The delegate is called directly on the main thread. From any other thread, the call is
      // handed to ViewUtils.runInHandlerThread.
      if (ViewUtils.isMainThread()) {
        PageRequestDelegate delegate = getDelegate();
        if (delegate!= null) {
          delegate.onPageContentLoaded(this);
        }
      }
      else {
        ViewUtils.runInHandlerThread(new Runnable(){
          public void run() {
            PageRequestDelegate delegate = getDelegate();
            if (delegate!= null) {
              delegate.onPageContentLoaded(PageRequest.this);
            }
          }
        });
      }
    }
    else {
      LogUtils.w("segment requests are not empty: " + segmentRequests);
    }
  }

  public static String appendLang(String name) {
    return "zh_CN".equals(PapayaConfigBase.LANG) ? name + ".zh_CN" : name;
  }

  /**
   * Fetches one include by name through the misc/include endpoint and is marked not cacheable. An
   * invalid URL is logged and still set as null.
   */
  private static final class IncludeRequest extends UrlRequest {
    String name;

    public IncludeRequest(String name) {
      this.name = name;
      URL includeURL = WebUtils.createURL(LangUtils.format("misc/include?name=%s&identifier=%s&version=%d&m=%s&d=%d&lang=%s", 
          Uri.encode(name), SocialConfigBase.IDENTIFIER, SocialConfigBase.SOCIAL_VERSION, PapayaConfigBase.SUB_VERSION, 
          (PapayaConfigBase.DEV_BUILD && !PapayaConfigBase.ENABLE_LOCAL_PAGE_DB) ? 1 : 0, PapayaConfigBase.LANG));
      if (includeURL == null) {
        LogUtils.e("invalid include URL: " + name);
      }
      setUrl(includeURL);
      setCacheable(false);
    }
  }

  private final class SegmentDelegate implements UrlRequest.RequestDelegate {
    public void requestFailed(@CheckForNull UrlRequest req, int statusCode) {
      // Locking on segmentRequests makes the removal and the empty check happen together for each
      // callback, so only the last completion runs combineSegments.
      synchronized (segmentRequests) {
        if (req != null) {
          IncludeRequest include = (IncludeRequest) req;
          segmentRequests.remove(include);
          int offset = segments.indexOf(include);
          if (offset != -1) {
            // A failed include falls back to stored content. If nothing is stored, its slot is
            // removed, so the page is joined without it.
            String content = WebPageManager.getInstance().newPageContent(include.name, false);
            if (LangUtils.isEmpty(content)) {
              segments.remove(include);
            }
            else {
              segments.set(offset, content);
            }
          } else {
            LogUtils.w("Can't find segment: " + include);
          }

          LogUtils.w("Failed to load include segment: " + include.getUrl());
        }

        if (segmentRequests.isEmpty()) {
          combineSegments();
        }
      }
    }

    public void requestFinished(@CheckForNull UrlRequest req) {
      synchronized (segmentRequests) {
        if (req != null) {
          IncludeRequest include = (IncludeRequest) req;
          segmentRequests.remove(include);
          int offset = segments.indexOf(include);
          if (offset != -1) {
            // Undecodable or missing data becomes an empty string, so the slot still holds a
            // String for combineSegments.
            String content = LangUtils.utf8String(req.getData(), "");
            if (PapayaConfigBase.ENABLE_LOCAL_PAGE_DB && !LangUtils.isEmpty(content)) {
              WebPageManager.getInstance().savePage(include.name, content);
            }
            segments.set(offset, content);
          } else {
            LogUtils.w("Can't find segment: " + include);
          }
        }

        if (segmentRequests.isEmpty()) {
          combineSegments();
        }
      }
    }

  }

  private final class PageContentDelegate implements UrlRequest.RequestDelegate {
    public void requestFailed(UrlRequest req, int statusCode) {
      // Clearing the request lets a later start retry. Failure falls back to stored content for
      // the page name and is reported to the delegate only when that is empty.
      contentRequest = null;
      contentDelegate = null;
      pageContent = WebPageManager.getInstance().newPageContent(pageName, false);
      if (LangUtils.isEmpty(pageContent)) {
        ViewUtils.runInHandlerThread(new Runnable() {
          @Override
          public void run() {
            PageRequestDelegate delegate = getDelegate();
            if (delegate != null) {
              delegate.onPageContentLoadFailed(PageRequest.this);
            }
          }
        });
      }
      else {
        analyzePageContent();
      }
    }

    public void requestFinished(UrlRequest req) {
      contentRequest = null;
      contentDelegate = null;
      pageContent = LangUtils.utf8String(req.getData(), null);
      if (pageContent == null) {
        // Data that cannot be decoded is handled as a failure with status 0.
        requestFailed(req, 0);
        return;
      }
      // Only static_ pages are saved to the local store, because only those are looked up from it
      // in start.
      if (PapayaConfigBase.ENABLE_LOCAL_PAGE_DB && pageName != null && pageName.startsWith("static_") && !LangUtils.isEmpty(pageContent)) {
        WebPageManager.getInstance().savePage(pageName, pageContent);
      }
      analyzePageContent();
    }
  }
}
