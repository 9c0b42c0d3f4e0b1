/*
 * Holds the application's general settings as one mutable object. The singleton container keeps it
 * but does not create it during its class scan, because makeAutoInstance is false. Converter path,
 * refresh interval and USB path are JavaFX properties so that views can bind to them. The string
 * setters accept loader input leniently: some ignore null or empty values, and others parse text
 * and keep the old value when parsing fails. Adding channels and drawing channel ids are
 * synchronized so that several loader threads can call them.
 */
package de.melrorex.settings.model;

import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.singleton.Singleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * In dieser Klasse werden die allgemeinen Einstellungsdaten abgelegt
 */
@Singleton(makeAutoInstance = false)
public final class ApplicationSettings
{
    private static final Logger LOG = Logger.getLogger(ApplicationSettings.class.getName());

    // Liste der Podcastchannels
    private List<PodcastChannelModel> channels = new ArrayList<>();
    /**
     * Width and height stay 0 until a loaded value is set.
     */
    private double applicationWidth;
    private double applicationHeight;
    /**
     * Default of 0.4, used until a loaded value replaces it.
     */
    private double splitPaneNavigationWidth = 0.4;
    private SimpleStringProperty converterPath = new SimpleStringProperty("");
    /**
     * Refresh interval in minutes; 15 is also the value the Integer setter restores when it
     * receives null.
     */
    private SimpleIntegerProperty automaticRefreshTimer = new SimpleIntegerProperty(15);
    private SimpleStringProperty usbStickPath = new SimpleStringProperty("");
    private boolean useInternalMediaPlayer = true;
    /**
     * Stays null until it is set or first read; getRegistryNumber then fills it.
     */
    private Long registryNumber;
    private Long lastCleanTime = 0L;
    /**
     * Holds the last id handed out, so the first call to nextPodcastChannelIdCount after 0 returns
     * 1.
     */
    private Long podcastChannelIdCount = 0L;
    private Path lastSettingFile;

    /**
     * The settings' own list is changed, not a copy. The settings loaders add from several
     * threads.
     */
    public synchronized void add(PodcastChannelModel channel)
    {
        channels.add(channel);
    }

    /**
     * Returns the live list itself, so callers see later adds and can change it directly.
     */
    public List<PodcastChannelModel> getChannels()
    {
        return this.channels;
    }

    /**
     * @return Die Sprache, in der die UI angezeigt werden soll.
     */
    public static Locale getLanguage()
    {
        // The UI language is fixed to English and does not depend on the system locale.
        return Locale.ENGLISH;
    }

    public double getApplicationWidth()
    {
        return applicationWidth;
    }

    /**
     * The boxed parameter is unboxed into the primitive field, so null throws
     * NullPointerException.
     */
    public void setApplicationWidth(Double applicationWidth)
    {
        this.applicationWidth = applicationWidth;
    }

    public double getApplicationHeight()
    {
        return applicationHeight;
    }

    public void setApplicationHeight(Double applicationHeight)
    {
        this.applicationHeight = applicationHeight;
    }

    public double getSplitPaneNavigationWidth()
    {
        return splitPaneNavigationWidth;
    }

    public void setSplitPaneNavigationWidth(double splitPaneNavigationWidth)
    {
        this.splitPaneNavigationWidth = splitPaneNavigationWidth;
    }

    /**
     * An empty string keeps the previous path. Null throws NullPointerException, because length()
     * is called on it.
     */
    public void setFfmpegPath(String ffmpegPath)
    {
        if(ffmpegPath.length() > 0)
        {
            this.converterPath.setValue(ffmpegPath);
        }
    }

    /**
     * Unlike setFfmpegPath, an empty string is stored here; only null keeps the previous value.
     */
    public void setUsbPath(String usbPath)
    {
        if(usbPath == null)
        {
            return;
        }
        this.usbStickPath.setValue(usbPath);
    }

    public SimpleStringProperty getConverterPathProperty()
    {
        return converterPath;
    }

