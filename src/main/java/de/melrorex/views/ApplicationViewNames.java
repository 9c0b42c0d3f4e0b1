/*
 * Names the five application views; ApplicationViews maps each one to a tab.
 */
package de.melrorex.views;

public enum ApplicationViewNames {
	Podcasts, Mediaplayer, Preferences, Details, Search;
}
