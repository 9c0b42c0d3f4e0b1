package de.melrorex.settings;

import de.melrorex.file.FileUtil;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Verwaltung der Setting Datei
 */
public final class SettingFile {

	SettingFile() {
	}

	/**
	 * Ermittelt den Pfad der Speicherdatei
	 * 
	 * @return gibt den Pfad zur Settings-Datei zurück
	 */
	public final static Path getSettingFile(FileUtil.FileType fileType) {

		String fileName = "settings";

		Path path;
		// zip and txt map to settings.zip and settings.txt; any other type, such as none, also
		// yields settings.zip.
		switch (fileType) {
		case zip:
		case txt:
			path = FileUtil.getPodcastHomeDirectory().resolve(fileName + "." + fileType.name());
			break;

		default:
			path = FileUtil.getPodcastHomeDirectory().resolve(fileName + "." + FileUtil.FileType.zip.name());
			break;
		}

		return path;
	}

	final static FileUtil.FileType getCurrentSettingFileType() {
		// txt takes precedence, so when both files exist the txt one is treated as current.
		if (Files.exists(getSettingFile(FileUtil.FileType.txt))) {
			return FileUtil.FileType.txt;
		} else {
			return FileUtil.FileType.zip;
		}
	}

	/**
	 * Ermittelt den Pfad der aktuellen Speicherdatei
	 * 
	 * @return gibt den Pfad zur Settings-Datei zurück
	 */
	final static Path getSettingFile() {
		return getSettingFile(getCurrentSettingFileType());
	}

	final static boolean existsSettingFile() {
		return Files.exists(getSettingFile(FileUtil.FileType.zip))
				|| Files.exists(getSettingFile(FileUtil.FileType.txt));
	}

}
