/*
 * Plays the audio file of one podcast episode through a JavaFX MediaPlayer and builds the player
 * interface around it. setPodcastEpisode must come before play, because play reads the resolved
 * file, the saved start position and the episode model. The first play builds the interface once
 * through init, and a null mediaView marks that this has not happened yet. Later plays put a new
 * MediaPlayer into the same MediaView and carry over the pause and playing handlers. Both paths
 * then run restart, which binds the episode-specific parts to the current player. stopPlayer saves
 * the position, disposes the player and leaves the view, while stop only halts playback.
 */
package de.melrorex.mediaplayer.audio;

import de.melrorex.errorhandling.ErrorContainer;
import de.melrorex.mediaplayer.MediaPlayerKeyHandler;
import de.melrorex.mediaplayer.PlaySpeedSelection;
import de.melrorex.mediaplayer.VolumeSlider;
import de.melrorex.mediaplayer.timebar.TimeBar;
import de.melrorex.mediaplayer.transcription.EpisodeTranscription;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.icons.IconFactory;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.resource.language.LanguageResource;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.ui.elements.UIButton;
import de.melrorex.ui.elements.UIToggleButton;
import de.melrorex.views.ApplicationViewNames;
import de.melrorex.views.ApplicationViewsModel;

import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Audio Mediaplayer for playing media files
 *
 */
public final class AudioMediaPlayer {

    private static final Logger LOG = Logger.getLogger(AudioMediaPlayer.class.getName());

    /**
     * The stage title shows the episode title during playback and is reset in stopPlayer. The
     * end-of-media handler also takes this stage out of full screen.
     */
    @Inject(safety = false)
    private Stage primaryStage;
    @Inject
    private ErrorContainer errorContainer;
    @Inject
    private IconFactory iconFactory;
    @Inject
    private ApplicationViewsModel viewModel;
    @Inject
    private LanguageResource languageResource;

    private final BorderPane root = new BorderPane();
    private AudioMediaPlayerContentPane contentPane;
    private ChapterNavigation chapters;
    private Path mediaFile;

    private PodcastEpisodeModel podcastEpisodeModel;
    /**
     * Saved playback position in milliseconds. play passes it as the start time of each new
     * MediaPlayer.
     */
    private double startDuration;

    /**
     * These three are created once in init and reused for every later episode, and only the player
     * inside mediaView is replaced.
     */
    private VolumeSlider volumeSlider;
    private TimeBar timeBar;
    private MediaView mediaView;

    /**
     * Both buttons live as long as this object. The onPaused and onPlaying handlers switch the
     * play button's text and icon, and restart reassigns both buttons' actions for each episode.
     */
    private final UIButton playButton = new UIButton(LanguageKeys.pause, DefaultIcons.PausePlay);
    private final UIButton stopButton = new UIButton(LanguageKeys.stop, DefaultIcons.StopPlay);
    /**
     * The key handler is created once in init. restart binds it to each new player with setPlayer,
     * and stopPlayer detaches it with removePlayer.
     */
    private MediaPlayerKeyHandler keyHandler;
    private UIToggleButton subtitlesButton;
    private UIToggleButton chapterButton;

    /**
     * Create the audio mediaplayer
     */
    public AudioMediaPlayer() {
        Container.inject(this);
    }

    /**
     * Set the podcast episode model to play
     *
     * @param model the {@link PodcastEpisodeModel} object with information about
     * the episode
     * @throws Exception when an error occurs
     */
    public void setPodcastEpisode(PodcastEpisodeModel model) throws Exception {
        podcastEpisodeModel = model;
        // The channel's filename converter resolves the local file for the episode, and any
        // exception it throws reaches the caller.
        mediaFile = podcastEpisodeModel.getChannel().getPodcastFilenameConverter().convertEpisode(podcastEpisodeModel);
        // The player duration is the resume position. For example, 90000.0 makes play start at
        // 1:30.
        startDuration = podcastEpisodeModel.getPlayerDuration();
    }

    /**
     * Get the root ui element
     *
     * @return the root {@link BorderPane}
     */
    public BorderPane getRoot() {
        return root;
    }

