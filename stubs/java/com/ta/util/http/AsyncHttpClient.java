// Stand-in for ThinkAndroid's AsyncHttpClient: not the real ThinkAndroid; HttpURLConnection on a worker thread.
package com.ta.util.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Each request runs off the calling thread; its handler is called back on the caller's looper (the
 * main looper when the caller has none). A status of 300 or more is a failure carrying the body.
 */
public class AsyncHttpClient {
	private static final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "AsyncHttpClient");
			t.setDaemon(true);
			return t;
		}
	});

	public void get(String url, AsyncHttpResponseHandler handler) {
		request(url, null, handler);
	}

	public void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		try {
			request(url, params == null ? "" : params.form(), handler);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private void request(final String url, final String form, final AsyncHttpResponseHandler handler) {
		Looper looper = Looper.myLooper();
		final Handler callback = new Handler(looper != null ? looper : Looper.getMainLooper());
		pool.execute(new Runnable() {
			@Override
			public void run() {
				String body = null;
				Throwable error = null;
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					con.setConnectTimeout(15000);
					con.setReadTimeout(30000);
					if (form != null) {
						con.setDoOutput(true);
						con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						OutputStream os = con.getOutputStream();
						os.write(form.getBytes("UTF-8"));
						os.close();
					}
					int code = con.getResponseCode();
					body = read(code < 400 ? con.getInputStream() : con.getErrorStream());
					if (code >= 300) {
						error = new IOException("HTTP " + code);
					}
				} catch (Throwable e) {
					error = e;
					body = e.toString();
				}
				final String content = body;
				final Throwable failure = error;
				callback.post(new Runnable() {
					@Override
					public void run() {
						if (failure == null) {
							handler.onSuccess(content);
						} else {
							handler.onFailure(failure, content);
						}
					}
				});
			}
		});
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) return "";
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) >= 0) {
			bos.write(buf, 0, n);
		}
		in.close();
		return new String(bos.toByteArray(), "UTF-8");
	}
}
