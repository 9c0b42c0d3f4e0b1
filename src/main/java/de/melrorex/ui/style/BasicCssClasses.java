package de.melrorex.ui.style;

public enum BasicCssClasses implements CssClass {
	title, titleListen("melrorex_title_listen"), headline, defaultBackground("melrorex_default_Background"), selectedBackground("melrorex_selected_Background");

	private final String cssClass;

	/**
	 * Without an explicit class the constant name is prefixed, e.g. headline becomes
	 * melrorex_headline.
	 */
	private BasicCssClasses() {
		cssClass = "melrorex_" + name();
	}

	private BasicCssClasses(final String cls) {
		cssClass = cls;
	}

	@Override
	public String cssClass() {
		return cssClass;
	}
}
