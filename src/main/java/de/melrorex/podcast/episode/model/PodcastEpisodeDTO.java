/*
 * Carries the data of one episode: feed fields kept as strings plus a date, the owning channel, an
 * image, a state object, download flags, shownotes, chapters and transcription locations. Chapters
 * and transcriptions live in internal lists and are handed out as fresh arrays on each call.
 * Equality is loose: inside one channel, episodes match on url, on id, or on title and date
 * together, which is why the hash code is constant.
 */
package de.melrorex.podcast.episode.model;

import de.melrorex.images.model.ImageModel;
import de.melrorex.mediaplayer.transcription.TranscriptionsLocations;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.model.Model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;

public class PodcastEpisodeDTO implements Model{
	private String title;
	private String imageURL;
	private Date date;
	private String id;
	private String description;
	/**
	 * Kept as a JavaFX property rather than a plain string; getDuration and setDuration go through
	 * its value, and being protected lets subclasses reach the property itself.
	 */
	protected SimpleStringProperty duration = new SimpleStringProperty();
	private String url;
	private String length;
	private String subtitle;
	private String mediaType;
	private String link;
	private PodcastChannelModel channel;
	private ImageModel image = null;
	/**
	 * Created per instance with no setter, so everyone calling getState shares and changes this
	 * one object.
	 */
	private PodcastEpisodeModelState state = new PodcastEpisodeModelState();
	private boolean isDownloaded = false;
	private double playerDuration = 0.0;
	/**
	 * Stays null until setShownotes is called.
	 */
	private StringBuffer shownotes;
	private boolean waitForDownload = false;
	private List<Chapter> chapters = new ArrayList<>();
	private List<TranscriptionsLocations> transcriptions = new ArrayList<>();
	
	/**
	 * Protected, so instances come only from subclasses or code in this package.
	 */
	protected PodcastEpisodeDTO() {
	}
	
	@Override
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	@Override
	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDuration() {
		return duration.getValue();
	}

	public void setDuration(String duration) {
		this.duration.setValue(duration);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
	
	public void setChannel(PodcastChannelModel channel) {
		this.channel = channel;
	}

	public PodcastChannelModel getChannel() {
		return channel;
	}

	public ImageModel getImage() {
		return image;
	}
	
	public void setImage(ImageModel image) {
		this.image = image;
	}
	
	public PodcastEpisodeModelState getState() {
		return state;
	}
	
	public boolean isDownloaded() {
		return isDownloaded;
	}

	public void setDownloaded(boolean isDownloaded) {
		this.isDownloaded = isDownloaded;
	}
	
	public void setPlayerDuration(double playerDuration) {
		this.playerDuration = playerDuration;
	}
	
	public double getPlayerDuration() {
		return playerDuration;
	}
	
	public void setShownotes(String shownotes) {
		// Passing null throws NullPointerException, because StringBuffer's constructor reads the
		// string's length.
		this.shownotes = new StringBuffer(shownotes);
	}
	
	public StringBuffer getShownotes() {
		// Returns the stored buffer itself, so appending to it changes this episode's shownotes.
		return this.shownotes;
	}

	public void setWaitForManualDownload(boolean waitForDownload) {
		this.waitForDownload = waitForDownload;
	}
	
	public boolean isWaitForManualDownload() {
		return this.waitForDownload;
	}
	
	public void addChapter(Chapter chapter) {
		this.chapters.add(chapter);
	}
	
	public Chapter[] getChapters() {
		// Builds a new array on every call; changing the array does not touch the list.
		return this.chapters.toArray(new Chapter[this.chapters.size()]);
	}
	
	public void addTranscription(TranscriptionsLocations location) {
		// A location already present by its equals is silently ignored. Chapters get no such
		// check.
		if(this.transcriptions.contains(location))
			return;
		this.transcriptions.add(location);
	}
	
	public TranscriptionsLocations[] getTranscriptions() {
		return this.transcriptions.toArray(new TranscriptionsLocations[this.transcriptions.size()]);
	}
	
	public boolean hasTranscriptions() {
		return !this.transcriptions.isEmpty();
	}
	
	public boolean hasChapters() {
		return !this.chapters.isEmpty();
	}
	
	/**
	 * equals matches on the url, the id, or the title and date, so no one of them gives every equal
	 * pair the same hash; all episodes share one.
	 */
	@Override
    public int hashCode() {
		return 0;
    }
    
	@Override
    public boolean equals(Object obj) {
        return switch(obj) {
            case PodcastEpisodeDTO in -> {
                // When both sides have a channel, their ids, compared with !=, must match before
                // any other field counts; if either side lacks a channel, this check is skipped.
                if (channel != null && in.getChannel() !=null && channel.getId() != in.getChannel().getId())
                    yield false;
                // check url and id first, then title and date
                if (url != null && url.equals(in.getUrl()))
                    yield true;

                if (id != null && id.equals(in.getId()))
                    yield true;

                // Example: A with url a and id 1, B with url b and id 1: the urls differ, so the
                // check falls through, and the ids match, giving true. Otherwise both title and
                // date must be non-null and equal.
                yield title != null && title.equals(in.getTitle()) && date != null && date.equals(in.date);
            }
            // Null or any object that is not a PodcastEpisodeDTO gives false. Subclass instances
            // match the first case.
            case null, default -> false;
        };
    }
}
