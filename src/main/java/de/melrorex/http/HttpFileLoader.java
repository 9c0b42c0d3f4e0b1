/*
 * Downloads one URL to a target file as an application task, reporting progress, cancellation and
 * failures through an attached progress handler. The caller sets the URL, target file and handler
 * before start, because download uses all three without checking for null. Bytes go first to a
 * sibling temporary file, which is moved onto the target only when the copy finishes uncancelled.
 * A first attempt uses HTTP/1.1, and HTTP/2 is tried once only if that attempt returns false.
 */
package de.melrorex.http;

import de.melrorex.errorhandling.ErrorContainer;
import de.melrorex.file.FileUtil;
import de.melrorex.podcast.model.Model;
import de.melrorex.podcast.progress.AbstractProgressHandler;
import de.melrorex.podcast.progress.ApplicationTask;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;

import java.io.OutputStream;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class HttpFileLoader implements ApplicationTask {
	private final static Logger LOG = Logger.getLogger(HttpFileLoader.class.getName());

	@Inject
	private ErrorContainer errorContainer;

	private URL url;
	private Path targetFile;

	private AbstractProgressHandler<? extends Model> downloadHandler;

	public HttpFileLoader() {
		Container.inject(this);
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	public void setTargetFile(Path targetFile) {
		this.targetFile = targetFile;
	}

	public void setDownloadHandler(AbstractProgressHandler<? extends Model> downloadHandler) {
		this.downloadHandler = downloadHandler;
	}

	@Override
	public void start() {
		// download returns false on an HTTP error status or an exception, so only those outcomes
		// lead to the HTTP/2 retry.
		if (!download(HttpClient.Version.HTTP_1_1)) {
			download(HttpClient.Version.HTTP_2);
		}
	}

	private boolean download(HttpClient.Version httpVersion) {
		OutputStream out = null;
		Path tempPath = null;

		try {
			// An existing target counts as success without any request, so a finished file is
			// never fetched again.
			if (Files.exists(targetFile))
				return true;

			LOG.info(String.format("Download %s nach %s", url, targetFile));

			var client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build();
			var requestBuilder = HttpRequest.newBuilder()
					.uri(url.toURI())
					.header(HttpParameters.USER_AGENT.value(), "Melrorex Podcatcher")
					.version(httpVersion)
					.GET()
					.timeout(Duration.ofMinutes(3));

			var request = requestBuilder.build();
			var response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());

			// The body is closed before returning so the connection is released, and the handler
			// receives the status as an exception.
			if (response.statusCode() >= 400) {
				LOG.info(String.format("Download HTTP Status Error: %d", response.statusCode()));
				downloadHandler.setException(new Exception("Download HTTP Status Error: " + response.statusCode()));
				response.body().close();
				return false;
			}
			var optional = response.headers().firstValueAsLong(HttpParameters.CONTENT_LENGTH.value());

			// This is the divisor for progress when no Content-Length is sent. For example, after
			// 5000 bytes the reported progress is 0.5.
			long totalDownloadSize = 10000;
			if (optional != null && optional.isPresent()) {
				totalDownloadSize = optional.getAsLong();
			}

			// The enum constant's name is appended directly, so a target of "a.mp3" downloads into
			// "a.mp3tmp" in the same directory.
			tempPath = targetFile.resolveSibling(targetFile.getFileName() + FileUtil.FileType.tmp.name());
			out = Files.newOutputStream(tempPath);
			try (var in = response.body()) {
				var buffer = new byte[4096];
				long currentDownloadSize = 0;
				int n;

				while ((n = in.read(buffer)) != -1) {
					// Cancellation is checked before each chunk of up to 4096 bytes, so a cancel
					// stops the copy after at most one more read.
					if (!downloadHandler.isCancelled()) {
						out.write(buffer, 0, n);
						currentDownloadSize += n;
						downloadHandler.setProgressState((double) currentDownloadSize / (double) totalDownloadSize);
					} else
						break;
				}
				out.flush();
				out.close();
				// The stream is already closed here, so the temporary file can be deleted or
				// moved. A cancelled download leaves no partial file behind.
				if (downloadHandler.isCancelled()) {
					FileUtil.delete(tempPath);
				} else {
					if (Files.exists(targetFile))
						targetFile.toFile().delete();
					Files.move(tempPath, targetFile);
				}
			}

			return true;

		} catch (Exception e) {
			// Any failure, including a bad URI or an I/O error, closes the stream, removes the
			// partial temporary file and hands the exception to the progress handler.
			LOG.log(Level.SEVERE, errorContainer.add(LanguageKeys.errorMessageDownloadFile, "URL to Call " + url.toString()), e);
			if (out != null) {
				try {
					out.close();
				} catch (Exception noClose) {
					LOG.log(Level.INFO, noClose.getMessage(), noClose);
				}
			}
			if (tempPath != null)
				tempPath.toFile().delete();
			downloadHandler.setException(e);
		}
		return false;
	}
}
