/*
 * Runs one form POST off the UI thread through AsyncTask: doPost encodes the pairs and starts the
 * task, doInBackground sends them, and the listener gets the outcome.
 */
package com.lanrinex.tdzmclient.sp.MAS;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Posts the pairs as a form and hands the body to the listener on the UI thread; a failed request
 * gives "".
 */
public class SdkHttpTask extends AsyncTask<String, Void, String> {
	private SdkHttpListener mListener;

	public SdkHttpTask(Context context) {
	}

	/**
	 * The listener is set before execute so the callbacks find it; an AsyncTask executes only
	 * once, so each post needs a new task.
	 */
	public void doPost(SdkHttpListener listener, ArrayList<NameValuePair> pairs, String url) {
		mListener = listener;
		execute(url, URLEncodedUtils.format(pairs, "UTF-8"));
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			// params[0] is the URL and params[1] the body that doPost encoded.
			HttpURLConnection con = (HttpURLConnection) new URL(params[0]).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = con.getOutputStream();
			out.write(params[1].getBytes("UTF-8"));
			out.close();
			// A status that HttpURLConnection treats as an error makes this throw, and the catch
			// turns that into "".
			InputStream in = con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at end of stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0; )
				body.write(buffer, 0, n);
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		mListener.onResponse(result);
	}

	@Override
	protected void onCancelled() {
		mListener.onCancelled();
	}
}
