// Stand-in for the SDK's pay servers and the MOL and Coda payment pages: not the real servers.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * The pay API on every pay host the client names, over SdkStore's orders, and the pages an order
 * is paid on (MOL at the order's pay_url, Coda's on PAGES). Orders stay unpaid: only test code
 * sets their payStatus.
 */
public class PayServer {
	/** pay_config.platform: the channels the server offers. */
	public static volatile String platforms = "google,mycard2,mol,coda";

	private static final String API = "api.sdk-service.example", PAYSERVER = "api.payserver.example", PAGES = "api.payments.example";
	private static final AtomicLong next = new AtomicLong(System.currentTimeMillis());

	static void register() {
		Servers.route(API, "/pay/api/sdk_config", api(SdkStore::signedByClient, (f, r) -> r.put("pay_config", map("platform", platforms))));
		Servers.route(API, "/pay/api/order", api(SdkStore::signedByClient, PayServer::order));
		for (String host : new String[] { API, PAYSERVER, PAGES })
			Servers.route(host, "/pay/api/pay_status", api(SdkStore::signedByClient, PayServer::status));
		Servers.route(API, "/pay/api/abnormal_order", api(SdkStore::signedByClient, (f, r) -> find("order_no", f.get("order_no")).fields.put("abnormal", f.get("message"))));
		Servers.route("pay.sdk-payment.example", "/api/card_order", api(PayServer::cardSigned, PayServer::order));
		Servers.route(PAYSERVER, "/pay/api/mycard2_dopay/trade_no/", ex -> {
			SdkStore.Order o = SdkStore.orders.get(ex.getRequestURI().getPath().replaceFirst(".*/", ""));
			Servers.reply(ex, 200, "text/plain", o != null && o.payStatus == 1 ? "success" : "fail");
		});
		Servers.route(PAGES, "/mol/pay/", PayServer::molPage);
		Servers.route(PAGES, "/coda/pay", PayServer::codaPage);
	}

	private interface Api {
		void answer(Map<String, String> f, Map<String, Object> r) throws Refused;
	}

	private static class Refused extends Exception {
		final int code;

		Refused(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** Answers success, error_code, message and what api adds, or success false when the sign or api refuses. */
	private static HttpHandler api(Predicate<Map<String, String>> signed, Api api) {
		return ex -> {
			Map<String, String> f = Servers.form(ex);
			Map<String, Object> r = map("success", true, "error_code", 0, "message", "OK");
			try {
				if (!signed.test(f))
					throw new Refused(1001, "Invalid sign");
				api.answer(f, r);
			} catch (Refused e) {
				r = map("success", false, "error_code", e.code, "message", e.getMessage());
			}
			Servers.reply(ex, 200, "application/json", new JSONObject(r).toString());
		};
	}

	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2)
			m.put((String) pairs[i], pairs[i + 1]);
		return m;
	}

	/** card_order's sign: its fields in this order, then the client secret. */
	private static boolean cardSigned(Map<String, String> f) {
		StringBuilder sb = new StringBuilder();
		for (String k : new String[] { "app_id", "order_no", "order_money", "notify_url", "card_type", "card_info", "access_token", "token" })
			sb.append(k).append('=').append(f.get(k)).append('&');
		return SdkStore.md5(sb + "app_client_secret=" + SdkStore.APP_CLIENT_SECRET).equalsIgnoreCase(f.get("sign"));
	}

	private static void order(Map<String, String> f, Map<String, Object> r) throws Refused {
		String user = SdkStore.tokens.get(f.getOrDefault("access_token", ""));
		if (user == null)
			throw new Refused(1002, "Please sign in again");
		SdkStore.Order o = new SdkStore.Order();
		o.tradeNo = "T" + next.incrementAndGet();
		o.platform = f.containsKey("card_type") ? f.get("card_type") : f.get("pay_platform");
		o.userName = user;
		o.fields.putAll(f);
		o.fields.put("trade_no", o.tradeNo);
		o.fields.put("pay_key", UUID.randomUUID().toString());
		SdkStore.orders.put(o.tradeNo, o);
		r.put("trade_no", o.tradeNo);
		r.put("pay_url", "mol".equals(o.platform) ? "https://" + PAGES + "/mol/pay/" + o.tradeNo : "");
		String key = "mycard2".equals(o.platform) ? "auth_code" : "google".equals(o.platform) ? "developerPayload" : "key";
		r.put("pay_params", map(key, "google".equals(o.platform) ? o.tradeNo : o.fields.get("pay_key")));
	}

	private static void status(Map<String, String> f, Map<String, Object> r) throws Refused {
		SdkStore.Order o = find("trade_no", f.get("trade_no"));
		r.put("pay_status", o.payStatus);
		r.put("pay_money", o.fields.get("order_money"));
	}

	private static SdkStore.Order find(String field, String value) throws Refused {
		for (SdkStore.Order o : SdkStore.orders.values())
			if (value != null && value.equals(o.fields.get(field)))
				return o;
		throw new Refused(1003, "No such order");
	}

	private static void molPage(HttpExchange ex) throws IOException {
		SdkStore.Order o = SdkStore.orders.get(ex.getRequestURI().getPath().replaceFirst(".*/", ""));
		if (o == null || !"mol".equals(o.platform)) {
			Servers.reply(ex, 404, "text/plain", "No such order");
			return;
		}
		Servers.reply(ex, 200, "text/html; charset=utf-8", page("MOL", o) + "<button onclick=\"java.onCallBack(1,0,'')\">Paid</button>"
				+ "<button onclick=\"java.onCallBack(0,8021,'Cancelled')\">Cancel</button></body></html>");
	}

	/** Coda's page for the order whose key and trade number the form gives. */
	private static void codaPage(HttpExchange ex) throws IOException {
		Map<String, String> f = Servers.form(ex);
		SdkStore.Order o;
		try {
			o = find("pay_key", f.get("key"));
		} catch (Refused e) {
			o = null;
		}
		if (o == null || !o.tradeNo.equals(f.get("tradeNo"))) {
			Servers.reply(ex, 404, "text/plain", "No such order");
			return;
		}
		Servers.reply(ex, 200, "text/html; charset=utf-8", page("Coda", o) + "<p>Pay with your mobile operator, then go back.</p></body></html>");
	}

	private static String page(String name, SdkStore.Order o) {
		return "<html><body><h3>" + name + "</h3><p>" + o.fields.get("order_name") + ": " + o.fields.get("order_money") + " "
				+ o.fields.get("currency") + "</p>";
	}
}
