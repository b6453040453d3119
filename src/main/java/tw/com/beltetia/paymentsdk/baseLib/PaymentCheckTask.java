/*
 * Runs on a background thread in one of two modes, chosen before execute. By default it only reads
 * the version number the server reports. After prepare it also downloads the module into the cache
 * and stores that version in shared preferences. The result comes back on the UI thread through
 * PaymentCallback: onLoadFailed when anything threw, proceedToPayment after a download, and
 * onVersionChecked otherwise. The callback must also be an Activity, since the constructor casts
 * it.
 */
package tw.com.beltetia.paymentsdk.baseLib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the module server for the latest module version, or, once prepared, downloads the module into
 * the app's cache and records its version.
 */
public class PaymentCheckTask extends AsyncTask<Void, Void, Integer> {
	private final PaymentCallback callback;
	private final Activity activity;
	private final SharedPreferences prefs;
	private boolean download = false;

	public PaymentCheckTask(PaymentCallback callback) {
		this.callback = callback;
		activity = (Activity) callback;
		prefs = activity.getSharedPreferences("paymentsdk", Context.MODE_PRIVATE);
	}

	public static File moduleFile(Context context) {
		return new File(context.getCacheDir(), "paymentapp.jar");
	}

	public boolean isModuleLoaded() {
		return moduleFile(activity).isFile();
	}

	/** The version of the last downloaded module, 0 before the first download. */
	public int getVersion() {
		return prefs.getInt("version", 0);
	}

	public boolean needsUpdate(int version) {
		// With a stored version of 3, a server version of 4 needs an update and 3 does not.
		return version > getVersion();
	}

	public void prepare() {
		download = true;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			fetch(Config.VERSION_URL, text);
			int version = Integer.parseInt(text.toString().trim());
			if (download) {
				File file = moduleFile(activity);
				// Writing into a .part file and renaming it only after the whole body arrived
				// keeps a cut-off download from taking the module file's place.
				File part = new File(file.getPath() + ".part");
				OutputStream out = new FileOutputStream(part);
				try {
					fetch(Config.MODULE_URL, out);
				} finally {
					out.close();
				}
				if (!part.renameTo(file))
					throw new IOException("cannot save " + file);
				// The version is stored only after the rename succeeded, so a failed download
				// leaves the older version recorded.
				prefs.edit().putInt("version", version).commit();
			}
			return version;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Integer version) {
		if (version == null)
			callback.onLoadFailed();
		else if (download)
			callback.proceedToPayment();
		else
			callback.onVersionChecked(version);
	}

	/**
	 * The body is copied in 8 KB chunks. A status other than 200 throws before anything is
	 * written, and the connection is closed on every path.
	 */
	private static void fetch(String url, OutputStream out) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(url + ": " + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
		} finally {
			conn.disconnect();
		}
	}
}
