package com.music.sharrymannsongs;

/**
 * Track info shown in the info dialog: a stream's SHOUTcast status, or just a title read from a
 * track's metadata (the other fields then stay 0). {@link #empty()} stands for "no info".
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** The fields of a SHOUTcast v1 status page, in the order it lists them. */
    private static final int FIELD_COUNT = 7;

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String title;

    /**
     * The shared instance meaning "no info"; callers compare with it by identity.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The stream's or track's title, "" when there is none.
     */
    public String getTitle() {
        return title == null ? "" : title;
    }

    /**
     * Parses a SHOUTcast v1 "7.html" page, whose text is
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
     * The title is everything after the sixth comma, so it may hold commas itself.
     * Returns {@link #empty()} when the page is null or malformed.
     */
    public static ShoutcastInfo parse(String html) {
        if (html == null) {
            return EMPTY;
        }
        // Tags are stripped first, so "<html><body>5,1,9,100,4,128,Song</body></html>" leaves only
        // the comma list.
        String text = html.replaceAll("<[^>]*>", "").trim();
        // With the limit of 7, "3,1,9,100,4,128,A, B" splits into six numbers and "A, B" as
        // fields[6].
        String[] fields = text.split(",", FIELD_COUNT);
        // Fewer than six commas means this is not a status page.
        if (fields.length < FIELD_COUNT) {
            return EMPTY;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // A single field that is not an integer discards the whole page, so callers never get
            // partly filled info.
            return EMPTY;
        }
        info.title = unescape(fields[6].trim());
        return info;
    }

    /**
     * Decodes the entities a status page uses to escape a title.
     */
    private static String unescape(String text) {
        // "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
        return text.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}
