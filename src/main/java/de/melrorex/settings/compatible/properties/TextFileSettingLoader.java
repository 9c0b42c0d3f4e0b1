/*
 * Loads settings from a plain UTF-8 text file with the shared flat-format parser, measuring
 * progress against the file's length in bytes.
 */
package de.melrorex.settings.compatible.properties;

import de.melrorex.start.preload.PreLoadTaskInterface;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Loading settings from a text file with Simple CR Format.
 *
 */
public final class TextFileSettingLoader extends SettingFlatFormatLoader {

    public TextFileSettingLoader(PreLoadTaskInterface task) {
        super(task);
    }

    @Override
    public void load(Path file) throws Exception {
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8);) {
            
            long progress = 0L;
            long size = file.toFile().length();

            parse(reader, progress, size);
            // Runs while the reader is still open, and only after parse returns without an
            // exception.
            finish();
        }

    }

}
