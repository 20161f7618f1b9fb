package com.music.sharrymannsongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, each with the request's FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT and TIMESTAMP. The data goes to a temporary
 * file next to TO_PATH that is renamed once complete, so only a finished download leaves a file.
 * The CANCEL action stops the running or a queued download of its FROM_URI.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.music.sharrymannsongs.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.music.sharrymannsongs.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.music.sharrymannsongs.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.music.sharrymannsongs.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.music.sharrymannsongs.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.music.sharrymannsongs.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_CACHE_NAME = "com.music.sharrymannsongs.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = "com.music.sharrymannsongs.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.music.sharrymannsongs.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_TIMESTAMP = "com.music.sharrymannsongs.extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = "com.music.sharrymannsongs.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.music.sharrymannsongs.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.music.sharrymannsongs.extra.ERROR_MESSAGE";

    private static final int TIMEOUT_MS = 30000;
    /**
     * 500 ms, so PROGRESS goes out at most twice a second.
     */
    private static final long PROGRESS_INTERVAL_NS = 500_000_000L;

    /**
     * URIs whose download is to stop. Added on the main thread when CANCEL arrives, taken by the
     * worker thread between chunks or before a queued download starts.
     */
    private static final Set<String> cancelledUris =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marked here, before the worker queue, so a download that is running sees it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                cancelledUris.add(uri);
            }
        }
        // The CANCEL is queued as well, so onHandleIntent clears its mark after the downloads
        // queued before it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has run, so a mark still left found
            // nothing to stop and must not stop a later download.
            if (uri != null) {
                cancelledUris.remove(uri);
            }
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // Even a request without source or destination gets an answer, an ERROR.
        if (uri == null || uri.length() == 0 || toPath == null || toPath.length() == 0) {
            sendError(intent, "Missing source or destination");
            return;
        }
        // A download cancelled while queued ends as CANCELLED without connecting, and its mark is
        // used up.
        if (cancelledUris.remove(uri)) {
            send(result(intent, "CANCELLED"));
            return;
        }
        send(result(intent, "DOWNLOADING"));
        download(intent, uri, toPath);
    }

    private void download(Intent request, String uri, String toPath) {
        File target = new File(toPath);
        // E.g. "/x/a.mp3" is written as "/x/a.mp3.part" and renamed when complete.
        File temp = new File(toPath + ".part");
        String error = null;
        boolean cancelled = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 2xx is accepted. A 3xx that HttpURLConnection does not follow itself, such as
            // one to another protocol, ends as an error.
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            if (code < 200 || code > 299) {
                error = "HTTP " + code + " " + uri;
            } else if (isUnacceptable(contentType,
                    request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                error = "Unacceptable content type " + contentType + " " + uri;
            } else {
                cancelled = !copy(connection, temp, request);
                // A failed rename is an error and the temporary file is deleted below.
                if (!cancelled && !temp.renameTo(target)) {
                    error = "Unable to write " + toPath;
                }
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException too (e.g. a URI that is not http), so every request gets an answer
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (cancelled || error != null) {
            // After success the temporary file has been renamed, so only cancelled or failed
            // downloads delete it.
            temp.delete();
        }
        if (cancelled) {
            send(result(request, "CANCELLED"));
        } else if (error != null) {
            sendError(request, error);
        } else {
            send(result(request, "DOWNLOADED"));
        }
    }

    /**
     * Copies the response body to the file, reporting PROGRESS at most twice a second. Returns
     * false when the download was cancelled.
     */
    private boolean copy(HttpURLConnection connection, File file, Intent request) throws IOException {
        String uri = request.getStringExtra(EXTRA_FROM_URI);
        // A length of -1 when unknown becomes 0, so receivers read a total of 0 as unknown.
        long total = Math.max(connection.getContentLength(), 0);
        long done = 0;
        // Backdated by one interval, so the first chunk is reported at once.
        long lastReport = System.nanoTime() - PROGRESS_INTERVAL_NS;
        File dir = file.getParentFile();
        if (dir != null) {
            // A directory that can't be made shows up as the FileOutputStream's IOException.
            dir.mkdirs();
        }
        byte[] buffer = new byte[16 * 1024];
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(file)) {
            while (true) {
                // Cancel is checked before each read; a read that blocks holds it off for up to
                // the read timeout.
                if (cancelledUris.remove(uri)) {
                    return false;
                }
                int count = in.read(buffer);
                if (count < 0) {
                    return true;
                }
                out.write(buffer, 0, count);
                done += count;
                long now = System.nanoTime();
                // nanoTime values are compared only by difference, which stays correct if they
                // wrap.
                if (now - lastReport >= PROGRESS_INTERVAL_NS) {
                    lastReport = now;
                    Intent progress = result(request, "PROGRESS");
                    progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                    progress.putExtra(EXTRA_TOTAL_BYTES, total);
                    send(progress);
                }
            }
        }
    }

    private static boolean isUnacceptable(String contentType, List<String> unacceptableTypes) {
        if (contentType == null || unacceptableTypes == null) {
            return false;
        }
        // A case-insensitive prefix match. E.g. "text/" rejects "Text/HTML; charset=utf-8".
        String type = contentType.trim().toLowerCase(Locale.ROOT);
        for (String unacceptable : unacceptableTypes) {
            if (unacceptable != null && type.startsWith(unacceptable.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a broadcast of the given kind that carries the request's identifying extras.
     */
    private static Intent result(Intent request, String kind) {
        // Every broadcast repeats the request's extras. Missing ones go out as null, false or 0.
        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        Intent intent = new Intent(BROADCAST + kind);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_CACHE_NAME, request.getStringExtra(EXTRA_CACHE_NAME));
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        intent.putExtra(EXTRA_TIMESTAMP, request.getLongExtra(EXTRA_TIMESTAMP, 0L));
        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent intent = result(request, "ERROR");
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
