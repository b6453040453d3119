// Stand-in for the SDK pay server's Google Play notification: not the real server.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * /pay/api/async_notify/platform/google/mode/app on api.sdk-service.example: with a good sign, it takes
 * a purchase whose data names an unpaid order (its developerPayload is the trade_no) and whose signature
 * verifies with the app's Google public key, and marks that order paid.
 */
public class GoogleNotifyServer {

	public static void register() {
		Servers.route("api.sdk-service.example", "/pay/api/async_notify/platform/google/mode/app", GoogleNotifyServer::take);
	}

	private static synchronized void take(HttpExchange ex) throws IOException {
		Map<String, String> form = Servers.form(ex);
		String data = form.get("data"), error = null;
		SdkStore.Order order;
		try {
			if (!SdkStore.APP_ID.equals(form.get("app_id")) || !SdkStore.signedByClient(form))
				error = "Bad sign.";
			else if ((order = SdkStore.orders.get(new JSONObject(data).optString("developerPayload"))) == null || order.payStatus != 0)
				error = "No unpaid order for this purchase.";
			else if (!verified(data, form.get("signature")))
				error = "The purchase's signature does not verify.";
			else
				order.payStatus = 1;
		} catch (JSONException | RuntimeException e) {
			error = "Unreadable purchase data.";
		}
		Servers.reply(ex, 200, "application/json", "{\"success\":" + (error == null) + ",\"error_code\":" + (error == null ? 0 : 1)
				+ ",\"message\":" + JSONObject.quote(error == null ? "OK" : error) + "}");
	}

	private static boolean verified(String data, String signature) {
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.getMimeDecoder().decode(SdkStore.GOOGLE_PUBLIC_KEY))));
			s.update(data.getBytes(StandardCharsets.UTF_8));
			return s.verify(Base64.getMimeDecoder().decode(String.valueOf(signature)));
		} catch (Exception e) {
			return false;
		}
	}
}
