/*
 * Downloads an episode's media file over HTTP as a progress task and then updates the episode and
 * the navigation view. prepareDownload shows the episode and queues its picture; prepareProgress
 * builds the HttpFileLoader aimed at the channel's local path for the episode. When the task ends,
 * the finish listener calls handleReady. If setException stored an exception it takes the error
 * path; otherwise it fills a missing duration from the file and missing shownotes from the feed.
 * Both paths finish on the JavaFX thread under the shared uiLocker, where a cancel deletes the
 * file, a completed download is marked downloaded and an error resets the episode.
 */
package de.melrorex.podcast.progress;

import de.melrorex.dialog.ErrorDialog;
import de.melrorex.ffmpeg.FFProbeMediaInfo;
import de.melrorex.file.FileUtil;
import de.melrorex.file.PodcastFilenameConverter;
import de.melrorex.http.HttpFileLoader;
import de.melrorex.http.feed.FeedURLConnector;
import de.melrorex.http.feed.PodcastFeedConfigFactory;
import de.melrorex.http.feed.PodcastFeedConnectionConfig;
import de.melrorex.images.model.ImageIconModel;
import de.melrorex.images.model.ImageModel;
import de.melrorex.podcast.channel.model.PodcastChannelContainer;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.resource.language.LanguageResource;
import de.melrorex.singleton.Inject;
import de.melrorex.ui.concurrent.JavaFXUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>EpisodeDownloadHandler</code> holds all necessary methods and Objects
 * for episode downloads and updates the navigation model after the download.
 * 
 * This Class is implemented only for internal use.
 *
 */
final class EpisodeDownloadHandler extends AbstractProgressHandler<PodcastEpisodeModel> {

	private static final Logger LOG = Logger.getLogger(EpisodeDownloadHandler.class.getName());

	@Inject
	private ProgressPool progressPool;
	@Inject(safety = false)
	private ReentrantLock uiLocker;
	@Inject
	private PodcastChannelContainer podcastChannelContainer;
	@Inject
	private LanguageResource languageResource;

	/**
	 * Set by handleCancel and reset by prepareDownload; in handleReady it turns the result into a
	 * deletion and leaves the duration lookup and the new flag alone.
	 */
	private boolean cancelDownload = false;
	/**
	 * Stays null on success; when set, handleReady takes the error path and the message goes into
	 * the episode's error text.
	 */
	private Exception exception;

	/**
	 * Create new Handler
	 */
	EpisodeDownloadHandler(PodcastEpisodeModel episode) {
		super(new ProgressModel<PodcastEpisodeModel>(episode), ProgressAction.download);

		// update UI with data from Model
		this.getProgressModel().setTitle(episode.getTitle());
		this.getProgressModel().setImage(new ImageIconModel(episode.getImage().getLocation(),
				episode.getImage().getDeviceType(), DefaultIcons.DownloadEpisode));

		// handleReady runs once the progress has finished
		this.addFinishListener(listener -> {
			this.handleReady();
		});
	}

	public void prepareDownload() {
		PodcastEpisodeModel episode = this.getProgressModel().getModel();

		podcastChannelContainer.addToNavigationView(episode);

		try {
			this.cancelDownload = false;
			ImageModel imageModel = episode.getImage();
			if (imageModel == null) {
				imageModel = episode.getChannel().getImage();
			}
			model.setImage(new ImageIconModel(imageModel.getLocation(), imageModel.getDeviceType(),
					DefaultIcons.DownloadEpisode));
			// The row's picture is the one refreshed, so the progress row redraws once it is there.
			progressPool.addImageDownload(model.getImage(), episode);

		} catch (Exception e) {
			new ErrorDialog().show(LanguageKeys.errorMessageDownloadFile, e, episode.getUrl());
		}
	}

