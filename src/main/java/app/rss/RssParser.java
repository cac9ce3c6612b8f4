/*
 * Downloads an RSS feed and turns it into a list of FeedItem objects using a SAX handler.
 * fetchItems builds a namespace-aware reader, registers a new RssParser as its content handler and
 * streams the URL into it. The reader then calls startElement, characters and endElement in
 * document order. startElement resets the shared text buffer, characters appends to it, and
 * endElement copies the buffered text into the current item field chosen by the tag's local name.
 * Closing an item tag stores the current item and starts a fresh one.
 */
package app.rss;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class RssParser extends DefaultHandler {

    public List<FeedItem> items;
    public FeedItem currentItem;
    /**
     * Holds the text read since the most recent start tag, so whitespace after a nested element's
     * end is appended to that element's text.
     */
    public StringBuffer buffer;

    public RssParser() {
        this.items = new ArrayList<>();
        this.currentItem = new FeedItem();
        this.buffer = new StringBuffer();
    }

    public static List<FeedItem> fetchItems(String url) {
        try {
            RssParser parser = new RssParser();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace-aware, as Android's parser is by default, so endElement gets each localName.
            factory.setNamespaceAware(true);
            SAXParser sp = factory.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // the feed comes from the network, so its external entities are not resolved
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) { }
            xr.setContentHandler(parser);
            xr.parse(new InputSource(new URL(url).openStream()));
            // The list holds items in the order their closing item tags appeared.
            return parser.items;
        } catch (Exception e) {
            // Any exception, from the URL, the network or the parse, returns a new empty list, and
            // items parsed before the failure are dropped.
            return new ArrayList<>();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (localName.equalsIgnoreCase("guid")) currentItem.setGuid(buffer.toString());
        else if (localName.equalsIgnoreCase("title")) currentItem.title = buffer.toString();
        else if (localName.equalsIgnoreCase("description"))
            currentItem.stripCdata(buffer.toString());
        else if (localName.equalsIgnoreCase("pubDate")) {
            currentItem.pubDate = buffer.toString();
        } else if (localName.equalsIgnoreCase("link")) currentItem.link = buffer.toString();
        else if (localName.equalsIgnoreCase("author")) currentItem.setAuthor(buffer.toString());
        else if (localName.equalsIgnoreCase("content"))
            currentItem.stripCdata(buffer.toString());
        // This check sits outside the chain above. Text from elements outside an item, such as a
        // channel title, is written into currentItem too and stays there until the item's own
        // element overwrites it.
        if (localName.equalsIgnoreCase("item")) {
            items.add(currentItem);
            currentItem = new FeedItem();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may split one element's text over several calls, so the pieces are appended rather
        // than assigned.
        buffer.append(new String(ch, start, length));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        buffer = new StringBuffer();
    }

}
