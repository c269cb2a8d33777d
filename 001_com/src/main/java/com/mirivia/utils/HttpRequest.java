/*
 * Wraps one URL connection to a path resolved against a base URL, stamping an optional map of
 * headers on each request. Each of get, getLastModified and post opens a fresh connection and
 * stores it in conn, so getContentLength and close act on whichever call ran last. close casts to
 * HttpURLConnection, so the base URL is expected to use an HTTP scheme.
 */
package com.mirivia.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public final class HttpRequest implements AutoCloseable {

	/**
	 * Replaced by every request method; calling getContentLength before any request finds it null.
	 */
	private URLConnection conn = null;
	private URL baseUrl;
	private String path;
	private HashMap<String, String> headers;

	public HttpRequest(URL baseUrl, String path) {
		this(baseUrl, path, null, true);
	}

	public HttpRequest(URL baseUrl, String path, HashMap<String, String> headers, boolean useCaches) {
		this.baseUrl = baseUrl;
		this.path = path;
		this.headers = headers;
	}

	private void applyHeaders() {
		if (headers != null) {
			headers.forEach((k, v) -> {
				conn.setRequestProperty(k, v);
			});
		}
	}

	public final InputStream get(String query) throws IOException {
		// The query follows a question mark, so path "list" with query "a=1" requests list?a=1
		// relative to the base URL.
		conn = new URL(baseUrl, path + "?" + query).openConnection();
		conn.setUseCaches(false);
		applyHeaders();
		conn.connect();
		return conn.getInputStream();
	}

	public final long getLastModified() throws IOException {
		conn = new URL(baseUrl, path).openConnection();
		conn.setUseCaches(false);
		applyHeaders();
		// Only connecting is bounded, at 2000 milliseconds.
		conn.setConnectTimeout(2000);
		conn.connect();
		return conn.getLastModified();
	}

	public final int getContentLength() {
		return conn.getContentLength();
	}

	public final InputStream post(String query) throws IOException {
		conn = new URL(baseUrl, path).openConnection();
		conn.setUseCaches(false);
		conn.setDoOutput(true);
		applyHeaders();
		conn.setRequestProperty("Content_Length", Integer.toString(query.length()));
		conn.setRequestProperty("Content_Type", "application/x-www-form-urlencoded");
		conn.setRequestProperty("Content_Encoding", "UTF-8");
		((HttpURLConnection) conn).setRequestMethod("POST");
		try (PrintStream out = new PrintStream(conn.getOutputStream())) {
			out.print(query);
			out.flush();
		}
		((HttpURLConnection) conn).getResponseCode();
		return conn.getInputStream();
	}

	@Override
	public final void close() throws IOException {
		if (conn != null) {
			((HttpURLConnection) conn).disconnect();
		}
	}
}
