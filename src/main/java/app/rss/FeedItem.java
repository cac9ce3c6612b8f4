package app.rss;

public class FeedItem {

    public String title, pubDate, link;

    /**
     * Fields start empty rather than null, so an item missing a tag still holds strings.
     */
    public FeedItem() {
        this.title = "";
        this.pubDate = "";
        this.link = "";
    }

    public void setGuid(String guid) {
        // the guid is not kept
    }

    public final String stripCdata(String text) {
        if (text != null) text = text.replaceAll("<!\\[CDATA\\[", "").replaceAll("\\]\\]>", "");
        return text;
    }

    public void setAuthor(String author) {
        // the author is not kept
    }

}
