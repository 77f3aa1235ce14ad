/*
 * Downloads one page over HTTP and turns it into TrackMetadata, reporting the outcome through a
 * ResultListener. doInBackground fetches and decodes the page and stores the URL and an ERROR_
 * code in fields. onPostExecute reads those fields when the result is null. parse, field and
 * number do the text extraction with regular expressions and work on any string, apart from the
 * network code.
 */
package com.Tortera.rinto;

import android.text.Html;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a stream server's status page by URL and reads it into a {@link TrackMetadata}.
 * <p>
 * A status page is a text/html page holding the label "Stream Status:". Each field is a label
 * ending in a colon followed by its value, the text up to the next tag; tags between the two are
 * skipped, so table rows such as
 * {@code <tr><td>Current Listeners:</td><td>5</td></tr>} and {@code <b>Bitrate:</b> 128 kbps}
 * both read. The labels:
 * <ul>
 * <li>Stream Status: "Online" or "Up" (any case, as a word) means online, anything else offline</li>
 * <li>Current Listeners, Unique Listeners, Peak Listeners, Max Listeners, Bitrate (kbps): the
 * first whole number of the value, 0 when missing</li>
 * <li>Current Song: the song title, HTML entities decoded, "" when missing</li>
 * </ul>
 */
public class HtmlFetchTask extends TrackInfoTask<String, TrackMetadata> {

    /** The page could not be fetched: bad URL, no connection, read failure. */
    public static final int ERROR_UNREACHABLE = -1;
    /** The server answered with an HTTP error status. */
    public static final int ERROR_HTTP_STATUS = -2;
    /** The answer is not a status page. */
    public static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final int TIMEOUT_MS = 15000;
    private static final Pattern ONLINE = Pattern.compile("(?i)\\b(online|up)\\b");
    /**
     * At most nine digits, so Integer.parseInt never overflows: 999999999 is below 2147483647, and
     * a run such as 1234567890 reads as 123456789.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d{1,9}");
    /**
     * Takes the charset name from a Content-Type value, with optional quotes: "text/html;
     * charset=ISO-8859-1" gives ISO-8859-1.
     */
    private static final Pattern CHARSET = Pattern.compile("(?i)charset=\"?([\\w.:-]+)");

    /**
     * Receives the task's outcome on the main thread. A failure calls onError first, then
     * onResult with {@link TrackMetadata#empty()}, so that every fetch ends in onResult.
     */
    public interface ResultListener {
        void onResult(TrackMetadata metadata);

        /** @param url the page's URL; @param code one of the ERROR_ constants */
        void onError(String url, int code);
    }

    private final ResultListener listener;
    private String url;
    /**
     * Set just before each null return of doInBackground, so it means something only when
     * onPostExecute receives null.
     */
    private int error;

    public HtmlFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        url = params[0];
        String html;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // Stream servers answer a browser with their status page instead of the stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Integer division keeps only the status class: 200 and 204 give 2 and pass, while
                // 301 gives 3 and 404 gives 4, both ERROR_HTTP_STATUS. A connection failure here
                // throws and lands in the IOException branch instead.
                if (connection.getResponseCode() / 100 != 2) {
                    error = ERROR_HTTP_STATUS;
                    return null;
                }
                String type = connection.getContentType();
                // Case-insensitive test of the first five characters, so "TEXT/HTML" and
                // "text/plain" pass, while a missing header or an audio type is rejected before
                // the body is read.
                if (type == null || !type.regionMatches(true, 0, "text/", 0, 5)) {
                    error = ERROR_NOT_STATUS_PAGE;
                    return null;
                }
                Matcher charset = CHARSET.matcher(type);
                // An unknown charset name makes ByteArrayOutputStream.toString throw
                // UnsupportedEncodingException, which is an IOException, so it ends as
                // ERROR_UNREACHABLE.
                html = read(connection.getInputStream(), charset.find() ? charset.group(1) : "UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_UNREACHABLE;
            return null;
        }
        TrackMetadata metadata = parse(html);
        if (metadata == null) {
            error = ERROR_NOT_STATUS_PAGE;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onError(url, error);
            metadata = TrackMetadata.empty();
        }
        listener.onResult(metadata);
    }

    /**
     * Collects the whole body in 4096-byte chunks and decodes it only at the end, so a multi-byte
     * character split across two chunks still decodes. The stream is closed even when reading
     * fails.
     */
    private static String read(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString(charset);
        } finally {
            in.close();
        }
    }

    /** Reads a status page, or returns null when the page isn't one. */
    static TrackMetadata parse(String html) {
        String status = field(html, "Stream Status");
        if (status == null) {
            return null;
        }
        String song = field(html, "Current Song");
        // Html.fromHtml turns entities such as &amp; into their characters. The online flag is 1
        // when ONLINE finds online or up as a whole word, so "Server is up" counts and "Upgrading"
        // does not.
        return new TrackMetadata(song != null ? Html.fromHtml(song).toString().trim() : "",
                ONLINE.matcher(status).find() ? 1 : 0,
                number(html, "Current Listeners"), number(html, "Unique Listeners"),
                number(html, "Peak Listeners"), number(html, "Max Listeners"),
                number(html, "Bitrate"));
    }

    private static String field(String html, String label) {
        // The quoted label matches literally, followed by the colon and any run of tags, and the
        // value is everything before the next '<'. In <b>Bitrate:</b> 128 kbps the </b> is skipped
        // and the value is "128 kbps". Only the first occurrence is used.
        Matcher m = Pattern.compile("(?i)" + Pattern.quote(label) + "\\s*:\\s*(?:<[^>]*>\\s*)*([^<]*)")
                .matcher(html);
        return m.find() ? m.group(1).trim() : null;
    }

    private static int number(String html, String label) {
        String value = field(html, label);
        // A missing field and a value without digits both give 0, and "128 kbps" gives 128.
        Matcher m = NUMBER.matcher(value != null ? value : "");
        return m.find() ? Integer.parseInt(m.group()) : 0;
    }
}
