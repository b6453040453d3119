// Stand-in for the Play store's in-app billing service: not the real Play store. It answers unpaid; only test code may set seller.
package stubs.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * A run registers it as the device's billing service (com.android.vending). Its purchase screen ends
 * cancelled and it owns nothing, unless test code sets seller: then the screen sells, signing the
 * purchase data with that key, and the product stays owned until consumed.
 */
public class PlayBillingService extends Service {
	public static volatile PrivateKey seller;
	/** The products on sale (sku to price), as the developer's console lists them. */
	public static final Map<String, String> products = new ConcurrentHashMap<String, String>();
	/** Owned purchases by token: {sku, data, signature}. */
	public static final Map<String, String[]> owned = new ConcurrentHashMap<String, String[]>();

	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			try {
				for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
					if (products.containsKey(sku))
						details.add(new JSONObject().put("productId", sku).put("type", type).put("price", products.get(sku)).toString());
			} catch (Exception e) {
				return response(5);
			}
			Bundle b = response(0);
			b.putStringArrayList("DETAILS_LIST", details);
			return b;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			for (String[] p : owned.values())
				if (p[0].equals(sku))
					return response(7);
			Intent screen = new Intent(PlayBillingService.this, PurchaseScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("packageName", packageName).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
			Bundle b = response(0);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(PlayBillingService.this, 0, screen,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			return b;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle b = response(0);
			ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
			for (String[] p : owned.values()) {
				skus.add(p[0]);
				data.add(p[1]);
				signatures.add(p[2]);
			}
			b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return b;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return purchaseToken != null && owned.remove(purchaseToken) != null ? 0 : 8;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** Sells the product: its purchase {sku, data, signature}, now owned; null while there is no seller. */
	public static String[] sell(String packageName, String sku, String developerPayload) throws Exception {
		if (seller == null)
			return null;
		String token = UUID.randomUUID().toString();
		String data = new JSONObject().put("orderId", "GPA." + token).put("packageName", packageName).put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(seller);
		s.update(data.getBytes("UTF-8"));
		String[] p = { sku, data, Base64.encodeToString(s.sign(), Base64.NO_WRAP) };
		owned.put(token, p);
		return p;
	}

	/** The purchase screen: it sells when there is a seller, and ends cancelled otherwise. */
	public static class PurchaseScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent in = getIntent();
			String[] p = null;
			try {
				p = sell(in.getStringExtra("packageName"), in.getStringExtra("sku"), in.getStringExtra("developerPayload"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (p == null)
				setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
			else
				setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", p[1])
						.putExtra("INAPP_DATA_SIGNATURE", p[2]));
			finish();
		}
	}
}
