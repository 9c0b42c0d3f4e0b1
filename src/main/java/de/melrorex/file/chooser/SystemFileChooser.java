package de.melrorex.file.chooser;

import de.melrorex.singleton.Container;
import de.melrorex.singleton.Singleton;

import java.io.File;
import java.nio.file.Path;

import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Asks for a file with the system's open-file dialog, owned by the main window. Main registers it.
 */
@Singleton(makeAutoInstance = false)
public final class SystemFileChooser implements FileChooserInterface {

	private SystemFileChooser() {
	}

	/**
	 * Returns null when the dialog is cancelled.
	 */
	@Override
	public Path select(String fileNameString, String... extensions) {
		FileChooser chooser = new FileChooser();
		chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(fileNameString, extensions));
		File file = chooser.showOpenDialog(Container.get(Stage.class));
		return file == null ? null : file.toPath();
	}
}
