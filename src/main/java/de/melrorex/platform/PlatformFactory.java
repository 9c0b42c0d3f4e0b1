/*
 * Picks the OSPlatform implementation for the running OS with JNA's Platform checks: Windows
 * first, then Linux, and otherwise an anonymous fallback. The fallback does nothing for screen
 * saver and dark mode, uses the system clock for time, opens paths with xdg-open and a file URL,
 * and returns an empty ffmpeg path.
 */
package de.melrorex.platform;

import com.sun.jna.Platform;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;

import javafx.scene.control.Dialog;
import javafx.stage.Window;

public class PlatformFactory {

    /**
     * Only the static factory method is used; no instances are made.
     */
    private PlatformFactory(){
        /*nop*/
    }

    public static OSPlatform createPlatformSingleton(){
        OSPlatform instance ;
        if(Platform.isWindows()){
            instance = new WindowsPlatform();
        }else if (Platform.isLinux()){
            instance = new LinuxPlatform();
        }else{
            // Reached on any OS that is neither Windows nor Linux.
            instance = new OSPlatform() {
                @Override
                public void resetScreenSaverState() {
                     /*NOP*/
                }

                @Override
                public void init() {
                     /*NOP*/
                }

                @Override
                public void disableScreenSaver() {
                    /*NOP*/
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
                    var c = Calendar.getInstance();
                    c.setTimeInMillis(getSystemTime());
                    return c;
                }

                @Override
                public void setDarkMode(Window stage) {
                     /*NOP*/
                }

                @Override
                public void setDarkMode(Dialog<?> dialog) {
                    /*NOP*/
                }

                @Override
                public void open(Path path) throws IOException {
                    // The array form passes the file URL as a single argument, so a path with
                    // spaces, for example /home/a b/x.mp3, is not split.
                    Runtime.getRuntime().exec(new String[]{"xdg-open", "file://" + path.toString()});
                }

                @Override
                public String getFFMPEGDefaultPath() {
                    return "";
                }
            };
        }
        // init runs for every branch, so WindowsPlatform creates its native handles before the
        // instance is first used.
        instance.init();
        return instance;
    }
}
