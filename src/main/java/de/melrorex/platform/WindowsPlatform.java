/*
 * Windows implementation of OSPlatform. It calls kernel32 through JNA to keep the display on and
 * uses a theme window manager for dark window frames. Both handles are created in init, which must
 * run first. If creating either one throws, the error is logged at INFO level and any handle not
 * yet created stays null.
 */
package de.melrorex.platform;

import com.pixelduke.window.ThemeWindowManager;
import com.pixelduke.window.ThemeWindowManagerFactory;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Dialog;
import javafx.stage.Window;

public class WindowsPlatform implements OSPlatform {

    private static final Logger LOG = Logger.getLogger(WindowsPlatform.class.getName());

    private Kernel32 kernel32;

    private ThemeWindowManager themeWindowManager;

    @Override
    public void disableScreenSaver() {
     // ES_CONTINUOUS with ES_DISPLAY_REQUIRED keeps the display on until the state is set again;
     // resetScreenSaverState clears the display flag by setting ES_CONTINUOUS alone.
     kernel32.SetThreadExecutionState(Kernel32.ES_CONTINUOUS | Kernel32.ES_DISPLAY_REQUIRED);
    }

    @Override
    public void resetScreenSaverState() {
       kernel32.SetThreadExecutionState(Kernel32.ES_CONTINUOUS);
    }

    @Override
    public void init() {
        try {
            // The theme manager is created first. If its factory throws, kernel32 is never loaded.
            themeWindowManager = ThemeWindowManagerFactory.create();
            kernel32 = Native.load("kernel32", Kernel32.class);
        }catch(Exception e){
            LOG.log(Level.INFO,e.getMessage(),e);
        }
    }

    @Override
    public long getSystemTime() {
        return System.currentTimeMillis();

    }

    @Override
    public Date getSystemDate() {
        return new Date();
    }

    @Override
    public Calendar getCalendar() {
        var c =  Calendar.getInstance();
        c.setTimeInMillis(getSystemTime());
        return c;
    }

    @Override
    public void setDarkMode(Window stage) {
        // Without a theme manager, for example after a failed init, dark mode is skipped silently.
        if(themeWindowManager!=null){
            themeWindowManager.setDarkModeForWindowFrame(stage,true);
        }
    }

    @Override
    public void setDarkMode(Dialog<?> dialog) {
        if(themeWindowManager!=null){
            // The window is read once here, so the dialog pane must already be in a scene. The
            // listener applies the dark frame on each change while the dialog is showing, that is,
            // each time it opens.
            var window = dialog.getDialogPane().getScene().getWindow();
            dialog.showingProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if  (dialog.isShowing()) {
                        setDarkMode(window);
                    }
                }
            });
        }
    }

    @Override
    public void open(Path path) throws IOException {
        // Desktop opens the file with its associated program and throws an IOException when there
        // is no association or the launch fails.
        Desktop.getDesktop().open(path.toFile());
    }

    @Override
    public String getFFMPEGDefaultPath() {
        // Yields the relative path ffmpeg\bin\ffmpeg.exe, which resolves against the working
        // directory if it is used as is.
        return  "ffmpeg"+ File.separator+"bin"+File.separator+"ffmpeg.exe";
    }
}
