/*
 * Linux implementation of OSPlatform. Screen saver control, init and dark mode do nothing, times
 * come from the system clock, files open through xdg-open, and ffmpeg defaults to the usual system
 * location.
 */
package de.melrorex.platform;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;

import javafx.scene.control.Dialog;
import javafx.stage.Window;

public class LinuxPlatform implements OSPlatform {
    /**
     * Package-private, so within this code only PlatformFactory creates it.
     */
    LinuxPlatform(){
        /*NOP*/
    }

    @Override
    public void disableScreenSaver() {
        /*NOP*/
    }

    @Override
    public void resetScreenSaverState() {
        /*NOP*/
    }

    @Override
    public void init() {
        /*NOP*/
    }

    @Override
    public long getSystemTime() {
        return  System.currentTimeMillis();
    }

    @Override
    public Date getSystemDate() {
        return new Date();
    }

    @Override
    public Calendar getCalendar() {
        // Built from getSystemTime, so the calendar and getSystemTime share one time source.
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
        // start launches xdg-open without waiting for it. An IOException comes only when the
        // process cannot be started, not when the opener fails later.
        new ProcessBuilder("xdg-open",path.toString()).start();
    }

    @Override
    public String getFFMPEGDefaultPath() {
        return "/usr/bin/ffmpeg";
    }
}
