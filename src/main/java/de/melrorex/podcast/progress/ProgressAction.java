package de.melrorex.podcast.progress;

/**
 * Defines the Progress Action.
 */
public enum ProgressAction {
	/**
	 * Handle Episode Data download
	 */
	download,
	/**
	 * Handle file conversion
	 */
	convert,
	/**
	 * Handle file copy actions
	 */
	copyToUsb,
	/**
	 * Handle MP3 Player delete actions
	 */
	clearMP3,
	/**
	 * Handle image download tasks
	 */
	imageDownload;
}
