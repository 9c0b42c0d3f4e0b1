package de.melrorex.mediaplayer.timebar;

/**
 * Play position and length of the media, both in milliseconds.
 */
record TimeBarState(double currentTime, double endTime) {
}
