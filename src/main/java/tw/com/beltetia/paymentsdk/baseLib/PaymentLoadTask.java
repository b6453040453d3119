/*
 * Checks that the cached module can be loaded and that its payment screen class resolves. The
 * outcome is reported on the UI thread as proceedToPayment or onLoadFailed.
 */
package tw.com.beltetia.paymentsdk.baseLib;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import dalvik.system.DexClassLoader;

/** Loads the downloaded module (the slow first load runs here, off the UI thread) and finds its payment screen. */
public class PaymentLoadTask extends AsyncTask<Void, Void, Boolean> {
	private final PaymentCallback callback;
	private final Activity activity;

	public PaymentLoadTask(PaymentCallback callback) {
		this.callback = callback;
		activity = (Activity) callback;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// The loader uses an app-private directory for its optimized output and the app's own
			// loader as parent. It is used only for this check and is not kept.
			new DexClassLoader(PaymentCheckTask.moduleFile(activity).getPath(),
					activity.getDir("paymentsdk", Context.MODE_PRIVATE).getPath(), null, activity.getClassLoader())
					.loadClass(Config.MODULE_MAIN);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean loaded) {
		if (loaded)
			callback.proceedToPayment();
		else
			callback.onLoadFailed();
	}
}
