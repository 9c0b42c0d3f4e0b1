/*
 * Episode button that queues a conversion to MP3 for a downloaded episode whose file is in another
 * format. It shows only while a converter is available, the file is present and not MP3, and no
 * converted MP3 exists yet. Clicking records the result of the queue request in the episode's
 * in-pool flag. Listeners on the present and in-pool flags then re-check visibility.
 */
package de.melrorex.podcast.episode.ui.buttons;

import de.melrorex.file.PodcastFilenameConverter;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.podcast.progress.ProgressAction;
import de.melrorex.podcast.progress.ProgressPool;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.singleton.Inject;
import de.melrorex.ui.concurrent.JavaFXUtil;

import java.nio.file.Files;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

public final class ConvertButton extends EpisodeBaseButton {

    @Inject
    private ApplicationSettings appSettings;
    @Inject
    private ProgressPool progressPool;

    private final PodcastEpisodeModel model;

    public ConvertButton(PodcastEpisodeModel model) {

        super(LanguageKeys.convertToMP3, DefaultIcons.Music, model.getId() + "_" + LanguageKeys.convertToMP3.name());
        this.model = model;

        init();
    }

    /**
     * Cheap settings and format checks run first, so the file system is only touched for present,
     * non-MP3 episodes.
     */
    private void refreshVisible() {

        if (!appSettings.isConverterAvailable()) {
            setVisible(false);
            return;
        }

        if (model.isMP3Format()) {
            setVisible(false);
            return;
        }

        var state = model.getState();
        if (!state.isPresent()) {
            setVisible(false);
            return;
        }

        setVisible(!mp3FileExists());

    }

    private ChangeListener<Boolean> getChangeListener() {

        return new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                refreshVisible();
            }
        };

    }

    /**
     * Looks for the converted file at the path a new PodcastFilenameConverter gives. Errors while
     * resolving or checking count as no file.
     */
    private boolean mp3FileExists() {

        try {

            return Files.exists(new PodcastFilenameConverter().convertToMP3File(model));

        } catch (Exception e) {
            // no resolvable MP3 file counts as missing
        }

        return false;
    }

    private void init() {

        addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                // The return value of progressPool.add is passed on to the in-pool flag, and the
                // change fires the listeners below.
                model.getState().setInPool(progressPool.add(model, ProgressAction.convert));
            }
        });

        // Sets the initial state before the listeners are added, because they only react to later
        // changes.
        refreshVisible();
        model.getState().presentProperty().addListener(JavaFXUtil.weakListener(this, getChangeListener()));
        model.getState().inPoolProperty().addListener(JavaFXUtil.weakListener(this, getChangeListener()));
    }

}
