/*
 * Singleton that turns requests into progress handlers and runs them on its own ProgressExecutor.
 * The requests are a channel list refresh, a single channel refresh, a weekly data clear, episode
 * actions and image downloads. Every submission passes through the private add, which skips
 * handlers already in the shared ProgressList. It then, through JavaFXUtil, lists the handler and
 * hands it to the executor. The finish listener built here takes a handler out of that list on the
 * JavaFX thread once it reports ready. If building or submitting throws, the public methods record
 * an error on the handler's ProgressModel and run its finish listeners directly.
 */
package de.melrorex.podcast.progress;

import de.melrorex.images.model.ImageIconModel;
import de.melrorex.images.model.ImageModel;
import de.melrorex.platform.OSPlatform;
import de.melrorex.podcast.channel.model.PodcastChannelFeedType;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.podcast.model.Model;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.images.DefaultImages;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.singleton.Inject;
import de.melrorex.singleton.Singleton;
import de.melrorex.ui.concurrent.JavaFXUtil;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

@Singleton
public final class ProgressPool {

	private final static Logger LOG = Logger.getLogger(ProgressPool.class.getName());

	@Inject
	private ProgressList progressList;

	@Inject(safety = false)
	private ReentrantLock uiLocker;

	@Inject
	private OSPlatform platform;

	@Inject
	private ApplicationSettings settings;

	private final ProgressExecutor executor = new ProgressExecutor();

	/**
	 * Shuts the executor down first, then asks every handler still in the list to cancel itself.
	 */
	public void stop() {
		executor.shutdownNow();
		for (AbstractProgressHandler<? extends Model> m : progressList.items()) {
			m.handleCancel();
		}
	}

	/**
	 * The returned listener acts on the handler passed to ready, not on the one given here, and
	 * ignores a null handler.
	 */
	private ProgressFinishListener getFinishListener(final AbstractProgressHandler<? extends Model> progressHandler) {
		return new ProgressFinishListener() {

			@Override
			public void ready(AbstractProgressHandler<? extends Model> progressHandler) {
				if (progressHandler == null) {
					return;
				}
				LOG.info("ProgressPool Ready Handler " + progressHandler.getClass() + " / " + progressHandler.model.getTitle());
				JavaFXUtil.runLater(new Runnable() {

					@Override
					public void run() {
						// Removal is posted with runLater, matching how add changes the list
						// through JavaFXUtil.
						progressList.remove(progressHandler);
					}
				});
			}
		};
	}

	/**
	 * Image downloads get no finish listener and are kept out of the progress list by the private
	 * add; failures are only logged.
	 */
	public void addImageDownload(final ImageModel image, final Model targetModel) {
		try {
			add(new ImageDownloadHandler(targetModel, image));
		} catch (final Exception e) {
			if (targetModel != null) {
				LOG.log(Level.INFO, "Cant Download Image from '" + targetModel.getImageURL() + "'", e);
			} else {
				LOG.log(Level.INFO, "Cant Dowload Image: targetModel is null.", e);
			}
		}
	}

	public void add(final List<PodcastChannelModel> channelList) {
		// The progress model is created here and passed into the handler, so the catch block can
		// still set the error on it.
		final ProgressModel<PodcastChannelModel> model = new ProgressModel<PodcastChannelModel>(DefaultIcons.DownloadEpisode);
		final ChannelListRefreshHandler handler = new ChannelListRefreshHandler(channelList, model);

		handler.addFinishListener(getFinishListener(handler));

		try {
			add(handler);
		} catch (final Exception e) {
			model.setErrorMessage(LanguageKeys.errorMessageExecuteProgress);
			model.setErrorMessageDetails(e);
			handler.executeFinishListener();
			LOG.log(Level.INFO, model.getTitle(), e);
		}
	}

	public void add(final PodcastChannelModel channel) {
		final ChannelRefreshHandler handler = new ChannelRefreshHandler(channel);

		handler.addFinishListener(getFinishListener(handler));

		try {
			// Marked in progress before submission, which makes this entry sort ahead of others in
			// compareTo.
			handler.getProgressModel().setInProgress(true);
			add(handler);
		} catch (final Exception e) {
			handler.getProgressModel().setErrorMessage(LanguageKeys.errorMessageExecuteProgress);
			handler.getProgressModel().setErrorMessageDetails(e);
			handler.executeFinishListener();
			LOG.log(Level.INFO, handler.getProgressModel().getTitle(), e);
		}
	}

