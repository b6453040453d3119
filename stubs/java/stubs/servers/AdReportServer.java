package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ad report server (adreport.example): data is a Base64 query string of one
 * event, sign the SHA-256 hex of data followed by the key of its settings. It records the fields
 * of each signed event and refuses a bad sign.
 */
public class AdReportServer {

	public static String KEY = "YOUR_SIGN_KEY";
	public static final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	static void register() {
		Servers.route("adreport.example", "/payment/report_transit.php", AdReportServer::report);
	}

	private static void report(HttpExchange ex) throws IOException {
		Map<String, String> form = Servers.form(ex);
		String data = String.valueOf(form.get("data"));
		if (!Servers.hexDigest("SHA-256", data + KEY).equalsIgnoreCase(String.valueOf(form.get("sign")))) {
			Servers.reply(ex, 403, "text/plain", "sign error");
			return;
		}
		Map<String, String> event = new LinkedHashMap<String, String>();
		Servers.parse(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8), event);
		events.add(event);
		Servers.reply(ex, 200, "text/plain", "ok");
	}
}
