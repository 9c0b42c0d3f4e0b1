/*
 * Maps icon color roles to CSS class names applied to icons.
 */
package de.melrorex.resource.icons;

import de.melrorex.ui.style.CssClass;

public enum IconColors implements CssClass{
	Focus("melrorex_svgFocus"),
	Default("melrorex_svgDefault"),
	Error("melrorex_svgError");
	
	private String cssVariable;
	
	private IconColors(String cssVariable) {
		this.cssVariable = cssVariable;
	}

	@Override
	public String cssClass() {
		return cssVariable;
	}
}
