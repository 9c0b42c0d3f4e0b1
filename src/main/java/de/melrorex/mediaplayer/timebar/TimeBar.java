package de.melrorex.mediaplayer.timebar;

import de.melrorex.mediaplayer.MediaPlayerKeyHandler;
import de.melrorex.mediaplayer.audio.ChapterNavigation;
import de.melrorex.mediaplayer.transcription.EpisodeTranscription;
import de.melrorex.singleton.Container;
import de.melrorex.ui.concurrent.JavaFXUtil;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * HBox with labels for start time, end time and a slider which represents the
 * current playtime as percentage of the whole length.
 *
 */
public final class TimeBar {

	private final MediaView mediaView;
	private final Label startTimeLabel = new Label();
	private final Label endTimeLabel = new Label();
	private Slider timeBar;
	private InvalidationListener timeBarValueListener;
	private Thread endOfMedia;

	public TimeBar(MediaView mediaView) {
		this.mediaView = mediaView;
	}

	public HBox create() {
		HBox box = new HBox();
		box.setAlignment(Pos.TOP_CENTER);

		timeBar = new Slider();
		startTimeLabel.setTextFill(Color.WHITE);
		endTimeLabel.setTextFill(Color.WHITE);

		Stage stage = Container.get(Stage.class);
		// The slider width follows the scene width minus 200 px left for the two labels.
		// selectDouble also copes with the stage having no scene yet.
		timeBar.prefWidthProperty().bind(Bindings.selectDouble(stage.sceneProperty(), "width").subtract(200));
		box.getChildren().addAll(startTimeLabel, timeBar, endTimeLabel);
		return box;
	}

	public void restart(MediaPlayerKeyHandler keyHandler, Runnable runnable, ChapterNavigation chapterNavigation,
			EpisodeTranscription episodeTranscription) {
		// TimeBarService only fills the end label while it is empty. Clearing it lets the new
		// media set its own end time and keeps the watcher thread below from finishing at once.
		endTimeLabel.setText("");

		timeBar.addEventHandler(KeyEvent.KEY_PRESSED, keyHandler);

		timeBarValueListener = new InvalidationListener() {
			@Override
			public void invalidated(Observable ov) {
				// TimeBarService's setValue also fires this listener. The pressed check makes only
				// a user drag seek, so programmatic updates never loop back into a seek.
				if (timeBar.isPressed()) {
					// True tells TimeBarService to skip its update while the seek runs.
					timeBar.setUserData(true);
					MediaPlayer player = mediaView.getMediaPlayer();
					player.setStartTime(new Duration(0));
					// The slider value is a percentage. For example, 25 on a 40-minute media seeks
					// to 10 minutes.
					player.seek(player.getMedia().getDuration().multiply(timeBar.getValue() / 100.0));
					timeBar.setUserData(false);
				}
			}
		};
		timeBar.valueProperty().addListener(timeBarValueListener);

		TimeBarService service = new TimeBarService(timeBar, mediaView, startTimeLabel, endTimeLabel, chapterNavigation,
				episodeTranscription);
		mediaView.getMediaPlayer().currentTimeProperty().addListener(new InvalidationListener() {
			@Override
			public void invalidated(Observable ov) {
				service.restart();
			}
		});

		// Watches for the end of playback by comparing label texts, not player events. When they
		// match, it runs the runnable on the JavaFX thread. The watcher of the previous media ends.
		if (endOfMedia != null) {
			endOfMedia.interrupt();
		}
		endOfMedia = new Thread(new Runnable() {
			@Override
			public void run() {
				String currentTime = startTimeLabel.getText();
				String endTime = endTimeLabel.getText();

				// This keeps polling every 5 s until an end time is shown and the current time
				// text equals it. An interrupt ends it without running the runnable.
				while (endTime.length() == 0 || !currentTime.equals(endTime)) {
					try {
						Thread.sleep(5000);
						currentTime = startTimeLabel.getText();
						endTime = endTimeLabel.getText();
					} catch (InterruptedException e) {
						return;
					}
				}
				JavaFXUtil.runLater(runnable);
			}
		});
		endOfMedia.start();
	}

	/**
	 * This removes the key handler and the slider value listener added by restart, and ends the
	 * end-of-media watcher.
	 */
	public void stop(MediaPlayerKeyHandler keyHandler) {
		endOfMedia.interrupt();
		timeBar.removeEventHandler(KeyEvent.KEY_PRESSED, keyHandler);
		timeBar.valueProperty().removeListener(timeBarValueListener);
	}
}
