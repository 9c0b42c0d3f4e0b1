package de.melrorex.settings;

import java.util.Random;

public final class RegistryNumberGenerator {

	private RegistryNumberGenerator() {
	}

	/**
	 * Erzeugt eine Registrynummer
	 * 
	 * @return eine Zufällige Zahlen zur Erkennung eines Podcast Verzeichnisses
	 */
	public static Long createNumber() {
		// A fresh Random is made on each call, so values are not reproducible.
		return Math.abs(new Random().nextLong());
	}

}
