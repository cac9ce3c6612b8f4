/*
 * Tests RssParser.fetchItems against RSS files written into a JUnit temporary folder and passed as
 * file: URIs. It checks that items come back in document order with title, link and pubDate kept
 * as the raw strings, and that a URL which cannot be read yields an empty list.
 */
package app.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RssParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fetchItemsGivesEachItemInOrder() throws Exception {
        File feed = folder.newFile("feed.xml");
        // The channel's own title must not become an item. The newer item comes first, so the
        // expected order is the document's order and not a date sort.
        Files.writeString(feed.toPath(), "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Sitio</title>"
                + "<item><title>Uno</title><link>https://unadetres.example/uno/</link><pubDate>Tue, 15 Dec 2026 10:00:00 +0000</pubDate></item>"
                + "<item><title>Dos</title><link>https://unadetres.example/dos/</link><pubDate>Mon, 14 Dec 2026 10:00:00 +0000</pubDate></item>"
                + "</channel></rss>");
        List<FeedItem> items = RssParser.fetchItems(feed.toURI().toString());
        assertEquals(2, items.size());
        assertEquals("Uno", items.get(0).title);
        assertEquals("https://unadetres.example/uno/", items.get(0).link);
        assertEquals("Tue, 15 Dec 2026 10:00:00 +0000", items.get(0).pubDate);
        assertEquals("Dos", items.get(1).title);
    }

    @Test
    public void aUrlThatFailsGivesAnEmptyList() {
        // The file is never created, so reading it fails. The method declares no throws clause, so
        // fetchItems reports the failure by returning an empty list.
        assertTrue(RssParser.fetchItems(new File(folder.getRoot(), "missing.xml").toURI().toString()).isEmpty());
    }

}
