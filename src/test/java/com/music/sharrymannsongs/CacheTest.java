/*
 * Tests the offline cache end to end under Robolectric: each test writes a saved playlist whose
 * tracks point at a local HttpServer, launches the app through SystemHost, and drives it by
 * long-clicking list rows and choosing context-menu items. The media player shadow records each
 * data source it is given and reports a 60 s track, so a test can check which file played. The
 * served paths give a full body, a 404, an HTML page and a slow body that trickles, with a latch
 * marking when that body began. Results are read back from the cache map's records, the cache
 * directory's file list and the status text each row shows. setUp must run before start(), since
 * the playlist's uris carry the server's port.
 */
package com.music.sharrymannsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The offline cache from the list's context menu: download, download and play, cancel, delete
 * and rewind, with the tracks served by a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Name of the cache map; setUp and the restart test put null under it to stand for a new
     * process, and the first test checks the app saved a file of this name.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * String ids of the context-menu items; items() turns them into the texts that menu() and
     * pick() compare against.
     */
    private static final int PLAY = R.string.audio_context_menu_play;
    private static final int PAUSE = R.string.audio_context_menu_pause;
    private static final int STOP = R.string.audio_context_menu_stop;
    private static final int REWIND = R.string.audio_context_menu_rewind;
    private static final int DOWNLOAD_AND_PLAY = R.string.audio_context_menu_download_and_play;
    private static final int DOWNLOAD = R.string.audio_context_menu_download;
    private static final int CANCEL = R.string.audio_context_menu_cancel_download;
    private static final int DELETE = R.string.audio_context_menu_delete;
    /**
     * 4 × 10000 = 40000 bytes of known content, so a cached file can be compared byte for byte.
     */
    private static final byte[] SONG = "song".repeat(10000).getBytes(StandardCharsets.UTF_8);

    /**
     * Every data source the player shadow was asked about, in order; the download-and-play test
     * compares the last one with the cached file's path.
     */
    private final List<DataSource> played = new CopyOnWriteArrayList<>();
    /** Counted down when the slow track is first asked for; its body then trickles. */
    private final CountDownLatch slowAsked = new CountDownLatch(1);
    /**
     * Server handlers run on these threads, so a trickling slow body doesn't hold up the other
     * paths; shutdownNow in tearDown interrupts a handler still sleeping.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    /**
     * Written on the test thread in tearDown and read by the slow handler's loop on a server
     * thread, hence volatile.
     */
    private volatile boolean closing;
    private HttpServer server;
    private String base;
    private SystemHost host;
    private View screen;

    @Before
    public void setUp() throws IOException {
        // The system's part: storage is mounted, the player takes any source, the process is new.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A 60000 ms duration with no preparation delay gives a track long enough for the rewind
        // test to play 2 s of it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        AudioCacheService.putCacheMap(CACHE, null);
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(serverThreads);
        server.createContext("/song.mp3", ex -> answer(ex, 200, "audio/mpeg", SONG));
        server.createContext("/missing.mp3", ex -> answer(ex, 404, "text/plain", new byte[1]));
        server.createContext("/page.mp3", ex -> answer(ex, 200, "text/html", "<html/>".getBytes()));
        // The slow path answers from a method because its first answer differs from the later
        // ones.
        server.createContext("/slow.mp3", this::slow);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Set before the server stops so the slow handler's loop ends on its next check.
        closing = true;
        server.stop(0);
        serverThreads.shutdownNow();
    }

    @Test
    public void downloadCachesTheTrackAndTheCacheSurvivesARestart() throws Exception {
        start();
        select("Song", DOWNLOAD);
        // Records are keyed by the full uri, base plus path, as record() builds it.
        CacheItem item = record("/song.mp3");
        assertTrue(item.isCached);
        assertArrayEquals(SONG, Files.readAllBytes(new File(CacheSettings.getCacheDir(), item.fileName).toPath()));
        assertEquals(text(R.string.status_cached), status("Song"));
        assertTrue(host.app.getFileStreamPath(CACHE).exists());

        // Restart: the cache service ends and the process's memory with it.
        host.<AudioCacheService>service(AudioCacheService.class.getName()).onDestroy();
        host.run();
        // With the in-memory map cleared again, what the new start() shows can only come from what
        // was saved before the restart.
        AudioCacheService.putCacheMap(CACHE, null);
        start();
        assertTrue(record("/song.mp3").isCached);
        assertEquals(text(R.string.status_cached), status("Song"));
        // Once cached, a track's menu offers only Play and Delete.
        assertEquals(items(PLAY, DELETE), menu("Song"));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        start();
        select("Song", DOWNLOAD_AND_PLAY);
        AudioService audio = host.service(AudioService.class.getName());
        assertTrue(audio.isPlaying());
        // Not streaming, and the last source the player got is the cached file's full path.
        assertFalse(audio.isStreaming());
        String path = AudioCacheService.getCacheMap(CACHE).getFullPath(base + "/song.mp3");
        assertEquals(DataSource.toDataSource(path), played.get(played.size() - 1));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        start();
        // pick rather than select, so the download has not run yet and the test can start it by
        // hand below.
        pick("Slow", DOWNLOAD);
        // Only the download starts; the test holds the rest until it is running.
        Intent download = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        // The intercepted intent is handed to FileDownloader directly, with start id 1.
        host.<FileDownloader>service(FileDownloader.class.getName()).onStartCommand(download, 0, 1);
        // Waits up to 10 s for the server to see the first request, so the body is trickling when
        // the cancel comes.
        assertTrue(slowAsked.await(10, TimeUnit.SECONDS));
        // Runs the main looper's queued work before the record's state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, record("/slow.mp3").state);

        select("Slow", CANCEL);
        assertEquals(CacheItem.CacheState.CANCELLED, record("/slow.mp3").state);
        // A cancelled download leaves no partial file in the cache directory and no status on the
        // row.
        assertEquals(List.of(), cachedFiles());
        assertEquals("", status("Slow"));

        // The cancel is spent: the next download of the track runs to its end.
        select("Slow", DOWNLOAD);
        // This succeeds because slow() serves the whole song once the latch is at zero.
        assertTrue(record("/slow.mp3").isCached);
        assertEquals(1, cachedFiles().size());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        start();
        select("Song", DOWNLOAD);
        assertEquals(1, cachedFiles().size());
        select("Song", DELETE);
        assertEquals(List.of(), cachedFiles());
        assertFalse(record("/song.mp3").isCached);
        assertEquals("", status("Song"));
        assertEquals(items(PLAY, DOWNLOAD_AND_PLAY, DOWNLOAD), menu("Song"));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceStoppedStillClearsTheRecord() throws Exception {
        start();
        select("Song", DOWNLOAD);
        // pick without host.run(), so the delete is still pending when the service is destroyed
        // next.
        pick("Song", DELETE);
        host.<AudioCacheService>service(AudioCacheService.class.getName()).onDestroy();
        host.run();
        assertEquals(List.of(), cachedFiles());
        assertFalse(record("/song.mp3").isCached);
    }

    @Test
    public void aDownloadRunsOnAfterTheScreenIsLeft() throws Exception {
        start();
        pick("Song", DOWNLOAD);
        // Leaving the screen while the download is pending; the check below follows the system's
        // rule in the comment.
        host.controller.pause().stop();
        // The system ends a service that was never started once no one binds it.
        boolean started = shadowOf(host.app).getAllStartedServices().stream().anyMatch(intent ->
                intent.getAction() != null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName()));
        if (!started) {
            host.<AudioCacheService>service(AudioCacheService.class.getName()).onDestroy();
        }
        host.run();
        assertEquals(1, cachedFiles().size());
        assertTrue(record("/song.mp3").isCached);
    }

    @Test
    public void aDownloadThatCannotStartLeavesNoDownloadNotification() throws Exception {
        start();
        // Storage is unmounted after launch, so only the download meets it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select("Song", DOWNLOAD);
        AudioCacheService service = host.service(AudioCacheService.class.getName());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void rewindRestartsTheTrackAndClearsItsPlayPosition() throws Exception {
        start();
        // A plain click on the row plays the track.
        row("Song").performClick();
        host.run();
        AudioService audio = host.service(AudioService.class.getName());
        // Advancing the main looper's clock by 1.5 s moves the shadow player's position along with
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        select("Song", PAUSE);
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE);
        // At least 1500 because the position saved on pause covers the time played.
        assertTrue(map.getPlayPosition(base + "/song.mp3") >= 1500);
        select("Song", PLAY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        select("Song", REWIND);
        assertTrue(audio.isPlaying());
        // Under 500 although 500 ms more were played before the rewind, so playback restarted near
        // the start.
        assertTrue(audio.getCurrentPosition() < 500);
        assertEquals(0, map.getPlayPosition(base + "/song.mp3"));
    }

    @Test
    public void notFoundAndHtmlAnswersEndInErrorWithNothingCached() throws Exception {
        start();
        select("Missing", DOWNLOAD);
        select("Page", DOWNLOAD);
        // A 404 and a text/html answer must both end in ERROR and leave nothing cached.
        for (String path : List.of("/missing.mp3", "/page.mp3")) {
            assertEquals(CacheItem.CacheState.ERROR, record(path).state);
            assertFalse(record(path).isCached);
        }
        assertEquals(List.of(), cachedFiles());
        assertEquals("", status("Missing"));
    }

    @Test
    public void menuOffersOnlyWhatItsHandlersDo() throws Exception {
        start();
        // The asset track and the live stream are offered only Play.
        List<String> play = items(PLAY);
        assertEquals(play, menu("Tone"));
        assertEquals(play, menu("Radio"));
        assertEquals(items(PLAY, DOWNLOAD_AND_PLAY, DOWNLOAD), menu("Song"));

        row("Song").performClick();
        host.run();
        // While playing, Pause, Stop and Rewind replace Play; the download items stay.
        assertEquals(items(PAUSE, STOP, REWIND, DOWNLOAD_AND_PLAY, DOWNLOAD), menu("Song"));
        select("Song", PAUSE);
        assertEquals(items(PLAY, STOP, REWIND, DOWNLOAD_AND_PLAY, DOWNLOAD), menu("Song"));

        // pick without host.run(), so the download is still pending and Cancel is offered in place
        // of the download items.
        pick("Missing", DOWNLOAD);
        assertEquals(items(PLAY, CANCEL), menu("Missing"));
    }

    @Test
    public void startClearsTheCachedFlagOfAFileThatIsGone() throws Exception {
        start();
        select("Song", DOWNLOAD);
        // The cached file is removed behind the app's back while its record still says cached.
        assertTrue(new File(CacheSettings.getCacheDir(), record("/song.mp3").fileName).delete());
        start();
        assertFalse(record("/song.mp3").isCached);
        assertEquals("", status("Song"));
        assertEquals(items(PLAY, DOWNLOAD_AND_PLAY, DOWNLOAD), menu("Song"));
    }

    @Test
    public void cacheMapKeepsDownloadedRecords() {
        // A map that holds two records, so a third forces one out.
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setDownloaded("a", true);
        map.setStatus("b", CacheItem.CacheState.QUEUED);
        map.setStatus("c", CacheItem.CacheState.QUEUED);
        // Over its size the map drops the oldest record that is not downloaded.
        assertEquals(List.of(true, false, true), List.of(map.contains("a"), map.contains("b"), map.contains("c")));
        // A record made while the saved map loaded doesn't undo a download.
        AudioCacheMap placeholder = new AudioCacheMap(2, null);
        // A NONE record for "a", as one made before the saved map finished loading.
        placeholder.setStatus("a", CacheItem.CacheState.NONE);
        map.mergeFrom(placeholder);
        assertTrue(map.isDownloaded("a"));
    }

    /** Writes the saved playlist with the served tracks and starts the app. */
    private void start() throws Exception {
        // One track per served path plus an asset and a live stream; the trackType values decide
        // which menu items each row gets.
        JSONArray tracks = new JSONArray()
                .put(track("tone_a.wav", "Tone", "ASSET"))
                .put(track(base + "/song.mp3", "Song", "FILE"))
                .put(track(base + "/slow.mp3", "Slow", "FILE"))
                .put(track(base + "/missing.mp3", "Missing", "FILE"))
                .put(track(base + "/page.mp3", "Page", "FILE"))
                .put(track(base + "/radio", "Radio", "LIVE_STREAM"));
        JSONObject playlist = new JSONObject().put("timestamp", System.currentTimeMillis())
                .put("id", "Audio469150/playlist_0").put("folder", "Audio469150").put("tracks", tracks);
        host = new SystemHost();
        host.savePlaylist(playlist.toString());
        screen = host.launch().getWindow().getDecorView();
    }

    private static JSONObject track(String uri, String title, String type) throws Exception {
        return new JSONObject().put("uri", uri).put("title", title).put("trackType", type);
    }

    /**
     * Declares the exact body length before writing, and closing the body stream ends the
     * exchange.
     */
    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** First answer: a body that trickles for up to 10 s and never ends. Later ones: the song. */
    private void slow(HttpExchange exchange) throws IOException {
        // The latch is already at zero on every request after the first, which then gets the whole
        // song.
        if (slowAsked.getCount() == 0) {
            answer(exchange, 200, "audio/mpeg", SONG);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // Declares 1 << 20 = 1048576 bytes but writes at most 500 × 1024 = 512000, so the body
        // never completes.
        exchange.sendResponseHeaders(200, 1 << 20);
        // Counted down after the headers are sent, so the test's await returns once the response
        // has begun.
        slowAsked.countDown();
        try (OutputStream out = exchange.getResponseBody()) {
            // 500 writes with 20 ms sleeps make about 10 s, cut short when tearDown sets closing.
            for (int i = 0; i < 500 && !closing; i++) {
                out.write(new byte[1024]);
                out.flush();
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException e) {
            // the app hung up
        }
    }

    private CacheItem record(String path) {
        return AudioCacheService.getCacheMap(CACHE).getItem(base + path);
    }

    private static List<String> cachedFiles() {
        // list() gives null when the cache directory doesn't exist yet, counted here as no files.
        String[] names = new File(CacheSettings.getCacheDir()).list();
        return (names == null) ? List.of() : List.of(names);
    }

    private String text(int id) {
        return host.app.getString(id);
    }

    private List<String> items(int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(text(id));
        }
        return texts;
    }

    private View row(String title) {
        return row(screen, title);
    }

    /**
     * Depth-first search for the first TextView whose text equals the title; its parent is taken
     * as the row, and null comes back when none matches.
     */
    private static View row(View view, String title) {
        if (view instanceof TextView && title.equals(((TextView) view).getText().toString())) {
            return (View) view.getParent();
        }
        // The instanceof test in the condition makes a leaf view end the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View row = row(((ViewGroup) view).getChildAt(i), title);
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    /** The row's cache status as shown, "" when hidden. */
    private String status(String title) {
        TextView status = row(title).findViewById(R.id.item_status);
        // A status view that isn't VISIBLE counts as "", which the tests use for no status.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    /** Long-clicks the row and returns the play and cache items of the context menu shown. */
    private List<String> menu(String title) {
        // retainAll keeps only the play and cache items, still in the menu's own order, so other
        // entries don't affect the comparison.
        List<String> texts = SystemHost.menuItems(openMenu(title));
        texts.retainAll(items(PLAY, PAUSE, STOP, REWIND, DOWNLOAD_AND_PLAY, DOWNLOAD, CANCEL, DELETE));
        // Dismissed so the next openMenu's getLatestDialog returns the new dialog, not this one.
        ShadowDialog.getLatestDialog().dismiss();
        return texts;
    }

    /** Chooses the item in the row's context menu. */
    private void pick(String title, int item) {
        AlertDialog menu = openMenu(title);
        ListView list = menu.getListView();
        // The index in the item texts is the ListView position that is clicked below.
        int at = SystemHost.menuItems(menu).indexOf(text(item));
        assertTrue(text(item) + " not offered for " + title, at >= 0);
        // The click is made with a null view and must report that an item was handled.
        assertTrue(list.performItemClick(null, at, list.getItemIdAtPosition(at)));
    }

    private void select(String title, int item) {
        pick(title, item);
        // Calls host.run() after the choice; the tests use select when they assert on what the
        // choice did, and pick when they act before that.
        host.run();
    }

    private AlertDialog openMenu(String title) {
        // The long click must be handled, and idling the main looper lets the menu dialog appear
        // before it is fetched.
        assertTrue(row(title).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
