/*
 * Holds one podcast search hit; setters are package-private, so within the shown code only
 * ITunesClient fills it, while the getters are public.
 */
package de.melrorex.podcast.search.itunes;

import java.util.ArrayList;
import java.util.List;

public final class ITunesItem {
	private String name;
	private String artist;
	private String feedUrl;
	private String homepageUrl;
	private String imageUrl;
	private String country;
	/**
	 * Starts as an empty list; addGenres appends in reply order and keeps duplicates.
	 */
	private List<String> genres = new ArrayList<>();
	/**
	 * Stays 0 when setEpisodeCount is never called.
	 */
	private int episodeCount;

	public String getName() {
		return name;
	}
	void setName(String name) {
		this.name = name;
	}
	public String getArtist() {
		return artist;
	}
	void setArtist(String artist) {
		this.artist = artist;
	}
	public String getFeedUrl() {
		return feedUrl;
	}
	void setFeedUrl(String feedUrl) {
		this.feedUrl = feedUrl;
	}
	public String getHomepageUrl() {
		return homepageUrl;
	}
	void setHomepageUrl(String homepageUrl) {
		this.homepageUrl = homepageUrl;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public String getCountry() {
		return country;
	}
	void setCountry(String country) {
		this.country = country;
	}
	/**
	 * Copies the list into a new array on each call, so changing the returned array leaves the
	 * item untouched.
	 */
	public String[] getGenres() {
		
		if (genres == null) {
			return new String[] {""};
		}
		
		return genres.toArray(new String[genres.size()]);
	}
	
	void addGenres(String genre) {
		this.genres.add(genre);
	}
	
	public int getEpisodeCount() {
		return episodeCount;
	}
	
	void setEpisodeCount(int episodeCount) {
		this.episodeCount = episodeCount;
	}
}
