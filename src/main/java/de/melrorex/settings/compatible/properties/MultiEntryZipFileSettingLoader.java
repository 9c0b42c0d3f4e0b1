/*
 * Loads settings from a zip archive whose "settings.txt" entry holds the main window block and
 * whose other entries each hold one channel followed by its episodes; "version.txt" is skipped.
 * The main block is read on the calling thread. Each channel entry goes to a pool of two worker
 * threads that share one parser, one result and one progress counter. load returns only after all
 * workers end, so getResult is complete only after load. The display list shows which channel
 * titles are still being parsed.
 */
package de.melrorex.settings.compatible.properties;

import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.settings.LoadSettingsInterface;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.start.preload.PreLoadTaskInterface;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loading a zip settings file.
 *
 * All Settings in one txt file with 'settings.txt' Each Channel in own txt
 * file.
 *
 */
public final class MultiEntryZipFileSettingLoader implements LoadSettingsInterface {

    private static final Logger LOG = Logger.getLogger(MultiEntryZipFileSettingLoader.class.getName());

    private SettingsParser parser;

    private PreLoadTaskInterface task;

    private ApplicationSettings result = new ApplicationSettings();

    /**
     * Grows as entries are enumerated, so a worker that reports early may see a total that does
     * not yet include later entries.
     */
    private long fileSize = 0L;
    /**
     * Atomic because the calling thread and both workers add line byte counts to it at the same
     * time.
     */
    private final AtomicLong progress = new AtomicLong();

    private DisplayTaskList displayTaskList = new DisplayTaskList();

    public MultiEntryZipFileSettingLoader(PreLoadTaskInterface task) {
        this.task = task;
        parser = new SettingsParser(result);
    }

    @Override
    public void load(Path file) throws Exception {

        // Two worker threads parse channel entries in parallel; further entries wait in the pool's
        // queue.
        ExecutorService executor = Executors.newFixedThreadPool(2);

        ZipFile zipFile = new ZipFile(file.toFile());

        try {
            Enumeration<? extends ZipEntry> list = zipFile.entries();

            while (list.hasMoreElements()) {
                ZipEntry entry = list.nextElement();
                fileSize += entry.getSize();

                switch (entry.getName()) {
                    case "version.txt":
                        break;
                    case "settings.txt":
                        parser.parseMainWindow(readEntry(zipFile.getInputStream(entry)));
                        break;
                    default:
                        // Each worker gets its own stream from the still-open zip and reads it
                        // later on a pool thread.
                        executor.execute(this.new ChannelDataParser(parser, zipFile.getInputStream(entry)));
                        break;
                }

            }

        } finally {
            // Stops accepting tasks but lets queued and running workers finish.
            executor.shutdown();
            // The zip is closed only after the workers end, because their streams read from it.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);

            zipFile.close();
        }

    }

    /**
     * Reads a whole entry into memory as UTF-8, puts a '\n' back after each line, and adds each
     * line's byte count to the shared progress.
     */
    private StringBuffer readEntry(InputStream in) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuffer buffer = new StringBuffer();
        String line;

        while ((line = reader.readLine()) != null) {
            task.update(progress.addAndGet(line.getBytes().length), fileSize);
            buffer.append(line + '\n');
        }

        return buffer;
    }

    /**
     * Splits one channel entry at lines starting with "##Podcast Item". Text before the first
     * marker is the channel block, text between markers is one episode, and the marker lines
     * themselves are dropped. For example, channel lines, marker, A lines, marker, B lines gives
     * the channel, with A added inside the loop and B added after it.
     */
    private class ChannelDataParser implements Runnable {

        private SettingsParser parser;
        private InputStream in;

        private ChannelDataParser(final SettingsParser parser, final InputStream in) {
            this.parser = parser;
            this.in = in;
        }

        @Override
        public void run() {
            try {
                String searchString = "##Podcast Item";
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                StringBuffer buffer = new StringBuffer();
                String line;
                PodcastChannelModel channel = null;

                while ((line = reader.readLine()) != null) {
                    // Workers and the calling thread add to the same count.
                    task.update(progress.addAndGet(line.getBytes().length), fileSize);

                    if (line.startsWith(searchString)) {
                        if (channel == null) {
                            channel = parser.parseChannel(buffer);
                            // The title stays in the display list until the last episode is added.
                            displayTaskList.add(channel.getTitle());
                            result.add(channel);

                            buffer = new StringBuffer();
                        } else {
                            PodcastEpisodeModel episode = parser.parseChannelItem(buffer, channel);
                            // Every episode except the last is added with uncheckedAdd; only the
                            // final one goes through add after the loop.
                            channel.uncheckedAdd(episode);
                            buffer = new StringBuffer();
                        }
                    } else {
                        buffer.append(line + '\n');
                    }
                }

                // An entry without episodes holds only the channel block.
                if (channel == null) {
                    channel = parser.parseChannel(buffer);
                    if (channel != null) {
                        result.add(channel);
                    }
                    return;
                }
                channel.add(parser.parseChannelItem(buffer, channel)); // add last item
                displayTaskList.remove(channel.getTitle());

            } catch (Exception e) {
                // A failure ends this entry only; other workers and the load go on.
                LOG.log(Level.SEVERE, e.getMessage(), e);
            }

        }

    }

    @Override
    public ApplicationSettings getResult() {
        return result;
    }

    /**
     * Keeps the titles of channels being parsed and shows them as one status text.
     */
    private class DisplayTaskList {

        /**
         * The lock makes each change and the status text built from it happen together, so two
         * workers cannot interleave and show a list that has already changed again.
         */
        private ReentrantLock lock = new ReentrantLock();

        private List<String> workingChannelNames = Collections.synchronizedList(new ArrayList<String>());

        private void add(String taskName) {
            try {
                lock.lock();
                workingChannelNames.add(taskName);

                update();
            } finally {
                lock.unlock();
            }
        }

        /**
         * Removes the first entry equal to the title.
         */
        private void remove(String taskName) {
            try {
                lock.lock();
                workingChannelNames.remove(taskName);

                update();
            } finally {
                lock.unlock();
            }
        }

        /**
         * Quotes each name and adds a space after it, so "News" and "Tech" give "\"News\" \"Tech\"
         * "; an empty list gives an empty string.
         */
        private void update() {
            String names = "";

            for (String n : workingChannelNames) {
                names += "\"" + n + "\" ";
            }

            task.update(names);
        }

    }
}
