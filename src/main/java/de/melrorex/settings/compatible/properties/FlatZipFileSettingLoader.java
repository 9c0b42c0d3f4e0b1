/*
 * Reads settings from the "settings.txt" entry of a zip archive and passes it to the shared
 * flat-format parser, reporting progress against the entry's uncompressed size. After parsing ends
 * and the archive is closed, finish may start the episode file-name conversion.
 */
package de.melrorex.settings.compatible.properties;

import de.melrorex.start.preload.PreLoadTaskInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loading settings from the 'settings.txt' entry of a zip file with Simple CR
 * Format.
 *
 */
public final class FlatZipFileSettingLoader extends SettingFlatFormatLoader {

    public FlatZipFileSettingLoader(PreLoadTaskInterface task) {
        super(task);
    }

    @Override
    public void load(Path file) throws Exception {
        ZipFile zipFile = new ZipFile(file.toFile());

        try {
            ZipEntry zipEntry = zipFile.getEntry("settings.txt");

            // A missing or empty entry fails the whole load before anything is parsed.
            if (zipEntry == null || zipEntry.getSize() == 0) {
                throw new Exception("Cant read Settings");
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(zipFile.getInputStream(zipEntry), StandardCharsets.UTF_8));
            long size = zipEntry.getSize();
            long progress = 0L;

            // Progress counts only line bytes without line breaks, so it can end below size.
            parse(reader, progress, size);
        } finally {
            zipFile.close();
        }
        
        // Runs only when parse returned normally; an exception from parse skips it after the zip
        // is closed.
        finish();
    }

}
