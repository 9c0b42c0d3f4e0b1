/*
 * Kinds of feed a podcast channel is loaded from.
 */
package de.melrorex.podcast.channel.model;

public enum PodcastChannelFeedType {
  RSS,
  Audiothek;
}
