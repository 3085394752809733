package com.draleza.eateries.library;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * One request to a URL: the params go in the query string for GET and as url-encoded form fields
 * for POST. The body is kept as a string; it stays null when the request fails or the answer
 * has no body (204).
 */
public class RestClient {

	public enum RequestMethod {
		GET, POST
	}

	private String url;
	/**
	 * Each param is added with a leading '&'; Execute drops the first one.
	 */
	private StringBuilder params = new StringBuilder();
	private int responseCode;
	private String response;

	public RestClient(String url) {
		this.url = url;
	}

	public String getResponse() {
		return response;
	}

	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * The body as a JSON object, or null when there is no body or it is no JSON object.
	 */
	public JSONObject getJSON() {
		try {
			// A null body throws here too and so gives null.
			return new JSONObject(response);
		} catch (Exception e) {
			return null;
		}
	}

	public void AddParam(String name, String value) {
		try {
			// A null value is sent empty, as "name="
			params.append('&').append(URLEncoder.encode(name, "UTF-8")).append('=')
					.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		} catch (Exception e) {
			// UTF-8 is supported on every Java platform, so encode does not throw for that reason.
			e.printStackTrace();
		}
	}

	public void Execute(RequestMethod method) throws Exception {
		// e.g. "&a=1&b=2" becomes "a=1&b=2".
		String query = params.length() > 0 ? params.substring(1) : "";
		HttpURLConnection conn;
		if (method == RequestMethod.GET) {
			// No '?' is added when there are no params.
			conn = (HttpURLConnection) new URL(query.length() > 0 ? url + "?" + query : url).openConnection();
		} else {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(query.getBytes("UTF-8"));
			out.close();
		}
		// Network failures throw out of Execute, and response keeps its earlier value.
		responseCode = conn.getResponseCode();
		// Error answers still carry a body (e.g. Foursquare's meta.errorDetail)
		InputStream in = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (responseCode != 204 && in != null)
			response = convertStreamToString(in);
		conn.disconnect();
	}

	private static String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			// Lines are rejoined with '\n', so the body gains a trailing newline and "\r\n"
			// becomes "\n".
			sb.append(line).append('\n');
		}
		is.close();
		return sb.toString();
	}
}
