/*
 * Mutable holder for the attributes of one OPML outline and the feed type assigned to it. Every
 * field is null until its setter runs.
 */
package de.melrorex.opml;

import de.melrorex.podcast.channel.model.PodcastChannelFeedType;

/**
 * One feed outline of an OPML file.
 */
public final class Outline {
    private String url;
    /**
     * Plain text, unlike feedType, which holds a PodcastChannelFeedType value.
     */
    private String type;
    private String title;
    private PodcastChannelFeedType feedType;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public PodcastChannelFeedType getFeedType() {
        return feedType;
    }

    public void setFeedType(PodcastChannelFeedType feedType) {
        this.feedType = feedType;
    }
}