	/**
	 * Called after transaction. If any error exists, the error handling sets the
	 * hash to null, then next update will happen automatically.
	 * 
	 * This method is public for use in anonymous Classes
	 */
	public void handleReady() {

		PodcastEpisodeModel episode = this.getProgressModel().getModel();

		// Cleared before the error check so both the error path and the normal path leave the
		// pool.
		episode.getState().setInPool(false);

		if (this.exception != null) {
			handleError();
			return;
		}
		
		// A missing, blank or "?" duration is probed from the downloaded file unless the download
		// was cancelled; an IOException stores "?", which this same check treats as missing again
		// on the next finish.
		if( (episode.getDuration() == null || episode.getDuration().isBlank() || episode.getDuration().equals("?") ) && ! this.cancelDownload ) {
			try {
				FFProbeMediaInfo ffProbeMediaInfo = new FFProbeMediaInfo();
				episode.setDuration(ffProbeMediaInfo.getDuration(episode.getChannel().getPodcastFilenameConverter().convertEpisode(episode)));
			} catch(IOException e) {
				episode.setDuration("?");
				LOG.log(Level.INFO, e.getMessage(), e);
			}
		}
		
		if( episode.getShownotes() == null ) {
			// Reload episode shownotes from the feed
			try {
				// A separate channel carrying only the feed URL is parsed with the real channel's
				// config; the result is used only to copy shownotes from episodes equal to this
				// one.
				PodcastChannelModel shownotesChannel = new PodcastChannelModel();			
				shownotesChannel.setPodcastFeedUrl(episode.getChannel().getPodcastFeedUrl());
				PodcastFeedConnectionConfig config = new PodcastFeedConfigFactory().getConfig(episode.getChannel());
				PodcastChannelModel newModel = config.getPodcastChannelParser(true).parse(new FeedURLConnector(shownotesChannel, config));
				for( PodcastEpisodeModel e : newModel.getEpisodes()) {
					if( e.equals(episode) ) {
						// update shownotes if not null
						if( e.getShownotes() != null ) {
							episode.setShownotes(e.getShownotes().toString());
						}
					}
				}
			} catch (Exception e) {
				// Feed or parse failures are only logged; the shownotes stay null, so the next
				// finish tries again.
				LOG.log(Level.INFO, e.getMessage(), e);
			}
		}
		// Played is reset after every finish, cancelled or not, while the new flag is cleared only
		// for a completed download.
		episode.getState().setPlayed(false);
		if( ! this.cancelDownload ) {
			episode.getState().setNew(false);
		}
	
		// The model changes are posted to the JavaFX thread and take uiLocker, the same lock
		// ProgressExecutor holds around the finish listeners, so they never run at the same time
		// as other holders of that lock.
		JavaFXUtil.runLater(new Runnable() {
			
			@Override
			public void run() {
				try {
					EpisodeDownloadHandler.this.uiLocker.lock();
					if( EpisodeDownloadHandler.this.cancelDownload ) {
						LOG.info(String.format("Cancel Download from : %s", episode.getFilename()));
						deleteFile(episode);
					} else {
						episode.setDownloaded(true);
						episode.getState().setPresent(isDownloadExists());
					}
					LOG.info(String.format("Episode refreshed after download %s", episode.getFilename()));
					episode.setErrorMessage(null);
					episode.setCurrentDownload(false);
					
					EpisodeDownloadHandler.this.podcastChannelContainer.addToNavigationView(episode);
				} finally {
					EpisodeDownloadHandler.this.uiLocker.unlock();
				}
			}
		});
	}

	private boolean isDownloadExists() {
		try {
			PodcastEpisodeModel episode = this.getProgressModel().getModel();
			PodcastChannelModel channel = episode.getChannel();
			PodcastFilenameConverter converter = channel.getPodcastFilenameConverter();
			Path fileName = converter.convertEpisode(episode);
			return fileName.toFile().exists();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Deletes the local cached file
	 */
	public boolean deleteFile(PodcastEpisodeModel model) {
		// Returns false with an error dialog when the local path cannot be built; otherwise
		// FileUtil.delete decides the result.
		Path file = null;
		try {
			file = model.getChannel().getPodcastFilenameConverter().convertEpisode(model);
		} catch (Exception e) {
			new ErrorDialog().show(LanguageKeys.errorMakeLocaleFile, e, model.getUrl());
			return false;
		}
		return FileUtil.delete(file);
	}

	@Override
	public boolean isCancelled() {
		return this.cancelDownload;
	}

	@Override
	public void handleCancel() {
		this.cancelDownload = true;
	}

	@Override
	public ProgressModel<PodcastEpisodeModel> getProgressModel() {
		return model;
	}

	@Override
	public ApplicationTask prepareProgress() throws Exception {
		PodcastEpisodeModel episode = this.getProgressModel().getModel();
		HttpFileLoader fileLoader = new HttpFileLoader();
		// The target path comes from the channel's filename converter, the same one
		// isDownloadExists and deleteFile use, so all three point at the same file.
		fileLoader.setTargetFile(episode.getChannel().getPodcastFilenameConverter().convertEpisode(episode));
		fileLoader.setUrl(createUrl(episode.getUrl()));
		fileLoader.setDownloadHandler(this);
		return fileLoader;
	}
	
	/**
	 * Create URL
	 */
	private URL createUrl(String url) throws MalformedURLException, URISyntaxException {
		try {
			return new URI(url).toURL();
		} catch(Exception e) {
			// protocol-relative URLs get https as scheme
			if( url.startsWith("//") ) {
				// The retried string starts with https: rather than //, so the recursion ends
				// after one step; any other failure rethrows the original exception.
				return createUrl( "https:" + url );
			}
			
			throw e;
		}
	}

	@Override
	public String toString() {
		PodcastEpisodeModel model = this.getProgressModel().getModel();
		return model.getTitle() + " - " + model.getUrl();
	}

	/**
	 * Handle errors on HttpFileLoader
	 */
	private void handleError() {
		final PodcastEpisodeModel episode = this.getProgressModel().getModel();
		// The channel's cache hash is cleared at once on the calling thread; the remaining resets
		// wait for the JavaFX thread.
		episode.getChannel().setCacheHash(null);
		
		JavaFXUtil.runLater(new Runnable() {
			
			@Override
			public void run() {
				try {
					EpisodeDownloadHandler.this.uiLocker.lock();
					// Whatever file is at the episode's path is removed, and the episode goes back
					// to the new, not-present and not-downloaded state with an error message built
					// from its URL and the exception's message.
					deleteFile(episode);
					episode.getState().setPresent(false);
					episode.getState().setNew(true);
					episode.setDownloaded(false);
					episode.setErrorMessage(languageResource.messageForKey(LanguageKeys.errorDownloadPodcastEpisode,
							episode.getUrl(), EpisodeDownloadHandler.this.exception.getMessage()));
					episode.getChannel().refreshCurrentPodcastEpisodeSize();
					episode.setCurrentDownload(false);
					podcastChannelContainer.addToNavigationView(episode);
				} finally {
					EpisodeDownloadHandler.this.uiLocker.unlock();
				}
			}
		});
	}

	@Override
	public void setException(Exception e) {
		this.exception = e;
	}
}
