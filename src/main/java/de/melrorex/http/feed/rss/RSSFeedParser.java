/*
 * Streams an RSS podcast feed with StAX and fills a channel model with its episodes. `parse`
 * connects, records cache metadata, then hands the reader to `parseChannel` at the channel
 * element. `parseChannel` consumes events until the end of the document and calls `parseEpisode`
 * for each item, which in turn consumes events up to that item's closing tag. Elements are
 * recognised only through `translate`, which matches local name and namespace against
 * RSSFeedElements. The one shared reader is advanced by every helper, so each helper must leave it
 * just after what it consumed.
 */
package de.melrorex.http.feed.rss;

import de.melrorex.http.feed.FeedContent;
import de.melrorex.http.feed.PodcastChannelParser;
import de.melrorex.mediaplayer.transcription.TranscriptionTypes;
import de.melrorex.mediaplayer.transcription.TranscriptionsLocations;
import de.melrorex.podcast.channel.model.PodcastChannelFeedType;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.episode.model.Chapter;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.time.DateTimeConverter;
import de.melrorex.time.PodloveTimeConverter;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

final class RSSFeedParser implements PodcastChannelParser {

  private static final Logger LOG = Logger.getLogger(RSSFeedParser.class.getName());

  private final boolean markAsNew;
  /**
   * Both converters are filled by Container.inject in the constructor and are null until that call
   * returns.
   */
  @Inject
  private DateTimeConverter dateTimeConverter;
  @Inject
  private PodloveTimeConverter chapterTimeConverter;

  /**
   * Tracks whether an image element has been seen, so that a later url element is read as an image
   * address.
   */
  private enum ContextTypes {
    NONE, IMAGE
  }

  public RSSFeedParser(final boolean markAsNew) {
    this.markAsNew = markAsNew;
    Container.inject(this);
  }

  @Override
  public PodcastChannelModel parse(FeedContent connection) throws Exception {
    try {
      final PodcastChannelModel pcm = new PodcastChannelModel();
      pcm.setFeedType(PodcastChannelFeedType.RSS);
      pcm.setPodcastFeedUrl(connection.getURL());
      connection.connect();
      pcm.setCacheHash(connection.getCacheHash());
      pcm.setErrorMessage(connection.getConnectionError());
      if (!connection.hasContent()) {
        return pcm;
      }

      XMLInputFactory factory = XMLInputFactory.newInstance();
      // Coalescing merges adjacent text and CDATA into one event, so getElementText and the
      // whitespace skipping in getImageUrl see whole text runs. External entity resolution is
      // disabled for the feed content.
      factory.setProperty(XMLInputFactory.IS_COALESCING, true);
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      XMLEventReader reader = factory.createXMLEventReader(new StringReader(connection.getContent()));
      while (reader.hasNext()) {
        XMLEvent nextEvent = reader.nextEvent();
        if (nextEvent.isStartElement()) {
          RSSFeedElements tag = translate(nextEvent.asStartElement());
          if (tag==null) {
            continue;
          }
          switch (tag) {
            case channel:
              // parseChannel reads until the reader is exhausted, so after the channel this loop
              // finds no further events and ends.
              parseChannel(pcm, reader);
              break;
          }
        }
      }
      // After parsing, a permanent redirect replaces the stored feed address, so the next request
      // goes straight to the new location.
      if (connection.getPermanentRedirectUrl() != null) {
        pcm.setPodcastFeedUrl(connection.getPermanentRedirectUrl());
      }
      return pcm;
    } catch (Exception e) {
      LOG.log(Level.INFO, e.getMessage(), e);
      throw e;
    }
  }


