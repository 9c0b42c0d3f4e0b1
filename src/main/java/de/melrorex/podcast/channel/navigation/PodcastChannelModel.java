/*
 * Keeps the per-channel episode state the navigation UI shows, on top of the channel data it
 * extends. Episodes enter through the add methods, which keep the inherited item list sorted with
 * EpisodeListComparator and then recount the visible episode number. That count is published as a
 * padded string property, next to an error-message property, a USB-availability flag, a selection
 * state object and a map of alternative feeds keyed by title. Each add path that gets past its
 * first guard ends in refreshCurrentPodcastEpisodeSize, so the count property follows the list
 * after such a call.
 */
package de.melrorex.podcast.channel.navigation;

import de.melrorex.file.PodcastFilenameConverter;
import de.melrorex.podcast.channel.model.PodcastChannelDTO;
import de.melrorex.podcast.channel.model.PodcastNavigationViewType;
import de.melrorex.podcast.episode.model.PodcastEpisodeModelState;
import de.melrorex.podcast.episode.navigation.EpisodeListComparator;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class PodcastChannelModel extends PodcastChannelDTO {

    /**
     * Alternative feed URLs keyed by title; adding an existing title again replaces its URL, since
     * HashMap.put overwrites.
     */
    private final HashMap<String, String> alternatives = new HashMap<>();
    /**
     * Count text padded with spaces; it reads " 0 " until the first recount.
     */
    private final StringProperty currentEpisodeSize = new SimpleStringProperty(" 0 ");
    private final StringProperty errorProperty = new SimpleStringProperty("");

    private boolean automaticDownload = true;
    /**
     * Stays 0 until setLastRefresh is called.
     */
    private long lastRefresh = 0L;

    private final BooleanProperty usbStickIsAvailable = new SimpleBooleanProperty(false);

    private final ChannelItemState channelItemState = new ChannelItemState();

    public PodcastNavigationViewType getChannelType(){
        return PodcastNavigationViewType.Podcast;
    }

    public void addAlternative(String title, String url) {
        this.alternatives.put(title, url);
    }

    /**
     * Returns the live map, so changes made by callers alter this channel's alternatives.
     */
    public HashMap<String, String> getAlternatives() {
        return alternatives;
    }

    public StringProperty getCurrentEpisodeProperty() {
        return currentEpisodeSize;
    }

    /**
     * For example, a size of 5 becomes " 5 ".
     */
    protected void setCurrentEpisodeSize(int size) {
        this.currentEpisodeSize.setValue(" " + size + " ");
    }

    public void setLastRefresh(long lastRefresh) {
        this.lastRefresh = lastRefresh;
    }

    public long getLastRefresh() {
        return lastRefresh;
    }

    /**
     * Rejects null and any item the list already holds (by equals via contains), then appends and
     * re-sorts the whole list; the finally block recounts even when false is returned.
     */
    public boolean add(PodcastEpisodeModel item) {
        try {
            if (item == null || this.items.contains(item)) {
                return false;
            }
            boolean result = this.items.add(item);
            if (result) {
                new EpisodeListComparator().sort(this.items);
            }
            return result;
        } finally {
            refreshCurrentPodcastEpisodeSize();
        }
    }

    /**
     * Skips the duplicate check, so the same episode can end up in the list twice; a null item
     * returns before the try, so no recount happens then.
     */
    public boolean uncheckedAdd(PodcastEpisodeModel item) {
        if (item == null) {
            return false;
        }
        try {
            boolean result = this.items.add(item);
            if (result) {
                new EpisodeListComparator().sort(this.items);
            }
            return result;
        } finally {
            refreshCurrentPodcastEpisodeSize();
        }
    }

    /**
     * An empty list returns false without a recount. Otherwise only items not yet in the list are
     * appended; the check is against the existing list only, so an item that appears twice in
     * newItems is added twice. If every item is already present, nothing is added and the result
     * is false.
     */
    public boolean add(List<PodcastEpisodeModel> newItems) {
        if(newItems.isEmpty()) {
            return false;
        }
        try {
            boolean result = this.items.addAll(newItems.stream().filter(e -> !this.items.contains(e)).toList());
            if (result) {
                new EpisodeListComparator().sort(this.items);
            }
            return result;
        } finally {
            refreshCurrentPodcastEpisodeSize();
        }
    }


    /**
     * An episode counts when it is present or new and is not played: a new unplayed episode
     * counts, while a present episode that was played is skipped.
     */
    public void refreshCurrentPodcastEpisodeSize(){
        int size = 0;
        for(PodcastEpisodeModel item : items) {
            PodcastEpisodeModelState state = item.getState();
            if ((!state.isPresent() && !state.isNew()) || state.isPlayed()) {
                continue;
            }
            size++;
        }
        setCurrentEpisodeSize(size);
    }

    public void setErrorMessage(String errorMessage) {
        this.errorProperty.set(errorMessage);
    }

    public void clearErrorMessage() {
        // Stores null rather than an empty string; hasErrorMessage reports false for both, because
        // the property's isEmpty binding treats null as empty.
        this.errorProperty.set(null);
    }

    /**
     * Returns the latest episode date, or null when there are no episodes; when two dates are
     * equal, the one found first is kept.
     */
    public Date getDateLastEpisode(){
        Date date = null;
        for(PodcastEpisodeModel em : this.getEpisodes()){
            if(date == null){
                date = em.getDate();
                continue;
            }
            if(date.getTime() < em.getDate().getTime()){
                date = em.getDate();
            }
        }
        return date;
    }

    public PodcastFilenameConverter getPodcastFilenameConverter(){
        // A new converter is created on every call.
        return new PodcastFilenameConverter();
    }

    public void setAutomaticDownload(boolean automaticDownload) {
        this.automaticDownload = automaticDownload;
    }

    public boolean isAutomaticDownload() {
        return automaticDownload;
    }

    public boolean hasErrorMessage(){
        // True only while the error text is non-empty.
        return !this.errorProperty.isEmpty().get();
    }

    public BooleanProperty usbStickAvailableProperty() {
        return usbStickIsAvailable;
    }

    public void setUsbStickIsAvailable(boolean isAvailable) {
        this.usbStickIsAvailable.setValue(isAvailable);
    }

    public StringProperty usbPathProperty() {
        // usbPath is inherited from the channel data class.
        return usbPath;
    }

    public StringProperty errorProperty() {
        return errorProperty;
    }

    public ChannelItemState getChannelItemState() {
        return channelItemState;
    }

    public boolean hasDownloads() {
        // Returns as soon as one episode reports a current download.
        for (PodcastEpisodeModel e : this.getEpisodes()) {
            if (e.isCurrentDownload()) {
                return true;
            }
        }
        return false;
    }
}
