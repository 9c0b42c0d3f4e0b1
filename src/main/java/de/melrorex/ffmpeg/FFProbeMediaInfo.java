/*
 * Asks the ffprobe tool for a media file's duration and returns it as a colon-separated time
 * string, or "?" when the tool is unavailable, no output line holds a time, or any step throws.
 * getDuration reads the merged output until the first line with a colon, drops the fraction after
 * the last dot, and passes the rest to format for padding.
 */
package de.melrorex.ffmpeg;

import de.melrorex.singleton.Container;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FFProbeMediaInfo {
	private static final Logger LOG = Logger.getLogger(FFProbeMediaInfo.class.getName());

	public FFProbeMediaInfo() {
		Container.inject(this);
	}

	public String getDuration(Path inputFile) {
		try {
			FFMPEGCommand command = new FFMPEGCommand(FFMPEGTools.ffprobe);
			if(!command.isFFMPEGAvailable())
				return "?";
			
			command.add("-v", "error", "-show_entries", "format=duration", "-of", "default=noprint_wrappers=1:nokey=1",
					"-sexagesimal");
			command.add(inputFile);
			ProcessBuilder builder = new ProcessBuilder(command.build());
			builder.redirectErrorStream(true);
			Process process = builder.start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				int last;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					last = line.lastIndexOf(".");
					// A line such as "0:03:25.120000" becomes "0:03:25"; a line with a colon but
					// no dot makes substring(0, -1) throw, so "?" is returned.
					if (line.indexOf(":") > -1) {
						String value = line.substring(0, last);
						return format(value);
					}
				}
			} finally {
				process.waitFor();
			}
		} catch (Exception e) {
			LOG.log(Level.INFO, e.getMessage(), e);
		}
		return "?";
	}

	private String format(String value) {
		// Short values get one-digit fields zero-padded: "0:03:25" gives "00:", "00:03:", then
		// "00:03:25", with no colon after the last field once the result reaches length 8.
		if (value.length() < 8) {
			String[] split = value.split(":");
			String result = "";
			for (String s : split) {
				if (s.length() == 2)
					result += s;
				else
					result += "0" + s;
				
				if (result.length() < 7)
					result += ":";
			}
			return result;
		}
		return value;
	}
}
