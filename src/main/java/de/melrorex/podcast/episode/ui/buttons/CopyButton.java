/*
 * Episode button that puts the downloaded episode file on the system clipboard as a file entry, so
 * it can be pasted in a file manager. It shows only while the episode is present, and it marks the
 * episode as selected after a successful copy.
 */
package de.melrorex.podcast.episode.ui.buttons;

import de.melrorex.podcast.episode.model.PodcastEpisodeModelState;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.language.LanguageKeys;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.EventHandler;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;

public final class CopyButton extends EpisodeBaseButton {

    private static final Logger LOG = Logger.getLogger(CopyButton.class.getName());

    public CopyButton(PodcastEpisodeModel model) {
        super(LanguageKeys.copy, DefaultIcons.Copy, model.getId() + "_" + LanguageKeys.copy.name());
        init(model);
    }

    private void init(PodcastEpisodeModel model) {

        PodcastEpisodeModelState stateModel = model.getState();
        SimpleBooleanProperty isPresent = stateModel.presentProperty();
        // A bound property cannot also be set, so this button must never call setVisible. Other
        // visibility rules would need to be folded into this binding.
        visibleProperty().bind(isPresent);

        addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {

                try {

                    // The local path comes from the channel's converter and is not checked for
                    // existence before the copy.
                    Path file = model.getChannel().getPodcastFilenameConverter().convertEpisode(model);
                    List<File> listOfFiles = new ArrayList<>();
                    listOfFiles.add(file.toFile());

                    ClipboardContent content = new ClipboardContent();
                    content.putFiles(listOfFiles);
                    Clipboard clipboard = Clipboard.getSystemClipboard();
                    clipboard.setContent(content);

                    // Reached only if the clipboard was set without an exception, so failed copies
                    // leave the selection unchanged.
                    model.setSelect(true);

                } catch (Exception e) {
                    LOG.log(Level.INFO, e.getMessage(), e);
                }

            }
        });

    }

}
