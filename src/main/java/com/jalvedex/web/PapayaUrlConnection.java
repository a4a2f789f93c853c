/*
 * Base for a single fetch of a PPYUrlRequest, holding the request, the fetched bytes and their
 * length, a start time and a weakly held delegate. Subclasses fill the data and call the fire
 * methods, which notify either the connection's own delegate or the delegate stored on the
 * request. When the request has a save file, data is written there on set and read back lazily on
 * get. Decoded bitmaps go into a cache shared with UrlRequest.
 */
package com.jalvedex.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.net.URI;

public class PapayaUrlConnection {
	public interface Delegate {
		public void connectionFailed(PapayaUrlConnection connection, int statusCode);
		public void connectionFinished(PapayaUrlConnection connection);
	}
	
	protected PPYUrlRequest _request; 
	protected WeakReference<Delegate> _delegateRef;
	protected URI _redirectUri;
	protected byte[] _data;
	/**
	 * Byte count of the fetched body; subclasses set -1 on failure, and the HTTP client subclass
	 * stores the declared length, which can be negative when unknown.
	 */
	protected long _dataLength;
	/**
	 * Set at construction to the current wall-clock time in milliseconds.
	 */
	protected long _startTime;
	public PapayaUrlConnection(PPYUrlRequest request) {
		this(request, null);
	}
	public PapayaUrlConnection(PPYUrlRequest request, Delegate delegate) {
		_request = request;
		setDelegate(delegate);
		_startTime = System.currentTimeMillis();
	}
	public PPYUrlRequest getRequest() {
		return _request;
	}
	public void setRequest(PPYUrlRequest request) {
		_request = request;
	}
	public URI getRedirectUri() {
		return _redirectUri;
	}
	public void setRedirectUri(URI redirectUri) {
		_redirectUri = redirectUri;
	}
	public byte[] getData() {
		// Lazy load: with no bytes in memory but a save file set, the file is read once and kept,
		// so later calls return the same array.
		if (_data == null && _request.getSaveFile() != null) {
			_data = IOUtils.dataFromFile(_request.getSaveFile());
		}
		return _data;
	}
	public void setData(byte[] data) {
		_data = data;
		// Null data counts as length 0; a non-null array is also written to the save file when the
		// request has one.
		setDataLength(data == null ? 0 : data.length);
		if (data != null && _request.getSaveFile() != null) {
			IOUtils.writeBytesToFile(_request.getSaveFile(), _data);
		}
	}
	public long getDataLength() {
		return _dataLength;
	}
	public void setDataLength(long dataLength) {
		_dataLength = dataLength;
	}
	public long getStartTime() {
		return _startTime;
	}
	public void setStartTime(long startTime) {
		_startTime = startTime;
	}
	public void setDelegate(Delegate delegate) {
		if (delegate != null) {
			_delegateRef = new WeakReference<Delegate>(delegate);
		} else {
			_delegateRef = null;
		}
	}
	public Delegate getDelegate() {
		return _delegateRef != null ? _delegateRef.get() : null;
	}
	public void fireConnectionFailed(int statusCode) {
		Delegate delegate = getDelegate();
		if (delegate != null) {
			delegate.connectionFailed(this, statusCode);
		}
	}
	public void fireConnectionFinished() {
		Delegate delegate = getDelegate();
		if (delegate != null) {
			delegate.connectionFinished(this);
		}
	}
	/**
	 * Like fireConnectionFailed but goes to the delegate held by the request rather than this
	 * connection's own; nothing happens when the request or its delegate is null.
	 */
	public void fireConnectionFailedToRequest(int statusCode)
	{
		if (_request!=null)
		{
			Delegate listener = _request.getDelegate();
			if (listener != null) {
				listener.connectionFailed(this, statusCode);
			}
		}
	}
	public void fireConnectionFinishedToRequest()
	{
		if (_request!=null)
		{
			Delegate listener = _request.getDelegate();
			if (listener != null) {
				listener.connectionFinished(this);
			}
		}else
		{
			LogUtils.d("request is null??");
		}
	}
	/**
	 * The base does nothing; each subclass stops its own kind of transfer.
	 */
	public void cancel() {
		// override by subclasses
	}
	/**
	 * Bitmaps share the cache of UrlRequest, keyed by the full url.
	 */
	public static Bitmap getCachedBitmap(URI uri) {
		return UrlRequest.getCachedBitmap(uri.toString());
	}
	/**
	 * Decodes the data once and keeps the bitmap in the shared cache; null when it can't be
	 * decoded.
	 */
	public Bitmap getBitmap() {
		// Keyed by the full request URI string, the same key getCachedBitmap uses, so a bitmap
		// decoded once is reused by any connection for that URI.
		String key = _request.getUri().toString();
		Bitmap bitmap = UrlRequest.getCachedBitmap(key);
		if (bitmap == null) {
			byte[] data = getData();
			if (data != null && data.length > 0) {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap != null) {
					UrlRequest.BM_CACHE.put(key, bitmap);
				}
			}
		}
		return bitmap;
	}
	@Override
	public String toString() {
		return "PapayaUrlConnection{" +
				"_request=" + _request +
				", _redirectUri=" + _redirectUri +
				", _startTime=" + _startTime +
				'}';
	}
}
