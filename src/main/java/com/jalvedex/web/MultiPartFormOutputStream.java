/*
 * Writes a multipart/form-data body into a DataOutputStream over the given stream. The caller gets
 * a POST connection from createConnection, makes a boundary with createBoundary, and sends
 * getContentType of that same boundary as the request content type. Each field or file then writes
 * "--boundary", its headers, a blank line, the content and a CRLF. close() writes "--boundary--"
 * and closes the stream, so it must come last.
 */
package com.jalvedex.web;

import com.jalvedex.utils.IOUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Writes a multipart/form-data body (RFC 2388): text fields and files, each part opened by the
 * boundary, and the closing boundary on close().
 */
public class MultiPartFormOutputStream {
	private static final String LINE_END = "\r\n";
	private static final String PREFIX = "--";

	private final DataOutputStream out;
	private final String boundary;

	public MultiPartFormOutputStream(OutputStream os, String boundary) {
		this.out = new DataOutputStream(os);
		this.boundary = boundary;
	}

	public static URLConnection createConnection(URL url) throws IOException {
		URLConnection con = url.openConnection();
		if (con instanceof HttpURLConnection) {
			((HttpURLConnection) con).setRequestMethod("POST");
		}
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setUseCaches(false);
		con.setDefaultUseCaches(false);
		return con;
	}

	public static String createBoundary() {
		// Twenty dashes and the current time in hex; two calls in the same millisecond give the
		// same boundary.
		return "--------------------" + Long.toString(System.currentTimeMillis(), 16);
	}

	public static String getContentType(String boundary) {
		return "multipart/form-data; boundary=" + boundary;
	}

	public void writeField(String name, String value) throws IOException {
		writeHeader(name, null, null);
		if (value != null) {
			// The value is written as UTF-8, because writeBytes keeps only the low byte of each
			// char; writeBytes is used only for ASCII text such as the boundary and fixed header
			// words.
			out.write(value.getBytes("UTF-8"));
		}
		out.writeBytes(LINE_END);
		out.flush();
	}

	/**
	 * Copies the stream into a file part and closes it.
	 */
	public void writeFile(String name, String mimeType, String fileName, InputStream is) throws IOException {
		// A null stream is rejected before anything is written, so the body is not left with half
		// a part.
		if (is == null) {
			throw new IOException("no input for file part " + name);
		}
		try {
			writeHeader(name, mimeType, fileName);
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.writeBytes(LINE_END);
			out.flush();
		} finally {
			// The input stream is closed even when reading or writing fails.
			IOUtils.close(is);
		}
	}

	public void writeFile(String name, String mimeType, String fileName, byte[] data) throws IOException {
		writeHeader(name, mimeType, fileName);
		// A null array still writes a complete part with empty content.
		if (data != null) {
			out.write(data);
		}
		out.writeBytes(LINE_END);
		out.flush();
	}

	public void close() throws IOException {
		out.writeBytes(PREFIX + boundary + PREFIX + LINE_END);
		out.flush();
		out.close();
	}

	private void writeHeader(String name, String mimeType, String fileName) throws IOException {
		out.writeBytes(PREFIX + boundary + LINE_END);
		String disposition = "Content-Disposition: form-data; name=\"" + name + "\"";
		if (fileName != null) {
			disposition += "; filename=\"" + fileName + "\"";
		}
		// The disposition goes out as UTF-8, since the field name and file name may hold non-ASCII
		// characters.
		out.write((disposition + LINE_END).getBytes("UTF-8"));
		if (mimeType != null) {
			out.writeBytes("Content-Type: " + mimeType + LINE_END);
		}
		out.writeBytes(LINE_END);
	}
}
