/*
 * Builds a channel model from an Audiothek GraphQL JSON response. `parse` first connects through
 * the `FeedContent` and records the cache hash and connection error. It then reads
 * data.programSet, fills the channel fields with `parseChannel`, and turns every items.edges entry
 * into an episode with `parseEpisode`. Episodes are linked to the channel and only added when
 * `getDownloadUrl` finds an audio address. A malformed channel object fails the whole parse, while
 * a malformed episode is only logged and skipped.
 */
package de.melrorex.http.feed.ard;

import de.melrorex.http.feed.FeedContent;
import de.melrorex.http.feed.PodcastChannelParser;
import de.melrorex.podcast.channel.model.PodcastChannelFeedType;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

final class ARDParser implements PodcastChannelParser {

    private static final Logger LOG = Logger.getLogger(ARDParser.class.getName());

    /**
     * Copied into each episode's state to flag freshly fetched episodes as new or not.
     */
    private final boolean markAsNew;

    public ARDParser(final boolean markAsNew) {
        this.markAsNew = markAsNew;
    }
    @Override
    public PodcastChannelModel parse(final FeedContent connection) throws Exception {
        try {
            final PodcastChannelModel pcm = new PodcastChannelModel();
            pcm.setFeedType(PodcastChannelFeedType.Audiothek);
            pcm.setPodcastFeedUrl(connection.getURL());
            connection.connect();
            pcm.setCacheHash(connection.getCacheHash());
            pcm.setErrorMessage(connection.getConnectionError());
            // Without content, for example when the server reports the cached version is still
            // current, the model is returned with only its metadata set and no episodes.
            if ( !connection.hasContent() ) {
                return pcm;
            }
            final JsonReader jsonReader = Json.createReader(new StringReader(connection.getContent()));

            final JsonObject object = jsonReader.readObject();
            final JsonObject data = object.getJsonObject("data");
            final JsonObject programSet = data.getJsonObject("programSet");
            // Any missing level in data.programSet.items.edges throws, and the exception is logged
            // and rethrown below.
            final JsonArray items = programSet.getJsonObject("items").getJsonArray("edges");
            parseChannel(programSet, pcm);
            parseEpisode(items, pcm);
            return pcm;
        }
        catch(Exception e) {
            // Logged at INFO and rethrown, so the caller decides how a failed feed is reported.
            LOG.log(Level.INFO, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Each edge is handled inside its own try block, so a single episode with a missing field or a
     * bad date is logged and dropped without affecting the others.
     */
    private void parseEpisode(JsonArray items, PodcastChannelModel pcm) throws IOException {
        items.forEach(edge -> {
            try {
                final PodcastEpisodeModel episode = new PodcastEpisodeModel();
                episode.getState().setNew(markAsNew);
                final JsonObject item = ((JsonObject) edge).getJsonObject("node");
                episode.setChannel(pcm);
                // The duration must be a JSON number. A string or null value throws and drops the
                // episode.
                episode.setDuration(item.getJsonNumber("duration").bigDecimalValue());
                episode.setId(item.getString("id"));
                final String date = item.getString("publicationStartDateAndTime");
                // The pattern expects an ISO-8601 timestamp whose zone is written as an offset or
                // Z. A new formatter is created per episode because SimpleDateFormat keeps mutable
                // state.
                episode.setDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US).parse(date));
                // Synopsis is optional here, unlike the channel synopsis. A JSON null leaves the
                // description unset.
                if (!item.isNull("synopsis")) {
                    episode.setDescription(item.getString("synopsis"));
                }
                episode.setTitle(item.getString("title"));
                final JsonObject image = item.getJsonObject("image");
                // The image address is a template. Each {width} placeholder is replaced with 200
                // to request a fixed-size thumbnail.
                episode.setImageURL(image.getString("url").replaceAll("\\{width\\}", "200"));
                final String downloadUrl = getDownloadUrl(item.getJsonArray("audios"));
                // Episodes without any audio address are never added to the channel, even though
                // their other fields were parsed.
                if (downloadUrl != null) {
                    episode.setUrl(downloadUrl);
                    pcm.add(episode);
                }
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Fehler beim Parsen der Episode : " + edge.toString(), e);
            }
        });
    }

    /**
     * Walks the audio entries in order and, within each entry, prefers downloadUrl over url. The
     * first string found wins. An empty array, or entries with neither key as a string, yields
     * null.
     */
    private String getDownloadUrl(JsonArray array) {
        final int size = array.size();
        for (int i = 0; i < size ; i++ ) {
            final JsonObject audio = array.getJsonObject(i);
            for (String key : new String[]{"downloadUrl","url"}) {
                // The default-taking getString returns null when the key is absent or not a
                // string, instead of throwing.
                final String url = audio.getString(key, null);
                if ( url != null ) {
                    return url;
                }
            }
        }
        return null;
    }
    /**
     * Title, synopsis, sharingUrl and image.url are all required here. A missing or non-string
     * value throws and fails the whole parse.
     */
    private void parseChannel(JsonObject channelInfos, PodcastChannelModel pcm) throws IOException {
        pcm.setTitle(channelInfos.getString("title"));
        pcm.setDescription(channelInfos.getString("synopsis"));
        pcm.setHomepage(channelInfos.getString("sharingUrl"));
        final JsonObject image = channelInfos.getJsonObject("image");
        final String imageString = image.getString("url");
        pcm.setImageURL(imageString.replaceAll("\\{width\\}", "200"));
    }
}
