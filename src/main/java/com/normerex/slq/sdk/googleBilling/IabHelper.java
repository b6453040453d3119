/*
 * Binds the billing service, then queries, consumes and buys products through it. startSetup must
 * succeed before any other call, since each one reads mService. Queries and consumes run on a new
 * thread with the service captured at call time, and they post their results through mHandler. A
 * purchase comes in two steps: launchPurchaseFlow records the request code and listener, and the
 * activity's onActivityResult must forward to handleActivityResult, which checks the result and
 * delivers it once. dispose unbinds the service and forgets the pending purchase.
 */
package com.normerex.slq.sdk.googleBilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Managed products through Play's in-app billing service, version 3. Every purchase Play reports must
 * carry a signature that verifies with the app's base64 public key; others are refused. Results reach
 * the listeners on the main thread.
 */
public class IabHelper {
	/**
	 * Codes 0 to 3 come from the billing service; the negative ones are made here for local
	 * failures.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;
	/**
	 * Every service call passes API version 3 and the in-app product type.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	Context mContext;
	String mPublicKey;
	boolean mDebugLog;
	String mDebugTag = "IabHelper";
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Lets the worker threads hand results to listeners on the main thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Only one purchase can be pending at a time: a new launchPurchaseFlow replaces both fields,
	 * and handleActivityResult clears the listener.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		// The application context keeps the binding independent of any one activity.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mPublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	void logDebug(String msg) {
		if (mDebugLog)
			Log.d(mDebugTag, msg);
	}

	/** Binds Play's billing service and checks that it sells in-app products. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// If the service is already bound, success is reported at once without binding again.
		if (mService != null) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			return;
		}
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// Runs on the main thread once binding completes; a service that does not support
				// in-app products is unbound before the listener hears of it.
				mService = IInAppBillingService.Stub.asInterface(binder);
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null)
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					response = IABHELPER_UNKNOWN_ERROR;
				}
				logDebug("Billing setup: " + response);
				if (response != BILLING_RESPONSE_RESULT_OK)
					dispose();
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Setup successful." : "Billing service unavailable on device."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		// The package has to be set, since the platform refuses implicit intents for services.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When the bind fails at once the connection never fires, so the failure is reported here;
		// dispose's unbind of the unbound connection is caught.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			dispose();
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	static int responseCode(Bundle b) {
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		// A missing code counts as OK, a numeric value is read as an int, and any other type gives
		// -1008; e.g. a null bundle gives 0.
		return o instanceof Number ? ((Number) o).intValue() : o == null ? BILLING_RESPONSE_RESULT_OK : IABHELPER_UNKNOWN_ERROR;
	}

	boolean verify(String data, String signature) {
		try {
			// The check is SHA1withRSA over the UTF-8 bytes, with the key as base64 X.509; any
			// exception, such as a bad key or bad base64, counts as a mismatch, so a malformed key
			// refuses every purchase.
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
			s.update(data.getBytes("UTF-8"));
			return s.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature check failed: " + e);
			return false;
		}
	}

	/** The owned purchases whose signatures verify and, when asked, the details of them and of moreSkus. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// Captured now: if setup has not finished, service is null, the thread's first call
		// throws, and the listener gets -1008 with an empty inventory.
		final IInAppBillingService service = mService;
		final String pkg = mContext.getPackageName();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inv = new Inventory();
				int response;
				try {
					String token = null;
					do {
						// Pages are read until INAPP_CONTINUATION_TOKEN is empty; a page that is
						// not OK stops the paging and skips the details query.
						Bundle b = service.getPurchases(API_VERSION, pkg, ITEM_TYPE_INAPP, token);
						response = responseCode(b);
						if (response != BILLING_RESPONSE_RESULT_OK)
							break;
						ArrayList<String> data = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatures = b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// The data and signature lists are read in pairs; a purchase that fails
						// verify is left out silently, and when two share a sku the later one is
						// kept.
						for (int i = 0; i < data.size(); i++) {
							if (verify(data.get(i), signatures.get(i))) {
								Purchase p = new Purchase(data.get(i), signatures.get(i));
								inv.mPurchases.put(p.mSku, p);
							}
						}
						token = b.getString("INAPP_CONTINUATION_TOKEN");
					} while (!TextUtils.isEmpty(token));
					// Owned skus plus moreSkus; e.g. owned [a] with moreSkus [b] asks details for
					// both a and b.
					ArrayList<String> skus = new ArrayList<String>(inv.mPurchases.keySet());
					if (moreSkus != null)
						skus.addAll(moreSkus);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails && !skus.isEmpty()) {
						Bundle query = new Bundle();
						query.putStringArrayList("ITEM_ID_LIST", skus);
						Bundle b = service.getSkuDetails(API_VERSION, pkg, ITEM_TYPE_INAPP, query);
						response = responseCode(b);
						if (response == BILLING_RESPONSE_RESULT_OK) {
							for (String json : b.getStringArrayList("DETAILS_LIST")) {
								SkuDetails d = new SkuDetails(json);
								inv.mSkuDetails.put(d.mSku, d);
							}
						}
					}
				} catch (Exception e) {
					logDebug("Inventory query failed: " + e);
					// Whatever inventory was built before the failure is still delivered.
					response = IABHELPER_UNKNOWN_ERROR;
				}
				final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Inventory refresh successful." : "Error refreshing inventory.");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Wraps the purchase in a one-item list and answers with that item's result.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final List<Purchase> purchases = new ArrayList<Purchase>();
		purchases.add(purchase);
		consumeAsync(purchases, new OnConsumeMultiFinishedListener() {
			@Override
			public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
				listener.onConsumeFinished(purchase, results.get(0));
			}
		});
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		final IInAppBillingService service = mService;
		final String pkg = mContext.getPackageName();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				// Purchases are consumed one by one in order; a failure on one still lets the rest
				// run, and results match purchases by index.
				for (Purchase p : purchases) {
					int response;
					try {
						response = service.consumePurchase(API_VERSION, pkg, p.mToken);
					} catch (Exception e) {
						response = IABHELPER_UNKNOWN_ERROR;
					}
					results.add(new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " : "Error consuming sku ") + p.mSku));
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}).start();
	}

	/** Opens Play's purchase screen for the sku; its result comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			// Before setup mService is null, and the exception lands in the catch below.
			Bundle b = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = responseCode(b);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent buyIntent = b.getParcelable("BUY_INTENT");
			// Set only after the service hands back a buy intent, so a refused sku leaves any
			// earlier pending purchase in place.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			logDebug("Purchase flow failed: " + e);
			// Clears the pending listener so a later result is not delivered for this failed
			// launch.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "Failed to send intent."), null);
		}
	}

	/** Takes the purchase screen's result: true when it was the one launchPurchaseFlow awaits. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Results for any other request code are left to the caller.
		if (requestCode != mRequestCode || listener == null)
			return false;
		// Cleared before any callback, so each result is delivered only once.
		mPurchaseListener = null;
		int response = responseCode(data == null ? null : data.getExtras());
		String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		logDebug("Purchase result " + resultCode + ", response " + response);
		// The checks run in this order; e.g. RESULT_OK with RESPONSE_CODE 7 gives result 7
		// "Problem purchasing item.", and a cancel is reported even when there is no data.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
		} else if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "Null data in purchase result"), null);
		} else if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		} else if (json == null || signature == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "No purchase data in result"), null);
		} else if (!verify(json, signature)) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
		} else {
			// A Purchase that cannot be built from verified data is reported as -1008 instead of
			// thrown.
			try {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(json, signature));
			} catch (Exception e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "Unreadable purchase data"), null);
			}
		}
		return true;
	}

	/** Unbinds the service; a later startSetup binds it again. */
	public void dispose() {
		if (mServiceConn != null) {
			try {
				// unbindService throws IllegalArgumentException for a connection that is not
				// bound, as after a failed bindService.
				mContext.unbindService(mServiceConn);
			} catch (IllegalArgumentException e) {
				logDebug("Not bound: " + e);
			}
		}
		mServiceConn = null;
		mService = null;
		// A result arriving after this is not claimed by handleActivityResult.
		mPurchaseListener = null;
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}
}
