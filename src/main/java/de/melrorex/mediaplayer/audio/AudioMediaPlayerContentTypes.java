package de.melrorex.mediaplayer.audio;

/**
 * The contents the audio player shows, each with the HTML template HTMLView fills.
 */
enum AudioMediaPlayerContentTypes {
    IMAGES("/de/melrorex/html/images.html"),
    SHOWNOTES("/de/melrorex/html/shownotes.html");

    private final String template;

    AudioMediaPlayerContentTypes(String template) {
        this.template = template;
    }

    String getTemplate() {
        return template;
    }
}
