package de.melrorex.settings;

import de.melrorex.file.FileUtil;
import de.melrorex.platform.OSPlatform;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CopySettings {

	private static final Logger LOG = Logger.getLogger(CopySettings.class.getName());

	@Inject
	private OSPlatform platform;

	public CopySettings() {
		Container.inject(this);
	}

	/**
	 * Erstellt ein backup von der Settings.zip datei. Am Dateinamen wird ein
	 * unix timestamp mit angehängt. Zurückgegeben wird der voll Qualifizierte
	 * Dateiname<br>
	 * Füehrt außerdem immer ein Clean up der Backup Dateien im Podriver Ordern
	 * durch. Behällt immer die letzten 10 Dateien
	 * 
	 * @return den Vollen qualifizierten Dateinamen der Datei - bei fehler =>
	 *         null
	 */
	public Path execute() {
		// Pruning runs before the new copy is made, so at most nine older backups plus the new one
		// remain, ten in all.
		try {

			/*
			 * Hole mir den Home Ordner der Applikation
			 */
			Path settingDir = FileUtil.getPodcastHomeDirectory();

			/*
			 * Ermittle alle backup zip Dateien des Settings file
			 */
			List<Path> list;
			try (var files = Files.list(settingDir)) {
				list = files.filter(f -> {
					String n = f.getFileName().toString().toLowerCase();
					// Matches names case-insensitively, such as "settings.zip_12345.zip" or
					// "settings.zip_12345.txt", the forms a setting file's backup gets below.
					return n.startsWith("settings.zip_") && (n.endsWith(".zip") || n.endsWith(".txt"));
				}).toList();
			}

			/*
			 * Reduziere die backups auf die letzten Neun Dateien
			 */
			if (list.size() > 9) {

				/**
				 * Erzuege einer MUTABLE Liste.
				 */
				List<Path> sortList = new ArrayList<>();
				sortList.addAll(list);

				/*
				 * Sort Funktion nach dem Unix-Timestamp. Der Vergleich kann so einfach sein
				 */
				sortList.sort((p1, p2) -> {
					try {
						String f1 = p1.getFileName().toString();
						String f2 = p2.getFileName().toString();

						// The text between the first "_" and the last "." is the timestamp:
						// "settings.zip_12345.zip" gives 12345. Comparing numerically keeps 9
						// before 10, which string order would not.
						Long t1 = Long.parseLong(f1.substring(f1.indexOf("_") + 1, f1.lastIndexOf(".")));
						Long t2 = Long.parseLong(f2.substring(f2.indexOf("_") + 1, f2.lastIndexOf(".")));

						// Aufsteigend sortieren
						return t1.compareTo(t2);

					} catch (NumberFormatException e1) {
						throw new RuntimeException("Fehler beim Lesen der Datei-Attribute", e1);
					}
				});

				/*
				 * Lösche alles außer der letzten neun Dateien
				 */
				for (int i = 0; i < (sortList.size() - 9); i++) {
					// Ascending order puts the oldest first; with 12 backups, indices 0 to 2 are
					// deleted and nine stay.
					FileUtil.delete(sortList.get(i));
				}
			}

			/*
			 * Backup der Datei erstellen Es muss zuvor die Datei existieren
			 */
			FileUtil.FileType type = null;
			// A zip setting file is preferred over txt. With neither present, nothing is copied
			// and null is returned.
			if (Files.exists(SettingFile.getSettingFile(FileUtil.FileType.zip))) {
				type = FileUtil.FileType.zip;
			} else {
				if (Files.exists(SettingFile.getSettingFile(FileUtil.FileType.txt))) {
					type = FileUtil.FileType.txt;
				} else {
					return null;
				}
			}

			/*
			 * Datei von Settings.* erstellen
			 */
			Path target = Paths.get(SettingFile.getSettingFile(FileUtil.FileType.none).toString() + "_"
					+ platform.getSystemTime() + "." + type.name());

			// Setting File zu Target kopieren.
			Files.copy(SettingFile.getSettingFile(type), target, StandardCopyOption.COPY_ATTRIBUTES);
			return target;

		} catch (IOException e) {
			// IOException is only logged; the caller receives null.
			LOG.log(Level.SEVERE, e.getMessage(), e);
		}

		return null;
	}

}
