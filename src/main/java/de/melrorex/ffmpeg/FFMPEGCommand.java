/*
 * Builds an ffmpeg or ffprobe argument list whose first entry is the executable path, taken from
 * the converter path setting. Callers chain add calls for arguments and files, then pass the list
 * from build to a process builder.
 */
package de.melrorex.ffmpeg;

import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

final class FFMPEGCommand {
    @Inject
    private ApplicationSettings settings;

    private List<String> parameters = new ArrayList<>();

    FFMPEGCommand(FFMPEGTools tool) {
        Container.inject(this);
        init(tool);
    }

    boolean isFFMPEGAvailable() {
        String path = settings.getConverterPathProperty().getValue();
        // A null or empty setting means no converter is configured. Otherwise the path must exist
        // on disk.
        if (path == null || path.length() == 0) {
            return false;
        }
        return new File(path).exists();
    }

    private void init(FFMPEGTools tool) {
        switch (tool) {
            case ffmpeg:
                parameters.add(settings.getConverterPathProperty().getValue());
                break;
            case ffprobe: {
                String path = settings.getConverterPathProperty().getValue();
                String toReplace = "ffmpeg";
                String replacement = "ffprobe";
                // Only the last occurrence is replaced, so "/opt/ffmpeg/bin/ffmpeg" becomes
                // "/opt/ffmpeg/bin/ffprobe". If the path does not contain "ffmpeg", no executable
                // is added and the list stays empty.
                int lastIndex = path.lastIndexOf(toReplace); // Find the last occurrence
                if (lastIndex != -1) { // Check if "ffmpeg" is found
                    path = path.substring(0, lastIndex) + replacement + path.substring(lastIndex + toReplace.length());
                    add(path);
                }
                break;
            }
        }
    }

    FFMPEGCommand add(String... parameter) {
        for (String p : parameter) {
            this.parameters.add(p);
        }
        return this;
    }

    FFMPEGCommand add(Path file) {
        add(file.toString());
        return this;
    }

    FFMPEGCommand add(File file) {
        add(file.toPath());
        return this;
    }

    /**
     * Returns the live list, so any add after build also changes what was built.
     */
    List<String> build() {
        return this.parameters;
    }
}
