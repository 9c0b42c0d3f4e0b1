/*
 * Plays an episode's local video file in a JavaFX MediaView under an overlaid navigation bar with
 * time bar, play/pause, stop, volume and speed controls. setPodcastEpisode must come before play,
 * because it resolves the file and the saved start position. The first play builds the view and
 * its handlers in init. Later plays dispose the previous MediaPlayer but keep the view, and
 * restart rebinds the buttons, end-of-media handling and key handler to the new player. An
 * animation timer fades the bar out when the mouse has not moved for a while and the pointer is
 * not on the bar.
 */
package de.melrorex.mediaplayer;

import de.melrorex.errorhandling.ErrorContainer;
import de.melrorex.mediaplayer.timebar.TimeBar;
import de.melrorex.platform.OSPlatform;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.icons.IconFactory;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.resource.language.LanguageResource;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.ui.elements.UIButton;
import de.melrorex.views.ApplicationViewNames;
import de.melrorex.views.ApplicationViewsModel;

import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.AnimationTimer;
import javafx.animation.FadeTransition;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.stage.Stage;
import javafx.util.Duration;

public final class VideoMediaPlayer {

    private static final Logger LOG = Logger.getLogger(VideoMediaPlayer.class.getName());

    @Inject(safety = false)
    private Stage primaryStage;

    @Inject
    private OSPlatform platform;

    @Inject
    private ApplicationViewsModel viewModel;

    @Inject
    private ErrorContainer errorContainer;

    @Inject
    private IconFactory iconFactory;

    @Inject
    private LanguageResource languageResource;

    /**
     * Time of the last showing of the bar or start of a fade, in platform.getSystemTime() units;
     * the fade-out timer measures from it.
     */
    private long navigationTime = 0;
    private final Group root = new Group();
    private Path mediaFile;

    private PodcastEpisodeModel podcastEpisodeModel;
    /**
     * Saved playback position in milliseconds, used as the new player's start time.
     */
    private double startDuration;

    private FadeTransition transitionFadeOut;
    private FadeTransition transitionFadeIn;
    private AnimationTimer navigationFadeOutTimer;

    /**
     * Overlay bar. Its user data is a Boolean that is true while the pointer is on it.
     */
    private final VBox navigationWrapper = new VBox();

    private VolumeSlider volumeSlider;
    private TimeBar timeBar;

    private MediaView mediaView;

    private final UIButton playButton = new UIButton(LanguageKeys.pause, DefaultIcons.PausePlay);
    private final UIButton stopButton = new UIButton(LanguageKeys.stop, DefaultIcons.StopPlay);

    /**
     * Created once in init and then pointed at each new player by restart.
     */
    private MediaPlayerKeyHandler keyHandler;

    VideoMediaPlayer() {
        Container.inject(this);
    }

    public void setPodcastEpisode(PodcastEpisodeModel model) throws Exception {
        podcastEpisodeModel = model;
        mediaFile = podcastEpisodeModel.getChannel().getPodcastFilenameConverter().convertEpisode(podcastEpisodeModel);
        startDuration = podcastEpisodeModel.getPlayerDuration();
    }

    Group getRoot() {
        return root;
    }

