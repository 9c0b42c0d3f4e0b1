/*
 * Copies an episode's local media file to a USB directory in 1 KB chunks, reporting the fraction
 * copied to the handler and stopping when the handler reports cancellation. The source prefers a
 * "_clean.mp3" variant, then an mp3 conversion, then the downloaded file. The target directory is
 * the channel's USB path, or the global setting when that is null or empty. The target name is
 * either the source name or an alias built from the episode title.
 */
package de.melrorex.file;

import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.podcast.progress.ApplicationTask;
import de.melrorex.podcast.progress.EpisodeCopyHandler;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Logger;

public final class FileCopyToUsbPath implements ApplicationTask {
	private Logger LOG = Logger.getLogger(FileCopyToUsbPath.class.getName());

	@Inject
	private ApplicationSettings settings;

	private final EpisodeCopyHandler handler;

	public FileCopyToUsbPath(EpisodeCopyHandler handler) {
		this.handler = handler;

		Container.inject(this);
	}

	public boolean targetFileExists() throws Exception {
		return Files.exists(getTargetFile());
	}

	@Override
	public void start() {
		try {
			Path original = getOriginalFile();
			Path copy = getTargetFile();

			// An existing target is never overwritten; start returns without any progress update.
			if (Files.exists(copy))
				return;

			try (InputStream in = new BufferedInputStream(Files.newInputStream(original));
					OutputStream out = new BufferedOutputStream(Files.newOutputStream(copy))) {

				byte[] buffer = new byte[1024];
				int lengthRead;
				long progress = 0;
				while ((lengthRead = in.read(buffer)) > 0 && !handler.isCancelled()) {
					out.write(buffer, 0, lengthRead);
					out.flush();
					progress += lengthRead;
					// Progress is bytes written over the current source size, e.g. 512 KB of 2048
					// KB gives 0.25.
					handler.setProgressState((double) progress / Files.size(original));
				}
			}

			// A cancelled copy leaves a partial file, which is removed here.
			if (handler.isCancelled())
				FileUtil.delete(copy);

		} catch (Exception e) {
			// On any failure the partial target is removed and the error key plus exception are
			// handed to the progress model.
			try {
				if (getTargetFile() != null)
					FileUtil.delete(getTargetFile());
			} catch (Exception e1) {
				LOG.info(e1.getMessage());
			}
			handler.getProgressModel().setErrorMessage(LanguageKeys.errorCopyFile);
			handler.getProgressModel().setErrorMessageDetails(e);
		}
	}

	private String getUsbPath() {
		PodcastEpisodeModel model = handler.getProgressModel().getModel();
		String result = model.getChannel().getUsbPath();
		if(result == null || result.length() <= 0)
			result = settings.getUsbStickPathProperty().getValue();
		
		return result;
	}
	
	private Path getTargetFile() throws Exception {
		PodcastEpisodeModel episode = handler.getProgressModel().getModel();
		Path original = getOriginalFile();
		String usbPathString = getUsbPath();

		// handler.createAlias decides between the title-based alias and the source file name.
		if (handler.createAlias()) {
			return Paths.get(usbPathString + File.separator + new PodcastFilenameConverter().getAlias(episode));
		} else {
			return Paths.get(usbPathString + File.separator + original.getFileName());
		}
	}

	private Path getOriginalFile() throws Exception {
		PodcastEpisodeModel episode = handler.getProgressModel().getModel();
		Path original = episode.getChannel().getPodcastFilenameConverter().convertEpisode(episode);

		Path clearMP3File =  new PodcastFilenameConverter().convertToClearMP3Filename(episode);
		if (Files.exists(clearMP3File)) {
			original = clearMP3File;
		} else {
			Path mp3File = episode.getChannel().getPodcastFilenameConverter().convertToMP3File(episode);
			if (Files.exists(mp3File)) {
				original = mp3File;
			}
		}
		return original;
	}
}
