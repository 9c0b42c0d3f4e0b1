/*
 * Opens the episode's channel download directory with the platform opener when clicked, and then
 * marks the episode as selected. If resolving or opening the directory throws an IOException, an
 * open-folder error dialog is shown and the selection is left unchanged.
 */
package de.melrorex.podcast.episode.ui.buttons;

import de.melrorex.dialog.ErrorDialog;
import de.melrorex.file.FileUtil;
import de.melrorex.platform.OSPlatform;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.singleton.Inject;

import java.io.IOException;
import java.nio.file.Path;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

public final class OpenFolderButton extends EpisodeBaseButton {

    @Inject
    private OSPlatform osPlatform;

    public OpenFolderButton(
            final PodcastEpisodeModel model
    ) {
        // The id is built as in the other episode buttons: episode id, underscore, key name.
        super(LanguageKeys.openFolder, DefaultIcons.OpenFolder, model.getId() + "_" + LanguageKeys.openFolder.name());
        init(model);
    }

    private void init(
            final PodcastEpisodeModel model
    ) {

        addEventHandler(
                MouseEvent.MOUSE_CLICKED,
                new EventHandler<MouseEvent>() {

                    @Override
                    public void handle(
                            MouseEvent event
                    ) {
                        try {
                            // The directory is resolved from the channel alone, so every episode
                            // of one channel opens the same folder.
                            Path file = FileUtil.getPodcastLocaleDownloadDirectory(model.getChannel());
                            osPlatform.open(file);
                            model.setSelect(true);
                        } catch (IOException e) {
                            new ErrorDialog().show(LanguageKeys.errorMessageOpenFolder, e);
                        }
                    }
                });

    }

}
