/*
 * Converts a time string into milliseconds by trying three anchored formats in turn: plain
 * seconds, minutes:seconds, then hours:minutes:seconds, each allowing a dotted fraction. The
 * fraction is matched but never added, so results are whole seconds. A string matching none of the
 * formats gives null.
 */
package de.melrorex.time;

import de.melrorex.singleton.Inject;
import de.melrorex.singleton.Singleton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Singleton
public final class PodloveTimeConverter {

    @Inject
    private DateTimeConverter dateTimeConverter;

    private PodloveTimeConverter() {
    }

    /**
     * startTime must not be null, since trim is called on it directly; surrounding whitespace is
     * removed before matching.
     */
    public Long convert(String startTime) {
        String time = startTime.trim();

        Long result = parseSeconds(time);
        if (result != null) {
            return result;
        }

        result = parseMinutes(time);
        if (result != null) {
            return result;
        }

        result = parseHours(time);
        if (result != null) {
            return result;
        }

        return null;
    }

    private Long parseHours(String time) {
        long result = 0;
        Matcher matcher = Pattern.compile("^(\\d+):(\\d\\d?):(\\d\\d?)(?:\\.(\\d+))?$").matcher(time);

        if (matcher.find()) {
            // Example: "1:02:03.5" gives 3·1000 + 2·60000 + 1·3600000 = 3723000; the ".5" is
            // dropped.
            result += Integer.parseInt(matcher.group(3), 10) * 1000;
            result += Integer.parseInt(matcher.group(2), 10) * 1000 * 60;
            result += Integer.parseInt(matcher.group(1), 10) * 1000 * 60 * 60;
            return result;
        }

        return null;
    }

    private Long parseMinutes(String time) {
        long result = 0;
        Matcher matcher = Pattern.compile("^(\\d+):(\\d\\d?)(?:\\.(\\d+))?$").matcher(time);

        if (matcher.find()) {
            // Example: "12:05" gives 5·1000 + 12·60000 = 725000.
            result += Integer.parseInt(matcher.group(2), 10) * 1000;
            result += Integer.parseInt(matcher.group(1), 10) * 1000 * 60;
            return result;
        }

        return null;
    }

    private Long parseSeconds(String time) {
        long result = 0;
        Matcher matcher = Pattern.compile("^(\\d+)(?:\\.(\\d+))?$").matcher(time);

        if (matcher.find()) {
            // Example: "90.25" matches here and gives 90000.
            result += Integer.parseInt(matcher.group(1), 10) * 1000;
            return result;
        }

        return null;
    }
}
