/*
 * Turns LanguageKeys into texts from the labels bundle for the language set in
 * ApplicationSettings. The bundle is only assigned in the @Initialization method, so lookups need
 * that to have run first.
 */
package de.melrorex.resource.language;

import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.singleton.Initialization;
import de.melrorex.singleton.Singleton;

import java.text.MessageFormat;
import java.util.ResourceBundle;

@Singleton(makeAutoInstance = false)
public final class LanguageResource {

	private ResourceBundle resourceBundle;

	private LanguageResource() {
	}

	@Initialization
	private void loadBundle() {
		resourceBundle = ResourceBundle.getBundle("de/melrorex/language/labels", ApplicationSettings.getLanguage());
	}

	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}

	/**
	 * Without parameters this overload is chosen and MessageFormat is skipped, so quotes and
	 * braces in the text come back as written.
	 */
	public String messageForKey(LanguageKeys key) {
		return resourceBundle.getString(key.name());
	}

	public String messageForKey(LanguageKeys key, Object... parameters) {
		// For example, a text "{0} files" with parameter 3 gives "3 files".
		return MessageFormat.format(resourceBundle.getString(key.name()), parameters);
	}

}
