package de.melrorex.ui.style;

/**
 * Supplies one style class name. Styles.setStyle replaces any earlier melrorex_ class with it.
 */
public interface CssClass {

	public String cssClass();

}
