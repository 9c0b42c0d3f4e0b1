/*
 * Maps each feed element the parser reads to the local name and namespace URI it must match, so a
 * lookup has to compare both parts: link and image each appear twice, once with the empty
 * namespace and once under another namespace.
 */
package de.melrorex.http.feed.rss;

/**
 * The feed elements RSSFeedParser reads, by lower-case local name and namespace URI. Plain RSS
 * elements have the empty namespace, as StAX reports them.
 */
enum RSSFeedElements {
  channel("channel", Namespaces.RSS),
  item("item", Namespaces.RSS),
  title("title", Namespaces.RSS),
  description("description", Namespaces.RSS),
  link("link", Namespaces.RSS),
  guid("guid", Namespaces.RSS),
  pubdate("pubdate", Namespaces.RSS),
  enclosure("enclosure", Namespaces.RSS),
  image("image", Namespaces.RSS),
  url("url", Namespaces.RSS),
  /**
   * Shares the local name "link" with the plain link constant; only the Atom namespace tells the
   * two apart.
   */
  alternate("link", Namespaces.ATOM),
  itunes_duration("duration", Namespaces.ITUNES),
  itunes_subtitle("subtitle", Namespaces.ITUNES),
  itunes_image("image", Namespaces.ITUNES),
  content_encoded("encoded", Namespaces.CONTENT),
  psc_chapter("chapter", Namespaces.PSC),
  podcast_transcript("transcript", Namespaces.PODCAST);

  /**
   * A nested holder lets the constant arguments above name these strings, since a static field of
   * the enum itself would be an illegal forward reference there.
   */
  private static final class Namespaces {
    private static final String RSS = "";
    private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
    private static final String CONTENT = "http://purl.org/rss/1.0/modules/content/";
    private static final String PSC = "http://podlove.org/simple-chapters";
    private static final String PODCAST = "https://podcastindex.org/namespace/1.0";
    private static final String ATOM = "http://www.w3.org/2005/Atom";
  }

  private final String tag;
  private final String namespace;

  RSSFeedElements(final String tag, final String namespace) {
    this.tag = tag;
    this.namespace = namespace;
  }

  String getTag() {
    return tag;
  }

  String getNamespace() {
    return namespace;
  }
}