    /**
     * Play media of the currently set podcast
     *
     * @return {@code true} when the media can start to play or {@code false}
     * when media could not load
     */
    public boolean play() {
        // Any failure in loading or starting, for example an unreadable media file, is logged and
        // registered in errorContainer, and play then returns false instead of throwing.
        try {
            final Media media = new Media(mediaFile.toUri().toString());
            final MediaPlayer player = new MediaPlayer(media);
            player.setStartTime(new Duration(startDuration));

            if (mediaView == null) {
                init(player);
            } else {
                // A READY player is passed to stopPlayer. stopPlayer returns early unless the
                // status is PLAYING or PAUSED, so here it only detaches the key handler and resets
                // the title.
                if (mediaView.getMediaPlayer().getStatus().equals(MediaPlayer.Status.READY)) {
                    stopPlayer();
                }
                // The new player takes over the play button's handlers. The previous one is
                // released, with the listeners restart added for it.
                player.setOnPaused(mediaView.getMediaPlayer().getOnPaused());
                player.setOnPlaying(mediaView.getMediaPlayer().getOnPlaying());
                // Listeners that restart added for the old player are removed before it is
                // disposed. Otherwise the next restart would stack a second volume listener on the
                // same slider.
                timeBar.stop(keyHandler);
                volumeSlider.stop();
                mediaView.getMediaPlayer().dispose();
                mediaView.setMediaPlayer(player);
            }
            // restart reads mediaView.getMediaPlayer(), so it must run after the new player is
            // attached in either branch.
            restart();
            player.play();
            return true;
        } catch (Exception e) {
            LOG.log(Level.INFO, errorContainer.add(LanguageKeys.errorMessageDownloadFile, "URL Play "
                    + podcastEpisodeModel.getTitle()), e);
            return false;
        }
    }

