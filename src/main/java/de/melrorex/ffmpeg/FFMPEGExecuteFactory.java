/*
 * Picks how ffmpeg output is read by first running "ffmpeg -version" and taking the first digit of
 * the version. Version 6 gets a reader that takes progress from "time=" fields on lines starting
 * with "size" or "frame="; any other version gets one that reads "elapsed=" fields. Both readers
 * take the total length from the "Duration:" line and report elapsed over total as a fraction to
 * the handler. Both end by waiting for the process and checking its exit value.
 */
package de.melrorex.ffmpeg;

import de.melrorex.podcast.progress.AbstractOpenDirectoryHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FFMPEGExecuteFactory {
    private static final Logger LOG = Logger.getLogger(FFMPEGExecuteFactory.class.getName());

    FFMPEGExecuteFactory() {
    }

    FFMPEGExecute create() throws Exception {
        char version = getVersion(new FFMPEGCommand(FFMPEGTools.ffmpeg).add("-version"));
        // Parses H:M:S with an optional fraction of 1 to 9 digits after a decimal point, so both
        // "00:03:25" and "00:03:25.40" are accepted.
        final DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                .appendValue(ChronoField.HOUR_OF_DAY)
                .appendLiteral(':')
                .appendValue(ChronoField.MINUTE_OF_HOUR)
                .appendLiteral(':')
                .appendValue(ChronoField.SECOND_OF_MINUTE)
                .optionalStart()
                .appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true)
                .optionalEnd()
                .toFormatter();

        // Only that single character is compared, so any version whose first character is not '6'
        // uses the default reader.
        switch (version) {
            case '6':
                return new FFMPEGExecute() {

                    @Override
                    public void execute(FFMPEGCommand command, Process process, AbstractOpenDirectoryHandler handler) throws Exception {
                        // The caller starts the process, so it can stop it. Because the loop
                        // reads to the end, execute returns only when ffmpeg closes its output.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        String line;
                        // Stays zero until a Duration line has been read.
                        long totalProgressDuration = 0;
                        while ((line = reader.readLine()) != null) {
                            line = line.trim();
                            LOG.info(line);
                            try {
                                if (line.startsWith("Duration:")) {
                                    // For "Duration: 00:03:25.40, start: 0.000000" this cuts out
                                    // "00:03:25.40", which the formatter turns into 205400
                                    // milliseconds.
                                    int start = line.indexOf(":") + 2;
                                    int end = line.indexOf(",");
                                    String duration = line.substring(start, end);

                                    LocalTime t = LocalTime.parse(duration, formatter);
                                    totalProgressDuration = t.get(ChronoField.MILLI_OF_DAY);
                                } else if (line.startsWith("size") || line.startsWith("frame=")) {
                                    // For "size= 1024kB time=00:01:00.00 bitrate=..." the text
                                    // between "time=" and the next dot is "00:01:00". That gives
                                    // 60000 ms, which against a 205400 ms total is a progress of
                                    // about 0.29.
                                    int start = line.indexOf("time=") + 5;
                                    int end = line.indexOf(".",start);
                                    if (end != -1 && end > start) {
                                        String duration = line.substring(start, end);

                                        LocalTime t = LocalTime.parse(duration);
                                        handler.setProgressState(t.get(ChronoField.MILLI_OF_DAY) / (double) totalProgressDuration);
                                    }
                                }
                            } catch (Exception e) {
                                // A line that fails to parse is logged and skipped, and reading
                                // continues with the next line.
                                LOG.severe(e.getMessage());
                            }
                        }
                        // Reached only after ffmpeg closes its output stream.
                        reader.close();
                        checkExitValue(process, handler);
                    }
                };
            default:
                return new FFMPEGExecute() {

                    @Override
                    public void execute(FFMPEGCommand command, Process process, AbstractOpenDirectoryHandler handler) throws Exception {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        String line;
                        long totalProgressDuration = 0;
                        double progressTime = 0;
                        while ((line = reader.readLine()) != null) {
                            line = line.trim();
                            LOG.info(line);
                            try {
                                if (line.startsWith("Duration:")) {
                                    int start = line.indexOf(":") + 2;
                                    int end = line.indexOf(",");
                                    String duration = line.substring(start, end);

                                    LocalTime t = LocalTime.parse(duration, formatter);
                                    totalProgressDuration = t.get(ChronoField.MILLI_OF_DAY);
                                } else {
                                    // Each elapsed value is the time so far, capped at the total
                                    // duration.
                                    int start = line.indexOf("elapsed=");
                                    if (start != -1) {
                                        // Takes everything after "elapsed=" up to the end of the
                                        // line.
                                        String duration = line.substring(start + 8, line.length());

                                        LocalTime t = LocalTime.parse(duration, formatter);
                                        progressTime = t.get(ChronoField.MILLI_OF_DAY);

                                        // Once a positive duration is known, this keeps the
                                        // reported fraction at 1 or below.
                                        if(progressTime > totalProgressDuration) {
                                            progressTime = totalProgressDuration;
                                        }

                                        handler.setProgressState(progressTime / (double) totalProgressDuration);
                                    }

                                }
                            } catch (Exception e) {
                                LOG.severe(e.getMessage());
                            }
                        }
                        reader.close();
                        checkExitValue(process, handler);
                    }
                };
        }
    }

    /**
     * Waits for ffmpeg. A failed run is an error; a cancelled one ends without.
     */
    private static void checkExitValue(Process process, AbstractOpenDirectoryHandler handler) throws Exception {
        // A nonzero exit counts as a failure only when the handler was not cancelled, so stopping
        // a run raises no error.
        if (process.waitFor() != 0 && !handler.isCancelled()) {
            throw new IOException("ffmpeg ended with exit value " + process.exitValue());
        }
    }

    private char getVersion(FFMPEGCommand command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command.build());
        // Merges standard error into the stream being read, so the version line is found whichever
        // stream ffmpeg writes it to.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String result = null;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            LOG.info(line);
            int pos = line.indexOf("ffmpeg version");
            if (pos != -1) {
                try {
                    // With the version line starting at position 0, the substring runs from the
                    // space at index 14 to the space at index 20, giving " 6.1.1".
                    result = line.substring(pos + 14, line.indexOf(" ", pos + 15)); // 6.1.1 Copyright
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, "Cant find ffmpeg Version Number", e);
                }
            }
        }
        reader.close();
        // Waits for the version probe to exit before the result is used.
        process.waitFor();
        // Index 1 skips the leading space, so " 6.1.1" yields '6'. The loop reads to the end, so
        // the last matching line wins.
        return result.charAt(1);
    }
}
