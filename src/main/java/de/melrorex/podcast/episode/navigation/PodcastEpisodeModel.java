/*
 * Adds UI state to a podcast episode record: a download flag, plus observable error and selection
 * values that the episode views bind to. Several helpers derive file facts from the channel's
 * filename converter. They are the target filename, whether the file is MP3, and whether a
 * clear-MP3 copy exists. On failure these log at INFO and fall back to a default instead of
 * throwing. Natural ordering is by date, ascending.
 */
package de.melrorex.podcast.episode.navigation;

import de.melrorex.file.FileUtil;
import de.melrorex.file.PodcastFilenameConverter;
import de.melrorex.platform.OSPlatform;
import de.melrorex.podcast.episode.model.PodcastEpisodeDTO;
import de.melrorex.singleton.Container;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

public final class PodcastEpisodeModel extends PodcastEpisodeDTO implements Comparable<PodcastEpisodeModel> {

    private static final Logger LOG = Logger.getLogger(PodcastEpisodeModel.class.getName());

    private boolean currentDownload = false;
    private SimpleStringProperty errorMessage = new SimpleStringProperty();
    private SimpleBooleanProperty selected = new SimpleBooleanProperty(false);

    public boolean isCurrentDownload() {
        return currentDownload;
    }

    public void setCurrentDownload(boolean currentDownload) {
        this.currentDownload = currentDownload;
    }

    /**
     * True when the episode date lies more than one month before the time given by the platform
     * calendar. The calendar is fetched fresh on each call, so moving its month back has no
     * lasting effect.
     */
    public boolean isOutOfDate() {

        Calendar calendar = Container.get(OSPlatform.class).getCalendar();
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
        return calendar.getTimeInMillis() > getDate().getTime();
    }

    /**
     * Formats whole seconds as HH:MM:SS, e.g. 3725 gives "01:02:05". Hours are total hours and do
     * not wrap, so 90000 gives "25:00:00". A fractional or too large value makes longValueExact
     * throw ArithmeticException.
     */
    public void setDuration(BigDecimal secondsValue) {

        Duration durationTime = Duration.ofSeconds(secondsValue.longValueExact());
        setDuration(String.format("%02d:%02d:%02d", durationTime.toHours(), durationTime.toMinutesPart(), durationTime.toSecondsPart()));

    }

    /**
     * Exposes the inherited duration property for binding within this package.
     */
    SimpleStringProperty durationProperty() {
        return duration;
    }

    /**
     * Uses the name the channel's converter gives the local file. If that fails, it derives a name
     * from the episode URL, passing "mp3" to FileUtil.
     */
    public String getFilename() {

        try {
            Path path = getChannel().getPodcastFilenameConverter().convertEpisode(this);
            return path.getFileName().toString();

        } catch (Exception e) {
            LOG.log(Level.INFO, e.getMessage(), e);
        }

        return FileUtil.getFileNameFromUrl(getUrl(), "mp3");

    }

    public String getDescriptionHTMLFree() {

        String value = getDescription();

        if (value == null) {
            return "";
        }

        // Strips anything from "<" to the next ">". Entities like "&amp;" stay as they are.
        // Example: "<p>Hi</p>" gives "Hi".
        value = value.replaceAll("<[^>]*>", "");

        return value;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage.set(errorMessage);
    }

    SimpleStringProperty errorMessageProperty() {
        return errorMessage;
    }

    BooleanProperty selectedProperty() {
        return selected;
    }

    public void setSelect(boolean state) {
        selected.set(state);
    }

    /**
     * Any failure while resolving the path is logged and counts as no file.
     */
    public boolean hasClearMP3File() {

        try {

            Path file = new PodcastFilenameConverter().convertToClearMP3Filename(this);
            return file.toFile().exists();

        } catch (Exception e) {
            LOG.log(Level.INFO, e.getMessage(), e);
        }

        return false;
    }

    /**
     * Compares the extension of the converted local path with "mp3", ignoring case. A path with no
     * detectable format gives false.
     */
    public boolean isMP3Format() {

        try {

            Path path = getChannel().getPodcastFilenameConverter().convertEpisode(this);

            String type = FileUtil.getFileFormat(path.toString());
            if (type == null) {
                return false;
            }

            type = type.toLowerCase();
            return type.equals("mp3");

        } catch (Exception e) {
            LOG.log(Level.INFO, e.getMessage(), e);
        }

        return true;

    }

    /**
     * Orders by date, ascending. A null argument and episodes without a date sort after dated
     * episodes, and two undated episodes compare equal.
     */
    @Override
    public int compareTo(PodcastEpisodeModel model) {

        if (model == null) {
            return -1;
        }

        Date date = model.getDate();

        if (date == null) {
            return getDate() == null ? 0 : -1;
        }

        var myDate = getDate();

        if (myDate == null) {
            return 1;
        }

        return myDate.compareTo(date);
    }

}
