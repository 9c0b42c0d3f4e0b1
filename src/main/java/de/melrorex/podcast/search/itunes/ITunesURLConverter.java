/*
 * Turns an iTunes page URL into its podcast feed URL by cutting out the id and running a lookup
 * through ITunesClient; any failure is logged and yields null.
 */
package de.melrorex.podcast.search.itunes;

import java.util.logging.Logger;

public final class ITunesURLConverter {
	
	private final static Logger LOG = Logger.getLogger(ITunesURLConverter.class.getName());
	
	public String convert(final String iTunesUrl) {
		
		try {
			// For a URL ending in "/id42?mt=2", start skips the last slash and the two characters
			// after it and end stops at '?', giving "42".
			int start = iTunesUrl.lastIndexOf("/")+3;
			int end = iTunesUrl.indexOf("?",start);
			if (end == -1) {
				end = iTunesUrl.length();
			}
			String id = iTunesUrl.substring(start,end);
			ITunesClient client = new ITunesClient();
			ITunesItem[] result = client.get(System.getProperty("melrorex.lookup.url", "https://itunes.apple.com/lookup") + "?id="+id);
			// Exactly one result is required; none or several return null.
			if (result!=null && result.length == 1) {
				return result[0].getFeedUrl();
			}
		}catch (Exception e) {
			LOG.info(String.format("Cant convert iTunes URL \" %s \"",iTunesUrl));
		}
		
		return null;
	}
	
}
