/*
 * Plays a downloaded episode; the button is bound to be visible only while the episode's present
 * flag is true. A click marks the episode played and selected and refreshes the current channel's
 * episode size. Then, depending on the internal-player setting, it either enables the media player
 * view and plays the episode there, or opens the file path from the channel's filename converter
 * with the platform opener. Any exception in this sequence shows a play error dialog with the
 * episode title.
 */
package de.melrorex.podcast.episode.ui.buttons;

import de.melrorex.dialog.ErrorDialog;
import de.melrorex.platform.OSPlatform;
import de.melrorex.podcast.episode.model.PodcastEpisodeModelState;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeListModel;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.singleton.Inject;
import de.melrorex.views.ApplicationViewNames;
import de.melrorex.views.ApplicationViewsModel;

import java.nio.file.Path;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

public final class PlayButton extends EpisodeBaseButton {

    @Inject
    private PodcastEpisodeListModel podcastEpisodeListModel;
    @Inject
    private ApplicationSettings     appSettings;
    @Inject
    private ApplicationViewsModel   viewModel;
    @Inject
    private OSPlatform              osPlatform;

    public PlayButton(
            final PodcastEpisodeModel model
    ) {
        super(LanguageKeys.play, DefaultIcons.StartPlay, model.getId() + "_" + LanguageKeys.play.name());
        init(model);
    }

    private void init(
            final PodcastEpisodeModel model
    ) {
        PodcastEpisodeModelState stateModel = model.getState();
        SimpleBooleanProperty isPresent = stateModel.presentProperty();
        // Bound rather than set once, so the button appears and disappears whenever the present
        // flag changes.
        visibleProperty().bind(isPresent);

        addEventHandler(
                MouseEvent.MOUSE_CLICKED,
                new EventHandler<MouseEvent>() {

                    @Override
                    public void handle(
                            MouseEvent event
                    ) {
                        try {
                            // Played and selected are set before the size refresh and before
                            // playback, so they stay set even if a later step throws.
                            model.getState().setPlayed(true);
                            model.setSelect(true);
                            podcastEpisodeListModel.getCurrentChannelModel().refreshCurrentPodcastEpisodeSize();
                            if (appSettings.isUseInternalMediaPlayer()) {
                                // The view's disable flag is set to false before playEpisode is
                                // called, so the player view is enabled when playback starts.
                                viewModel.disableView(ApplicationViewNames.Mediaplayer, false);
                                viewModel.playEpisode(model);
                            } else {
                                // The path is built by the channel's filename converter for this
                                // episode, so the external player opens the converted file name.
                                Path file = model.getChannel().getPodcastFilenameConverter().convertEpisode(model);
                                osPlatform.open(file);
                            }
                        } catch (Exception e) {
                            // Catches every Exception, so a failing size refresh also lands here
                            // and playback is skipped.
                            new ErrorDialog().show(LanguageKeys.errorMessagePlay, e, model.getTitle());
                        }

                    }
                });

    }

}
