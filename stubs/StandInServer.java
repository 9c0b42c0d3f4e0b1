/*
 * Stand-in server, not part of the program: it stands in for the Apple Podcasts search and lookup
 * API, the ARD Audiothek pages and programset API, and the update page, which no machine here
 * reaches. It answers from the small catalogue in stubs/data and serves the catalogue's feeds,
 * pictures and audio file.
 *
 * Start: java stubs/StandInServer.java 8090 [newest version]
 * Then start the program pointed at it (see README.md).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Answers HTTP on the loopback address by routing each path in handle to a reply built from files
 * under the data folder: search and lookup give JSON built from catalogue.tsv and each feed's item
 * count, program-set paths give stored JSON, feeds get {base} replaced with this server's address,
 * and unmatched paths give 404.
 */
public final class StandInServer {

	private static final Path DATA = Path.of(System.getProperty("stubs.data", "stubs/data"));

	private record Podcast(String id, String name, String artist, String[] genres, String country, String feed) {
	}

	private final String base;
	private final String newestVersion;
	private final List<Podcast> catalogue = new ArrayList<>();

	private StandInServer(int port, String newestVersion) throws IOException {
		this.base = "http://127.0.0.1:" + port;
		this.newestVersion = newestVersion;
		for (String line : Files.readAllLines(DATA.resolve("catalogue.tsv"))) {
			String[] f = line.split("\t");
			if (f.length == 6 && !line.startsWith("#")) {
				catalogue.add(new Podcast(f[0], f[1], f[2], f[3].split(","), f[4], f[5]));
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		String version = args.length > 1 ? args[1] : Files.readString(DATA.resolve("version.txt")).trim();
		StandInServer stub = new StandInServer(port, version);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", stub::handle);
		server.start();
		System.out.println("Stand-in server on " + stub.base);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		try {
			if (path.equals("/search")) {
				// Only the term parameter is read here; limit, media and country are ignored,
				// while the real Apple search API honours them.
				String term = parameter(query, "term").toLowerCase(Locale.ROOT);
				answer(exchange, 200, "application/json", results(catalogue.stream()
						.filter(p -> (p.name() + " " + p.artist()).toLowerCase(Locale.ROOT).contains(term)).toList()));
			} else if (path.equals("/lookup")) {
				// The id is matched whole, so a comma-separated list of ids, which the real Apple
				// lookup API accepts, finds nothing here.
				String id = parameter(query, "id");
				answer(exchange, 200, "application/json", results(catalogue.stream().filter(p -> p.id().equals(id)).toList()));
			} else if (path.startsWith("/graphql/programsets/")) {
				Path file = DATA.resolve("programsets").resolve(last(path) + ".json");
				if (Files.exists(file)) {
					answer(exchange, 200, "application/json", withBase(file));
				} else {
					answer(exchange, 404, "text/plain", "unknown program set");
				}
			} else if (path.contains("ardaudiothek.de")) {
				String id = last(path);
				String page = Files.exists(DATA.resolve("programsets").resolve(id + ".json"))
						? "<html><script>{\"programSet\":{\"id\":\"" + id + "\",\"title\":\"Program\"}}</script></html>"
						: "<html><body>No program set</body></html>";
				answer(exchange, 200, "text/html", page);
			} else if (path.startsWith("/update/")) {
				answer(exchange, 200, "text/html", newestVersion);
			} else if (path.startsWith("/feeds/")) {
				answer(exchange, 200, "application/rss+xml", withBase(DATA.resolve("feeds").resolve(last(path))));
			} else if (path.startsWith("/files/") && Files.exists(DATA.resolve(last(path)))) {
				String type = path.endsWith(".png") ? "image/png" : "audio/mpeg";
				answer(exchange, 200, type, Files.readAllBytes(DATA.resolve(last(path))));
			} else {
				answer(exchange, 404, "text/plain", "not found");
			}
		} catch (Exception e) {
			answer(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	/**
	 * The results in the JSON of the search and lookup API.
	 */
	private String results(List<Podcast> podcasts) throws IOException {
		List<String> entries = new ArrayList<>();
		for (Podcast p : podcasts) {
			String feed = Files.readString(DATA.resolve("feeds").resolve(p.feed()));
			int tracks = feed.split("<item>", -1).length - 1;
			List<String> genres = new ArrayList<>();
			for (String g : p.genres()) {
				genres.add(json(g));
			}
			entries.add("{\"kind\":\"podcast\",\"collectionId\":" + p.id() + ",\"collectionName\":" + json(p.name())
					+ ",\"artistName\":" + json(p.artist()) + ",\"feedUrl\":" + json(base + "/feeds/" + p.feed())
					+ ",\"collectionViewUrl\":" + json(base + "/podcasts.apple.com/podcast/id" + p.id())
					+ ",\"artworkUrl100\":" + json(base + "/files/cover.png") + ",\"country\":" + json(p.country())
					+ ",\"trackCount\":" + tracks + ",\"genres\":[" + String.join(",", genres) + "]}");
		}
		return "{\"resultCount\":" + entries.size() + ",\"results\":[" + String.join(",", entries) + "]}";
	}

	private String withBase(Path file) throws IOException {
		return Files.readString(file).replace("{base}", base);
	}

	private static String parameter(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return "";
	}

	private static String last(String path) {
		String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		return trimmed.substring(trimmed.lastIndexOf('/') + 1);
	}

	private static String json(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
		answer(exchange, status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
