package de.melrorex.time;

import de.melrorex.singleton.Singleton;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;

@Singleton
public final class DateTimeConverter {

    /**
     * The unit of a time value.
     */
    public enum Time {
        Milliseconds
    }

    private static final DateTimeFormatter DURATION_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * RFC 822 dates with optional seconds, and a zone given as name (GMT, CET) or offset (+0100);
     * without a zone the date is read as UTC.
     */
    private static final DateTimeFormatter PUB_DATE_FORMATTER = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .appendPattern("d MMM yyyy HH:mm[:ss][ Z][ z][ X]").toFormatter(Locale.ENGLISH).withZone(ZoneOffset.UTC);

    private DateTimeConverter() {
    }

    /**
     * Reads the pubDate of a feed item. The day name is left out, since feeds often give a wrong
     * one. A text the format does not accept throws.
     */
    public Date convert(String pubDate) {
        String value = pubDate.trim().replaceAll("\\s+", " ").replaceFirst("^[A-Za-z]+, ?", "");
        return Date.from(ZonedDateTime.parse(value, PUB_DATE_FORMATTER).toInstant());
    }

    /**
     * Formats a time of the given unit as HH:mm:ss, e.g. 3723000 ms gives "01:02:03".
     */
    public String convert(double value, Time unit) {
        long seconds = (long) (value / 1000);
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * Reads durations written as "HH:MM:SS", "H:MM:SS" or "MM:SS".
     */
    public LocalTime convertDurationTime(String duration) {
        String[] parts = duration.trim().split(":");
        if (parts.length == 2) {
            return LocalTime.of(0, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        }
        if (parts.length == 3) {
            return LocalTime.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        }
        throw new DateTimeParseException("Unknown duration format", duration, 0);
    }

    public DateTimeFormatter getDurationFormatter() {
        return DURATION_FORMATTER;
    }

    /**
     * Seconds as HH:mm:ss whose hours go on past 24, e.g. 90003 gives 25:00:03.
     */
    public String formatDuration(long seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
