/*
 * Declares one method that returns a Path for a file name and a set of extensions.
 */
package de.melrorex.file.chooser;

import java.nio.file.Path;

public interface FileChooserInterface {

	Path select(String fileNameString, String... extensions);

}
