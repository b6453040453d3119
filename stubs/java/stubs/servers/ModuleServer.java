// Stand-in for MyCard's module server: not the real server.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The module server (module.paysdk.example): the latest module version, and the
 * module, a jar of the payment UI stand-in's classes. Tests may change the version or stop serving it.
 */
public class ModuleServer {
	public static volatile int version = 1;
	public static volatile boolean serving = true;
	public static final AtomicInteger downloads = new AtomicInteger();

	private static final String HOST = "module.paysdk.example";

	static void register() {
		Servers.route(HOST, "/paymentsdk/version", ex -> Servers.reply(ex, 200, "text/plain", String.valueOf(version)));
		Servers.route(HOST, "/paymentsdk/module", ModuleServer::module);
	}

	private static void module(HttpExchange ex) throws IOException {
		if (!serving) {
			Servers.reply(ex, 404, "text/plain", "no module");
			return;
		}
		String name = "soft_world/mycard/paymentapp/ui/MainActivity.class";
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(jar);
				InputStream in = ModuleServer.class.getClassLoader().getResourceAsStream(name)) {
			zip.putNextEntry(new ZipEntry(name));
			in.transferTo(zip);
		}
		downloads.incrementAndGet();
		Servers.reply(ex, 200, "application/java-archive", jar.toByteArray());
	}
}
