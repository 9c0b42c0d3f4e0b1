/*
 * Maps the four display states of an episode row to CSS class names, each returned through
 * cssClass().
 */
package de.melrorex.podcast.episode.model;

import de.melrorex.ui.style.CssClass;

public enum PodcastEpisodeItemStyles implements CssClass {
 

    NEW("melrorex_episode_New")
    ,READY("melrorex_episode_Ready")
    ,SELECTED("melrorex_episode_selected")
    ,DOWNLOADED("melrorex_episode_Downloaded");

    private final String cssVariable;

    PodcastEpisodeItemStyles(String cssVariable) {
        this.cssVariable = cssVariable;
    }

    @Override
    public String cssClass() {
        return cssVariable;
    }
}
