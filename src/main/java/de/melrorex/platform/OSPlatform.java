/*
 * Contract for operating-system specific behaviour: keeping the display awake, time and calendar
 * access, dark window frames, opening a path with the system handler, and the default ffmpeg
 * location.
 */
package de.melrorex.platform;

import de.melrorex.singleton.Singleton;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;

import javafx.scene.control.Dialog;
import javafx.stage.Window;

/**
 * Not auto-instantiated. PlatformFactory builds the instance that matches the OS.
 */
@Singleton(makeAutoInstance = false)
public interface OSPlatform {

    void disableScreenSaver();
    void resetScreenSaverState();
    /**
     * PlatformFactory calls this once, right after construction and before handing out the
     * instance.
     */
    void init();
    long getSystemTime();
    Date getSystemDate();
    Calendar getCalendar();
    void setDarkMode(Window stage);
    void setDarkMode(Dialog<?> dialog);
    void open(Path path) throws IOException;

    String getFFMPEGDefaultPath();
}
