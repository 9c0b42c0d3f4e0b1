package de.melrorex.mediaplayer.transcription;

import de.melrorex.http.HttpParameters;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Loads the transcript of an episode from the first location its feed named.
 */
final class TranscriptionClient {

	private final PodcastEpisodeModel episode;
	private TranscriptionsLocations location;
	private String content;

	TranscriptionClient(PodcastEpisodeModel episode) {
		this.episode = episode;
	}

	/**
	 * Leaves the content empty when the episode has no transcript or the server answers with an
	 * error.
	 */
	void load() throws Exception {
		if (!episode.hasTranscriptions()) {
			return;
		}
		location = episode.getTranscriptions()[0];
		var client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build();
		var request = HttpRequest.newBuilder().uri(URI.create(location.url()))
				.header(HttpParameters.USER_AGENT.value(), "Melrorex Podcatcher").GET()
				.timeout(Duration.ofMinutes(1)).build();
		var response = client.send(request, HttpResponse.BodyHandlers.ofLines());
		if (response.statusCode() < 400) {
			content = String.join("\n", response.body().toList());
		}
	}

	boolean hasContent() {
		return content != null;
	}

	String getContent() {
		return content;
	}

	TranscriptionsLocations getLocation() {
		return location;
	}
}
