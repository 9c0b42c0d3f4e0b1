/*
 * Shows a download button for one episode that is visible only while the episode is neither
 * present nor in the pool. A click marks the episode as the current download, adds it to the
 * channel navigation model's new-podcast view and passes it to the injected progress pool with the
 * download action.
 */
package de.melrorex.podcast.episode.ui.buttons;

import de.melrorex.podcast.channel.navigation.PodcastChannelNavigationModel;
import de.melrorex.podcast.episode.model.PodcastEpisodeModelState;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.podcast.progress.ProgressAction;
import de.melrorex.podcast.progress.ProgressPool;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.singleton.Inject;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

public final class DownloadButton extends EpisodeBaseButton {

    @Inject
    private ProgressPool            progressPool;
    @Inject
    private PodcastChannelNavigationModel podcastChannelNavigationModel;

    public DownloadButton(
            final PodcastEpisodeModel model
    ) {
        // The id is the episode id, an underscore and the key name, e.g. episode id "42" gives
        // "42_downloads", so each episode's button gets its own id.
        super(LanguageKeys.downloads, DefaultIcons.DownloadEpisode, model.getId() + "_" + LanguageKeys.downloads.name());
        init(model);
    }

    private void init(
            final PodcastEpisodeModel model
    ) {
        PodcastEpisodeModelState stateModel = model.getState();
        SimpleBooleanProperty isPresent = stateModel.presentProperty();
        SimpleBooleanProperty isInPool = stateModel.inPoolProperty();

        // The binding follows both flags: present=false and inPool=true gives true and false,
        // which is false, so the button hides as soon as either flag becomes true.
        visibleProperty().bind(isPresent.not().and(isInPool.not()));

        addEventHandler(
                MouseEvent.MOUSE_CLICKED,
                new EventHandler<MouseEvent>() {

                    @Override
                    public void handle(
                            MouseEvent event
                    ) {
                        model.setCurrentDownload(true);
                        podcastChannelNavigationModel.getNewPodcastView().add(model);
                        progressPool.add(model, ProgressAction.download);
                    }
                });

    }

}
