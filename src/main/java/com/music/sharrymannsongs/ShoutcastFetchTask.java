package com.music.sharrymannsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the SHOUTcast v1 status page "7.html" at a live stream's host and port and parses it.
 */
public class ShoutcastFetchTask extends AudioMetadataTask<String> {

    private static final int TIMEOUT_MS = 10000;

    /** A status page is one short line; this bounds the read if the server sends audio instead. */
    private static final int MAX_PAGE_BYTES = 8192;

    ShoutcastFetchTask(StreamInfoUpdateCallbackInterface callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUris[0]);
            // Only the stream's protocol, host and port carry over; its path and query are
            // dropped. When the uri names no port, getPort() is -1 and URL falls back to the
            // protocol's default port.
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            // A v1 server sends the stream itself, not the page, to clients that aren't browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any answer but 200 gives empty() rather than parsing an error page as status fields.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastInfo.empty();
            }
            return ShoutcastInfo.parse(readPage(connection.getInputStream()));
        } catch (IOException | RuntimeException e) {
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The size is checked before each read, so at most MAX_PAGE_BYTES plus one buffer is
            // kept (up to 9215 bytes). A cancel stops reading, and what was read so far is parsed.
            while (page.size() < MAX_PAGE_BYTES && !isCancelled() && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            return new String(page.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
