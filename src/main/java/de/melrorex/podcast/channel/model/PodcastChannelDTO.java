/*
 * Base data holder for a podcast channel's feed metadata, local storage location, image and
 * episodes, exposed through plain getters and setters. Most text fields start as empty strings,
 * whereas the local directory, feed URL, image and feed type stay null until set. Subclasses reach
 * the episode list and the USB path property directly, while outside code gets episodes only as
 * copies and may attach a single list listener.
 */
package de.melrorex.podcast.channel.model;

import de.melrorex.images.model.ImageModel;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.podcast.model.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

public abstract class PodcastChannelDTO implements Model {

    private long id;
    private String title = "";
    private String homepage = "";
    private String description = "";
    private String remoteImageUrl = "";

    private String cacheHash = "";

    private String localeDirectory;

    /**
     * Wrapped as a synchronized observable list so that the listener added through addItemListener
     * sees changes made by subclasses.
     */
    protected final ObservableList<PodcastEpisodeModel> items = FXCollections.synchronizedObservableList(FXCollections.observableList(new ArrayList<>()));

    private String podcastFeedUrl;

    private ImageModel image;

    /**
     * Held as a property so the UI can bind to it; setUsbPath and getUsbPath read and write its
     * value.
     */
    protected final StringProperty usbPath = new SimpleStringProperty();

    private PodcastChannelFeedType podcastChannelFeedType;

    /**
     * Set once the first listener is attached and never cleared.
     */
    private boolean hasEpisodeListListener = false;

    protected PodcastChannelDTO() {

    }

    public void setPodcastFeedUrl(String podcastFeedUrl) {
        this.podcastFeedUrl = podcastFeedUrl;
    }

    public String getPodcastFeedUrl() {
        return podcastFeedUrl;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHomepage() {
        return homepage;
    }

    public void setHomepage(String homepage) {
        this.homepage = homepage;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getImageURL() {
        return remoteImageUrl;
    }

    public void setImageURL(String url) {
        this.remoteImageUrl = url;
    }


    public String getLocaleDirectory() {
        return localeDirectory;
    }

    public void setLocaleDirectory(String localeDirectory) {
        this.localeDirectory = localeDirectory;
    }


    /**
     * Returns a new list built from the current episodes, so adding to or removing from it leaves
     * the channel unchanged.
     */
    public List<PodcastEpisodeModel> getEpisodes() {
        return items.stream().collect(Collectors.toList());
    }

    public ImageModel getImage() {
        return image;
    }

    public void setImage(ImageModel image) {
        this.image = image;
    }


    public void setCacheHash(String cacheHash) {
        this.cacheHash = cacheHash;
    }

    public String getCacheHash() {
        return cacheHash;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setFeedType(PodcastChannelFeedType type) {
        this.podcastChannelFeedType = type;
    }

    public PodcastChannelFeedType getFeedType() {
        return podcastChannelFeedType;
    }

    public void setUsbPath(String usbPath) {
        this.usbPath.set(usbPath);
    }

    public String getUsbPath() {
        return this.usbPath.get();
    }

    public StringProperty getUsbPathProperty() {
        return this.usbPath;
    }


    /**
     * Only the first listener is attached; later calls return without registering theirs, so a
     * second caller is silently ignored.
     */
    public void addItemListener(final ListChangeListener<PodcastEpisodeModel> listener) {
        if (hasEpisodeListListener) {
            return;
        }
        hasEpisodeListListener = true;
        items.addListener(listener);
    }

}
