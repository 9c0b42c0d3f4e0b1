/*
 * Collects error messages as language keys with their parameters, skipping repeats, and turns them
 * into localized text. add returns the localized text of the message it was given. toString joins
 * all collected messages for display, and clear and hasErrors manage the list between showings.
 */
package de.melrorex.errorhandling;

import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.resource.language.LanguageResource;
import de.melrorex.singleton.Inject;
import de.melrorex.singleton.Singleton;

import java.util.ArrayList;
import java.util.List;

@Singleton(makeAutoInstance = false)
public final class ErrorContainer {
    /**
     * Keeps insertion order. In add, duplicates are judged by ErrorMessage equality.
     */
    private List<ErrorMessage> errors = new ArrayList<>();

    @Inject
    private LanguageResource languageResource;

    private ErrorContainer() {
    }

    public String add(LanguageKeys key, Object... objects) {
        ErrorMessage message = new ErrorMessage(key, objects);
        // A repeat is not stored again but still gets its localized text returned, so callers see
        // the same result either way.
        if (errors.contains(message)) {
            return languageResource.messageForKey(message.errorKey(), message.detailText());
        }
        errors.add(message);
        return languageResource.messageForKey(message.errorKey(), message.detailText());
    }

    @Override
    public String toString() {
        // Each message ends with a newline, and an empty list yields an empty string. Messages
        // with no detail text are resolved by their key alone.
        StringBuffer buffer = new StringBuffer();
        for (ErrorMessage error : errors) {
            if (error.detailText() == null) {
                buffer.append(languageResource.messageForKey(error.errorKey()) + "\n");
            } else {
                buffer.append(languageResource.messageForKey(error.errorKey(), error.detailText()) + "\n");
            }
        }
        return buffer.toString();
    }

    public void clear() {
        errors.clear();
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }
}
