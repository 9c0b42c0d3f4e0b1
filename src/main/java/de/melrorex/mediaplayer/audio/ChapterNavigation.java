/*
 * Shows a scrollable list of the current episode's chapters and highlights the chapter that
 * matches the playback position. setPodcastEpisode rebuilds one row per chapter, records each row
 * in chaptersMap ordered by start time, and makes each row seek the player when clicked. Chapter
 * images are downloaded one at a time on a background thread and swapped into their rows on the
 * JavaFX thread. setCurrentPlayTime takes the play time in milliseconds, moves the highlight, and
 * tells the content pane to show the newly reached chapter.
 */
package de.melrorex.mediaplayer.audio;

import de.melrorex.images.PixelImageLoader;
import de.melrorex.images.elements.UIImageFactory;
import de.melrorex.images.model.ImageModel;
import de.melrorex.images.model.ImageModelFactory;
import de.melrorex.podcast.episode.model.Chapter;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.time.DateTimeConverter;
import de.melrorex.ui.concurrent.JavaFXUtil;
import de.melrorex.ui.style.BasicCssClasses;
import de.melrorex.ui.style.Styles;

import java.util.Comparator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

/**
 * Chapter list of the audio mediaplayer
 */
public final class ChapterNavigation {

    private static final Logger LOG = Logger.getLogger(ChapterNavigation.class.getName());

    @Inject
    private DateTimeConverter dateTimeConverter;
    @Inject
    private Styles styles;
    @Inject
    private ImageModelFactory imageModelFactory;
    @Inject
    private UIImageFactory uiImageFactory;

    /**
     * The pool has a single thread, so chapter image downloads run one at a time in the order they
     * were submitted.
     */
    private final ExecutorService imageDownloadPool = Executors.newFixedThreadPool(1);
    private final VBox navigation = new VBox(5.0);
    private final ScrollPane root = new ScrollPane(navigation);
    private SortedMap<Chapter, HBox> chaptersMap;
    private Chapter currentChapter;
    private AudioMediaPlayerContentPane view;
    private PodcastEpisodeModel pem;

    /**
     * Create the chapter navigation ui elements
     *
     * @param view the audio mediaplayer contentPane mediaplayer
     */
    ChapterNavigation(AudioMediaPlayerContentPane view) {
        Container.inject(this);
        this.view = view;
        // Chapters are ordered by start time. Two chapters with the same start time compare as
        // equal, so the later one replaces the earlier one's map entry while both rows stay in the
        // list.
        this.chaptersMap = new TreeMap<>(new Comparator<Chapter>() {
            @Override
            public int compare(Chapter o1, Chapter o2) {
                return o1.getStartTime().compareTo(o2.getStartTime());
            }
        });
    }

    /**
     * Get ui element
     *
     * @return root element
     */
    ScrollPane getComponent() {
        return root;
    }

    /**
     * Set current podcast episode
     *
     * @param pem podcast episode model with information
     * @param player mediaplayer
     */
    void setPodcastEpisode(PodcastEpisodeModel pem, MediaPlayer player) {
        this.pem = pem;
        this.navigation.getChildren().clear();
        this.chaptersMap.clear();
        // Every row starts with the same 40 px episode image as a placeholder until its own
        // chapter image arrives.
        Image defaultImage = new PixelImageLoader().create(pem.getImage(), 40).image();
        // The highlight is cleared. With no chapters it stays null and the list stays empty.
        currentChapter = null;
        final Chapter[] chapters = pem.getChapters();
        if (chapters.length > 0) {
            currentChapter = chapters[0];
            for (final Chapter c : chapters) {
                final HBox box = new HBox();
                box.setUserData(c);
                box.getChildren().addAll(
                        new ImageView(defaultImage),
                        new Label(" " + dateTimeConverter.convert(c.getStartTime().longValue(), DateTimeConverter.Time.Milliseconds) + " - " + c.getTitle())
                );
                box.setAlignment(Pos.CENTER_LEFT);
                styles.setStyle(box, BasicCssClasses.defaultBackground);
                box.setOnMouseClicked(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        // The seek lands 1000 ms after the chapter start. For example, a chapter
                        // at 60000 seeks to 61000, which makes setCurrentPlayTime's strict
                        // comparison pick this chapter and not the one before it.
                        player.seek(new Duration(c.getStartTime() + 1000));
                    }
                });
                if (c.getImageURL() != null) {
                    imageDownloadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The download runs on the pool thread, and the row is changed
                                // only inside runLater on the JavaFX thread.
                                new PixelImageLoader().download(c, pem);
                                JavaFXUtil.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ImageModel image = imageModelFactory.create(c, pem);
                                            // The first child is the placeholder ImageView, and it
                                            // is replaced by the downloaded chapter image at 40
                                            // px.
                                            box.getChildren().removeFirst();
                                            box.getChildren().addFirst(uiImageFactory.create(image, 40));
                                        } catch (Exception e) {
                                            LOG.log(Level.INFO, e.getMessage(), e);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                LOG.log(Level.INFO, e.getLocalizedMessage(), e);
                            }
                        }
                    });
                }
                chaptersMap.put(c, box);
                navigation.getChildren().add(box);
            }
            if (currentChapter != null) {
                // The first chapter in the array is highlighted, which is not necessarily the
                // earliest by start time.
                styles.setStyle(chaptersMap.get(currentChapter), BasicCssClasses.selectedBackground);
            }
        }
    }

    /**
     * Change visibility of the navigation UIElement
     *
     * @param state display state: {@code true} will display the navigation
     * element
     */
    void setVisible(boolean state) {
        root.setVisible(state);
    }

    /**
     * Set current play time of the mediaplayer.
     *
     * @param time the current time (in milliseconds)
     */
    public void setCurrentPlayTime(long time) {
        if (view == null) {
            return;
        }
        Chapter current = null;
        // The loop walks the chapters in start order and keeps the last one that starts strictly
        // before the time. With starts at 0, 60000 and 120000 and a time of 90000, it picks the
        // second chapter. A time of 0 matches none and leaves the highlight unchanged.
        for (Chapter c : chaptersMap.keySet()) {
            if (c.getStartTime() < time) {
                current = c;
            }
        }
        // Work happens only when the chapter changes. The old row returns to the default
        // background, the new row is selected, and the content pane gets the new chapter.
        if (current != null && !current.equals(currentChapter)) {
            HBox box = chaptersMap.get(currentChapter);
            if (box != null) {
                styles.setStyle(box, BasicCssClasses.defaultBackground);
            }
            currentChapter = current;
            box = chaptersMap.get(currentChapter);
            if (box != null) {
                styles.setStyle(box, BasicCssClasses.selectedBackground);
            }
            view.setChapter(current, pem);
        }
    }

}