    boolean play() {
        try {
            // The screen saver stays off during playback; stopPlayer resets its state.
            platform.disableScreenSaver();

            Media media = new Media(mediaFile.toUri().toString());
            MediaPlayer player = new MediaPlayer(media);

            // Playback begins at the saved position, e.g. 90000.0 resumes at 1:30.
            player.setStartTime(new Duration(startDuration));

            // The first call builds the UI. init needs root to already sit in a scene with a
            // parent, because it styles the parent and listens to the scene width.
            if(mediaView == null) {
                init(player);
            } else {
                if(mediaView.getMediaPlayer().getStatus().equals(MediaPlayer.Status.READY)) {
                    stopPlayer();
                }

                // The new player takes over the play button's and the centering handlers. The
                // previous one is released, with the listeners restart added for it.
                player.setOnPaused(mediaView.getMediaPlayer().getOnPaused());
                player.setOnPlaying(mediaView.getMediaPlayer().getOnPlaying());
                player.setOnReady(mediaView.getMediaPlayer().getOnReady());
                timeBar.stop(keyHandler);
                volumeSlider.stop();
                // The old player is disposed only after its handlers were copied and the time bar
                // and volume slider were detached from it.
                mediaView.getMediaPlayer().dispose();
                mediaView.setMediaPlayer(player);
            }

            // Runs after the view holds the new player, because restart reads
            // mediaView.getMediaPlayer().
            restart();
            player.play();
            // Restarts the fade clock, so the bar stays visible for the full delay after playback
            // starts.
            navigationTime = platform.getSystemTime();

            return true;
        } catch(Exception e) {
            // Failures are registered with the error container, its returned message is logged,
            // and false is returned.
            LOG.log(Level.INFO, errorContainer.add(LanguageKeys.errorMessageDownloadFile, "URL Play " + podcastEpisodeModel.getTitle()), e);
        }

        return false;
    }

