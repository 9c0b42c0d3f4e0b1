/*
 * Lists the keys of the localized texts. LanguageResource looks each one up by its exact constant
 * name, so each spelling must match a key in the labels bundle as it stands. SettingPane also uses
 * some names as control ids.
 */
package de.melrorex.resource.language;

/**
 * A constant with no key of the same name in the bundle makes ResourceBundle.getString throw
 * MissingResourceException when that text is requested. Renaming a constant therefore needs the
 * same rename in the bundle.
 */
public enum LanguageKeys {

	// Context - Menu
	addPodcast, deletePodcats,

	// Exception + Errors
	exceptionStack, exceptionDialog, succesDialog, errorMessageOpenFolder, errorMessageRefreshFeed,
	errorMessageLoadFeed, errorMessageDownloadFile, errorMessageSaveSettings, errorReadItemSetting,
	errorMessageImportOPML, errorMessageExportOPML, errorMessageDeleteFileSystem, errorMessageExecuteBrowser,
	errorMessageMakeFile, errorMakeLocaleFile, errorCopyFile, errorRefreshAll, errorChannelNotFound,
	errorMessageParseChannel, errorConvertFile, errorMessageExecuteProgress, errorMessageLabel, errorMessagePlay,

	// Menu Item
	play, stop, pause, openFolder, copy, delete,

	// GUI Labels
	loadFeedData, currentFeed, importFinishMessage, exportFinishMessage, progressDialog, insertPodcastURL, podcastURL,
	newPodcastEpisodeView, downloads,

	// Menu-Texte
	importData, exportData, opml, selectFeed, deletePodcastMessage, question, refreshPodcast, refreshPodcastAll, cancel,
	lastRefreshTime, podcastInformation, errorDownloadPodcastEpisode, convertToMP3, preferences, ffmpegPath, browse,
	filename, ready, automaticRefreshTimer, lastUpdate, usbStick, ok, copyToUsb,
	updateMelrorex, editPodcastChannel, search, searchQuery, tabLabelPodcasts, tabLabelMedia, loadChannel,
	compatibleModeRun, clearMP3, errorClearFile, homepage, feedUrl, automaticDownload, channelId,
	confirmPodcastTypeSelection, shownotes, chapterList, description, subtitles, fileSize, completeDuration,
	freeSpaces, filterPodcastChannels, ardAudiothekUrlFormatError

}