    /**
     * Init mediaplayer ui elements
     *
     * @param player the {@link MediaPlayer} object
     * @throws Exception when an error occurs
     */
    private void init(MediaPlayer player) throws Exception {
        // Precondition: root must already sit in a scene graph, because root.getParent() and
        // root.getScene() are dereferenced below.
        playButton.setMinWidth(100);
        mediaView = new MediaView(player);
        volumeSlider = new VolumeSlider(mediaView);
        timeBar = new TimeBar(mediaView);

        final VBox navigationWrapper = new VBox();
        navigationWrapper.setUserData(false);
        navigationWrapper.setStyle("-fx-background-color: rgba(0, 0, 0, .7)");
        final HBox navigation = new HBox();
        navigation.setSpacing(30);
        navigation.setAlignment(Pos.TOP_CENTER);

        root.getParent().setStyle("-fx-background-color: rgba(0, 0, 0, 1)");

        subtitlesButton = new UIToggleButton(LanguageKeys.subtitles, DefaultIcons.subtitles);
        subtitlesButton.setSelected(false);
        // The content pane listens to the subtitles toggle and shows or hides the transcription
        // block to match it.
        contentPane = new AudioMediaPlayerContentPane(subtitlesButton.selectedProperty());
        final UIToggleButton shownotesButton = new UIToggleButton(LanguageKeys.shownotes, DefaultIcons.shownotes);
        // When the shownotes toggle is selected, the episode shownotes are shown. When it is
        // deselected, the pane goes back to the current chapter image. Errors here are only
        // logged.
        shownotesButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    if (shownotesButton.isSelected()) {
                        contentPane.setShownotes(podcastEpisodeModel.getShownotes());
                    } else {
                        contentPane.showCurrentChapterImage();
                    }
                } catch (Exception e) {
                    LOG.log(Level.INFO, e.getMessage(), e);
                }

            }
        });
        chapters = new ChapterNavigation(contentPane);
        root.setRight(chapters.getComponent());
        // The chapter toggle starts selected, but restart sets its selection and visibility again
        // for each episode according to hasChapters.
        chapterButton = new UIToggleButton(LanguageKeys.chapterList, DefaultIcons.chapterList);
        chapterButton.setSelected(true);
        chapterButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                chapters.setVisible(chapterButton.isSelected());
            }
        });
        navigation.getChildren().addAll(
                playButton,
                stopButton,
                volumeSlider.create(),
                new PlaySpeedSelection(mediaView).create(),
                shownotesButton,
                chapterButton,
                subtitlesButton
        );
        root.setCenter(contentPane.getComponent());
        navigationWrapper.getChildren().addAll(timeBar.create(), navigation);
        navigationWrapper.layoutXProperty().set(10);
        root.setBottom(navigationWrapper);

        final DoubleProperty mvw = mediaView.fitWidthProperty();
        final DoubleProperty mvh = mediaView.fitHeightProperty();
        // selectDouble follows the scene property, so the media view's fit size tracks the width
        // and height of whichever scene it is in.
        mvw.bind(Bindings.selectDouble(mediaView.sceneProperty(), "width"));
        mvh.bind(Bindings.selectDouble(mediaView.sceneProperty(), "height"));

        // The navigation bar sits at layoutX 10 and is 20 px narrower than the scene, leaving 10
        // px on each side. For example, a scene 1000 px wide gives a preferred width of 980. The
        // listener is attached only to the scene present at init.
        root.getScene().widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                navigationWrapper.setPrefWidth(newValue.doubleValue() - 20);
            }

        });

        // These handlers are set only on the first player. play copies them onto every later
        // player with getOnPaused and getOnPlaying.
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

        // The key handler gets stopPlayer as its stop callback, so a stop triggered by a key
        // follows the same path as the stop button.
        keyHandler = new MediaPlayerKeyHandler(mediaView.getMediaPlayer(), volumeSlider, () -> stopPlayer());

    }

    /**
     * Restart mediaplayer with new audio
     */
    private void restart() {
        // A new transcription object is made per episode, bound to the content pane's view, and
        // handed to the time bar below.
        EpisodeTranscription episodeTranscription = new EpisodeTranscription(contentPane.getComponent());
        episodeTranscription.setEpisode(podcastEpisodeModel);

        subtitlesButton.setVisible(podcastEpisodeModel.hasTranscriptions());
        chapterButton.setSelected(podcastEpisodeModel.hasChapters());
        chapterButton.setVisible(podcastEpisodeModel.hasChapters());

        primaryStage.setTitle(podcastEpisodeModel.getTitle());
        root.setUserData(false);
        // The chapter list is rebuilt for the new episode and player before the content pane shows
        // the first chapter.
        chapters.setPodcastEpisode(podcastEpisodeModel, mediaView.getMediaPlayer());
        if (podcastEpisodeModel.hasChapters()) {
            contentPane.setChapter(this.podcastEpisodeModel.getChapters()[0], this.podcastEpisodeModel);
            chapters.setVisible(true);
        } else {
            // A null chapter makes the content pane fall back to the episode image, or to the
            // channel image if the episode has none.
            contentPane.setChapter(null, this.podcastEpisodeModel);
        }
        keyHandler.setPlayer(mediaView.getMediaPlayer());
        // The play button pauses a PLAYING player and calls play for any other status. It reads
        // the player at click time, so it always acts on the current one.
        playButton.setOnAction((ActionEvent event) -> {
            final MediaPlayer player = mediaView.getMediaPlayer();
            if (player.getStatus().equals(MediaPlayer.Status.PLAYING)) {
                player.pause();
            } else {
                player.play();
            }
        });
        stopButton.setOnAction((ActionEvent event) -> {
            stopPlayer();
        });
        // At the end of the media the saved position is set to 0.0, so the next play of this
        // episode starts from the beginning.
        mediaView.getMediaPlayer().setOnEndOfMedia(() -> {
            root.setCursor(Cursor.DEFAULT);

            if (primaryStage.isFullScreen()) {
                primaryStage.setFullScreen(false);
            }
            podcastEpisodeModel.setPlayerDuration(0.0);
        });
        // reset adds a new volume listener. The volumeSlider.stop calls in play and stopPlayer
        // remove it again, and each reset must be paired with such a stop.
        volumeSlider.reset();
        timeBar.restart(keyHandler, () -> stopPlayer(), chapters, episodeTranscription);
    }

    /**
     * Stop Mediaplayer
     */
    private void stopPlayer() {
        // The key handler is detached and the title reset even when the player is neither playing
        // nor paused and the method returns early.
        keyHandler.removePlayer();
        primaryStage.setTitle("Melrorex");
        if (mediaView.getMediaPlayer().getStatus() != MediaPlayer.Status.PLAYING
                && mediaView.getMediaPlayer().getStatus() != MediaPlayer.Status.PAUSED) {
            return;
        }
        // The position is saved only when playback has not reached the total duration. At the end,
        // the saved value stays as it was, for example the 0.0 written by the end-of-media
        // handler.
        if (mediaView.getMediaPlayer().getCurrentTime().toMillis() != mediaView.getMediaPlayer().getTotalDuration()
                .toMillis()) {
            podcastEpisodeModel.setPlayerDuration(mediaView.getMediaPlayer().getCurrentTime().toMillis());
        }
        mediaView.getMediaPlayer().stop();
        // After stopping, the application switches to the Podcasts view, clears its player
        // reference and disables the Mediaplayer view.
        viewModel.setView(ApplicationViewNames.Podcasts);
        viewModel.clearPlayer();

        viewModel.disableView(ApplicationViewNames.Mediaplayer, true);
        mediaView.getMediaPlayer().dispose();
        // cancel listeners
        timeBar.stop(keyHandler);
        volumeSlider.stop();
    }

    /**
     * Stop mediaplayer, without granular navigation control. User interface elements are kept
     */
    public void stop() {
        // Before the first play there is no MediaView, so there is nothing to stop.
        if (mediaView == null) {
            return;
        }
        MediaPlayer player = mediaView.getMediaPlayer();
        // A playing or paused player keeps its position and is stopped here. The UI and listeners
        // stay in place.
        if (player.getStatus() == MediaPlayer.Status.PLAYING || player.getStatus() == MediaPlayer.Status.PAUSED) {
            podcastEpisodeModel.setPlayerDuration(player.getCurrentTime().toMillis());
            mediaView.getMediaPlayer().stop();
        }
    }

    /**
     * Check if mediaplayer is playing the media of the currently set podcast
     * episode
     *
     * @param item the {@link PodcastEpisodeModel} object
     * @return {@code true} when mediaplayer is playing the episodes data or
     * {@code false} if not
     */
    public boolean isPlaying(PodcastEpisodeModel item) {
        // This compares against the episode most recently set, whatever the player's status is.
        return podcastEpisodeModel != null && podcastEpisodeModel.equals(item);
    }

}
