/*
 * Immutable pair of a channel's current model and a newly loaded replacement.
 */
package de.melrorex.podcast.channel.model;

import de.melrorex.podcast.channel.navigation.PodcastChannelModel;

public record RefreshPodcastChannelModel(PodcastChannelModel currentPodcastChannelModel, PodcastChannelModel newPodcastChannelModel) {

}
