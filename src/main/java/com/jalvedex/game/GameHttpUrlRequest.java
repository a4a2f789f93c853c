package com.jalvedex.game;

import com.jalvedex.web.UrlRequest;

import java.net.URL;

/**
 * An HTTP request made by the game script. id is returned to the script, and func is the script
 * function called with (id, 1 or 0, data, param) when the request ends; json asks for the reply
 * as script values instead of bytes.
 */
public class GameHttpUrlRequest extends UrlRequest {
	public int id;
	public boolean json;
	public ObjNative func;
	public Object param;

	public GameHttpUrlRequest(int id, URL url, boolean json, ObjNative func) {
		// Keeps the default timeouts (-1) and passes no param.
		this(id, url, json, func, -1, null);
	}

	/**
	 * timeout is in milliseconds for both connecting and reading; -1 keeps the defaults.
	 */
	public GameHttpUrlRequest(int id, URL url, boolean json, ObjNative func, int timeout, Object param) {
		super(url, false);
		this.id = id;
		this.json = json;
		this.func = func;
		this.param = param;
		// One value sets both timeouts; for example, 5000 allows 5 s to connect and 5 s to read.
		this.connectTimeout = timeout;
		this.readTimeout = timeout;
	}
}
