/*
 * Cleanup task that removes leftover data of podcast channels in three passes: temp download
 * files, images of old episodes, and old log lock files. It reports progress as 0.33, 0.66 and 1
 * after each pass. The injected container supplies the channels and the platform supplies the
 * calendar for the age cutoffs. Calling cancel sets a flag that each pass checks to skip its
 * remaining work.
 */
package de.melrorex.file;

import de.melrorex.images.model.ImageModel;
import de.melrorex.platform.OSPlatform;
import de.melrorex.podcast.channel.model.PodcastChannelContainer;
import de.melrorex.podcast.channel.model.PodcastNavigationViewType;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.podcast.progress.ApplicationTask;
import de.melrorex.podcast.progress.ClearChannelDataHandler;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Logger;

public final class ClearChannelDatas implements ApplicationTask {
	private static final Logger LOG = Logger.getLogger(ClearChannelDatas.class.getName());
	@Inject
	private PodcastChannelContainer podcastChannelContainer;
	@Inject
	private OSPlatform platform;
	private boolean cancel = false;
	private final ClearChannelDataHandler handler;

	public ClearChannelDatas(ClearChannelDataHandler handler) {
		this.handler = handler;
		
		// Fills the @Inject fields, which every pass in start relies on.
		Container.inject(this);
	}

	@Override
	public void start() {
		clearOldTempFiles();
		handler.setProgressState(0.33);
		clearOldImageDatas();
		handler.setProgressState(0.66);
		clearOldLogFiles();
		handler.setProgressState(1);
	}

	private void clearOldTempFiles() {
		List<PodcastChannelModel> channelList = podcastChannelContainer
				.getPodcastChannels(PodcastNavigationViewType.Podcast);
		PodcastFilenameConverter fileNameConverter = new PodcastFilenameConverter();
		for (PodcastChannelModel channel : channelList) {
			Path path = Paths.get(channel.getLocaleDirectory());
			if (Files.notExists(path) || cancel)
				continue;

			List<PodcastEpisodeModel> episodeList = channel.getEpisodes();
			for (PodcastEpisodeModel episode : episodeList) {
				if (cancel)
					continue;

				try {
					Path file = fileNameConverter.convertEpisode(episode);
					// The suffix is appended without a dot, so "show_42.mp3" gives
					// "show_42.mp3tmp".
					Path tempPath = file.resolveSibling(file.getFileName() + FileUtil.FileType.tmp.name());
					// FileUtil.delete also returns true when the file was absent, so the line is
					// logged even if nothing was removed.
					if (FileUtil.delete(tempPath))
						LOG.info(String.format("Delete Temp File: %s", tempPath.toAbsolutePath()));
				} catch (IOException e) {
					LOG.info("Cant delete old Temp Files");
				}
			}
		}

	}

	private void clearOldLogFiles() {
		try {
			Calendar calendar = platform.getCalendar();
			// Cutoff is one month before now; lock files modified after it are kept.
			calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
			try (var files = Files.list(FileUtil.getPodcastHomeDirectory())) {
				files.forEach(f -> {
					try {
						// Only files ending in "log.txt.lck" directly in the home directory are
						// considered.
						if (!f.toString().endsWith("log.txt.lck"))
							return;

						if (cancel)
							return;

						if (calendar.getTimeInMillis() < Files.getLastModifiedTime(f).toMillis())
							return;

						Files.deleteIfExists(f);
						LOG.info(String.format("Mark Log File to delete: %s", f.toString()));
					} catch (Exception e1) {
						LOG.info(e1.getMessage());
					}
				});
			}
		} catch (IOException e) {
			LOG.info(e.getMessage());
		}
	}

	private void clearOldImageDatas() {
		try {
			Calendar calendar = platform.getCalendar();
			// Cutoff is six months before now; episodes dated after it keep their images.
			calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 6);
			List<PodcastChannelModel> channelList = podcastChannelContainer
					.getPodcastChannels(PodcastNavigationViewType.Podcast);
			for (PodcastChannelModel channel : channelList) {
				Path channelDirectory = Paths.get(channel.getLocaleDirectory());
				if (Files.notExists(channelDirectory) || cancel)
					continue;

				try (var entries = Files.list(channelDirectory)) {
					// Channels whose directory holds fewer than 10 entries are left untouched.
					if (entries.count() < 10)
						continue;
				}
				
				ImageModel channelImage = channel.getImage();
				Path channelLocation = null;
				if(channelImage != null) {
					channelLocation = Paths.get(channelImage.getLocation());
				}
				List<PodcastEpisodeModel> episodeList = channel.getEpisodes();
				for (PodcastEpisodeModel episode : episodeList) {
					if (cancel)
						break;

					if (calendar.getTimeInMillis() < episode.getDate().getTime())
						continue;

					// Images of episodes being downloaded or with any state present are kept.
					if (episode.isCurrentDownload())
						continue;

					if (episode.getState().isPresent()) {
						continue;
					}

					ImageModel imageModel = episode.getImage();
					if (imageModel == null)
						continue;

					Path imageFile = Paths.get(imageModel.getLocation());
					if (Files.isDirectory(imageFile))
						continue;
					
					// The channel's own image can be shared by episodes, so a match is skipped
					// instead of deleted.
					if(channelLocation != null) {
						if(imageFile.equals(channelLocation))
							continue;
					}

					if (Files.exists(imageFile)) {
						Files.deleteIfExists(imageFile);
						LOG.info(String.format("Mark Image File to delete: %s", imageFile));
					}
				}
			}
		} catch (IOException e) {
			LOG.info(e.getMessage());
		}
	}

	public void cancel() {
		cancel = true;
	}

}
