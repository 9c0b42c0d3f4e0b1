/*
 * Backs the new-episodes entry as a channel model whose type is PodcastView and which reports list
 * changes to one optional listener. The single-item and list add overrides delegate to the parent
 * and send an ADD event only when the parent reports success, and removeItem sends a REMOVE event.
 * uncheckedAdd is not overridden, so items added through it produce no event, and without a
 * listener every change goes unreported.
 */
package de.melrorex.podcast.channel.navigation;

import de.melrorex.podcast.channel.model.PodcastNavigationViewType;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeListChangeEvent;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeListListener;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;

import java.util.ArrayList;
import java.util.List;

public final class PodcastChannelViewModel extends PodcastChannelModel {

    /**
     * Only one listener is held; setting another replaces it.
     */
    private PodcastEpisodeListListener podcastEpisodeListListener = null;

    public void removeItem(PodcastEpisodeModel item) {
        // Removes the first equal item; the recount below runs even when nothing was removed.
        boolean result = this.items.remove(item);
        if (result && this.podcastEpisodeListListener != null) {
            List<PodcastEpisodeModel> list = new ArrayList<>();
            list.add(item);
            this.podcastEpisodeListListener.changed(new PodcastEpisodeListChangeEvent(this, list, PodcastEpisodeListChangeEvent.REMOVE));
        }
        this.refreshCurrentPodcastEpisodeSize();
    }

    @Override
    public boolean add(PodcastEpisodeModel item) {
        boolean result = super.add(item);
        if (result && this.podcastEpisodeListListener != null) {
            List<PodcastEpisodeModel> list = new ArrayList<>();
            list.add(item);
            this.podcastEpisodeListListener.changed(new PodcastEpisodeListChangeEvent(this, list, PodcastEpisodeListChangeEvent.ADD));
        }
        return result;
    }

    @Override
    public boolean add(List<PodcastEpisodeModel> newItems) {
        boolean result = super.add(newItems);
        if (result && this.podcastEpisodeListListener != null) {
            // The event carries all of newItems, including items the parent skipped: with a
            // already present and newItems [a, b], only b is added, yet the event lists a and b.
            this.podcastEpisodeListListener.changed(new PodcastEpisodeListChangeEvent(this, newItems, PodcastEpisodeListChangeEvent.ADD));
        }
        return result;
    }

    @Override
    public PodcastNavigationViewType getChannelType() {
        return PodcastNavigationViewType.PodcastView;
    }

    public void setPodcastEpisodeListListener(PodcastEpisodeListListener podcastEpisodeListListener) {
        this.podcastEpisodeListListener = podcastEpisodeListListener;
    }
}
