/*
 * Loads an FXML view with the language resource bundle and keeps the resulting root node and
 * controller. The constructor injects dependencies, then create performs the load and returns this
 * so calls chain, as in create().getComponent().
 */
package de.melrorex.views;

import de.melrorex.resource.language.LanguageResource;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;

public final class FXMLViewFactory<T, K> {

	private final static Logger LOG = Logger.getLogger(FXMLViewFactory.class.getName());

	@Inject
	private LanguageResource languageResource;

	private T controller;
	private K component;
	private final String viewPath;

	public FXMLViewFactory(final String viewPath) {
		this.viewPath = viewPath;
		Container.inject(this);
	}

	public FXMLViewFactory(final String viewPath, final T controller) {
		this.viewPath = viewPath;
		this.controller = controller;
		Container.inject(this);
	}

	public FXMLViewFactory<T, K> create() {
		try {
			final FXMLLoader loader = new FXMLLoader(getClass().getResource(viewPath));
			loader.setResources(languageResource.getResourceBundle());
			// A controller passed to the constructor is handed to the loader; without one the
			// loader supplies its own, and either way it is read back below.
			if (controller != null) {
				loader.setController(controller);
			}
			component = loader.load();
			controller = loader.getController();
		} catch (final Exception e) {
			// On failure the error is only logged, so the getters keep their earlier values, a
			// null component after a first failed call.
			LOG.log(Level.SEVERE, e.getMessage(), e);
		}
		return this;
	}

	public T getController() {
		return controller;
	}

	public K getComponent() {
		return component;
	}
}
