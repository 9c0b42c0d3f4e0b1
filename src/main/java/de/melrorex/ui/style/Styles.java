/*
 * Applies the application's style sheet and melrorex_ style classes to JavaFX nodes, scenes and
 * dialog panes, and sets dialog window icons. Node styling keeps one melrorex_ class per node,
 * while the scene and dialog methods attach the one style sheet found at STYLE_PATH on the
 * classpath.
 */
package de.melrorex.ui.style;

import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.icons.IconFactory;
import de.melrorex.singleton.Inject;
import de.melrorex.singleton.Singleton;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

@Singleton
public final class Styles {

	/**
	 * Classpath-absolute path resolved against Styles.class; both sheet methods load this same
	 * file.
	 */
	private static final String STYLE_PATH = "/de/melrorex/css/style.css";

	@Inject
	private IconFactory iconFactory;

	private Styles() {
		// singleton
	}

	/**
	 * Replaces every style class starting with melrorex_ with the given one, so a node keeps at
	 * most one such class. Other classes stay.
	 */
	public void setStyle(final Node component, final CssClass cssClass) {
		// Matches are gathered first and removed afterwards, so the loop never changes the list it
		// walks.
		final List<String> excludes = new ArrayList<String>();
		final List<String> list = component.getStyleClass();
		for (final String s : list) {
			if (s.startsWith("melrorex_")) {
				excludes.add(s);
			}
		}
		component.getStyleClass().removeAll(excludes);
		component.getStyleClass().add(cssClass.cssClass());
	}

	public void setStyle(final Scene scene) {
		final URL url = Styles.class.getResource(STYLE_PATH);
		scene.getStylesheets().add(url.toExternalForm());
	}

	public void setStyle(final DialogPane dialogPane) {
		final URL url = Styles.class.getResource(STYLE_PATH);
		dialogPane.getStylesheets().add(url.toExternalForm());
	}

	public void setWindowIcon(final DialogPane dialogPane, final DefaultIcons icon) {
		((Stage) dialogPane.getScene().getWindow()).getIcons().add(iconFactory.createIcon(icon, 16));
	}
}
