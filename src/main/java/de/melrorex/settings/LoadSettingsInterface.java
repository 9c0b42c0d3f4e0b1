package de.melrorex.settings;

import de.melrorex.settings.model.ApplicationSettings;

import java.nio.file.Path;

/**
 * LoadSettings always calls load before getResult; the result reflects that load.
 */
public interface LoadSettingsInterface {

	/**
	 * Lade die Datei
	 * 
	 * @param settingFile = Die Settingsdatei
	 * @throws Exception
	 */
	void load(Path settingFile) throws Exception;

	/**
	 * Lese die Settings aus der Datei
	 * 
	 * @return Das ergebnis der Applikationsverarbeitung
	 */
	ApplicationSettings getResult();

}
