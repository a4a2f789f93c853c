/*
 * Runs one GET for a request through an Apache HttpClient, which must be given with setClient
 * before run. A 200 body goes either into memory as the connection's data or straight into the
 * request's save file, and the own delegate hears of success or failure. On a non-200 status or
 * any exception the GET is aborted, and the client is cleared after every run.
 */
package com.jalvedex.web;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class PapayaUrlHttpConnection extends PapayaUrlConnection implements Runnable {
	private HttpClient _client;
	private HttpRequestBase _requestMethod;
	public PapayaUrlHttpConnection(PPYUrlRequest request) {
		this(request, null);
	}
	public PapayaUrlHttpConnection(PPYUrlRequest request,
			Delegate delegate) {
		super(request, delegate);
		// Built once in the constructor from the request URI; cancel aborts it and discards it.
		_requestMethod=new HttpGet(request.getUri());
	}
	public HttpClient getClient() {
		return _client;
	}
	public void setClient(HttpClient client) {
		_client = client;
	}
	public void run() {
		// Without a client nothing is fetched and no delegate is told. _client is reset at the
		// end, so each run needs a fresh setClient.
		if (_client != null) {
			try {
				LogUtils.v("fetch %s", _request);
				if (_request.isRequireSid()) {
					if (EntryActivity.papaya.sessionid==null)
					{
						LogUtils.e("sid should NOT be null" );
					}
					_requestMethod.addHeader("papaya-sid", EntryActivity.papaya.sessionid);
				}		
				
				
				HttpResponse response = _client.execute(_requestMethod);
				int statusCode = response.getStatusLine().getStatusCode();
				// Taken after the response arrives; if the delegate has been collected by then,
				// the outcome is dropped.
				Delegate delegate = getDelegate();
				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					if (_request.getSaveFile() == null) {
						// content length is negative when unknown
						ByteArrayOutputStream output = new ByteArrayOutputStream(entity.getContentLength() < 0 ? 1024 : (int)entity.getContentLength());
						entity.writeTo(output);				
						setData(output.toByteArray());
					} else {						
						// Writes the save file in place, without a temp file; a write error closes
						// the stream and is rethrown to the outer catch, which reports -1.
						OutputStream output = new FileOutputStream(_request.getSaveFile());
						try {
							entity.writeTo(output);
						} catch(Exception e) {
							e.printStackTrace();
							throw e;
						} finally {
							IOUtils.close(output);
						}						
					}
					
					// Stores the declared length rather than the bytes written, so it is negative
					// when the server gave no length, and it overrides the length setData just
					// set.
					setDataLength(entity.getContentLength());
					LogUtils.v("get html data %s, %d, %s", entity, entity.getContentLength(), _request);
					if (delegate != null) {
						delegate.connectionFinished(this);
					}
				} else {
					LogUtils.w("get html failed %s", _request);
					if (delegate != null) {
						delegate.connectionFailed(this, statusCode);
					}
					HttpRequestBase method = _requestMethod;
					if (method != null) {
						// Aborting drops the response, whose body was left unread.
						method.abort();
					}
				}
			} catch (Exception e) {
				LogUtils.w(e, "http connection failed");
				Delegate delegate = getDelegate();
				if (delegate != null) {
					delegate.connectionFailed(this, -1);
				}
				HttpRequestBase method = _requestMethod;
				if (method != null) {
					method.abort();
				}
			}
			_client = null;
		} else {
			LogUtils.e("HttpClient is null");
		}
	}
	@Override
	public void cancel() {
		if (_requestMethod != null) {
			// Nulling the field lets a repeated cancel, and the abort steps in run, skip the
			// already aborted GET.
			_requestMethod.abort();
			_requestMethod = null;
		}
	}
}
