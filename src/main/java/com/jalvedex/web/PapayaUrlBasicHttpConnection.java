/*
 * Downloads one request over HttpURLConnection on whatever thread runs it, then reports once
 * through the connection's own delegate. A 200 response is read in 1024-byte chunks either into
 * memory, which becomes the connection's data, or into a temporary file that then replaces the
 * request's save file. cancel only sets a flag that the read loops check between chunks, and a
 * cancelled read is reported as a failure.
 */
package com.jalvedex.web;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PapayaUrlBasicHttpConnection extends PapayaUrlConnection implements Runnable {
	/**
	 * Checked by both read loops between chunks; setting it does not interrupt a read already
	 * waiting for bytes.
	 */
	private boolean _cancel = false;
	public PapayaUrlBasicHttpConnection(PPYUrlRequest request) {
		super(request);
	}
	public PapayaUrlBasicHttpConnection(PPYUrlRequest request,
			Delegate delegate) {
		super(request, delegate);
	}
	public void run() {
		try {
			LogUtils.v("fetch %s", _request);
			// Reset so getDataLength counts only the bytes of this run, growing as each chunk
			// arrives.
			_dataLength = 0;
			URL url = _request.getUri().toURL();
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// A request marked as needing a session sends the current session id in the papaya-sid
			// header; a null id is logged but still passed on.
			if (_request.isRequireSid()) {
				if (EntryActivity.papaya.sessionid==null)
				{
					LogUtils.e("sid should NOT be null" );
				}
				con.setRequestProperty("papaya-sid", EntryActivity.papaya.sessionid);
			}
			con.setConnectTimeout(45000);
			con.connect();
			int statusCode = con.getResponseCode();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				byte[] buf = new byte[1024];
				boolean succ = false;
				File saveFile = _request.getSaveFile();
				if (saveFile == null) {
					InputStream input = null;
					ByteArrayOutputStream output = null;
					try {
						input = con.getInputStream();
						// Presizes the buffer to the declared length, e.g. 5000 for a 5000-byte
						// body, and falls back to 1024 when the server sends no length (-1).
						output = new ByteArrayOutputStream(con.getContentLength() == -1 ? 1024 : con.getContentLength());
						int len = 0;
						while (!_cancel && (len = input.read(buf)) != -1) {
							_dataLength += len;
							output.write(buf, 0, len);
						}
						if (!_cancel) {
							succ = true;
						}
					} catch (Exception e1) {
						LogUtils.w(e1, "Failed to get data from %s", url);
					} finally {
						IOUtils.close(input);
						IOUtils.close(output);
					}
					if (succ) {
						setData(output.toByteArray());
						fireConnectionFinished();
					} else {
						setDataLength(-1);
						// -2 marks a 200 response whose body was not read in full, a cancel
						// included; the outer catch reports -1 and a non-200 response passes its
						// HTTP status.
						fireConnectionFailed(-2);
					}
				} else {
					// A sibling .tmp file keeps a partial download off the save path; the old file
					// is deleted and the temp renamed only after the whole body arrived
					// uncancelled.
					File tmpFile = new File(saveFile.getAbsolutePath()+".tmp");
					InputStream input = null;
					FileOutputStream output = null;
					try {
						input = con.getInputStream();
						output = new FileOutputStream(tmpFile);
						int len = 0;
						while (!_cancel && (len = input.read(buf)) != -1) {
							_dataLength += len;
							output.write(buf, 0, len);
						}
						if (!_cancel) {
							IOUtils.deleteFile(saveFile);
							succ = tmpFile.renameTo(saveFile);
						}
					} catch (Exception e1) {
						LogUtils.e(e1, "Failed to save to file %s", saveFile);
					} finally {
						IOUtils.close(input);
						IOUtils.close(output);
						// Runs on every outcome; after a successful rename the temp path no longer
						// exists, so this only clears what a failed or cancelled download left.
						IOUtils.deleteFile(tmpFile);
					}
					if (succ) {
						// The bytes are not loaded here; getData reads the save file on first use.
						setDataLength(saveFile.length());
						fireConnectionFinished();
					} else {
						setDataLength(-1);
						fireConnectionFailed(-2);
					}					
				}
			} else {
				LogUtils.w("get html failed %s", _request);
				fireConnectionFailed(statusCode);
			}
		} catch (Exception e) {
			LogUtils.w(e, "http connection failed");
			fireConnectionFailed(-1);
		}
	}
	@Override
	public void cancel() {
		_cancel = true;
	}
}