  /**
   * Reads events from just after an item start tag up to its closing item tag. It returns null
   * when the item has no enclosure url or the document ends first. Any text-bearing child is
   * consumed through getText, which leaves the reader after that child's end tag.
   */
  private PodcastEpisodeModel parseEpisode(XMLEventReader reader, PodcastChannelModel pcm) throws XMLStreamException {
    ContextTypes context = ContextTypes.NONE;
    PodcastEpisodeModel result = new PodcastEpisodeModel();
    result.getState().setNew(markAsNew);
    while (reader.hasNext()) {
      XMLEvent nextEvent = reader.nextEvent();
      if ( nextEvent.isStartElement()) {
        final StartElement startElement = nextEvent.asStartElement();
        final RSSFeedElements tag = translate(startElement);
        if (tag==null) {
          continue;
        }
        switch (tag) {
          case title:
            result.setTitle(getText(reader));
            break;
          case description:
            result.setDescription(getText(reader));
            break;
          case guid:
            // getText has already consumed the guid's closing tag, so any attribute fallback below
            // reads only from the start element.
            String id = getText(reader);
            if (id.isBlank()) {
              Attribute guid = startElement.getAttributeByName(new QName("guid"));
              if (guid != null) {
                result.setId(guid.getValue());
                // This continue applies to the enclosing while loop, skipping the end-element
                // check, which is harmless because the current event is a start tag.
                continue;
              }
              guid= startElement.getAttributeByName(new QName("url"));
              if (guid != null) {
                result.setId(guid.getValue());
              }
            }
            else {
              result.setId(id);
            }
            break;
          case alternate:
            break;
          case pubdate:
            try {
              final String value = getText(reader);
              // An unparsable date is only logged, and the episode keeps no date.
              final Date date = dateTimeConverter.convert(value);
              result.setDate(date);
            } catch (Exception e) {
              LOG.info(e.getMessage());
            }
            break;
          case enclosure: {
            Attribute url = startElement.getAttributeByName(new QName("url"));
            if (url != null) {
              result.setUrl(url.getValue());
            }
            Attribute length = startElement.getAttributeByName(new QName("length"));
            if (length != null) {
              result.setLength(length.getValue());
            }
            Attribute type = startElement.getAttributeByName(new QName("type"));
            if (type != null) {
              result.setMediaType(type.getValue());
            }
          }
            break;
          case itunes_duration:
            final String value = getText(reader);
            // Without a colon the value is taken as whole seconds, so 1800 becomes 1800. A value
            // like 12.5 fails the integer parse and is stored as the raw string.
            if (value.indexOf(":") == -1) {
              try {
                result.setDuration(BigDecimal.valueOf(Integer.valueOf(value)));
              } catch (Exception e) {
                result.setDuration(value);
              }
            } else {
              try {
                // Colons are removed only to test for all zeros. 00:00:00 gives 0 and stores an
                // empty duration, while 01:02:03 gives 10203 and keeps the original text.
                final long test = Long.parseLong(value.replace(":", ""));
                if (test == 0) {
                  result.setDuration("");
                } else {
                  result.setDuration(value);
                }
              } catch (Exception e) {
                LOG.log(Level.SEVERE, e.getMessage(), e);
                result.setDuration(value);
              }
            }
            break;
          case itunes_subtitle:
            result.setSubtitle(getText(reader));
            break;
          case link:
            result.setLink(getText(reader));
            break;
          case itunes_image:
          case image:
            // Intentional fall-through into the url case. The context is never reset to NONE, so
            // any later url element in this item is also treated as an image address while the
            // image URL is still blank.
            context = ContextTypes.IMAGE;
          case url:
            if (context == ContextTypes.IMAGE) {
              // The first non-blank image wins. A null returned for a container image element
              // leaves the field blank so its url child can fill it.
              if ((result.getImageURL() == null) ||
                        (result.getImageURL().isBlank())) {
                result.setImageURL(getImageUrl(reader, startElement, context));
              }
            }
            break;
          case content_encoded:
            result.setShownotes(getText(reader));
            break;
          case psc_chapter: {
            final Attribute title = startElement.getAttributeByName(new QName("title"));
            final Attribute start = startElement.getAttributeByName(new QName("start"));
            final Attribute image = startElement.getAttributeByName(new QName("image"));
            final Attribute link = startElement.getAttributeByName(new QName("href"));
            // Chapters need a start attribute the Podlove converter can turn into a time.
            // Otherwise the chapter is dropped, while title, image and link stay optional.
            if (start != null) {
              final Long time = chapterTimeConverter.convert(start.getValue());
              if (time != null) {
                final Chapter chapter = new Chapter(time);
                if (title != null) {
                  chapter.setTitle(title.getValue());
                }
                if (image != null) {
                  chapter.setImageURL(image.getValue());
                }
                if (link != null) {
                  chapter.setLink(link.getValue());
                }
                result.addChapter(chapter);
              }
            }
          }
          break;
          case podcast_transcript:
            final Attribute transcriptUrl = startElement.getAttributeByName(new QName("url"));
            final Attribute transcriptType = startElement.getAttributeByName(new QName("type"));
            // Only JSON and VTT transcripts with a url are kept; other types are ignored.
            switch (transcriptType == null || transcriptUrl == null ? "" : transcriptType.getValue()) {
              case "application/json":
                result.addTranscription(new TranscriptionsLocations(TranscriptionTypes.JSON, transcriptUrl.getValue()));
                break;
              case "text/vtt":
                result.addTranscription(new TranscriptionsLocations(TranscriptionTypes.VTT, transcriptUrl.getValue()));
                break;
              default:
                break;
            }
            break;
        }

      }
      if ( nextEvent.isEndElement() ) {
        final EndElement endElement = nextEvent.asEndElement();
        // The local name is compared case-insensitively and without namespace, so any element
        // named item closes the episode.
        if ( endElement.getName().getLocalPart().equalsIgnoreCase("item")) {
          if (result.getUrl() == null) {
            return null;
          }
          // Without a guid, the enclosure address serves as the episode id, so ids are never null
          // for returned episodes.
          if ( result.getId() == null) {
            result.setId(result.getUrl());
          }
          return result;
        }
      }
    }
    return null;
  }

