/*
 * Computes the entry count, free space and summed media duration for a model's directory on a
 * background task, then writes them back to that model. Each change of the model's path calls
 * model.refresh, which restarts this service. succeeded then copies a non-null result into the
 * model on the JavaFX thread. A scan returns null when nothing seems to have changed, unless the
 * model has set sync-always mode; that mode is cleared once a result is applied.
 */
package de.melrorex.toolbar.usbstick;

import de.melrorex.ffmpeg.FFProbeMediaInfo;
import de.melrorex.file.FileUtil;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.time.DateTimeConverter;

import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

public final class USBStickDetailInformationService extends Service<USBStickDetailInformationService.Result> {
    @Inject
    private DateTimeConverter durationFormat;
    @Inject
    private ApplicationSettings settings;
    private static final Logger LOG = Logger.getLogger(USBStickDetailInformationService.class.getName());
    private final USBComponentModel model;
    private final DecimalFormat gigabyteFormat = new DecimalFormat("###.### GB");
    /**
     * Forces the next scan to recompute even when the cached values look current. It is set
     * through setSyncAlwaysMode and cleared in succeeded.
     */
    private boolean syncAlways = false;

    {
        Container.inject(this);
    }

    USBStickDetailInformationService(USBComponentModel usbComponentModel) {
        this.model = usbComponentModel;
        this.model.pathProperty().addListener(new ChangeListener<>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                USBStickDetailInformationService.this.model.refresh();
            }
        });
    }

    void setSyncAlwaysMode() {
        this.syncAlways = true;
    }

    @Override
    protected Task<Result> createTask() {
        return new Task<Result>() {
            @Override
            protected Result call() throws Exception {
                var directory = Paths.get(model.pathProperty().get());
                List<Path> fileList;
                // Files.list gives only the direct entries of the directory, and the stream must
                // be closed. An error here is outside the catch below, so the task fails.
                try (var stream = Files.list(directory)) {
                    fileList = stream.toList();
                }
                // The scan is skipped unless forced while copy mode is on, or when the entry count
                // equals the displayed count and a duration other than "?" is already known.
                // Example: 12 entries with "12" and "01:02:03" displayed returns null and leaves
                // the model untouched; a 13th entry triggers a full scan.
                if (!syncAlways && (model.isCopyMode() || String.valueOf(fileList.size()).equals(model.fileSizeProperty()
                                                                                                        .get())
                        && !model.getCompleteDuration()
                                .get()
                                .equals("?"))) {
                    return null;
                }
                String duration = "?";
                double freeDiskSpace = 0d;
                // Any exception in this block is logged and the partial values stand. Free space
                // stays 0 if the file store cannot be read, and the duration stays "?" if the
                // probing fails.
                try {
                    FileStore store = Files.getFileStore(directory);
                    freeDiskSpace = getGigabytes(store.getUsableSpace());
                    FFProbeMediaInfo mediaInfo = new FFProbeMediaInfo();
                    if (settings.isConverterAvailable()) {
                        String result;
                        long seconds = 0;
                        // Only regular files with a recognized format are probed. Files whose
                        // duration is null or "?" are left out of the sum instead of failing it.
                        for (Path f : fileList) {
                            if (Files.isRegularFile(f) && FileUtil.getFileFormat(f.getFileName()
                                                                                    .toString()) != null) {
                                result = mediaInfo.getDuration(f);
                                if (result == null || result.equals("?")) {
                                    continue;
                                }
                                seconds += durationFormat.convertDurationTime(result).toSecondOfDay();
                            }
                        }
                        duration = durationFormat.formatDuration(seconds);
                    }
                } catch (Exception e) {
                    LOG.log(Level.INFO, e.getMessage(), e);
                }
                return new Result(duration, gigabyteFormat.format(freeDiskSpace), fileList.size());
            }
        };
    }

    @Override
    protected void succeeded() {
        Result r = getValue();
        if (r == null) {
            return;
        }
        model.setCompleteDuration(r.duration);
        model.setFileSize(r.fileSize);
        model.setFreeSpace(r.freeDiskSpace);
        // This is reset only after a result is applied, so a forced scan that fails stays forced
        // for the next run.
        syncAlways = false;
        super.succeeded();
    }

    /**
     * Uses binary units: for example, 32212254720 bytes gives 30.0, which gigabyteFormat shows as
     * "30 GB".
     */
    private double getGigabytes(long bytes) {
        return bytes / 1024d / 1024d / 1024d;
    }

    protected record Result(String duration, String freeDiskSpace, int fileSize) {
    }
}
