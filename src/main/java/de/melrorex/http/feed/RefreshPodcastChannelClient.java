/*
 * Refreshes a podcast channel from its feed in two steps. refresh downloads and parses the feed
 * and returns a RefreshPodcastChannelModel when anything changed, or null when nothing did.
 * progressAddEpisodes then applies that model to the stored channel: it updates changed fields,
 * synchronizes known episodes, and adds new episodes to the navigation view and, when automatic
 * download is on, to the progress pool. isOld reports whether the last refresh is more than a
 * minute ago.
 */
package de.melrorex.http.feed;

import de.melrorex.images.model.ImageModel;
import de.melrorex.images.model.ImageModelFactory;
import de.melrorex.platform.OSPlatform;
import de.melrorex.podcast.channel.model.NewPodcastChannelHelper;
import de.melrorex.podcast.channel.model.PodcastChannelContainer;
import de.melrorex.podcast.channel.model.RefreshPodcastChannelModel;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.podcast.progress.ProgressAction;
import de.melrorex.podcast.progress.ProgressPool;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public final class RefreshPodcastChannelClient {
	private static final Logger LOG = Logger.getLogger(RefreshPodcastChannelClient.class.getName());

	@Inject
	private OSPlatform platform;
	@Inject
	private ProgressPool progressPool;
	@Inject
	private PodcastChannelContainer podcastChannelContainer;
	@Inject
	private ApplicationSettings settings;
	@Inject
	private ImageModelFactory imageModelFactory;

	private final static long MINIMUM_REFRESH_TIME = 1000 * 60; // 1 Minute

	public RefreshPodcastChannelClient() {
		Container.inject(this);
	}

	public RefreshPodcastChannelModel refresh(PodcastChannelModel channel) throws Exception {
		// The timestamp is set before fetching, so a refresh that later throws still counts for
		// isOld.
		channel.setLastRefresh(platform.getSystemTime());

		var config = new PodcastFeedConfigFactory().getConfig(channel);
		var newModel = config.getPodcastChannelParser(true).parse(new FeedURLConnector(channel, config));
		newModel.setId(channel.getId());

		// A stored image whose file no longer exists on disk is recreated from the channel.
		if (channel.getImage() != null && !new File(channel.getImage().getLocation()).exists()) {
			ImageModel image = imageModelFactory.create(channel);
			channel.setImage(image);
		}

		// Matching non-blank cache hashes mean the feed is unchanged, so nothing further is
		// compared and null is returned.
		if (newModel.getCacheHash() != null && channel.getCacheHash() != null && !newModel.getCacheHash().isBlank()
				&& !channel.getCacheHash().isBlank() && equals(newModel.getCacheHash(), channel.getCacheHash()))
			return null;

		// A feed with no episodes is treated as a failure. Its error message, if any, is copied to
		// the stored channel and thrown.
		if (newModel.getEpisodes().isEmpty()) {
			hasError(newModel, channel);
			throw new Exception(newModel.errorProperty().get());
		}

		new NewPodcastChannelHelper().makePodcastDir(newModel);

		if (hasError(newModel, channel)) {
			throw new Exception(newModel.errorProperty().get());
		}

		var refreshModel = new RefreshPodcastChannelModel(channel, newModel);

		// The first differing channel-level field returns the change model at once. A new image
		// URL also creates the new image here, and progressAddEpisodes applies it later.
		if (!equals(newModel.getImageURL(), channel.getImageURL())) {
			ImageModel image = imageModelFactory.create(newModel);
			newModel.setImage(image);
			return refreshModel;
		}

		if (!equals(newModel.getDescription(), channel.getDescription()))
			return refreshModel;

		if (!equals(newModel.getTitle(), channel.getTitle()))
			return refreshModel;

		if (!equals(newModel.getPodcastFeedUrl(), channel.getPodcastFeedUrl()))
			return refreshModel;

		List<PodcastEpisodeModel> newList = newModel.getEpisodes();
		List<PodcastEpisodeModel> currentList = channel.getEpisodes();

		// Episodes are matched with equals. A single new episode is enough to report a change; if
		// none is new, null is returned.
		for (PodcastEpisodeModel ne : newList) {
			boolean isNew = true;
			for (PodcastEpisodeModel e : currentList) {
				if (ne.equals(e)) {
					isNew = false;
					break;
				}
			}
			if (isNew) {
				return refreshModel;
			}
		}
		return null;
	}

	/**
	 * Copies the parsed model's error message onto the current channel, so the stored channel
	 * shows why the refresh failed.
	 */
	private boolean hasError(PodcastChannelModel newModel, PodcastChannelModel currentChannelModel) {
		if (newModel.hasErrorMessage()) {
			if (currentChannelModel != null)
				currentChannelModel.setErrorMessage(newModel.errorProperty().get());
			return true;
		}
		return false;
	}

	public void progressAddEpisodes(RefreshPodcastChannelModel channel) {
		var currentPodcastModel = channel.currentPodcastChannelModel();
		var newPodcastModel = channel.newPodcastChannelModel();

		if (!equals(newPodcastModel.getImageURL(), currentPodcastModel.getImageURL())) {
			try {
				// The new image URL must parse as a URL before the image is adopted. An invalid
				// one is only logged, and the old image stays.
				new URI(newPodcastModel.getImageURL()).toURL();
				currentPodcastModel.setImage(newPodcastModel.getImage());
				currentPodcastModel.setImageURL(newPodcastModel.getImageURL());
			} catch (Exception e) {
				LOG.info(String.format("Channel Image URL %s is not valid.", newPodcastModel.getImageURL()));
			}
		}

		if (!equals(newPodcastModel.getDescription(), currentPodcastModel.getDescription())) {
			currentPodcastModel.setDescription(newPodcastModel.getDescription());
		}

		if (!equals(newPodcastModel.getTitle(), currentPodcastModel.getTitle())) {
			currentPodcastModel.setTitle(newPodcastModel.getTitle());
		}

		if (!equals(newPodcastModel.getPodcastFeedUrl(), currentPodcastModel.getPodcastFeedUrl())) {
			currentPodcastModel.setPodcastFeedUrl(newPodcastModel.getPodcastFeedUrl());
		}

		// The cache hash is always taken over, so the next refresh can detect an unchanged feed.
		currentPodcastModel.setCacheHash(newPodcastModel.getCacheHash());

		var synchronizer = new PodcastEpisodeSynchronizer();
		var result = new ArrayList<PodcastEpisodeModel>();

		// Known episodes get their metadata synchronized. Unknown ones are attached to the stored
		// channel and given an image before being added.
		for (PodcastEpisodeModel ne : newPodcastModel.getEpisodes()) {
			boolean isNew = true;
			for (PodcastEpisodeModel e : currentPodcastModel.getEpisodes()) {
				if (ne.equals(e)) {
					isNew = false;
					synchronizer.synchronizeEpisode(e, ne);
					break;
				}
			}
			if (isNew) {
				ne.setChannel(currentPodcastModel);

				var image = imageModelFactory.create(ne);
				ne.setImage(image);

				// An episode is marked for download only when it is not out of date and the
				// channel downloads automatically. The same condition queues it in the progress
				// pool below.
				if (ne.isOutOfDate() || !channel.currentPodcastChannelModel().isAutomaticDownload()) {
					ne.setCurrentDownload(false);
				} else {
					ne.setCurrentDownload(true);
				}

				currentPodcastModel.add(ne);

				if (!ne.isOutOfDate() && channel.currentPodcastChannelModel().isAutomaticDownload()) {
					progressPool.add(ne, ProgressAction.download);
				}
				result.add(ne);
			}
		}
		if (!result.isEmpty())
			podcastChannelContainer.addToNavigationView(result);
		// A successful apply clears any error left by an earlier failed refresh.
		currentPodcastModel.clearErrorMessage();
	}

	/**
	 * Two nulls count as equal, while a null paired with a non-null value counts as different.
	 */
	private static boolean equals(String newValue, String currentValue) {
		if (newValue == null && currentValue == null)
			return true;
		if (newValue != null && currentValue != null) {
			return newValue.equals(currentValue);
		}
		return false;
	}

	/**
	 * For example, a channel last refreshed 90 seconds ago has a difference of 90000 ms, which
	 * exceeds 60000, so it counts as old.
	 */
	public boolean isOld(PodcastChannelModel channel) {
		return (platform.getSystemTime() - channel.getLastRefresh()) > MINIMUM_REFRESH_TIME;
	}
}
