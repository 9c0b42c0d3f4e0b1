package de.melrorex.testsupport;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * A small HTTP server on the loopback address that answers the paths a test gives it.
 */
public final class TestServer {

	private record Answer(int status, String contentType, byte[] body, int chunkDelay, String... headers) {
		Answer(int status, String contentType, byte[] body) {
			this(status, contentType, body, 0);
		}
	}

	private final HttpServer server;
	private final Map<String, Answer> answers = new ConcurrentHashMap<>();

	public TestServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			Answer answer = answers.get(query == null ? path : path + "?" + query);
			if (answer == null) {
				answer = answers.get(path);
			}
			if (answer == null) {
				// The longest registered prefix answers, e.g. /update/ for /update/1_1.0.0.html.
				answer = answers.entrySet().stream().filter(e -> e.getKey().endsWith("/") && path.startsWith(e.getKey()))
						.max((a, b) -> a.getKey().length() - b.getKey().length()).map(Map.Entry::getValue)
						.orElse(new Answer(404, "text/plain", "not found".getBytes()));
			}
			exchange.getResponseHeaders().add("Content-Type", answer.contentType());
			for (int i = 0; i + 1 < answer.headers().length; i += 2) {
				exchange.getResponseHeaders().add(answer.headers()[i], answer.headers()[i + 1]);
			}
			exchange.sendResponseHeaders(answer.status(), answer.body().length == 0 ? -1 : answer.body().length);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < answer.body().length; i += 4096) {
					out.write(answer.body(), i, Math.min(4096, answer.body().length - i));
					out.flush();
					if (answer.chunkDelay() > 0) {
						Thread.sleep(answer.chunkDelay());
					}
				}
			} catch (InterruptedException | IOException e) {
				// The client went away, e.g. a cancelled download.
			}
		});
		// Requests are answered side by side, so a slow answer does not hold up the others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public TestServer text(String path, String contentType, String body) {
		return bytes(path, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	public TestServer bytes(String path, String contentType, byte[] body) {
		answers.put(path, new Answer(200, contentType, body));
		return this;
	}

	/**
	 * Answers slowly, with a pause after every 4 KiB.
	 */
	public TestServer slow(String path, String contentType, byte[] body, int chunkDelay) {
		answers.put(path, new Answer(200, contentType, body, chunkDelay));
		return this;
	}

	/**
	 * Answers with the status and extra headers, given as name, value, name, value.
	 */
	public TestServer answer(String path, int status, String contentType, byte[] body, String... headers) {
		answers.put(path, new Answer(status, contentType, body, 0, headers));
		return this;
	}

	public TestServer status(String path, int status) {
		answers.put(path, new Answer(status, "text/plain", new byte[0]));
		return this;
	}
}
