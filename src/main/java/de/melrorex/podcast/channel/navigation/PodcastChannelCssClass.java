/*
 * Style classes for the channel list, each mapped to a stylesheet class name; podcastItemCount
 * styles the unplayed-episode count label.
 */
package de.melrorex.podcast.channel.navigation;

import de.melrorex.ui.style.CssClass;

enum PodcastChannelCssClass implements CssClass {

    // Layout
    podcastItemCount("melrorex_podcast_Item_Count");

    private final String cssClass;

    private PodcastChannelCssClass(String cssClass) {
        this.cssClass = cssClass;
    }

    @Override
    public String cssClass() {
        return cssClass;
    }
}
