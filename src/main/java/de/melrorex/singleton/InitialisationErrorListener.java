/*
 * Receives the errors that Container catches while injecting or initializing, together with the
 * cause and the container's logger for reporting them.
 */
package de.melrorex.singleton;

import java.util.logging.Logger;

public interface InitialisationErrorListener
{
    void error(String msg,Exception e,Logger log);
}