  /**
   * Consumes every remaining event of the document, so the caller's loop ends once this returns.
   */
  private void parseChannel(final PodcastChannelModel pcm, final XMLEventReader reader) throws XMLStreamException {
    ContextTypes context = ContextTypes.NONE;
    while (reader.hasNext()) {
      XMLEvent nextEvent = reader.nextEvent();
      if (nextEvent.isStartElement()) {
        final StartElement startElement = nextEvent.asStartElement();
        final RSSFeedElements tag = translate(startElement);
        if (tag==null) {
          continue;
        }
        switch (tag) {
          case title:
            // Only the first title and link are kept. This stops child elements such as an image's
            // title or link from overwriting the channel's own values, because item children are
            // consumed inside parseEpisode instead.
            if (pcm.getTitle().isBlank()) {
              pcm.setTitle(getText(reader));
            }
            break;
          case link:
            if (pcm.getHomepage().isBlank()) {
              pcm.setHomepage(getText(reader));
            }
            break;
          case description:
            pcm.setDescription(getText(reader));
            break;
          case item:
            // A null result means the item had no enclosure url, and it is skipped.
            final PodcastEpisodeModel item = parseEpisode(reader, pcm);
            if (item != null) {
              item.setChannel(pcm);
              pcm.add(item);
            }
            break;
          case itunes_image:
          case image:
            // Intentional fall-through into the url case, mirroring the episode handling. An
            // itunes image supplies its address through href. A plain image element returns null,
            // and its url child fills the field afterwards.
            context = ContextTypes.IMAGE;
          case url:
            if (context == ContextTypes.IMAGE) {
              if ((pcm.getImageURL() == null) ||
                      (pcm.getImageURL().isBlank())) {
                pcm.setImageURL(getImageUrl(reader, startElement, context));
              }
            }
            break;
          case alternate:
            final Attribute rel = startElement.getAttributeByName(new QName("rel"));
            // Only links whose rel is alternate and which carry both title and href are recorded
            // as alternative feeds.
            if ((rel != null) && (rel.getValue().equalsIgnoreCase("alternate"))) {
              final Attribute titleAttribute = startElement.getAttributeByName(new QName("title"));
              final Attribute hrefAttribute = startElement.getAttributeByName(new QName("href"));
              if ((titleAttribute != null) && (hrefAttribute != null)) {
                pcm.addAlternative(titleAttribute.getValue(), hrefAttribute.getValue());
              }
            }
            break;
        }

      }
    }
  }

  /**
   * Resolves an image address in two ways: an href attribute (the itunes form) is returned
   * directly. Otherwise leading whitespace events are skipped and the element's text is read. If a
   * child element follows, it returns null without consuming it, so the caller's loop still sees
   * that child. Any read error also yields null.
   */
  private String getImageUrl(XMLEventReader reader, StartElement startElement, ContextTypes contextTypes) {

    final Attribute href = startElement.getAttributeByName(new QName("href"));
    if (href != null) {
      return href.getValue();
    }
    try {
      while (reader.peek().isCharacters() && reader.peek().asCharacters().isWhiteSpace()) {
        reader.nextEvent();
      }
      if (reader.peek().isStartElement()) {
        return null;
      }
      return reader.getElementText();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * getElementText reads up to the matching end tag. It fails if a child element appears, in which
   * case the failure is logged and an empty string is returned, so callers never receive null.
   */
  private String getText(XMLEventReader reader) {
    try {
      return reader.getElementText();
    } catch (Exception e) {
      LOG.log(Level.INFO, e.getMessage(), e);
      return "";
    }
  }

  private RSSFeedElements translate(final StartElement startElement) {
    if ( startElement == null ) {
      return null;
    }
    final QName tag = startElement.getName();
    // Only the local name is lowercased. The namespace must match the enum's namespace exactly,
    // and elements without a namespace report an empty namespace URI.
    final String name = tag.getLocalPart().toLowerCase();
    final String namespace = tag.getNamespaceURI();
    for(RSSFeedElements e: RSSFeedElements.values() ) {
      if (name.equals(e.getTag()) ) {
        if (namespace.equals(e.getNamespace())) {
          return e;
        }
      }
    }
    return null;
  }
}
