/*
 * Episode button that queues a copy of the downloaded episode file to a USB stick. It shows only
 * when the channel reports a stick, the episode is present, and it is not already in the progress
 * pool. Clicks are ignored when the local file is missing. Changes to the present and in-pool
 * flags and to the channel's stick availability all call refreshVisible, so the button reacts to
 * each of them.
 */
package de.melrorex.podcast.episode.ui.buttons;

import de.melrorex.podcast.episode.model.PodcastEpisodeModelState;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.podcast.progress.ProgressAction;
import de.melrorex.podcast.progress.ProgressPool;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.singleton.Inject;
import de.melrorex.ui.concurrent.JavaFXUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

public final class CopyToUSBButton extends EpisodeBaseButton {

    private static final Logger LOG = Logger.getLogger(CopyToUSBButton.class.getName());

    @Inject
    private ProgressPool progressPool;

    public CopyToUSBButton(PodcastEpisodeModel model) {

        super(LanguageKeys.copyToUsb, DefaultIcons.copyToStick, model.getId() + "_" + LanguageKeys.copyToUsb.name());
        init(model);
    }

    private void init(PodcastEpisodeModel model) {

        addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {

                try {

                    // The file is checked again on click, since the present flag alone does not
                    // prove the file still exists on disk.
                    Path file = model.getChannel().getPodcastFilenameConverter().convertEpisode(model);
                    if (!Files.exists(file)) {
                        return;
                    }

                    progressPool.add(model, ProgressAction.copyToUsb);
                    // Set only after queuing, so an episode whose file is missing or whose path
                    // fails is not marked.
                    model.setSelect(true);

                } catch (Exception e) {
                    LOG.log(Level.INFO, e.getMessage(), e);
                }

            }
        });

        refreshVisible(model);

        PodcastEpisodeModelState state = model.getState();
        state.presentProperty().addListener(JavaFXUtil.weakListener(this, getChangeListener(model)));
        state.inPoolProperty().addListener(JavaFXUtil.weakListener(this, getChangeListener(model)));
        // USB availability belongs to the channel, so a stick change refreshes every button
        // of that channel's episodes that is still in use.
        model.getChannel().usbStickAvailableProperty().addListener(JavaFXUtil.weakListener(this, getChangeListener(model)));

    }

    /**
     * A new listener is made for each property, each wrapped weakly and tied to this button.
     */
    private ChangeListener<Boolean> getChangeListener(PodcastEpisodeModel model) {

        return new ChangeListener<>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                refreshVisible(model);
            }
        };

    }

    /**
     * Checks stick availability first, then presence, then the in-pool flag. Any failing check
     * hides the button, and it shows only when all three allow it.
     */
    private void refreshVisible(PodcastEpisodeModel item) {

        PodcastEpisodeModelState state = item.getState();
        BooleanProperty usbStickIsAvailable = item.getChannel().usbStickAvailableProperty();

        if (!usbStickIsAvailable.getValue()) {
            setVisible(false);
            return;
        }

        if (!state.isPresent()) {
            setVisible(false);
            return;
        }

        if (state.isInPool()) {
            setVisible(false);
            return;
        }

        setVisible(true);

    }

}
