package de.melrorex.settings.compatible.properties;

/**
 * Keys of different parts of the txt Settings File.
 */
interface SettingArea {

    /**
     * A block matches a marker when the marker starts at index 1, right after the block's leading
     * '#'.
     */
    String CHANNEL = "#Podcast Channel";
    String ITEM = "#Podcast Item";
    String MAIN_WINDOW = "#MAIN_WINDOW";

    String DETAIL_INFO = "#DETAIL_INFOS";
}
