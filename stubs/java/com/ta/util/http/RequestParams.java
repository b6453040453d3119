// Stand-in for ThinkAndroid's request parameters: not the real ThinkAndroid.
package com.ta.util.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public RequestParams() {
	}

	public RequestParams(Map<String, String> source) {
		for (Map.Entry<String, String> e : source.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}

	public void put(String key, String value) {
		// A null value is sent here as an empty string, where ThinkAndroid's RequestParams skips
		// the pair.
		params.put(key, value == null ? "" : value);
	}

	/** The parameters as an application/x-www-form-urlencoded body. */
	String form() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) sb.append('&');
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		return sb.toString();
	}
}
