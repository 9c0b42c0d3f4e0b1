/*
 * Holds one chapter of an episode: a start time fixed at construction, plus a title, link and
 * image URL set through setters that return this, so calls can be chained.
 */
package de.melrorex.podcast.episode.model;

import de.melrorex.file.FileUtil;

public final class Chapter {
	
	private final Long startTime;
	private String title;
	private String link;
	private String imageURL;
	
	public Chapter(long startTime) {
		this.startTime = startTime;
	}
	
	public Chapter setTitle(String title) {
		this.title = title;
		return this;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public Chapter setLink(String link) {
		this.link = link;
		return this;
	}
	
	public String getLink() {
		return this.link;
	}
	
	public Chapter setImageURL(String imageURL) {
		this.imageURL = imageURL;
		return this;
	}
	
	public String getImageURL() {
		return this.imageURL;
	}
	
	public Long getStartTime() {
		return startTime;
	}
	
	/**
	 * Returns null both when no image URL is set and when the file-name lookup throws, so callers
	 * cannot tell the two cases apart.
	 */
	public String getLocalFile() {
		try {
			if(getImageURL() == null)
				return null;
			return FileUtil.getFileNameFromUrl(getImageURL(), "jpeg");
		}catch(Exception e) {
			return null;
		}
	}

}
