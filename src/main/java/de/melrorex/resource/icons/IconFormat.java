/*
 * Tells whether an icon is a bitmap or SVG path data.
 */
package de.melrorex.resource.icons;

public enum IconFormat {
	PIXEL,
	SVG_PATH;
}
