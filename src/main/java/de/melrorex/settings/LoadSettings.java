/*
 * Builds the ApplicationSettings at start-up. With no settings file it returns fresh defaults.
 * Otherwise it picks a loader by file type and, for zip files, by the version stored inside the
 * zip. It then has that loader read the current settings file and returns the loader's result. The
 * PreLoadTaskInterface is handed to whichever loader is created.
 */
package de.melrorex.settings;

import de.melrorex.platform.PlatformFactory;
import de.melrorex.settings.compatible.properties.FlatZipFileSettingLoader;
import de.melrorex.settings.compatible.properties.MultiEntryZipFileSettingLoader;
import de.melrorex.settings.compatible.properties.TextFileSettingLoader;
import de.melrorex.settings.json.JSONSettingLoader;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.settings.model.SettingsParameter;
import de.melrorex.start.preload.PreLoadTaskInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class LoadSettings {

	private final PreLoadTaskInterface task;

	public LoadSettings(PreLoadTaskInterface task) {
		this.task = task;
	}

	public ApplicationSettings execute() throws Exception {

		/**
		 * Wenn die Setting Datei nicht vohanden ist. Diese erstellen
		 */
		if (!SettingFile.existsSettingFile()) {
			// Without a file the defaults are an 800x600 window, a random registry number and the
			// platform's ffmpeg path. Nothing is written to disk here.
			ApplicationSettings settings = new ApplicationSettings();
			settings.setApplicationHeight(600d);
			settings.setApplicationWidth(800d);

			// Zufällige Registrynummer vergeben
			settings.setRegistryNumber(RegistryNumberGenerator.createNumber());

			settings.setFfmpegPath(PlatformFactory.createPlatformSingleton().getFFMPEGDefaultPath());

			return settings;
		}

		/**
		 * Abhängig von dem Settingsfile Typ ermittel für welche Versionen geeignet ist
		 */
		LoadSettingsInterface loader = null;
		// The current type is txt whenever settings.txt exists, even if settings.zip exists too,
		// and zip otherwise.
		switch (SettingFile.getCurrentSettingFileType()) {
		case txt:
			loader = new TextFileSettingLoader(task);
			break;
		case zip:
			loader = createZipFileLoader();
			break;
		default:
			return new ApplicationSettings();
		}

		loader.load(SettingFile.getSettingFile());
		return loader.getResult();

	}

	private LoadSettingsInterface createZipFileLoader() throws Exception {

		// The zip is opened only to choose a loader and is closed in finally before the loader
		// runs. load then gets the path, not this ZipFile.
		ZipFile zipFile = new ZipFile(SettingFile.getSettingFile().toFile());
		try {
			ZipEntry entry = zipFile.getEntry("version.txt");

			/**
			 * Wenn die Datei nicht vorhanden ist, handelt es sich um das flache Zip-Format
			 */
			if (entry == null) {
				return new FlatZipFileSettingLoader(task);
			}

			int version = getSettingsVersion(zipFile.getInputStream(entry));
			// For example, settingVersion 1 or 2 selects the multi-entry loader, while 3 or more
			// selects the JSON loader. A zip without version.txt has already returned the flat
			// loader.
			if (version <= 2) {
				return new MultiEntryZipFileSettingLoader(task);
			} else {
				return new JSONSettingLoader(task);
			}
		} finally {
			zipFile.close();
		}
	}

	private int getSettingsVersion(InputStream in) throws IOException {
		Properties p = new Properties();
		p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		// If version.txt lacks settingVersion, get returns null and toString throws
		// NullPointerException. A non-numeric value throws NumberFormatException. Both propagate
		// out of execute.
		String version = p.get(SettingsParameter.settingVersion.name()).toString();
		return Integer.parseInt(version);
	}

}
