/*
 * Copies one episode to a USB stick as a progress task. The constructor titles the progress row
 * and resolves the target stick once. It also registers a finish listener that shows any stored
 * error, clears the episode's in-pool flag, refreshes the toolbar for its channel and ends the
 * stick's copy mode. prepareProgress builds the FileCopyToUsbPath task; when the stick is known
 * and the file is not there yet, it first adds to the stick's duration total and file count.
 * Cancelling only sets a flag that isCancelled reports.
 */
package de.melrorex.podcast.progress;

import de.melrorex.dialog.ErrorDialog;
import de.melrorex.file.FileCopyToUsbPath;
import de.melrorex.images.model.ImageIconModel;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.singleton.Inject;
import de.melrorex.time.DateTimeConverter;
import de.melrorex.toolbar.ApplicationToolbarModel;
import de.melrorex.toolbar.usbstick.USBComponentModel;

import java.time.LocalTime;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

public final class EpisodeCopyHandler extends AbstractProgressHandler<PodcastEpisodeModel> {

	private static final Logger LOG = Logger.getLogger(EpisodeCopyHandler.class.getName());
	
	@Inject(safety = false)
	private ReentrantLock uiLocker;
	@Inject
	private ApplicationToolbarModel applicationToolbarModel;
	@Inject
	private DateTimeConverter dateTimeConverter;
	@Inject
	private ApplicationSettings settings;

	private USBComponentModel usbComponentModel;

	private boolean createAlias = false;
	private boolean cancel = false;

	EpisodeCopyHandler(PodcastEpisodeModel episode, boolean createAlias) {
		super(new ProgressModel<>(episode), ProgressAction.copyToUsb);
		
		// update UI with data from Model 
		this.getProgressModel().setTitle(episode.getTitle());
		this.getProgressModel().setImage(new ImageIconModel(episode.getImage().getLocation(), episode.getImage().getDeviceType(), DefaultIcons.copyToStick));

		// A null stick model makes prepareProgress skip the stick statistics and makes the finish
		// listener skip resetting copy mode.
		this.usbComponentModel = findUSBComponent();
		
		this.addFinishListener(listener -> {
			LanguageKeys errorMessage = this.model.getErrorMessage();
			Exception detail = this.model.getErrorMessageDetails();
			if (errorMessage != null) {
				new ErrorDialog().show(errorMessage, detail, this.model.getTitle());
			}
			// Runs whether or not an error was shown, so a failed copy also leaves the pool.
			this.model.getModel().getState().setInPool(false);
			this.applicationToolbarModel.refresh(this.model.getModel().getChannel());
			if (this.usbComponentModel != null) {
				this.usbComponentModel.setCopyMode(false);
			}
		});

		this.createAlias = createAlias;
	}

	/**
	 * Finds the USB stick of the channel, or the default one from the settings.
	 */
	private USBComponentModel findUSBComponent() {
		String usbPath = this.model.getModel().getChannel().getUsbPath();

		// A channel without its own stick path, null or empty, falls back to the default path from
		// the settings.
		if (usbPath == null || usbPath.isEmpty()) {
			usbPath = settings.getUsbStickPathProperty().get();
		}

		return this.applicationToolbarModel.getUsbList().find(usbPath);
	}

	public boolean createAlias() {
		return this.createAlias;
	}

	@Override
	void handleCancel() {
		this.cancel = true;
	}

	@Override
	public boolean isCancelled() {
		return this.cancel;
	}

	@Override
	public ApplicationTask prepareProgress() throws Exception {
		FileCopyToUsbPath handler = new FileCopyToUsbPath(this);

		// Statistics are updated only for a new file on a known stick, so copying an episode that
		// already exists there does not count it twice.
		if( usbComponentModel != null && ! handler.targetFileExists() ) {
			try {
				usbComponentModel.setCopyMode(true);
				
				LocalTime duration = dateTimeConverter.convertDurationTime(this.model.getModel().getDuration());
				String[] completeDuration = usbComponentModel.getCompleteDuration().get().split(":");
				
				// Adds the two durations in seconds, e.g. 23:50:30 + 01:20:45 = 25:11:15; the
				// stick's total keeps hours past 24.
				long seconds = Long.parseLong(completeDuration[0]) * 3600 + Long.parseLong(completeDuration[1]) * 60
						+ Long.parseLong(completeDuration[2]) + duration.toSecondOfDay();
				
				usbComponentModel.getCompleteDuration().set(dateTimeConverter.formatDuration(seconds));

				String fileSize = usbComponentModel.fileSizeProperty().get();
				
				// The count is stored as text, e.g. "12" becomes "13"; a null count is left
				// untouched.
				if( fileSize != null ) {
					int size = Integer.valueOf(fileSize) + 1;
					usbComponentModel.fileSizeProperty().set(String.valueOf(size));
				}
				
			} catch (Exception e) {
				// Any failure in the statistics, such as a total not in H:M:S form or a
				// non-numeric count, is only logged at finest level, and the copy task is still
				// returned.
				LOG.finest("No Problem... EpisodeCopyHandler.prepareProgress() has a Exception " + e.getLocalizedMessage());
			}
		}
		return handler;
	}
}
