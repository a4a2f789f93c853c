/*
 * Splits a URL once into scheme, host, port and path. It then rebuilds the scheme-host-port prefix
 * alone, that prefix plus the original path, or that prefix plus a path the caller gives. A parse
 * failure is only logged.
 */
package com.telnerix.android.engine.http;

import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

public class ZgHttp {

	private final static String LOG_TAG = ZgHttp.class.getSimpleName();
	String scheme, host;
	int port;
	String path;

	public ZgHttp(String url) {
		try{
			URI uri = new URI(url);

			scheme = uri.getScheme();
			host = uri.getHost();
			port = uri.getPort();

			path = uri.getPath();

		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, "URISyntaxException", e);
		}

	}

	public String getHostPart() {

		StringBuffer hostPart = new StringBuffer();
		hostPart.append(scheme).append("://").append(host);

		// URI.getPort returns -1 when the URL names no port, so a port is appended only when one
		// was given.
		if(port != -1) {
			hostPart.append(":").append(port);
		}

		return hostPart.toString();
	}

	public String getFullPart() {

		StringBuffer fullPart = new StringBuffer(getHostPart());
		fullPart.append(path);

		return fullPart.toString();
	}

	public String getAssemblePart(String inPath) {

		StringBuffer fullPart = new StringBuffer(getHostPart());
		fullPart.append(inPath);

		return fullPart.toString();
	}


}
