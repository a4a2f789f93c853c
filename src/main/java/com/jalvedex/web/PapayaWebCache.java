/*
 * Keeps a private cache directory of downloaded web resources and a set of bundled asset paths. It
 * rewrites HTML so that quoted "papaya_cache..." URLs point at local content, and queues downloads
 * for the ones that are missing. Requests wait in _requestQueue until poll() moves them into at
 * most two HTTP connections, run on a two-thread pool, and at most two TCP-carried connections,
 * whose replies arrive as server command 400 in handleServerResponse. Connection callbacks remove
 * the connection from its active list and write cacheable bytes into the cache. The queue and both
 * connection lists are shared state guarded by the instance lock; setup, called from doInitCache,
 * creates the executor that poll submits HTTP work to.
 */
package com.jalvedex.web;

import android.content.Context;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PPYConnectionDelegate;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.PapayaStorageCache;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.PPYFileDescriptor;
import com.jalvedex.utils.WebUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class PapayaWebCache extends PapayaStorageCache implements PapayaUrlConnection.Delegate, PapayaThread.CmdHandler, PPYConnectionDelegate {

	/**
	 * Fixed to true, so in poll the HTTP loop only takes connection type 0 requests and the TCP
	 * loop always runs for type 1 requests.
	 */
	public static boolean encapsuleHttpInTcp(){
		return true;
	}
	
	/**
	 * Asset paths read from web-resources.lst; lookups compare them against normalizeBundleUri
	 * output such as "web-resources/img/a.png".
	 */
	private HashSet<String> _assets;
	/**
	 * Pending requests; poll scans from the head, so insertRequest(s) give priority and
	 * appendRequest(s) defer.
	 */
	private LinkedList<PPYUrlRequest> _requestQueue;
	/**
	 * Active HTTP connections; poll keeps at most two.
	 */
	private ArrayList<PapayaUrlBasicHttpConnection> _httpConnections;
	/**
	 * Active TCP-carried connections; poll keeps at most two and expires ones older than 60
	 * seconds.
	 */
	private ArrayList<PapayaUrlTcpConnection> _tcpConnections;

	/**
	 * Created in setup and shut down and cleared in doClose.
	 */
	private ThreadPoolExecutor _httpService;

	public PapayaWebCache(String cacheDirName, Context context) {
		super(cacheDirName, context);
		
		_assets = new HashSet<String>(2000);
		_requestQueue = new LinkedList<PPYUrlRequest>();
		_httpConnections = new ArrayList<PapayaUrlBasicHttpConnection>(4);
		_tcpConnections = new ArrayList<PapayaUrlTcpConnection>(4);
	}

	@Override
	protected void prepareCacheDir() {
		// Private app directory that all cache file names are resolved against.
		_cacheDir = _context.getDir(_cacheDirName, Context.MODE_PRIVATE);
		LogUtils.d("collect assets");
		collectAssets();
		LogUtils.d("assets %d", _assets.size());
	};

	@Override
	protected boolean doInitCache() {
		setup();

		// Registers for command 400, whose replies handleServerResponse matches to TCP
		// connections.
		EntryActivity.papaya.registerCmds(this, 400);

		LogUtils.d("finish cache init");
		
		return true;
	}

	/**
	 * Drops the default web prefix so a full URL and its relative form share a cache key; for
	 * example DEFAULT_WEB_PREFIX + "img/a.png" becomes "img/a.png", and other URLs are kept whole.
	 */
	private static String stripHost(String urlString) {
		if (urlString.startsWith(PapayaConfig.DEFAULT_WEB_PREFIX)) {
			return urlString.substring(PapayaConfig.DEFAULT_WEB_PREFIX.length());
		}
		return urlString;
	}
	
	@Override
	protected String keyToStoreName(String key) {
		// Same stripHost plus md5 naming as cachedFile, so bytes stored by key are found later by
		// cachedFile and cacheContentUri.
		return IOUtils.md5(stripHost(key));
	}

	@Override
	protected void doClose() {
		// Detaches each HTTP connection and its request from their delegates, each in its own try
		// so one failure does not skip the other.
		for (int i=0; i < _httpConnections.size(); i++) {
			PapayaUrlBasicHttpConnection conn = _httpConnections.get(i);
			try {
				conn.setDelegate(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				conn.getRequest().setDelegate(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		_httpConnections.clear();

		// 关闭 http 的线程
		try {
			if (_httpService != null) {
				// shutdownNow also interrupts running connection tasks.
				_httpService.shutdownNow();
			}
			_httpService = null;
		} catch (Exception e) {
			LogUtils.w(e, "failed to shutdown the httpservice");
		}
		LogUtils.d("WebCache closed");
	}

	private void setup() {
		_httpService = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);
	}

	/********************************************** 添加请求队列 *****************************************************************/
	public synchronized void appendRequest(PPYUrlRequest request) {
		try {
			_requestQueue.add(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds non-null requests to the tail in list order and logs how many were added.
	 */
	public synchronized void appendRequests(List<PPYUrlRequest> requests) {
		try {
			int count = 0;
			for (int i = 0; i < requests.size(); i++) {
				PPYUrlRequest request = requests.get(i);
				if (request != null) {
					_requestQueue.addLast(request);
					count += 1;
				}
			}
			LogUtils.v("appendRequests %d, total %d", count, _requestQueue.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts the request at the head so poll considers it first.
	 */
	public synchronized void insertRequest(PPYUrlRequest request) {
		try {
			_requestQueue.add(0, request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void insertRequests(List<PPYUrlRequest> requests) {
		try {
			int count = 0;
			// Walks the list backwards with addFirst so the list keeps its order at the head:
			// inserting [a, b] yields [a, b, ...old queue].
			for (int i = requests.size() - 1; i >= 0; i--) {
				PPYUrlRequest request = requests.get(i);
				if (request != null) {
					_requestQueue.addFirst(request);
					count += 1;
				}
			}
			LogUtils.v("inserts %d requests, total %d", count, _requestQueue.size());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Checks active HTTP, then active TCP, then queued requests for an equal URI; any exception
	 * during the scan makes it report false.
	 */
	public synchronized boolean existInQueue(URI uri){
		try {
			for (int i = 0; i < _httpConnections.size(); i++) {
				if (_httpConnections.get(i).getRequest().getUri().equals(uri)) {
					return true;
				}
			}
			for (int i = 0; i < _tcpConnections.size(); i++) {
				if (_tcpConnections.get(i).getRequest().getUri().equals(uri)) {
					return true;
				}
			}
			for (int i = 0; i < _requestQueue.size(); i++) {
				if (uri.equals(_requestQueue.get(i).getUri())) {
					return true;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	

	/**
	 * Queued requests are matched with equals, while active connections are matched by request
	 * identity and only dropped from the tracking list.
	 */
	public boolean removeRequest(PPYUrlRequest request) {
		if (request == null)
			return false;

		synchronized (this) {
			try {
				if (_requestQueue.contains(request)) {
					_requestQueue.remove(request);
					return true;
				} else {
					// 查找 http 队列
					for (int i = 0; i < _httpConnections.size(); i++) {
						if (_httpConnections.get(i).getRequest() == request) {
							_httpConnections.remove(i);
							return true;
						}
					}

					// 查找 tcp 队列
					for (int i = 0; i < _tcpConnections.size(); i++) {
						if (_tcpConnections.get(i).getRequest() == request) {
							_tcpConnections.remove(i);
							return true;
						}
					}

					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	public String createLocalRefHtml(String content, URI uri, boolean returnAbsoluteUrl, boolean requireSid) {
		if (content == null || content.length() == 0) {
			LogUtils.w("empty html content");
			return "";
		}

		int start = 0;
		int pos = -1;
		ArrayList<PPYUrlRequest> requests = new ArrayList<PPYUrlRequest>(8);
		StringBuilder builder = new StringBuilder(content.length());
		pos = content.indexOf("\"papaya_cache");
		while (pos != -1) {
			// Copies the text before the opening quote; start then moves past each handled URL.
			builder.append(content, start, pos);
			start = pos;
			// Without a closing quote start stays at pos, and the unmatched text is copied by the
			// tail append after the loop.
			int next = content.indexOf('"', pos + 1);
			if (next != -1) {
				start = next + 1;
				String url = content.substring(pos + 1, next);
				int colonIndex = url.indexOf("://");
				if (colonIndex != -1) {
					String scheme = url.substring(0, colonIndex);
					String relativeUrlString = url.substring(colonIndex + 3);
					try {
						URI targetUri = WebUtils.createURI(relativeUrlString, uri);
						String absoluteUrlString = targetUri.toString();
						if ("papaya_cache_file".equals(scheme)) {
							String contentUri = cacheOrBundleContentUri(absoluteUrlString, relativeUrlString);
							if (contentUri != null) {
								builder.append('"').append(contentUri).append('"');
							} else {
								PPYUrlRequest request = new PPYUrlRequest(targetUri, true);
								request.setRequireSid(requireSid);
								// Scripts get connection type 1, which poll sends over the TCP
								// path.
								if (relativeUrlString.endsWith(".js")) {
									request.setConnectionType(1);
								}
								requests.add(request);
								// Because a save file is set, connectionFinished does not store
								// these bytes through saveBytesWithKey.
								request.setSaveFile(new File(getCacheDir(), keyToStoreName(absoluteUrlString)));
								LogUtils.v("add request %s relativeUrlString %s", request, relativeUrlString);
								builder.append('"').append(returnAbsoluteUrl ? absoluteUrlString : relativeUrlString).append('"');
							}
						} else if ("papaya_cache_bundle".equals(scheme)) {
							String contentUri = bundleOrCacheContentUri(absoluteUrlString, relativeUrlString);
							if (contentUri != null) {
								builder.append('"').append(contentUri).append('"');
							} else {
								builder.append('"').append(returnAbsoluteUrl ? absoluteUrlString : relativeUrlString).append('"');
							}
						} else if ("papaya_cache_css".equals(scheme)) {
							LogUtils.e("papaya_cache_css is not supported");
							builder.append('"').append(returnAbsoluteUrl ? absoluteUrlString : relativeUrlString).append('"');
						} else {
							// Nothing is appended for an unknown scheme, so that quoted URL is
							// dropped from the output.
							LogUtils.e("unknown papaya_cache scheme: " + scheme);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// start already points past this URL, so on an exception the URL is
						// dropped and the rest of the content is copied unchanged.
						break;
					}
				}
			}
			// Searches again from just after the previous match.
			pos = content.indexOf("\"papaya_cache", pos + 1);
		}
		if (start < content.length()) {
			builder.append(content, start, content.length());
		}
		if (!requests.isEmpty()) {
			// Inserted at the queue head so the page's missing resources are fetched before older
			// queued work.
			insertRequests(requests);
		}
		return builder.toString();
	}

	/**
	 * With checkExist false, it returns the target path even if no file exists yet, which
	 * saveCacheWebFile relies on; with true, a missing file gives null.
	 */
	public synchronized File cachedFile(String urlString, boolean checkExist) {
		try {
			urlString = stripHost(urlString);
			
			LogUtils.v("cachedFile " + urlString);
			String filename = IOUtils.md5(urlString);
			File file = new File(_cacheDir, filename);
			return (checkExist && !file.exists())?null:file;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public synchronized String cacheContentUri(String urlString) {
		try {
			File file = cachedFile(urlString, true);
			// The URI is the cache prefix plus the md5 file name; the content branch of
			// fdFromPapayaUri strips this prefix to find the file again.
			return file != null ? WebConstants.CONTENT_WEB_CACHE_PREFIX + file.getName() : null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public synchronized PPYFileDescriptor cachedFD(String urlString) {
		try {
			File file = cachedFile(urlString, true);
			return file != null ? new PPYFileDescriptor(file) : null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Removes "." and ".." segments and prefixes "web-resources/": "../img/./a.png" splits into
	 * "..", "img", ".", "a.png" and becomes "web-resources/img/a.png". String.split drops trailing
	 * empty parts, so "img/" gives "web-resources/img".
	 */
	public static String normalizeBundleUri(String path) {
		if (path.contains("/")) {
			String segments[] = path.split("/");
			StringBuilder builder = new StringBuilder(path.length());
			builder.append("web-resources").append('/');
			for (int i = 0, length = segments.length; i < length; i++) {
				String seg = segments[i];
				if (seg.equals("..") || seg.equals(".")) {
					continue;
				}
				builder.append(seg);
				if (i < length - 1) {
					builder.append('/');
				}
			}
			return builder.toString();
		} else {
			return "web-resources/" + path;
		}
	}

	/**
	 * Gives an Android asset URL only for paths listed in _assets.
	 */
	public String bundleContentUri(String path, boolean logWrong) {
		String filename = bundleFilename(path, logWrong);
		if (filename != null) {
			return "file:///android_asset/" + filename;
		} else {
			return null;
		}
	}

	/**
	 * Returns the normalized asset path, or null when it is not listed in web-resources.lst.
	 */
	public String bundleFilename(String path, boolean logWrong) {
		String normalized = normalizeBundleUri(path);
		if (!_assets.contains(normalized)) {
			if (logWrong) {
				LogUtils.w("not found in bundle %s", path);
			}
			return null;
		}
		return normalized;
	}

	public String bundleContentUri(String relativeUriString) {
		return bundleContentUri(relativeUriString, true);
	}

	public PPYFileDescriptor bundleFD(String pathString) {
		String path = bundleFilename(pathString, false);
		return path != null ? new PPYFileDescriptor(path) : null;
	}

	/**
	 * Prefers the bundled asset and falls back to the downloaded copy; cacheOrBundleContentUri
	 * uses the opposite order.
	 */
	public String bundleOrCacheContentUri(String absoluteUriString, String relativeUriString) {
		String tmp = bundleContentUri(relativeUriString, false);
		return tmp != null ? tmp : cacheContentUri(absoluteUriString);
	}

	public String cacheOrBundleContentUri(String absoluteUriString, String relativeUriString) {
		String tmp = cacheContentUri(absoluteUriString);
		return tmp != null ? tmp : bundleContentUri(relativeUriString, false);
	}

	/**
	 * Returns the part after "://", or the whole string when there is no scheme.
	 */
	public String relativeUriFromPapayaUri(String uriString) {
		int colonIndex = uriString.indexOf("://");
		if (colonIndex == -1) {
			return uriString;
		}
		return uriString.substring(colonIndex + 3);
	}

	public String cacheOrBundleFilename(String absoluteUriString, String relativeUriString) {
		File tmp = cachedFile(absoluteUriString, false);
		// A cache hit gives the md5 file name inside the cache directory, while the bundle
		// fallback gives an asset path.
		return !tmp.exists() ? bundleFilename(relativeUriString, false) : tmp.getName();
	}

	public PPYFileDescriptor cacheOrBundleFD(String absoluteUriString, String relativeUriString) {
		PPYFileDescriptor fd = cachedFD(absoluteUriString);
		return fd != null ? fd : bundleFD(relativeUriString);
	}

	/**
	 * Resolves a papaya URI to a local content URI. When it returns null, a non-null request is
	 * re-pointed at the resolved network URI: not cacheable for scheme-less and bundle URIs,
	 * cacheable for papaya_cache_file. A scheme-less string always yields null.
	 */
	public String contentUriFromPapayaUri(String uriString, URI baseURI, PPYUrlRequest request) {
		String retval = null;
		int colonIndex = uriString.indexOf("://");
		if(colonIndex == -1){
			
			URI iconURI = WebUtils.createURI(uriString, baseURI);
			if (iconURI != null) {
				if (request != null) {
					request.setUri(iconURI);
					request.setCacheable(false);
				}
			} else {
				LogUtils.w("malformed url %s, base %s", uriString, baseURI);
			}
			return retval;
		}
	
		String scheme = uriString.substring(0, colonIndex);
		String relativeUrlString = uriString.substring(colonIndex + 3);
		
		if("papaya_cache_bundle".equals(scheme)) {
			retval = bundleContentUri(relativeUrlString, true);
			if (retval == null) {
				URI iconURI = WebUtils.createURI(relativeUrlString, baseURI);
				if (iconURI != null) {
					if (request != null) {
						request.setUri(iconURI);
						request.setCacheable(false);
					}
				} else {
					LogUtils.w("malformed url %s, base %s", relativeUrlString, baseURI);
				}
			}
		} else if ("papaya_cache_file".equals(scheme)) {
			URI iconURI = WebUtils.createURI(relativeUrlString, baseURI);
			if (iconURI != null) {
				// Checks the cache first, keyed by the resolved absolute URI, then the bundle,
				// keyed by the relative path.
				retval = cacheOrBundleContentUri(iconURI.toString(), relativeUrlString);
				if (retval == null && request != null) {
					request.setUri(iconURI);
					request.setCacheable(true);
				}
			} else {
				LogUtils.w("malformed url %s, base %s", relativeUrlString, baseURI);
			}
		} else {
			LogUtils.w("unsupported scheme %s, %s", scheme, uriString);
		}
		return retval;
	}

	/**
	 * Works like contentUriFromPapayaUri but returns a descriptor. It also accepts "http" URIs,
	 * which only retarget the request, content URIs from cacheContentUri, and asset URLs from
	 * bundleContentUri. Any other scheme, including "https", is logged and gives null.
	 */
	public PPYFileDescriptor fdFromPapayaUri(String uriString, URI baseURI, PPYUrlRequest request) {
		PPYFileDescriptor retval = null;
		int colonIndex = uriString.indexOf("://");
		if(colonIndex == -1){
			
			URI iconURI = WebUtils.createURI(uriString, baseURI);
			if (iconURI != null) {
				if (request != null) {
					request.setUri(iconURI);
					request.setCacheable(false);
				}
			} else {
				LogUtils.w("malformed url %s, base %s", uriString, baseURI);
			}
		}else{
			String scheme = uriString.substring(0, colonIndex);
			String relativeUrlString = uriString.substring(colonIndex + 3);
			
			if("papaya_cache_bundle".equals(scheme)) {
				retval = bundleFD(relativeUrlString);
				if (retval == null) {
					URI iconURI = WebUtils.createURI(relativeUrlString, baseURI);
					if (iconURI != null) {
						if (request != null) {
							request.setUri(iconURI);
							request.setCacheable(false);
						}
					} else {
						LogUtils.w("malformed url %s, base %s", relativeUrlString, baseURI);
					}
				}
			} else if ("papaya_cache_file".equals(scheme)) {
				URI iconURI = WebUtils.createURI(relativeUrlString, baseURI);
				if (iconURI != null) {
					retval = cacheOrBundleFD(iconURI.toString(), relativeUrlString);
					if (retval == null && request != null) {
						request.setUri(iconURI);
						request.setCacheable(true);
					}
				} else {
					LogUtils.w("malformed url %s, base %s", relativeUrlString, baseURI);
				}
			} else if ("http".equals(scheme)) { 
				if (request != null) {
					request.setUri(WebUtils.createURI(uriString, baseURI));
				}
			} else if ("content".equals(scheme)) {
				// Takes the text after the cache prefix as the file name, then checks it with
				// fileInCacheDir before opening.
				String filename = uriString.substring(WebConstants.CONTENT_WEB_CACHE_PREFIX.length());
				File cacheFile = fileInCacheDir(filename);
				if (cacheFile == null) {
					LogUtils.w("invalid cache file name %s", filename);
				} else if (!cacheFile.exists()) {
					LogUtils.w("cache file doesn't exist %s", cacheFile);
				} else {
					retval = new PPYFileDescriptor(cacheFile);
				}
			} else if(uriString.startsWith("file:///android_asset/")){
				retval = new PPYFileDescriptor(uriString.substring("file:///android_asset/".length()));
			} else {
				LogUtils.w("unsupported scheme %s, %s", scheme, uriString);
			}
		}
		return retval;
	}

	/**
	 * Canonicalizes both paths and accepts only files strictly inside the cache directory: "../x"
	 * resolves outside and an empty name resolves to the directory itself, so both return null.
	 */
	private File fileInCacheDir(String filename) {
		try {
			File base = _cacheDir.getCanonicalFile();
			File file = new File(base, filename).getCanonicalFile();
			if (file.getPath().startsWith(base.getPath() + File.separator)) {
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void collectAssets() {
		try {
			// If the list cannot be read, _assets stays empty and every bundle lookup returns
			// null.
			IOUtils.linesFromStream(_context.getAssets().open("web-resources.lst"), _assets);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void connectionFailed(PapayaUrlConnection connection, int statusCode) {
		try {
			LogUtils.w("connection failed %d, %s", statusCode, connection);
			_httpConnections.remove(connection);
			_tcpConnections.remove(connection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		connection.fireConnectionFailedToRequest(statusCode);
	}

	@Override
	public synchronized void connectionFinished(PapayaUrlConnection connection) {
		try {
			LogUtils.d("connection finished %s", connection);
			final PPYUrlRequest request = connection.getRequest();
			// 保存文件
			long length = connection.getDataLength();
			if (length > 0) {
				if (request.isCacheable() && request.getSaveFile() == null) {
					saveBytesWithKey(request.getUri().toString(), connection.getData());
				}
			} else {
				LogUtils.w("null data from %s", request.getUri());
			}
			// 发送消息
			connection.fireConnectionFinishedToRequest();
		} catch (Exception e) {
			LogUtils.w(e, "error occurred in connectionFinished");
			e.printStackTrace();
		} finally {
			_httpConnections.remove(connection);
			_tcpConnections.remove(connection);
			LogUtils.v("tcp %d, http %d", _tcpConnections.size(),_httpConnections.size());
		}
	}

	/**
	 * Fills up to two HTTP and two TCP slots from the queue under the instance lock; it returns
	 * early when closed, when there is no EntryActivity.papaya, or when the queue is empty.
	 */
	public void poll() {
		if (_closed) {
			return;
		}

		synchronized (this) {
			try {
				if (EntryActivity.papaya == null) {
					return;
				}
				String sessionId = EntryActivity.papaya.sessionid;

				if (_requestQueue.isEmpty()) {
					return;
				}

				// poll http request
				int i = 0;
				while (_httpConnections.size() < 2 && !_requestQueue.isEmpty()) {
					// 获取索引
					int index = -1;
					PPYUrlRequest request= null;
					// index is reset to -1 on each pass, so the scan restarts at the head;
					// requests that need a session id are skipped and stay queued until sessionId
					// is non-null.
					for (i = index +1; i < _requestQueue.size(); i++) {
						PPYUrlRequest tmp = _requestQueue.get(i);
						if (!encapsuleHttpInTcp() || tmp.getConnectionType() == 0) {
							if (sessionId != null || !tmp.isRequireSid()) {
								request = tmp;
								index = i;
								_requestQueue.remove(i);
								break;
							}
						}
					}
					// No eligible request remains, so the loop stops even though the queue may
					// still hold others.
					if(index == -1) break;

					File cacheFile = null;
					if (request.isCacheable()) {
						cacheFile = cachedFile(request.getUri().toString(), true);
					}
					// A cache hit is served straight from the file without taking a slot; if the
					// request has no delegate it is removed from the queue and nothing is fired.
					if (cacheFile == null) {
						PapayaUrlBasicHttpConnection connection = new PapayaUrlBasicHttpConnection(request, this);
						_httpConnections.add(connection);
						_httpService.submit(connection);
					} else if (request.getDelegate() != null) {
						byte data[] = IOUtils.dataFromFile(cacheFile);
						PapayaUrlBasicHttpConnection connection = new PapayaUrlBasicHttpConnection(request);
						connection.setData(data);
						connection.fireConnectionFinishedToRequest();
					}
				}

				if (encapsuleHttpInTcp()) {
					// Cut-off 60000 ms, i.e. 60 seconds before now.
					long timeagoInMS = System.currentTimeMillis() - 60000L;
					Iterator<PapayaUrlTcpConnection> iter = _tcpConnections.iterator();
					PapayaUrlTcpConnection conn;
					while (iter.hasNext()) {
						conn = iter.next();
						if (conn.getStartTime() < timeagoInMS) {
							// Removed through the iterator before failing it with 408, so the list
							// is not changed during iteration.
							iter.remove();
							conn.fireConnectionFailedToRequest(408);
						}
					}
					i = 0;
					while (_tcpConnections.size() < 2 && !_requestQueue.isEmpty()) {
						// 获取索引
						int index = -1;
						PPYUrlRequest request= null;
						for (i = index +1; i < _requestQueue.size(); i++) {
							PPYUrlRequest tmp = _requestQueue.get(i);
							if (tmp.getConnectionType() == 1) {
								if (sessionId != null || !tmp.isRequireSid()) {
									request = tmp;
									index = i;
									_requestQueue.remove(i);
									break;
								}
							}
						}
						if(index == -1) break;
	
						File cacheFile = null;
						if (request.isCacheable()) {
							cacheFile = cachedFile(request.getUri().toString(), true);
						}
						if (cacheFile == null) {
							PapayaUrlTcpConnection connection = new PapayaUrlTcpConnection(request, this);
							_tcpConnections.add(connection);
							// Sends at once; onConnectionEstablished sends every tracked TCP
							// request again.
							connection.sendRequest();
						} else if (request.getDelegate() != null) {
							byte data[] = IOUtils.dataFromFile(cacheFile);
							PapayaUrlTcpConnection connection = new PapayaUrlTcpConnection(request);
							connection.setData(data);
							connection.fireConnectionFinishedToRequest();
						}
					}
				}
			}catch(Exception e){
				LogUtils.w(e, "error occurred in web cache loop");
			}
		}
	}

	@Override
	public void handleServerResponse(Vector<Object> data) {
		int cmdId = LangUtils.intValue(data.get(0));
		if (cmdId == 400) {
			String url = (String)data.get(1);
			String redirect = (String) data.get(2);
			int status = LangUtils.intValue(data.get(3));
			byte fileData[] = (byte[]) data.get(4);
	
			LogUtils.v("url %s, redirect %s, status %d, data %s", url, redirect, status, fileData);

			synchronized (this) {
				try {
					PapayaUrlTcpConnection conn = null;
					for (int i=0; i < _tcpConnections.size(); i++) {
						PapayaUrlTcpConnection tmp = _tcpConnections.get(i);
						if (url.equals(tmp.getRequest().getUri().toString())) {
							conn = tmp;
							_tcpConnections.remove(i);
							break;
						}
					}
					if (conn != null) {
						// 成功
						if (status == 200 && fileData != null) {
							if (redirect != null){
								// The redirect is parsed with no base URI, so it is used as sent.
								conn.setRedirectUri(WebUtils.createURI(redirect, null));
							}
							conn.setData(fileData);
							conn.fireConnectionFinished();
						} else {
							conn.fireConnectionFailed(status);
						}
					} else {
						LogUtils.w("can't find related url %s", url);
					}
				} catch (Exception e) {
					LogUtils.w(e, "error occurred");
				}
			}
		}
	}

	@Override
	public synchronized void onConnectionEstablished() {
		try {
			for (int i = 0; i < _tcpConnections.size(); i++) {
				PapayaUrlTcpConnection conn = _tcpConnections.get(i);
				conn.sendRequest();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConnectionLost() {

	}

	@Override
	public void onSessionIdUpdated(String oldsessionId, String current) {
	}

	/**
	 * Writes under the same md5 name that cachedFile, cacheContentUri and cachedFD look up,
	 * overwriting any earlier copy.
	 */
	public synchronized void saveCacheWebFile(String url, byte[] data) {
		try {
			File file = cachedFile(url, false);
			IOUtils.writeBytesToFile(file, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
