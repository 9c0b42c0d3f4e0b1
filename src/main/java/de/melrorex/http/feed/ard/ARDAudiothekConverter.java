/*
 * Turns a web page address into a feed address by fetching the page, finding the program set id
 * embedded in its body and appending that id to an API base address. `convert` returns null
 * instead of throwing when the request fails, the status is not 200, or the id marker or its
 * closing quote is missing.
 */
package de.melrorex.http.feed.ard;

import de.melrorex.http.HttpParameters;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ARDAudiothekConverter {
    private static final Logger LOG = Logger.getLogger(ARDAudiothekConverter.class.getName());
    public String convert(String url) {
        try {

            // Redirects are followed at every hop, so a shortened or moved page address still
            // yields the final page's body.
            HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build();
            final HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(new URI(url))
                    .header(HttpParameters.USER_AGENT.value(), "Melrorex Podcatcher")
                    .version(HttpClient.Version.HTTP_1_1)
                    .GET().timeout(Duration.ofMinutes(1));

            final HttpRequest request = requestBuilder.build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Any other status, including redirects that could not be followed, ends the lookup
            // with null.
            if ( response.statusCode() != 200 ) {
                return null;
            }
            final String body = response.body();
            final int start = body.indexOf("\"programSet\":{\"id\":");
            if ( start == -1 ) {
                return null;
            }
            // The id ends at the first quote followed by a comma after the marker. For a body
            // containing "programSet":{"id":"abc123","title"... the substring is abc123.
            final int end = body.indexOf("\",", start);
            if ( end == -1 ) {
                return null;
            }
            // skip the marker and the opening quote of the id value
            String result = body.substring(start + 20, end);
            // Strips every character that is not a letter, digit or underscore, so stray quotes or
            // escapes cannot leak into the built address.
            result = result.replaceAll("\\W", "");
            // The system property melrorex.ard.url overrides the base address. The id is appended
            // directly, so the base must already end with a slash.
            return System.getProperty("melrorex.ard.url", "https://api.ardaudiothek.de/graphql/programsets/") + result;
        } catch (Exception e) {
            // Every failure (malformed address, I/O, interruption) is logged and reported to the
            // caller as null.
            LOG.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

}
