/*
 * Static helpers that locate the application home, download and chapter directories, derive file
 * names and media extensions from episode URLs, delete files and turn names into
 * file-system-friendly text. The home directory is resolved lazily on first request and cached in
 * a static field. The per-channel directories are created with their parents the first time they
 * are requested.
 */
package de.melrorex.file;

import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.episode.model.Chapter;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FileUtil {
	private static final Logger LOG = Logger.getLogger(FileUtil.class.getName());
	
	public static final String MELROREX_WORKING_DIR = "melrorex.dir";
	/**
	 * Null until getPodcastHomeDirectory first runs createHomeDirectory.
	 */
	private static Path homeDirectory;

	public static enum FileType {
		zip, txt, tmp, properties, none;
	}

	private FileUtil() {
		
	}

	/**
	 * Uses the system property if set, adding a trailing separator. Otherwise it uses
	 * "<user.home>/melrorex/" and writes that back to the property. A failed creation is only
	 * printed, and the path is still kept.
	 */
	private static final void createHomeDirectory() {
		String homeDir = System.getProperty(MELROREX_WORKING_DIR);
		if(homeDir == null) {
			homeDir = System.getProperty("user.home") + File.separator + "melrorex" + File.separator;
			System.setProperty(MELROREX_WORKING_DIR, homeDir);
		} else {
			if(!homeDir.endsWith(File.separator))
				homeDir += File.separator;
		}
		
		homeDirectory = FileSystems.getDefault().getPath(homeDir);
		// Returns early when the directory exists or its existence cannot be determined.
		if (!Files.notExists(homeDirectory))
			return;

		try {
			Files.createDirectories(homeDirectory);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final Path getPodcastHomeDirectory() {
		if (homeDirectory == null) {
			createHomeDirectory();
		}
		return homeDirectory;
	}

	public static final Path getPodcastLocaleChapterDirectory(PodcastEpisodeModel episode) throws IOException {
		// Resolves to <channel directory>/chapters/<encoded episode id>.
		Path directory = FileSystems.getDefault().getPath(episode.getChannel().getLocaleDirectory(), "chapters",
				convertToLocalEncoding(episode.getId()));
		if (Files.exists(directory)) {
			return directory;
		}
		Files.createDirectories(directory);
		return directory;
	}

	public static final Path getPodcastLocaleChapterImageFile(Chapter chapter, PodcastEpisodeModel episode)
			throws IOException {
		return getPodcastLocaleChapterDirectory(episode).resolve(chapter.getLocalFile());
	}

	public static final Path getPodcastLocaleDownloadDirectory(PodcastChannelModel podcastChannel) throws IOException {
		Path directory = FileSystems.getDefault().getPath(podcastChannel.getLocaleDirectory(), "downloads");
		if (Files.exists(directory)) {
			return directory;
		}
		Files.createDirectories(directory);
		return directory;
	}

	/**
	 * Returns the lower-case extension only when it appears in the audio or video list, e.g. a URL
	 * path ending "ep.MP3" gives "mp3". If path extraction throws, the raw URL is matched instead.
	 */
	public static String getFileFormat(String fileUrl) {
		if (fileUrl == null)
			return null;

		String path = null;
		try {
			path = getPathFromUrl(fileUrl).getFileName().toString();
			if (path == null)
				return null;
		} catch (Exception e) {
			path = fileUrl;
		}
		
		path = path.toLowerCase();
		for (String value : PodcastFileExtension.audioList) {
			if (path.endsWith("." + value))
				return value;
		}
		for (String value : PodcastFileExtension.videoList) {
			if (path.endsWith("." + value))
				return value;
		}
		return null;
	}

	public static final String getFileNameFromUrl(final String url, final String defaultFileType) {
		if (url == null || url.isBlank()) {
			// A null URL hashes to 0, giving "Default_0." plus the default type.
			return "Default_" + Objects.hashCode(url) + "." + defaultFileType;
		}
		try {
			Path file = getPathFromUrl(url);
			return file.getFileName().toString();
		} catch (Exception e) {
			return "Default_" + url.hashCode() + "." + defaultFileType;
		}

	}

	private static Path getPathFromUrl(String url) throws URISyntaxException, UnsupportedEncodingException {
		// The URL is decoded and lower-cased only to look for an embedded http(s) URL after
		// position 0, as in redirect links; that inner URL's path is then used. Otherwise the path
		// of the raw, undecoded URL is used, keeping its case.
		String urlProtocol = URLDecoder.decode(url, "UTF-8").toLowerCase();
		int lastProtocolPosition = Math.max(urlProtocol.lastIndexOf("https://"), urlProtocol.lastIndexOf("http://"));
		if(lastProtocolPosition > 0) {
			String sourceUrl =  urlProtocol.substring(lastProtocolPosition, urlProtocol.length());
			return Paths.get(URI.create(sourceUrl).getPath());
		}
		return Paths.get(new URI(url).getPath());
	}
	
	/**
	 * Returns true when the path did not exist or was deleted, and false only when deletion
	 * throws, for example on a non-empty directory.
	 */
	public static final boolean delete(Path path) {
		try {
			if (!Files.exists(path))
				return true;
			Files.delete(path);
			return true;
		} catch (IOException e) {
			LOG.log(Level.INFO,e.getMessage(),e);
			return false;
		}

	}

	/**
	 * Lower-case umlauts and ß are spelled out, then every character outside [a-zA-Z0-9_] becomes
	 * "_": "Grüße!" gives "Gruesse_", while "Ä" becomes "_".
	 */
	public static final String convertToLocalEncoding(String value) {
		String result = value.replaceAll("ü", "ue");
		result = result.replaceAll("ö", "oe");
		result = result.replaceAll("ä", "ae");
		result = result.replaceAll("ß", "ss");
		result = result.replaceAll("\\W", "_");
		return result;
	}
}
