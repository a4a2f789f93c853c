/*
 * Runs one HTTP request described by a UrlRequest on whatever thread calls run. When post
 * parameters exist it sends a multipart POST; otherwise it opens a plain connection. A 200 body is
 * read either into memory or into the request's save file, and the result is reported through
 * fireConnectionFinished or fireConnectionFailed. Failure codes are -1 for exceptions outside body
 * reading, -2 for a failed or cancelled body read or save, and the HTTP status for any non-200
 * response. cancel sets a flag that is checked between buffer reads.
 */
package com.jalvedex.web;

import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.Pair;
import com.jalvedex.utils.WebUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Http connection between Papaya client and web server.
 */
public class UrlBasicHttpConnection extends UrlConnection implements Runnable {

	public UrlBasicHttpConnection(UrlRequest request) {
		super(request);
	}

	public UrlBasicHttpConnection(UrlRequest request, ConnectionDelegate delegate) {
		super(request, delegate);
	}

	private boolean cancel = false;

	@Override
	public void run() {
		// A pooled 1024-byte buffer is shared by both read loops and is released at the end of
		// run.
		byte[] buf = LangUtils.acquireBytes(1024);
		try {
			long dataLength = 0;
			URL url = request.getUrl();
			String boundary = null;
			HttpURLConnection con;
			if (request.postParams != null) {
				con = (HttpURLConnection) MultiPartFormOutputStream
						.createConnection(url);
				// The same boundary must appear in the Content-Type header and in the stream
				// written below, or the server cannot split the parts.
				boundary = MultiPartFormOutputStream.createBoundary();
				con.setRequestProperty("Content-Type",
						MultiPartFormOutputStream.getContentType(boundary));
				con.setRequestProperty("Connection", "Keep-Alive");
				con.setRequestProperty("Cache-Control", "no-cache");
			} else {
				con = (HttpURLConnection) url.openConnection();
			}

			if (request.isRequireSid()) {
				// A missing session key is only logged, and the header is still set with it.
				if (SocialSessionInternal.getInstance().getSessionKey() == null)
					LogUtils.e("sid should NOT be null");
				con.setRequestProperty("social-sid", SocialSessionInternal
						.getInstance().getSessionKey());
			}

			WebUtils.addSignatureHeaders(con);

			con.setRequestProperty("Accept-Encoding", "gzip");

			// Example: connectTimeout 0 with readTimeout 0 on a cacheable request gives a 45000 ms
			// connect timeout and a 180000 ms read timeout; the same request when not cacheable
			// gets a 60000 ms read timeout.
			con.setConnectTimeout(request.connectTimeout > 0 ? request.connectTimeout
					: 45000);
			if (request.readTimeout > 0)
				con.setReadTimeout(request.readTimeout);
			else if (!request.cacheable) {
				con.setReadTimeout(60000);
			} else {
				con.setReadTimeout(180000);
			}

			if (request.postParams == null) {
				con.connect();
			} else {
				MultiPartFormOutputStream out = new MultiPartFormOutputStream(
						con.getOutputStream(), boundary);
				for (Map.Entry<String, Pair<Integer, Object>> entry : request.postParams
						.entrySet()) {
					if (entry.getKey() != null) {
						Pair<Integer, Object> value = entry.getValue();
						// The first element of the pair tags the value: 0 is a text field, 1 is a
						// content URL opened through CacheFileDescriptor, and 2 is raw bytes.
						// Other tags and null keys are skipped.
						if (value.first == 0) {
							out.writeField(entry.getKey(), (String) value.second);
						} else if (value.first == 1) {
							out.writeFile(entry.getKey(), "binary",
									entry.getKey(), CacheFileDescriptor
											.fromPriaContentUrl(
													(String) value.second)
											.openInput());
						} else if (value.first == 2) {
							out.writeFile(entry.getKey(), "binary",
									entry.getKey(), (byte[]) value.second);
						}
					}
				}
				// Closing ends the multipart body before the response code is requested.
				out.close();
			}

			int statusCode = con.getResponseCode();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				boolean succ = false;
				File saveFile = request.getSaveFile();
				if (saveFile == null) {
					InputStream input = null;
					ByteArrayOutputStream output = null;
					try {
						input = WebUtils.getInputStream(con);
						// Content-Length only sizes the initial buffer, falling back to 1024 when
						// it is -1.
						ByteArrayOutputStream bytesOut = output = new ByteArrayOutputStream(
								con.getContentLength() == -1 ? 1024 : con
										.getContentLength());
						int len;
						// Cancellation stops the loop between reads, and succ then stays false, so
						// the request fails with -2.
						while (!cancel && (len = input.read(buf)) != -1) {
							dataLength += len;
							bytesOut.write(buf, 0, len);
						}
						succ = !cancel;
					} catch (Exception ex) {
						LogUtils.w(ex, "Failed to get data from %s", url);
					} finally {
						IOUtils.close(input);
						IOUtils.close(output);
					}
					if (succ) {
						// When succ is true, output is non-null, because succ is only set after
						// the stream is created.
						request.setData(output.toByteArray());
						request.setDataLength(dataLength);
						fireConnectionFinished();
					} else {
						// A data length of -1 marks a failed body transfer.
						request.setDataLength(-1);
						fireConnectionFailed(-2);
					}
				} else {
					// Download into a temporary file, then move it over the target
					File tmpFile = new File(saveFile.getAbsolutePath() + ".tmp");
					IOUtils.mkdirs(tmpFile);
					InputStream input = null;
					FileOutputStream output = null;
					try {
						input = WebUtils.getInputStream(con);
						FileOutputStream fileOut = output = new FileOutputStream(
								tmpFile);
						int len;
						while (!cancel && (len = input.read(buf)) != -1) {
							dataLength += len;
							fileOut.write(buf, 0, len);
						}
						if (!cancel) {
							// The old target is deleted first so the rename can put the new file
							// in its place. A failed rename leaves succ false.
							IOUtils.deleteFile(saveFile);
							succ = tmpFile.renameTo(saveFile);
						}
					} catch (Exception ex) {
						LogUtils.e(ex, "Failed to save to file %s", saveFile);
					} finally {
						IOUtils.close(input);
						IOUtils.close(output);
						// The temporary file is always deleted: after a successful rename nothing
						// remains at that path, and after a failure or cancel the partial download
						// is removed.
						IOUtils.deleteFile(tmpFile);
					}
					if (succ) {
						// The reported length comes from the saved file's size.
						request.setDataLength(saveFile.length());
						fireConnectionFinished();
					} else {
						request.setDataLength(-1);
						fireConnectionFailed(-2);
					}
				}

			} else {
				if (LogUtils.DW)
					LogUtils.dw("http connection failed %s", request);
				else
					LogUtils.w("http connection failed: " + statusCode);
				// Any status other than 200 is passed on as the failure code.
				fireConnectionFailed(statusCode);
			}
		} catch (Exception ex) {
			LogUtils.w(ex, "http connection failed");
			fireConnectionFailed(-1);
		}
		LangUtils.releaseBytes(buf);
	}

	@Override
	public void cancel() {
		// Only the flag is set, so a connect or read that is already blocking is not interrupted.
		cancel = true;
	}

}
