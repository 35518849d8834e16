/*
 * Sends GET and POST requests through HttpURLConnection and returns the response body as one
 * string. It returns null on a non-200 status or on any exception. The form variant URL-encodes
 * each name and value. The connection opened most recently is kept in a static field, so release
 * can disconnect it from another thread.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.content.Context;
import android.net.Uri;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.apache.http.NameValuePair;

public final class HttpRequestHelper {

	private static HttpURLConnection connection;

	public static String get(String url, Context context) {
		// A null body makes the request a plain GET.
		return request(url, null, null);
	}

	public static String post(String data, String url, Context context) {
		return request(url, data, "text/plain");
	}

	public static String postForm(String url, List params, Context context) {
		StringBuilder body = new StringBuilder();
		// Each pair becomes name=value&, so the body ends with an ampersand: userName "a b" and
		// password "x" give "userName=a%20b&password=x&".
		for (Object param : params) {
			NameValuePair pair = (NameValuePair) param;
			body.append(Uri.encode(pair.getName())).append("=")
					.append(Uri.encode(pair.getValue())).append("&");
		}
		return request(url, body.toString(),
				"application/x-www-form-urlencoded");
	}

	private static String request(String url, String body, String type) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url)
					.openConnection();
			// Only the most recent connection is recorded; when requests overlap, release reaches
			// just that one.
			connection = conn;
			// Allows 10 seconds to connect and 30 seconds between reads.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (body != null) {
				conn.setDoOutput(true);
				// The charset is appended to whatever content type the caller passed.
				conn.setRequestProperty("Content-Type", type + "; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			// The \A delimiter matches only at the start of input, so next returns the whole body
			// as one token; an empty body gives "".
			Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8")
					.useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The field is copied first, so a concurrent reset cannot null it between the check and the
	 * disconnect.
	 */
	public static void release() {
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
		connection = null;
	}
}
