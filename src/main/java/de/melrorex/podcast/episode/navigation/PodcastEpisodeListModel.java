/*
 * Keeps an observable window onto the current channel's episodes, starting with the first 30 and
 * growing by 30 per expandCurrentView call, so the view need not show a whole channel at once.
 * Setting the channel property fires one listener that reloads the window. For view channels, that
 * listener also installs a second listener that keeps the window in step when the channel's
 * episode list changes. Only the changed events of the channel that is current at that moment are
 * applied. UI code observes the window through addListener and reads it through getItems.
 */
package de.melrorex.podcast.episode.navigation;

import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.channel.navigation.PodcastChannelViewModel;
import de.melrorex.resource.language.LanguageResource;
import de.melrorex.singleton.Initialization;
import de.melrorex.singleton.Inject;
import de.melrorex.singleton.Singleton;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

@Singleton
public final class PodcastEpisodeListModel {

    /**
     * Window size used both for the first load and for each later expansion.
     */
    private static final int RELOAD_COUNT = 30;

    /**
     * The loaded window. It always holds a leading run of the current channel's episodes, in the
     * channel's order.
     */
    private ObservableList<PodcastEpisodeModel> list = FXCollections.observableArrayList(new ArrayList<>());

    @Inject
    private LanguageResource languageResource;
    private ObjectProperty<PodcastChannelModel> currentPodcastChannelModel = new SimpleObjectProperty<>();

    @Initialization
    private void init() {

        // Runs on every channel switch. It rebuilds the window from scratch after any list
        // listener has been installed.
        currentPodcastChannelModel.addListener((observable, oldValue, newValue) -> {

            if (newValue instanceof PodcastChannelViewModel view) {

                view.setPodcastEpisodeListListener(new PodcastEpisodeListListener() {

                    @Override
                    public void changed(PodcastEpisodeListChangeEvent event) {
                        var channel = event.channel();

                        // Listeners installed on earlier channels stay attached, so this check
                        // makes events from a channel that is no longer shown do nothing.
                        if (!channel.equals(currentPodcastChannelModel.get())) {
                            return;
                        }

                        List<PodcastEpisodeModel> source = channel.getEpisodes();

                        // episodes were removed from the channel
                        if (event.action() == PodcastEpisodeListChangeEvent.REMOVE) {

                            // Window length before removal, used below to refill it back to that
                            // length.
                            final int size = list.size();

                            if (!list.removeAll(event.episodeList())) {
                                return;
                            }

                            // Example: the window held 30, 2 of them are removed (28 left), and
                            // the source now has 40. Since 30 < 40, source items 28 to 29 are
                            // appended and the window is 30 again.
                            if (size >= source.size()) {
                                List<PodcastEpisodeModel> subList = source.subList(list.size(), source.size());
                                list.addAll(subList);
                                return;
                            }

                            List<PodcastEpisodeModel> subList = source.subList(list.size(), size);
                            list.addAll(subList);
                            return;
                        }

                        // Small channels are shown whole, whatever the window held before.
                        if (source.size() <= RELOAD_COUNT) {
                            list.clear();
                            list.addAll(source);
                            return;
                        }

                        // Keeps the current window length, but never less than one window of 30.
                        // Example: a 45-item window on a 60-item source gives 45, and a 12-item
                        // window gives 30.
                        int size = Math.min(list.size(), source.size());

                        if (size <= RELOAD_COUNT) {
                            size = RELOAD_COUNT;
                        }

                        List<PodcastEpisodeModel> subList = source.subList(0, size);

                        // Skipping an identical refill avoids a clear and add that would fire
                        // needless change events to the listeners.
                        if (subList.equals(list)) {
                            return;
                        }

                        list.clear();
                        list.addAll(subList);
                    }

                });
            }

            List<PodcastEpisodeModel> source = newValue.getEpisodes();
            list.clear();

            // Example: a channel with 12 episodes loads 12, and one with 100 loads 30.
            final int size = Math.min(RELOAD_COUNT, source.size());

            if (size > 0) {
                list.addAll(source.subList(0, size));
            }

        });

    }

    /**
     * Appends the next block of up to 30 source episodes after the last shown one. It stops early
     * when the window already covers the whole source.
     */
    private void shift() {

        List<PodcastEpisodeModel> source = currentPodcastChannelModel.get().getEpisodes();

        if (list.size() >= source.size()) {
            return;
        }

        int positionLastEpisode = 0;

        if (!list.isEmpty()) {
            // Example: the last shown episode sits at source index 29 in a 45-item source. Loading
            // then starts at 30, the end of 60 is capped to 45, and 15 episodes are appended.
            positionLastEpisode = getCurrentPosition(list.getLast()) + 1;
            if (positionLastEpisode == -1) {
                positionLastEpisode = 0;
            }
        }

        int count = positionLastEpisode + RELOAD_COUNT;
        int maxCount = source.size();

        if (count > maxCount) {
            count = maxCount;
        }

        List<PodcastEpisodeModel> subList = source.subList(positionLastEpisode, count);
        list.addAll(subList);

    }

    /**
     * Gives the episode's index in the current channel's full list, -1 if it is absent, and 0 for
     * null.
     */
    private int getCurrentPosition(PodcastEpisodeModel episode) {

        if (episode == null) {
            return 0;
        }

        List<PodcastEpisodeModel> source = currentPodcastChannelModel.get().getEpisodes();
        return source.indexOf(episode);

    }

    public void expandCurrentView() {
        shift();
    }

    public void addListener(ListChangeListener<PodcastEpisodeModel> listener) {
        list.addListener(listener);
    }

    /**
     * Checks the whole channel's episodes, not only those loaded into the window.
     */
    public boolean contains(PodcastEpisodeModel episode) {
        List<PodcastEpisodeModel> source = currentPodcastChannelModel.get().getEpisodes();
        return source.contains(episode);
    }

    public PodcastChannelModel getCurrentChannelModel() {
        return currentPodcastChannelModel.get();
    }

    public void setCurrentPodcastChannelModel(PodcastChannelModel currentPodcastChannelModel) {
        this.currentPodcastChannelModel.set(currentPodcastChannelModel);
    }

    /**
     * Snapshot copy; later window changes do not affect the returned array.
     */
    PodcastEpisodeModel[] getItems() {
        return list.toArray(new PodcastEpisodeModel[list.size()]);
    }

    ObjectProperty<PodcastChannelModel> currentPodcastChannelModel() {
        return currentPodcastChannelModel;
    }

}
