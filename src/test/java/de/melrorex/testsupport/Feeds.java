package de.melrorex.testsupport;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds RSS feeds for the test server, and short audio files with ffmpeg.
 */
public final class Feeds {

	private final String title;
	private String image = "";
	private String head = "";
	private final List<String> items = new ArrayList<>();

	public Feeds(String title) {
		this.title = title;
	}

	public Feeds image(String url) {
		image = "<image><url>" + url + "</url><title>" + title + "</title></image>";
		return this;
	}

	/**
	 * Adds raw XML to the channel, e.g. an atom:link alternate.
	 */
	public Feeds head(String xml) {
		head += xml;
		return this;
	}

	/**
	 * Adds an item; extra is raw XML inside the item (chapters, shownotes, transcript).
	 */
	public Feeds item(String id, String pubDate, String enclosure, String type, String extra) {
		items.add("<item><title>" + id + " title</title><guid>" + id + "</guid><pubDate>" + pubDate + "</pubDate>"
				+ "<enclosure url=\"" + enclosure + "\" length=\"1000\" type=\"" + type + "\"/>" + extra + "</item>");
		return this;
	}

	public String xml() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\""
				+ " xmlns:atom=\"http://www.w3.org/2005/Atom\" xmlns:psc=\"http://podlove.org/simple-chapters\""
				+ " xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" xmlns:podcast=\"https://podcastindex.org/namespace/1.0\">"
				+ "<channel><title>" + title + "</title><link>http://127.0.0.1/</link><description>About "
				+ title + "</description>" + head + image + String.join("", items) + "</channel></rss>";
	}

	/**
	 * Serves the feed at the path and returns its URL.
	 */
	public String serve(String path) {
		TestProgram.server.text(path, "application/rss+xml; charset=UTF-8", xml());
		return TestProgram.server.url(path);
	}

	/**
	 * Makes a tone file and serves it at the path, e.g. /files/a.mp3; the name decides the format.
	 */
	public static String serveTone(String path, int seconds) throws Exception {
		Path dir = java.nio.file.Files.createDirectories(TestProgram.dataDir.resolve("source"));
		Path file = tone(dir.resolve(path.substring(path.lastIndexOf('/') + 1)), seconds);
		TestProgram.server.bytes(path, path.endsWith(".m4a") ? "audio/mp4" : "audio/mpeg", java.nio.file.Files.readAllBytes(file));
		return TestProgram.server.url(path);
	}

	/**
	 * Makes a sine tone of the given length with ffmpeg; the file name decides the format.
	 */
	public static Path tone(Path file, int seconds) throws Exception {
		Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
				"sine=frequency=440:sample_rate=8000:duration=" + seconds, "-ac", "1", "-b:a", "8k", file.toString()).inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IllegalStateException("ffmpeg failed for " + file);
		}
		return file;
	}

	/**
	 * A small PNG made with the JDK's image writer.
	 */
	public static byte[] png(int size) throws Exception {
		var image = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
		var out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * The JSON of an Audiothek program set with one episode, as the API answers it.
	 */
	public static String programSet(String title) {
		return ("{\"data\":{\"programSet\":{\"title\":\"" + title + "\",\"synopsis\":\"s\",\"sharingUrl\":\"BASE/\","
				+ "\"image\":{\"url\":\"BASE/i.png?w={width}\"},\"items\":{\"edges\":[{\"node\":{\"id\":\"a-1\",\"title\":\"A 1\",\"duration\":2,"
				+ "\"publicationStartDateAndTime\":\"2026-12-14T08:00:00+01:00\",\"synopsis\":null,\"image\":{\"url\":\"BASE/e.png?w={width}\"},"
				+ "\"audios\":[{\"downloadUrl\":\"BASE/a1.mp3\"}]}}]}}}}").replace("BASE", TestProgram.server.url(""));
	}
}
