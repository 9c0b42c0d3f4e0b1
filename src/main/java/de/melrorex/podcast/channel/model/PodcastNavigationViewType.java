/*
 * Channel categories; All matches every channel when filtering the container.
 */
package de.melrorex.podcast.channel.model;

public enum PodcastNavigationViewType {
    Podcast,
    PodcastView,
    All;
}
