/*
 * Names the keys of the settings JSON. SettingItem looks each value up by the constant's name(),
 * so renaming a constant changes which key is read from existing data, spellings such as
 * spitPaneNavigationWidth included.
 */
package de.melrorex.settings.model;

public enum SettingsParameter
{
    description, duration, id, image, length, link, subtitle, title, type, url, downloaded, date, played, playerDuration, shownotes, homepage,
    localDirectory, remoteImageUrl, podcastFeedUrl, cashHash, podcastFeedTechnicalType, waitForManuelDownload, episodeList, applicationWidth,
    applicationHeight, spitPaneNavigationWidth, ffMpegPath, automaticRefreshTimeInMinutes, usbStickPath, internalMediaPlayer, registryNumber, lastClearTime, version,
    podcastChannelIdCount, runEpisodeFileNameConverter, automaticDownload, settingVersion, chapters, chapter_title, chapter_link, chapter_image,
    chapter_start_time, transcription, transcription_type, transcription_url;
}