	public void addClearData() {
		final ClearChannelDataHandler handler = new ClearChannelDataHandler();
		try {
			// The clear runs at most once per calendar week. A null stored time lets it run, while
			// a last clean in week 14 and a current time in week 14 returns without queuing
			// anything.
			final Long time = settings.getLastCleanTime();
			if (time != null) {
				final Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(time);
				final int clearWeek = calendar.get(Calendar.WEEK_OF_YEAR);
				calendar.setTimeInMillis(platform.getSystemTime());
				final int currentWeek = calendar.get(Calendar.WEEK_OF_YEAR);

				LOG.info(String.format("Last Data Clear Week %d ; This Week is %d", clearWeek, currentWeek));
				if (clearWeek == currentWeek) {
					return;
				}
			}
			handler.addFinishListener(getFinishListener(handler));
			handler.getProgressModel().setImage(new ImageIconModel(DefaultImages.clear));
			handler.getProgressModel().setTitle("Clear Datas");
			add(handler);
		} catch (Exception e) {
			handler.getProgressModel().setErrorMessage(LanguageKeys.errorMessageExecuteProgress);
			handler.getProgressModel().setErrorMessageDetails(e);
			handler.executeFinishListener();
			LOG.log(Level.INFO, handler.getProgressModel().getTitle(), e);
		}
	}

	public boolean add(final PodcastEpisodeModel episode, final ProgressAction action) {
		AbstractProgressHandler<PodcastEpisodeModel> handler = null;
		boolean result = false;
		try {
			switch (action) {
			case convert:
				handler = new EpisodeConvertHandler(episode);
				handler.addFinishListener(getFinishListener(handler));
				result = add(handler);
				break;
			case copyToUsb:
				// The second argument is true only for channels whose feed type is Audiothek.
				handler = new EpisodeCopyHandler(episode, episode.getChannel().getFeedType() == PodcastChannelFeedType.Audiothek);
				handler.addFinishListener(getFinishListener(handler));
				result = add(handler);
				break;
			case download:
				// For downloads, prepareDownload runs on the calling thread right after
				// construction, before the listener is attached and the handler queued.
				handler = new EpisodeDownloadHandler(episode);
				((EpisodeDownloadHandler) handler).prepareDownload();
				handler.addFinishListener(getFinishListener(handler));
				result = add(handler);
				break;
			case clearMP3:
				handler = new EpisodeClearMP3Handler(episode);
				handler.addFinishListener(getFinishListener(handler));
				result = add(handler);
				break;
			case imageDownload:
				// Thrown inside the try, so it is caught below while handler is still null; no
				// listener runs and false is returned.
				throw new IllegalArgumentException("Cant work with action  imageDownload use addImageDownload Methode for download a image.");
			default:
				break;

			}
		} catch (final Exception e) {
			// Only a handler that was already constructed gets its finish listener run and the
			// error recorded; the result stays false.
			if (handler != null) {
				handler.executeFinishListener();
				final ProgressModel<PodcastEpisodeModel> model = handler.getProgressModel();
				if (model != null) {
					model.setErrorMessage(LanguageKeys.errorClearFile);
					model.setErrorMessageDetails(e);
				}
			}
		}
		// The episode's in-pool state mirrors whether the handler was accepted, so a duplicate or
		// a failed submission stores false.
		episode.getState().setInPool(result);
		return result;
	}

	private boolean add(final AbstractProgressHandler<? extends Model> progressHandler) {
		// Duplicates are decided by ProgressList.contains before scheduling. The method returns
		// true once the work is scheduled, not when it runs or finishes.
		if (progressList.contains(progressHandler)) {
			return false;
		}
		JavaFXUtil.optionalRunLater(() -> {
			// Image downloads still run in the executor but never appear in the visible progress
			// list.
			if (progressHandler.getActionType() != ProgressAction.imageDownload) {
				progressList.add(progressHandler);
			}
			executor.execute(progressHandler);
		});
		return true;
	}

}
