package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the client talks to, in one program on loopback: HTTP on port 80 and
 * HTTPS on 443 (certificate from the key store in the servers.keystore property). stubs/hosts maps
 * their host names here. Each server registers its paths with route; a request goes to the
 * longest path registered for its host.
 */
public class Servers {

	private static final Map<String, HttpHandler> routes = new LinkedHashMap<String, HttpHandler>();
	private static HttpServer http;
	private static HttpsServer https;

	/** Returns the handler the path had before, if any. */
	public static synchronized HttpHandler route(String host, String path, HttpHandler handler) {
		return routes.put(host + path, handler);
	}

	/** Starts both ports once; later calls do nothing. */
	public static synchronized void start() throws Exception {
		if (http != null)
			return;
		VersionServer.register();
		SdkServer.register();
		ModuleServer.register();
		AdReportServer.register();
		GoogleServer.register();
		GoogleNotifyServer.register();
		PayServer.register();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", Servers::dispatch);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore store = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("servers.keystore", "target/servers.jks"))) {
			store.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static void dispatch(HttpExchange ex) throws IOException {
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
		String path = ex.getRequestURI().getPath();
		HttpHandler best = null;
		int bestLength = -1;
		synchronized (Servers.class) {
			for (Map.Entry<String, HttpHandler> route : routes.entrySet()) {
				String key = route.getKey();
				if ((host + path).startsWith(key) && key.length() > bestLength) {
					best = route.getValue();
					bestLength = key.length();
				}
			}
		}
		System.out.println("[servers] " + ex.getRequestMethod() + " " + host + ex.getRequestURI());
		try {
			if (best == null)
				reply(ex, 404, "text/plain", "not found");
			else
				best.handle(ex);
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	/** The query's and a form body's fields, decoded. */
	public static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), fields);
		parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), fields);
		return fields;
	}

	/** Adds the decoded fields of key=value pairs joined with "&". */
	static void parse(String encoded, Map<String, String> fields) {
		if (encoded == null || encoded.isEmpty())
			return;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/** The lower-case hex digest of the text's UTF-8 bytes. */
	public static String hexDigest(String algorithm, String text) {
		try {
			byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	public static void reply(HttpExchange ex, int code, String contentType, String body) throws IOException {
		reply(ex, code, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	public static void reply(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
