/*
 * Holds the application's podcast channels in one observable list kept in case-insensitive title
 * order, and derives filtered copies of that list by navigation type. Adding channels skips any
 * already present, re-sorts, and then refreshes the channel whose title is the localized
 * newPodcastEpisodeView text with pending episodes from every Podcast-type channel. Removing a
 * channel re-sorts and strips that channel's episodes from each PodcastView channel. Listeners
 * registered through addListener see every change to the list, including reorderings caused by
 * sorting.
 */
package de.melrorex.podcast.channel.model;

import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.channel.navigation.PodcastChannelNavigationModel;
import de.melrorex.podcast.channel.navigation.PodcastChannelViewModel;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.podcast.model.UIState;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.resource.language.LanguageResource;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.singleton.Singleton;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

@Singleton(makeAutoInstance = false)
public final class PodcastChannelContainer {

    private static final Logger LOG = Logger.getLogger(PodcastChannelContainer.class.getName());

    private final ObservableList<PodcastChannelModel> container = FXCollections.observableList(new ArrayList<>());

    @Inject
    private PodcastChannelNavigationModel podcastChannelNavigationModel;

    @Inject
    private LanguageResource languageResource;

    /**
     * The given channels are copied in without the duplicate check or the sort that add performs.
     */
    public PodcastChannelContainer(List<PodcastChannelModel> list) {
        Container.addAndInject(this);
        container.addAll(list);
    }


    public void addListener(ListChangeListener<PodcastChannelModel> listener) {
        container.addListener(listener);
    }

    /**
     * Membership uses equals, so an item already in the list is neither re-added nor re-selected;
     * sorting and refreshing the views still run even when nothing was added.
     */
    public void add(boolean autoSelect, PodcastChannelModel... items) {
        for (PodcastChannelModel item : items) {
            if (!container.contains(item)) {
                container.add(item);
                if (autoSelect) {
                    item.getChannelItemState().setState(UIState.SELECT);
                }
            }
        }
        sort();
        refreshViews();
    }

    public void remove(PodcastChannelModel item) {
        container.remove(item);
        sort();

        // Every PodcastView channel is cast to PodcastChannelViewModel, and its episodes whose
        // channel equals the removed item are dropped from it.
        getPodcastChannels(PodcastChannelViewModel.class, PodcastNavigationViewType.PodcastView).forEach(v -> {
            for (PodcastEpisodeModel i : v.getEpisodes()) {
                if (!i.getChannel().equals(item)) {
                    continue;
                }
                v.removeItem(i);
            }
        });

    }


    /**
     * Each matching channel is cast to the requested class, so a channel that is not an instance
     * of it throws ClassCastException.
     */
    private <T> List<T> getPodcastChannels(Class<T> generic, PodcastNavigationViewType type) {
        List<T> result = new ArrayList<>();
        if (type == PodcastNavigationViewType.All) {
            container.forEach(k -> result.add(generic.cast(k)));
            return result;
        }

        container.forEach(k -> {
            if (k.getChannelType() == type) {
                result.add(generic.cast(k));
            }
        });
        return result;
    }

    /**
     * Always returns a new list, so callers can change it without touching the container.
     */
    public List<PodcastChannelModel> getPodcastChannels(PodcastNavigationViewType type) {
        if (type == PodcastNavigationViewType.All) {
            return new ArrayList<>(container);
        }

        List<PodcastChannelModel> result = new ArrayList<>();
        container.forEach(k -> {
            if (k.getChannelType() == type) {
                result.add(k);
            }
        });
        return result;
    }

    /**
     * Finds the first PodcastView channel with exactly this title; when none exists, the exception
     * is logged and null is returned.
     */
    private PodcastChannelModel getEpisodeView(String title) {
        try {
            return container.stream().filter(x -> x.getChannelType() == PodcastNavigationViewType.PodcastView && x.getTitle().equals(title)).findFirst().get();
        } catch (NoSuchElementException e) {
            LOG.log(Level.INFO, e.getMessage(), e);
            return null;
        }
    }

    public void addToNavigationView(PodcastEpisodeModel episode) {
        podcastChannelNavigationModel.getNewPodcastView().add(episode);
    }

    public void addToNavigationView(List<PodcastEpisodeModel> episodes) {
        podcastChannelNavigationModel.getNewPodcastView().add(episodes);
    }

    private void refreshViews() {

        // Only one key is listed, so one view is refreshed; a missing view ends the whole refresh
        // through the return below.
        var keys = new LanguageKeys[]{LanguageKeys.newPodcastEpisodeView};

        for (final LanguageKeys type : keys) {
            PodcastChannelModel view = getEpisodeView(languageResource.messageForKey(type));
            if (view == null) {
                return;
            }
            final List<PodcastEpisodeModel> items = new ArrayList<>();
            getPodcastChannels(PodcastNavigationViewType.Podcast).forEach(k -> {
                for (PodcastEpisodeModel im : k.getEpisodes()) {
                    // An episode is taken when its state is present or it waits for a manual
                    // download; all others are skipped.
                    if (!(im.getState().isPresent() || im.isWaitForManualDownload())) {
                        continue;
                    }
                    items.add(im);
                }
            });
            view.add(items);
        }


    }

    /**
     * Orders by lowercased title with null channels and null titles last, for example "alpha"
     * before "Beta" before a channel whose title is null.
     */
    private void sort() {
        container.sort(new Comparator<PodcastChannelModel>() {
            @Override
            public int compare(PodcastChannelModel o1, PodcastChannelModel o2) {
                if (o1 == null && o2 == null) {
                    return 0;
                } else if (o1 == null) {
                    return 1;
                } else if (o2 == null) {
                    return -1;
                }

                final String title1 = o1.getTitle();
                final String title2 = o2.getTitle();
                if (title1 == null) {
                    return title2 == null ? 0 : 1;
                }
                if (title2 == null) {
                    return -1;
                }
                return title1.toLowerCase().compareTo(title2.toLowerCase());
            }
        });
    }

    /**
     * Counts only Podcast-type channels, so PodcastView channels are not included.
     */
    public int size() {
        return getPodcastChannels(PodcastNavigationViewType.Podcast).size();
    }

}
