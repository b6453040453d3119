package stubs.servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the version server (ver.update-server.example). Its settings say, per package,
 * version and channel, which release to announce; a release whose version is "0" carries a
 * message in releaseDate. It also serves the package files of its settings.
 */
public class VersionServer {

	public static class Release {
		public final String version, releaseDate;
		public final File tinyPackage, fullPackage;

		public Release(String version, String releaseDate, File tinyPackage, File fullPackage) {
			this.version = version;
			this.releaseDate = releaseDate;
			this.tinyPackage = tinyPackage;
			this.fullPackage = fullPackage;
		}
	}

	/** Keyed by "package/version/channel"; an empty version stands for any version. */
	public static final Map<String, Release> releases = new ConcurrentHashMap<String, Release>();

	private static final String HOST = "ver.update-server.example";
	private static final String PACKAGES = "/game/version/packages/";

	static void register() {
		Servers.route(HOST, "/game/version/android_ver.php", VersionServer::check);
		Servers.route(HOST, PACKAGES, VersionServer::download);
	}

	private static void check(HttpExchange ex) throws IOException {
		Map<String, String> q = Servers.form(ex);
		Release release = releases.get(q.get("package") + "/" + q.get("ver") + "/" + q.get("channel"));
		if (release == null)
			release = releases.get(q.get("package") + "//" + q.get("channel"));
		if (release == null) {
			Servers.reply(ex, 404, "text/plain", "unknown package");
			return;
		}
		String base = "http://" + HOST + PACKAGES;
		JSONObject json = new JSONObject();
		try {
			json.put("version", release.version);
			json.put("releaseDate", release.releaseDate);
			json.put("tinyPackage", release.tinyPackage == null ? "" : base + release.tinyPackage.getName());
			json.put("fullPackage", release.fullPackage == null ? "" : base + release.fullPackage.getName());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Servers.reply(ex, 200, "application/json", json.toString());
	}

	private static void download(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring(PACKAGES.length());
		for (Release release : releases.values()) {
			for (File file : new File[] { release.tinyPackage, release.fullPackage }) {
				if (file != null && file.getName().equals(name) && file.isFile()) {
					Servers.reply(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
					return;
				}
			}
		}
		Servers.reply(ex, 404, "text/plain", "no such package");
	}
}
