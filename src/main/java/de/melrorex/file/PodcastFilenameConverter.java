/*
 * Maps episodes and channels to local file paths. Downloads go into the channel's downloads
 * directory under the URL's file name with the absolute hash of the episode id inserted before the
 * extension. Images go into the channel directory. Names for the cleaned and mp3-converted
 * variants are derived from the download path by swapping its trailing extension.
 */
package de.melrorex.file;

import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class PodcastFilenameConverter {

	public Path convertEpisode(PodcastEpisodeModel episode) throws IOException {
		String fileName = FileUtil.getFileNameFromUrl(episode.getUrl(), "mp3");
		Path downloadDir = FileUtil.getPodcastLocaleDownloadDirectory(episode.getChannel());

		String newFileName = null;
		int dotPos = fileName.lastIndexOf(".");
		// E.g. URL name "ep.m4a" and an id hash of -42 give "ep_42.m4a".
		int id = Math.abs(episode.getId().hashCode());

		if (dotPos > -1) {
			newFileName = fileName.substring(0, dotPos);
			String type = fileName.substring(dotPos, fileName.length());
			newFileName = newFileName + "_" + id + type;
		} else {
			newFileName = fileName + "_" + id;
		}
		
		if(newFileName.length() > 255)
			newFileName = episode.getId();

		if (newFileName.indexOf(".") == -1) {
			newFileName = newFileName + "." + FileUtil.getFileFormat(episode.getUrl());
		}
		return Paths.get(downloadDir.toString(), newFileName);
	}

	public Path convertImages(PodcastEpisodeModel episode) {
		String fileName = FileUtil.getFileNameFromUrl(episode.getImageURL(), "png");
		return Paths.get(episode.getChannel().getLocaleDirectory(), fileName);
	}

	public Path convertImages(PodcastChannelModel channel) {
		String fileName = FileUtil.getFileNameFromUrl(channel.getImageURL(), "png");
		return Paths.get(channel.getLocaleDirectory(), fileName);
	}

	public Path convertToClearMP3Filename(PodcastEpisodeModel episode) throws IOException {
		Path filename = convertEpisode(episode);
		String type = FileUtil.getFileFormat(episode.getUrl());
		// Only a trailing ".<type>" is replaced, so ".../ep_42.m4a" becomes ".../ep_42_clean.mp3".
		String result = filename.toString().replaceAll("\\." + type + "$", "_clean.mp3");
		return Paths.get(result);
	}
	
	public Path convertToMP3File(PodcastEpisodeModel episode) throws IOException {
		Path filename = convertEpisode(episode);
		// Episodes already in mp3 format keep the download path unchanged.
		if(episode.isMP3Format())
			return filename;
		
		String type = FileUtil.getFileFormat(episode.getUrl());  
		String result = filename.toString().replaceAll("\\." + type + "$", ".mp3");
		return Paths.get(result);
	}

	public String getAlias(PodcastEpisodeModel episode) throws Exception {
		String filename = episode.getFilename();
		String title = episode.getTitle();
		// Keeps the stored file's extension and replaces non-word characters in the title, so
		// title "Folge 1: Start" with "x.mp3" gives "Folge_1__Start.mp3".
		String type = filename.substring(filename.lastIndexOf("."), filename.length());
		title = title.replaceAll("\\W", "_");
		return title + type;
	}
}