    private void init(MediaPlayer player) throws Exception {
        playButton.setMinWidth(100);

        mediaView = new MediaView(player);
        volumeSlider = new VolumeSlider(mediaView);
        timeBar = new TimeBar(mediaView);

        // Starts as false so the fade timer's Boolean unboxing never meets null.
        navigationWrapper.setUserData(false);
        navigationWrapper.setStyle("-fx-background-color: rgba(0, 0, 0, .7)");

        HBox navigation = new HBox();
        navigation.setSpacing(30);
        navigation.setAlignment(Pos.TOP_CENTER);

        // Paints the container around root black.
        root.getParent().setStyle("-fx-background-color: rgba(0, 0, 0, 1)");

        navigation.getChildren().addAll(playButton, stopButton, volumeSlider.create(), new PlaySpeedSelection(mediaView).create());
        navigationWrapper.getChildren().addAll(timeBar.create(), navigation);

        Group videoContentView = new Group(mediaView);

        root.getChildren().addAll(videoContentView, navigationWrapper);

        navigationWrapper.layoutXProperty().set(10);
        // The video scales with the scene. selectDouble follows sceneProperty, so these bindings
        // read 0 until a scene exists and then track its size.
        DoubleProperty mvw = mediaView.fitWidthProperty();
        DoubleProperty mvh = mediaView.fitHeightProperty();
        mvw.bind(Bindings.selectDouble(mediaView.sceneProperty(), "width"));
        mvh.bind(Bindings.selectDouble(mediaView.sceneProperty(), "height"));

        // Keeps the bar 80 px above the scene's bottom edge, 10 px from the left.
        navigationWrapper.layoutYProperty().bind(Bindings.selectDouble(mediaView.sceneProperty(), "height").subtract(80));

        root.getScene().widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // The bar keeps a 10 px margin on each side. The video is centered, e.g. a 1280
                // scene and a 1000 video give layoutX 140.
                navigationWrapper.setPrefWidth(newValue.doubleValue() - 20);
                double sceneWidth = newValue.doubleValue();
                videoContentView.setLayoutX((sceneWidth - videoContentView.prefWidth(-1)) / 2);
            }
        });

        root.setOnMouseMoved(event -> {
            // The fade-out sets the bar unmanaged, so this detects a hidden bar. The next mouse
            // move fades it back in over 0.5 s and restarts the clock.
            if(!navigationWrapper.isManaged()) {
                root.setCursor(Cursor.DEFAULT);
                navigationWrapper.setManaged(true);
                navigationWrapper.setVisible(true);

                navigationTime = platform.getSystemTime();

                transitionFadeIn = new FadeTransition(Duration.millis(500), navigationWrapper);
                transitionFadeIn.setFromValue(0.0);
                transitionFadeIn.setToValue(1.0);
                transitionFadeIn.play();
            }
        });

        // A primary double click toggles full screen. Entering full screen marks root's user data
        // true, which stopPlayer checks.
        root.setOnMouseClicked(event -> {
            if(event.getButton().equals(MouseButton.PRIMARY)) {
                if(event.getClickCount() == 2) {
                    if(primaryStage.isFullScreen()) {
                        primaryStage.setFullScreen(false);
                    } else {
                        primaryStage.setFullScreen(true);
                        root.setUserData(true);
                    }
                }
            }
        });

        // The user data of the navigation marks whether the mouse is over it
        navigationWrapper.setOnMouseEntered(event -> {
            navigationWrapper.setUserData(true);
        });

        navigationWrapper.setOnMouseExited(event -> {
            navigationWrapper.setUserData(false);
        });

        // Runs on every frame while started. Once more than 10_000 units have passed since
        // navigationTime and the pointer is not on the bar, the bar fades out over one second.
        // navigationTime is reset when the fade starts, so a hidden bar does not start another
        // fade until that delay has passed again.
        navigationFadeOutTimer = new AnimationTimer() {
            @Override
            public void handle(long timestamp) {
                if(platform.getSystemTime() - navigationTime > 10_000L) {
                    Boolean mouseState = (Boolean)navigationWrapper.getUserData();

                    if(!mouseState) {
                        navigationTime = platform.getSystemTime();

                        transitionFadeOut = new FadeTransition(Duration.millis(1000), navigationWrapper);
                        transitionFadeOut.setFromValue(1.0);
                        transitionFadeOut.setToValue(0.0);
                        transitionFadeOut.setOnFinished(new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(ActionEvent event) {
                                // Unmanaging the bar lets the next mouse move show it again. The
                                // cursor is hidden only in full screen, and the video is centered
                                // again.
                                navigationWrapper.setManaged(false);

                                if(primaryStage.isFullScreen()) {
                                    root.setCursor(Cursor.NONE);
                                }

                                videoContentView.setLayoutX((root.getScene().getWidth() - videoContentView.prefWidth(-1)) / 2);
                            }
                        });

                        transitionFadeOut.play();
                    }
                }
            }
        };

        // play copies these paused, playing and ready handlers to each later player, so they are
        // set only once here.
        mediaView.getMediaPlayer().setOnPaused(new Runnable() {
            @Override
            public void run() {
                playButton.setText(languageResource.messageForKey(LanguageKeys.play));
                playButton.setGraphic(iconFactory.create(DefaultIcons.StartPlay));
            }
        });

        mediaView.getMediaPlayer().setOnPlaying(new Runnable() {
            @Override
            public void run() {
                playButton.setText(languageResource.messageForKey(LanguageKeys.pause));
                playButton.setGraphic(iconFactory.create(DefaultIcons.PausePlay));
            }
        });

        // Escape ends up in stopPlayer, just like the stop button.
        keyHandler = new MediaPlayerKeyHandler(mediaView.getMediaPlayer(), volumeSlider, () -> stopPlayer());

        mediaView.getMediaPlayer().setOnReady(new Runnable() {
            @Override
            public void run() {
                // Centers the video when the player becomes ready, once its size is known.
                videoContentView.setLayoutX((root.getScene().getWidth() - videoContentView.prefWidth(-1)) / 2);
            }
        });
    }

    private void restart() {
        // stopPlayer puts back the fixed window title.
        primaryStage.setTitle(podcastEpisodeModel.getTitle());
        // Clears the full-screen marker for the new episode.
        root.setUserData(false);
        keyHandler.setPlayer(mediaView.getMediaPlayer());

        navigationFadeOutTimer.start();

        // These handlers read the view's current player, so the button controls the new player
        // after a switch.
        playButton.setOnAction((ActionEvent event) -> {
            MediaPlayer player = mediaView.getMediaPlayer();
            if(player.getStatus().equals(MediaPlayer.Status.PLAYING)) {
                player.pause();
            } else {
                player.play();
            }
        });

        stopButton.setOnAction((ActionEvent event) -> {
            stopPlayer();
        });

        // play does not copy this handler, so it is set for each new player here. At the end the
        // bar appears almost at once (1 ms fade), the fade timer stops and full screen is left.
        // The saved position is cleared to 0 so the next play starts from the beginning.
        mediaView.getMediaPlayer().setOnEndOfMedia(() -> {
            navigationFadeOutTimer.stop();
            navigationWrapper.setManaged(true);
            navigationWrapper.setVisible(true);

            transitionFadeIn = new FadeTransition(Duration.millis(1), navigationWrapper);
            transitionFadeIn.setFromValue(0.0);
            transitionFadeIn.setToValue(1.0);
            transitionFadeIn.play();

            root.setCursor(Cursor.DEFAULT);

            if(primaryStage.isFullScreen()) {
                primaryStage.setFullScreen(false);
            }

            podcastEpisodeModel.setPlayerDuration(0D);
        });

        volumeSlider.reset();

        // The time bar gets the current key handler and the same stop action as the stop button.
        timeBar.restart(keyHandler, () -> stopPlayer(), null, null);
    }

    private void stopPlayer() {
        // Without a double-click full-screen marker the cursor is reset; with one, only the marker
        // is cleared.
        if(!(boolean)root.getUserData()) {
            root.setCursor(Cursor.DEFAULT);
        } else {
            root.setUserData(false);
        }

        // Keys are ignored from here until restart sets a player again.
        keyHandler.removePlayer();
        platform.resetScreenSaverState();
        primaryStage.setTitle("Melrorex");
        // Only a playing or paused player is saved, stopped and torn down. In other states only
        // the cursor, key handler, screen saver and title are reset.
        if(mediaView.getMediaPlayer().getStatus() == MediaPlayer.Status.PLAYING || mediaView.getMediaPlayer().getStatus() == MediaPlayer.Status.PAUSED) {
            
            // Remember the position unless the episode was played to its end
            if(mediaView.getMediaPlayer().getCurrentTime().toMillis() != mediaView.getMediaPlayer().getTotalDuration().toMillis()) {
                podcastEpisodeModel.setPlayerDuration(mediaView.getMediaPlayer().getCurrentTime().toMillis());
            }
            
            
            mediaView.getMediaPlayer().stop();

            if(transitionFadeIn != null) {
                transitionFadeIn.stop();
            }

            if(transitionFadeOut != null) {
                transitionFadeOut.stop();
            }

            navigationFadeOutTimer.stop();

            if(primaryStage.isFullScreen()) {
                primaryStage.setFullScreen(false);
            }

            // Leaves the player: returns to the podcasts view and disables the media player view.
            viewModel.setView(ApplicationViewNames.Podcasts);
            viewModel.clearPlayer();
            viewModel.disableView(ApplicationViewNames.Mediaplayer, true);

            mediaView.getMediaPlayer().dispose();

            timeBar.stop(keyHandler);
            volumeSlider.stop();
        }
    }

    /**
     * Used when switching episodes: stops a playing or paused player and keeps its position,
     * without leaving the view.
     */
    void stop() {
        // There is nothing to stop before the first play has built the view.
        if(mediaView == null) {
            return;
        }

        MediaPlayer player = mediaView.getMediaPlayer();
        if(player.getStatus() == MediaPlayer.Status.PLAYING || player.getStatus() == MediaPlayer.Status.PAUSED) {
            // Unlike stopPlayer, this saves the position even at the very end of the media.
            podcastEpisodeModel.setPlayerDuration(player.getCurrentTime().toMillis());
            mediaView.getMediaPlayer().stop();
        }
    }

    public boolean isPlaying(PodcastEpisodeModel item) {
        // Compares only the loaded episode, so it stays true after stop or stopPlayer until
        // another episode is set.
        return podcastEpisodeModel != null && podcastEpisodeModel.equals(item);
    }
}
