/*
 * Label whose text is looked up in the language resource by key, optionally formatted with
 * arguments. Injection runs first so that the lookup has its resource.
 */
package de.melrorex.ui.elements;

import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.resource.language.LanguageResource;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;

import javafx.scene.control.Label;

/**
 * Create a Label.
 */
public final class UILabel extends Label {

    @Inject
    private LanguageResource languageResource;

    public UILabel(LanguageKeys label) {
        Container.inject(this);
        String text = languageResource.messageForKey(label);
        setText(text);
    }

    public UILabel(LanguageKeys label, Object... objects) {
        Container.inject(this);
        setText(label, objects);
    }

    /**
     * Replaces the text with a new localized message, so the label can be switched to another key
     * or other arguments later.
     */
    public void setText(LanguageKeys label, Object... objects) {
        String text = languageResource.messageForKey(label, objects);
        setText(text);
    }

}
