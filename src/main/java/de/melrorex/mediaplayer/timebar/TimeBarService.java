/*
 * Reads the media player's current time and the media duration in a background task, then on the
 * JavaFX thread moves the slider to that position as a percentage, writes the current time and
 * (once) the end time into the labels, and passes the play time in milliseconds to chapter
 * navigation and transcription when they are not null. While the slider's user data is true, the
 * task returns null and succeeded changes nothing. The @Inject converter is left to
 * Container.inject in the constructor, which runs before any result is shown.
 */
package de.melrorex.mediaplayer.timebar;

import de.melrorex.mediaplayer.audio.ChapterNavigation;
import de.melrorex.mediaplayer.transcription.EpisodeTranscription;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.time.DateTimeConverter;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;

/**
 * Service to update the timebar in the audioplayer.
 *
 */
public final class TimeBarService extends Service<TimeBarState> {

	private final Slider timeBar;
	private final MediaView mediaView;
	private final Label startTimeLabel;
	private final Label endTimeLabel;
	private final ChapterNavigation chapterNavigation;
	private final EpisodeTranscription episodeTranscription;

	@Inject
	private DateTimeConverter dateTimeConverter;

	public TimeBarService(Slider timeBar, MediaView mediaView, Label startTimeLabel, Label endTimeLabel,
			ChapterNavigation chapterNavigation, EpisodeTranscription episodeTranscription) {
		this.timeBar = timeBar;
		this.mediaView = mediaView;
		this.startTimeLabel = startTimeLabel;
		this.endTimeLabel = endTimeLabel;
		this.chapterNavigation = chapterNavigation;
		this.episodeTranscription = episodeTranscription;
		Container.inject(this);
	}

	@Override
	protected Task<TimeBarState> createTask() {
		return new Task<TimeBarState>() {

			@Override
			protected TimeBarState call() {
				TimeBarState result;

				// The user data is a Boolean flag on the slider; null means no flag was ever set
				// and counts as not seeking.
				if (timeBar.getUserData() != null && (Boolean) timeBar.getUserData()) {
					// Dont update anything if the user is setting the time
					// manually
					result = null;
				} else {
					MediaPlayer player = mediaView.getMediaPlayer();
					result = new TimeBarState(player.getCurrentTime().toMillis(),
							player.getMedia().getDuration().toMillis());
				}

				return result;
			}
		};
	}

	@Override
	protected void succeeded() {
		TimeBarState value = getValue();
		if (value == null) {
			return;
		}
		// The slider runs from 0 to 100; e.g. currentTime 30000 ms of endTime 120000 ms gives
		// 30000 / 120000 * 100 = 25.
		timeBar.setValue((value.currentTime() / value.endTime()) * 100);

		startTimeLabel
				.setText(dateTimeConverter.convert(value.currentTime(), DateTimeConverter.Time.Milliseconds));
		// only show the end time once
		if (endTimeLabel.getText().length() == 0) {
			// The end label starts empty, so the first result that reaches here fills in the
			// duration.
			endTimeLabel.setText(dateTimeConverter.convert(value.endTime(), DateTimeConverter.Time.Milliseconds));
		}
		if (chapterNavigation != null) {
			// The cast drops fractional milliseconds, e.g. 1234.9 becomes 1234.
			chapterNavigation.setCurrentPlayTime((long) (value.currentTime()));
		}
		if (episodeTranscription != null) {
			episodeTranscription.setCurrentPlayTime((long) (value.currentTime()));
		}
		// Calling super keeps the Service's own succeeded handling after the labels and slider are
		// updated.
		super.succeeded();
	}
}
