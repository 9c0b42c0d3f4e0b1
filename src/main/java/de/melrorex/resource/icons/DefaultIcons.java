/*
 * Lists the bundled icons, each tied to a file name that is turned into a classpath path;
 * getIconFormat picks how the file is drawn from its extension.
 */
package de.melrorex.resource.icons;

public enum DefaultIcons {
	AddPodcast("bookmark_add.svg"),
	StartPlay("play_circle.svg"),
	StopPlay("stop_circle.svg"),
	PausePlay("pause_circle.svg"),
	PlayerVolume("volume_mute.svg"),
	Ok_window_icon("check_window_icon.png"),
	Cancel("cancel.svg"),
	Copy("content_copy.svg"),
	Delete("delete.svg"),
	OpenFolder("folder_open.svg"),
	Import("import_contacts.svg"),
	Export("file_export.svg"),
	Main("podcasts.svg"),
	Error("error.svg"),
	RefreshError("sync_problem.svg"),
	RefreshAll("sync.svg"),
	RefreshPodcastChannel("refresh.svg"),
	DownloadEpisode("download.svg"),
	Information("info.svg"),
	Music("music_cast.svg"),
	Preferences("settings.svg"),
	copyToStick("hard_disk.svg"),
	updateAvalible("upgrade.svg"),
	editPodcastChannel("edit.svg"),
	mediaPlayer("smart_display.svg"),
	search("search.svg"),
	close("close.svg"),
	Window("icon.png"),
	preLoadImage("logo.png"),
	clearMP3("cleaning_services.svg"),
	chapterList("list_alt.svg"),
	shownotes("newsmode.svg"),
	speed("acute.svg"),
	open_in_new("open_in_new.svg"),
	subtitles("subtitles.svg");

	/**
	 * Holds the full classpath path, not just the file name given to the constant.
	 */
	private String location;
	private static final String ICON_PATH = "/de/melrorex/icons/";
	private DefaultIcons(String location) {
		// Example: Copy becomes "/de/melrorex/icons/content_copy.svg". ICON_PATH is usable here
		// only because it is a compile-time constant.
		this.location = ICON_PATH+location;
	}
	
	public String getLocation() {
		return this.location;
	}
	
	/**
	 * Case-insensitive, so "x.SVG" is also SVG_PATH; every other file, such as "icon.png" or
	 * "logo.png", is PIXEL and loaded as a bitmap.
	 */
	public IconFormat getIconFormat(){
		if (location.toLowerCase().endsWith(".svg")) {
			return IconFormat.SVG_PATH;
		}
		
		return IconFormat.PIXEL;
	}
}
