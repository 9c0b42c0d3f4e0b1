/*
 * Episode button that removes an episode's downloaded data. After the main file is deleted, it
 * also removes any clear-MP3 copy, a converted MP3 for non-MP3 episodes, and the chapter
 * directory. It also resets the episode state and updates the new-episodes view and the channel's
 * size. Any exception stops the remaining steps and opens an error dialog that shows the episode
 * URL. The button is hidden while the episode is in the progress pool. In the channel type
 * PodcastView it is otherwise always shown, and elsewhere only while the episode is present.
 */
package de.melrorex.podcast.episode.ui.buttons;

import de.melrorex.dialog.ErrorDialog;
import de.melrorex.file.FileUtil;
import de.melrorex.file.PodcastFilenameConverter;
import de.melrorex.podcast.channel.model.PodcastNavigationViewType;
import de.melrorex.podcast.channel.navigation.PodcastChannelNavigationModel;
import de.melrorex.podcast.episode.model.PodcastEpisodeModelState;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeListModel;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.singleton.Inject;
import de.melrorex.ui.concurrent.JavaFXUtil;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

public final class DeleteButton extends EpisodeBaseButton {

    @Inject
    private PodcastEpisodeListModel podcastEpisodeListModel;

    @Inject
    private PodcastChannelNavigationModel podcastChannelNavigationModel;

    public DeleteButton(PodcastEpisodeModel model) {

        super(LanguageKeys.delete, DefaultIcons.Delete, model.getId() + "_" + LanguageKeys.delete.name());
        init(model);
    }

    private void init(PodcastEpisodeModel model) {

        addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {

                try {

                    Path file = model.getChannel().getPodcastFilenameConverter().convertEpisode(model);

                    // All follow-up clean-up depends on this result, so a failed main delete
                    // leaves extra files and state untouched.
                    boolean result = FileUtil.delete(file);

                    if (result) {

                        // Checked before the state is reset, because the check looks at the file
                        // on disk rather than at the state.
                        if (model.hasClearMP3File()) {
                            FileUtil.delete(new PodcastFilenameConverter().convertToClearMP3Filename(model));
                        }

                        if (!model.isMP3Format()) {
                            // Only non-MP3 episodes can have a converted MP3 beside the original,
                            // so MP3 episodes skip this step.
                            Path f = model.getChannel().getPodcastFilenameConverter().convertToMP3File(model);
                            FileUtil.delete(f);
                        }

                        var stateModel = model.getState();
                        // Clearing the present flag fires the listeners added below, which
                        // recompute this button's visibility.
                        stateModel.setPresent(false);
                        stateModel.setNew(false);

                        podcastChannelNavigationModel.getNewPodcastView().removeItem(model);
                        model.getChannel().refreshCurrentPodcastEpisodeSize();

                        if (model.hasChapters()) {

                            final var directory = FileUtil.getPodcastLocaleChapterDirectory(model);

                            // Deletes bottom-up: each file is removed in visitFile, and each
                            // directory in postVisitDirectory once its entries have been visited.
                            Files.walkFileTree(directory, new SimpleFileVisitor<>() {

                                @Override
                                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {

                                    FileUtil.delete(file);
                                    return FileVisitResult.CONTINUE;
                                }

                                @Override
                                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {

                                    FileUtil.delete(dir);
                                    return FileVisitResult.CONTINUE;
                                }

                            });

                        }

                    }

                } catch (Exception e) {
                    // Also reached when a clean-up step fails after the main file is gone, so the
                    // state may already be partly updated.
                    new ErrorDialog().show(LanguageKeys.errorMessageDeleteFileSystem, e, model.getUrl());
                }

            }
        });

        PodcastEpisodeModelState state = model.getState();

        refreshVisible(state);

        state.presentProperty().addListener(JavaFXUtil.weakListener(this, getChangeListener(state)));
        state.inPoolProperty().addListener(JavaFXUtil.weakListener(this, getChangeListener(state)));

    }

    /**
     * The in-pool check comes first so that a queued episode is never offered for deletion. The
     * channel-type check reads the list model's current channel, not the episode's own channel.
     */
    private void refreshVisible(PodcastEpisodeModelState state) {

        if (state.isInPool()) {
            setVisible(false);
            return;
        }

        if (podcastEpisodeListModel.getCurrentChannelModel().getChannelType() == PodcastNavigationViewType.PodcastView) {
            setVisible(true);
            return;
        }

        setVisible(state.isPresent());

    }

    private ChangeListener<Boolean> getChangeListener(PodcastEpisodeModelState state) {

        return new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                refreshVisible(state);
            }
        };
    }

}
