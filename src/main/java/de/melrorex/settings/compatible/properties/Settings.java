/*
 * Wraps java.util.Properties so a settings block can be read and written by SettingsParameter
 * keys, using each constant's name as the text key. It converts values to and from booleans,
 * numbers, dates and enums. Blocks are loaded from a StringBuffer with Properties.load, so the
 * "##" marker line at the top of a block is read as a comment.
 */
package de.melrorex.settings.compatible.properties;

import de.melrorex.platform.OSPlatform;
import de.melrorex.settings.model.SettingsParameter;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.Properties;

/**
 * Settings File corresponding to the
 * {@link java.util.Properties Java Properties Object}. This Class handle all
 * conversions between Primitive Types and Strings.
 *
 */
public final class Settings extends Properties {

    private static final long serialVersionUID = 1L;

    @Inject
    private OSPlatform platform;

    /**
     * Only this constructor injects platform, which set with a null Date needs.
     */
    Settings() {
        Container.inject(this);
    }

    Settings(StringBuffer configArea) throws IOException {
        StringReader reader = new StringReader(configArea.toString());
        load(reader);
    }

    /**
     * A missing key, or any text other than "true" ignoring case, gives false.
     */
    Boolean getBoolean(SettingsParameter key) {
        String v = (String) getProperty(key.name());
        return Boolean.valueOf(v);
    }

    Boolean getBoolean(SettingsParameter key, boolean defaultValue) {
        String v = (String) getProperty(key.name());
        if (v == null) {
            return defaultValue;
        }
        return Boolean.valueOf(v);
    }

    Integer getInteger(SettingsParameter key, Integer defaultValue) {
        String v = (String) getProperty(key.name());
        if (v == null) {
            return defaultValue;
        }

        // Text that is not an integer throws NumberFormatException.
        return Integer.valueOf(v);
    }

    double getDouble(SettingsParameter key) {
        String v = getProperty(key.name());
        if (v == null) {
            return 0D;
        }
        return Double.valueOf(v);
    }

    double getDouble(SettingsParameter key, double defaultValue) {
        String v = getProperty(key.name());
        if (v == null) {
            return defaultValue;
        }
        return Double.valueOf(v);
    }

    long getLong(SettingsParameter key) {
        String v = getProperty(key.name());
        if (v == null) {
            return 0L;
        }
        return Long.valueOf(v);
    }

    String get(SettingsParameter key) {
        return getProperty(key.name());
    }

    String get(SettingsParameter key, String defaultValue) {
        return getProperty(key.name(), defaultValue);
    }

    /**
     * Values are epoch milliseconds; a missing value or one of at most one character gives null.
     */
    Date getDate(SettingsParameter key) {
        String date = getProperty(key.name());
        if (date == null || date.length() <= 1) {
            return null;
        }
        return new Date(Long.valueOf(date));
    }

    /**
     * A null value is stored as an empty string rather than removed.
     */
    void set(SettingsParameter key, String value) {
        if (value == null) {
            setProperty(key.name(), "");
        } else {
            setProperty(key.name(), value.trim()); // trim the string to remove CR, LF.
        }
    }

    void set(SettingsParameter key, long value) {
        set(key, String.valueOf(value));
    }

    void set(SettingsParameter key, double value) {
        set(key, String.valueOf(value));
    }

    void set(SettingsParameter key, boolean value) {
        set(key, String.valueOf(value));
    }

    /**
     * A null date stores the platform's current system date instead.
     */
    void set(SettingsParameter key, Date value) {
        if (value == null) {
            set(key, String.valueOf(platform.getSystemDate()));
        } else {
            set(key, String.valueOf(value.getTime()));
        }
    }

    /**
     * A null enum leaves any stored value unchanged.
     */
    void set(SettingsParameter key, Enum value) {
        if (value == null) {
            return;
        }

        set(key, value.name());
    }

    /**
     * Checks for the key itself, so a key present with an empty value still counts.
     */
    boolean hasProperty(SettingsParameter key) {
        return containsKey(key.name());
    }

}
