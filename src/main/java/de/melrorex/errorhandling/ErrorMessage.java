package de.melrorex.errorhandling;

import de.melrorex.resource.language.LanguageKeys;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * An error for the ErrorContainer: its language key and the detail text filling {0}. Two messages
 * with the same key and text are equal.
 */
record ErrorMessage(LanguageKeys errorKey, String detailText) {

    /**
     * The details are joined by ", "; without any, the detail text is null.
     */
    ErrorMessage(LanguageKeys errorKey, Object... details) {
        this(errorKey, details == null || details.length == 0 ? null
                : Arrays.stream(details).map(String::valueOf).collect(Collectors.joining(", ")));
    }
}
