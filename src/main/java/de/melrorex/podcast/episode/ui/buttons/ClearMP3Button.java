/*
 * Episode button that queues a clear-MP3 job in the progress pool for a downloaded MP3 episode. It
 * shows only while a converter is available, the episode file is present and in MP3 format, and no
 * clear-MP3 file exists yet. Visibility is worked out again whenever the episode's present or
 * in-pool flag changes.
 */
package de.melrorex.podcast.episode.ui.buttons;

import de.melrorex.podcast.episode.model.PodcastEpisodeModelState;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.podcast.progress.ProgressAction;
import de.melrorex.podcast.progress.ProgressPool;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.singleton.Inject;
import de.melrorex.ui.concurrent.JavaFXUtil;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

public final class ClearMP3Button extends EpisodeBaseButton {

    @Inject
    private ApplicationSettings appSettings;
    @Inject
    private ProgressPool progressPool;

    private final PodcastEpisodeModel model;

    public ClearMP3Button(PodcastEpisodeModel model) {

        // The third argument joins the episode id with the key name, e.g. "42_clearMP3", which
        // makes it unique for each episode and action.
        super(LanguageKeys.clearMP3, DefaultIcons.clearMP3, model.getId() + "_" + LanguageKeys.clearMP3.name());
        // Must be assigned before init, because init reads the model through refreshVisible.
        this.model = model;

        init();
    }

    private void refreshVisible() {

        if (!appSettings.isConverterAvailable()) {
            setVisible(false);
            return;
        }

        if (model.isMP3Format()) {

            PodcastEpisodeModelState state = model.getState();
            setVisible(state.isPresent() && !model.hasClearMP3File());

        } else {
            setVisible(false);
        }

    }

    private ChangeListener<Boolean> createChangeListener() {

        return new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                refreshVisible();
            }
        };
    }

    private void init() {

        addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {

                progressPool.add(model, ProgressAction.clearMP3);
                // Hidden at once after queuing. A later present or in-pool change works out
                // visibility again from the file checks.
                setVisible(false);

            }
        });

        refreshVisible();

        // Weak listeners tied to this button, so a discarded button does not stay reachable from
        // the long-lived episode state.
        model.getState().presentProperty().addListener(JavaFXUtil.weakListener(this, createChangeListener()));
        model.getState().inPoolProperty().addListener(JavaFXUtil.weakListener(this, createChangeListener()));

    }

}