    public SimpleIntegerProperty getAutomaticRefreshTimerProperty()
    {
        return automaticRefreshTimer;
    }

    public SimpleStringProperty getUsbStickPathProperty()
    {
        return usbStickPath;
    }

    /**
     * Text such as "30" sets 30 minutes. Non-numeric text or null makes Integer.parseInt throw
     * NumberFormatException.
     */
    public void setAutomaticRefreshTimeInMinutes(String automaticRefreshTimeInMinutes)
    {
        this.setAutomaticRefreshTimeInMinutes(Integer.parseInt(automaticRefreshTimeInMinutes));
    }

    public void setAutomaticRefreshTimeInMinutes(Integer automaticRefreshTimeInMinutes)
    {
        if(automaticRefreshTimeInMinutes == null)
        {
            this.automaticRefreshTimer.set(15);
            return;
        }
        this.automaticRefreshTimer.set(automaticRefreshTimeInMinutes);
    }

    public boolean isUseInternalMediaPlayer()
    {
        return useInternalMediaPlayer;
    }

    public void setUseInternalMediaPlayer(boolean useInternalMediaPlayer)
    {
        this.useInternalMediaPlayer = useInternalMediaPlayer;
    }

    /**
     * Generated lazily on the first read, so the value stays stable only once it has been stored
     * in the field.
     */
    public Long getRegistryNumber()
    {
        if(registryNumber == null)
        {
            generateRegistryId();
        }
        return registryNumber;
    }

    private void generateRegistryId()
    {
        // Uses a fresh Random on each call and keeps the absolute value of the drawn long.
        registryNumber = Math.abs(new Random().nextLong());
    }

    public void setRegistryNumber(Long registryNumber)
    {
        this.registryNumber = registryNumber;
    }

    /**
     * Reads only the first line of a classpath resource. Any failure, including a missing
     * resource, is logged as a warning and gives null.
     */
    public static String getVersion()
    {
        try (InputStream in = ApplicationSettings.class.getResourceAsStream("/de/melrorex/settings/version.txt");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8")))
        {
            return reader.readLine();
        } catch (Exception e)
        {
            LOG.log(Level.WARNING, e.getMessage(), e);
            return null;
        }
    }

    public void setLastCleanTime(Long lastCleanTime)
    {
        this.lastCleanTime = lastCleanTime;
    }

    /**
     * Null leaves the value unchanged. Unparseable text is logged at INFO and also leaves the
     * previous value in place.
     */
    public void setLastCleanTime(String lastCleanTime)
    {
        if(lastCleanTime == null)
        {
            return;
        }
        try
        {
            this.setLastCleanTime(Long.parseLong(lastCleanTime));
        } catch (Exception e)
        {
            LOG.log(Level.INFO, e.getMessage(), e);
        }
    }

    public Long getLastCleanTime()
    {
        return lastCleanTime;
    }

    /**
     * Synchronized so that concurrent callers get distinct ids: a count of 5 returns 6 to one
     * caller and 7 to the next.
     */
    public synchronized Long nextPodcastChannelIdCount()
    {
        this.podcastChannelIdCount++;
        return this.podcastChannelIdCount;
    }

    public Long getPodcastChannelIdCount()
    {
        return podcastChannelIdCount;
    }

    public void setPodcastChannelIdCount(Long podcastChannelIdCount)
    {
        this.podcastChannelIdCount = podcastChannelIdCount;
    }

    public Path getLastSettingFile()
    {
        return lastSettingFile;
    }

    public void setLastSettingFile(Path lastSettingFile)
    {
        this.lastSettingFile = lastSettingFile;
    }

    /**
     * A null or blank path gives false; otherwise only the file's existence on disk is checked.
     */
    public boolean isConverterAvailable()
    {
        final String path = getConverterPathProperty().getValue();
        if (path == null || path.isBlank())
        {
            return false;
        }
        return new File(path).exists();
    }
}
