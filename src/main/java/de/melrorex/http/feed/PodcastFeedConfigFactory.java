/*
 * Chooses the connection config for a channel's feed: the ARD Audiothek config or the RSS config.
 * A channel whose feed type is already stored gets its config from that type alone. Otherwise the
 * URL is inspected, and Apple Podcasts or ARD Audiothek page URLs are converted to feed URLs. The
 * converted URL is written back to the model.
 */
package de.melrorex.http.feed;

import de.melrorex.http.feed.ard.ARDAudiothekConnectionConfig;
import de.melrorex.http.feed.ard.ARDAudiothekConverter;
import de.melrorex.http.feed.rss.RSSFeedPodcastConnectionConfig;
import de.melrorex.podcast.channel.model.PodcastChannelFeedType;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.search.itunes.ITunesURLConverter;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.resource.language.LanguageResource;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;

public final class PodcastFeedConfigFactory {
	@Inject
	private LanguageResource languageResource;
	
	public PodcastFeedConfigFactory() {
		Container.inject(this);
	}

	public PodcastFeedConnectionConfig getConfig(PodcastChannelModel model) {
		var type = model.getFeedType();
		// A stored feed type takes precedence over the URL. Any type other than Audiothek maps to
		// RSS.
		if (type != null) {
			if (type == PodcastChannelFeedType.Audiothek)
				return new ARDAudiothekConnectionConfig();
			return new RSSFeedPodcastConnectionConfig();
		} else {

			var url = model.getPodcastFeedUrl();

			// When an Apple Podcasts URL cannot be converted, the method goes on to the ARD check
			// and finally falls back to RSS.
			if (url.indexOf("podcasts.apple.com") != -1) {
				var iTunesUrl = new ITunesURLConverter().convert(url);
				if (iTunesUrl != null) {
					url = iTunesUrl;
					model.setPodcastFeedUrl(url);
					return new RSSFeedPodcastConnectionConfig();
				}
			}

			if (url.indexOf("ardaudiothek.de") != -1) {
				var audiothekUrl = new ARDAudiothekConverter().convert(url);
				if (audiothekUrl != null) {
					url = audiothekUrl;
					model.setPodcastFeedUrl(url);
					return new ARDAudiothekConnectionConfig();
				}else
					model.setErrorMessage(languageResource.messageForKey(LanguageKeys.ardAudiothekUrlFormatError, url));
			}

			return new RSSFeedPodcastConnectionConfig();
		}
	}
}
