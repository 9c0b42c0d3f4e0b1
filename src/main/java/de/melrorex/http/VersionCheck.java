/*
 * Runs as a background thread that asks an update server whether a newer application version
 * exists and records the answer in the toolbar model. The injected settings supply the registry
 * number used in the request path. Container.inject is called in the constructor, so both fields
 * are filled before run executes.
 */
package de.melrorex.http;

import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.toolbar.ApplicationToolbarModel;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class VersionCheck extends Thread {
	private static final Logger LOG = Logger.getLogger(VersionCheck.class.getName());

	@Inject
	private ApplicationSettings settings;
	@Inject
	private ApplicationToolbarModel toolbarModel;

	public VersionCheck() {
		Container.inject(this);
	}

	@Override
	public void run() {
		try {
			var version = ApplicationSettings.getVersion();
			LOG.info("Current Melrorex Version is " + version);
			// The one-minute timeout covers only establishing the connection. No overall request
			// timeout is set.
			var httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofMinutes(1)).build();
			// The base URL comes from the melrorex.update.url system property, with a built-in
			// default otherwise. The page name has the form <registry number>_<current
			// version>.html.
			var request = HttpRequest.newBuilder().GET()
					.uri(URI.create(
							System.getProperty("melrorex.update.url", "http://www.podcatcher.example/update/") + settings.getRegistryNumber() + "_" + version + ".html"))
					.setHeader(HttpParameters.USER_AGENT.value(), "Melrorex").build();

			var response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
			var buffer = response.body();
			// The trimmed body of a found page is taken as the latest version. Any text differing from
			// the current version flags an update; an error page flags none.
			toolbarModel.setNewMelrorexVersionAvailable(response.statusCode() < 400 && !buffer.trim().equals(version));
		} catch (Exception e) {
			// On any failure the toolbar flag is left unchanged, and the error is only logged.
			LOG.log(Level.SEVERE, "Cant check new Melrorex Version", e);
		}
	}
}
