/*
 * Checks the Track info item of a track's context menu: it shows a spinner, and a background task
 * reads the track's title metadata or, for a live stream, fetches /7.html from a local server. The
 * task's result opens an info dialog whose texts are compared one by one. launch starts the server
 * and the app on a three-track playlist, requestTrackInfo opens the spinner, and trackInfo runs
 * host until quiet before shownInfo reads the dialog. Other tests cover a bad or unreachable
 * status page, cancelling before any request, keeping the dialog across recreation, and
 * ShoutcastInfo.parse on its own.
 */
package com.music.sharrymannsongs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info from a track's context menu: the spinner, the task for the track's kind (asset, http
 * file, live stream) and the info dialog its result opens; cancel and rotation; the status page rules.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Lines inside one text view are joined with the platform separator, so the expected strings
     * are built with it.
     */
    private static final String EOL = System.lineSeparator();
    /**
     * Body fields in the order statusPageRules confirms: current 12, status 1, peak 40, max 100,
     * unique 9, bitrate 128, then the title Artist - Song.
     */
    private static final String STATUS_PAGE = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\">"
            + "</head><body>12,1,40,100,9,128,Artist - Song</body></html>";

    /**
     * Counts hits on /7.html, so tests can tell whether and how often the stream status was
     * fetched.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    private HttpServer server;
    private String fileUri;
    private SystemHost host;
    private Activity activity;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Serves the page as the SHOUTcast status page and starts the app on a saved playlist of the
     * bundled tone, an http file and a live stream on that server.
     */
    private void launch(String statusPage) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html has a handler; the server answers 404 for any other path.
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] body = statusPage.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Kept for the test that registers title metadata under this exact URI.
        fileUri = base + "/song.mp3";
        host = new SystemHost();
        JSONObject playlist = new JSONObject().put("timestamp", System.currentTimeMillis())
                .put("id", "Audio469150/playlist_0").put("tracks", new JSONArray()
                        .put(track("tone_a.wav", "Tone", "A bundled tone.", "ASSET"))
                        .put(track(fileUri, "Song", "A song on the web.", "FILE"))
                        .put(track(base + "/stream", "Radio", "A live radio.", "LIVE_STREAM")));
        host.savePlaylist(playlist.toString());
        // The cast fails unless the launcher activity is Audio469150.
        activity = (Audio469150) host.launch();
    }

    private static JSONObject track(String uri, String title, String description, String type)
            throws Exception {
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                .put("trackType", type);
    }

    /** Long-presses the track's row and picks Track info in its context menu; the spinner shows. */
    private ProgressDialog requestTrackInfo(int position) {
        // Rows are taken from the first child of the recycler view, indexed by playlist position.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        assertTrue(rows.getChildAt(position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(SystemHost.menuItems(menu)
                .indexOf(activity.getString(R.string.audio_context_menu_track_info)));
        // The spinner has to be the latest dialog right after the click, before host runs any
        // task.
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        // Its only shown text is the getting-info message.
        assertEquals(List.of(activity.getString(R.string.getting_track_info)),
                SystemHost.texts(spinner.getWindow().getDecorView()));
        return spinner;
    }

    /** Asks for the track's info and runs the task; returns the texts of the info dialog that follows. */
    private List<String> trackInfo(int position) {
        requestTrackInfo(position);
        // Runs the task and the main looper until quiet, so the result has opened the info dialog.
        host.run();
        return shownInfo();
    }

    private static List<String> shownInfo() {
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // Only the info dialog has the scrollview, so a spinner or menu still on top fails the
        // null check.
        View view = info.findViewById(R.id.scrollview);
        assertNotNull("no track info dialog", view);
        return SystemHost.texts(view);
    }

    private List<String> described(String description) {
        return List.of(activity.getString(R.string.heading_description), description);
    }

    private static List<String> tail(List<String> texts) {
        // The last two texts are the description heading and the description itself.
        return texts.subList(texts.size() - 2, texts.size());
    }

    @Test
    public void assetShowsTheTitleEmbeddedInItsFile() throws Exception {
        launch(STATUS_PAGE);
        // Robolectric's openFd gives a new descriptor each time: key the asset by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        try (AssetFileDescriptor fd = activity.getAssets().openFd("Audio469150/tone_a.wav")) {
            // The descriptor is registered under the same offset-based key, so the retriever
            // returns A440 for the app's read.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(),
                    fd.getStartOffset(), fd.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "A440");
        }
        List<String> texts = trackInfo(0);
        // The display title, a blank line and the embedded title share the first text view.
        assertEquals("Tone" + EOL + EOL + "A440", texts.get(0));
        assertEquals(described("A bundled tone."), tail(texts));
    }

    @Test
    public void httpFileShowsTheTitleReadFromItsUri() throws Exception {
        launch(STATUS_PAGE);
        ShadowMediaMetadataRetriever.addMetadata(fileUri, MediaMetadataRetriever.METADATA_KEY_TITLE,
                "Song, remastered");
        List<String> texts = trackInfo(1);
        assertEquals("Song" + EOL + EOL + "Song, remastered", texts.get(0));
        assertEquals(described("A song on the web."), tail(texts));
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        launch(STATUS_PAGE);
        // Title plus the stream's current song, then the status heading and five status lines from
        // the page's numbers, then the description.
        assertEquals(List.of("Radio" + EOL + EOL + "Artist - Song",
                        activity.getString(R.string.heading_shoutcast),
                        String.join(EOL, "Stream is online", "Listeners: 12 current, 9 unique",
                                "Peak listeners: 40", "Maximum listeners: 100", "128 kbps"),
                        activity.getString(R.string.heading_description), "A live radio."),
                trackInfo(2));
    }

    @Test
    public void malformedOrUnreachableStatusPageGivesNoStreamDetails() throws Exception {
        // The body has no comma fields, so the page gives no stream details and the dialog shows
        // only the title and description.
        launch("<html><body>Server is busy</body></html>");
        assertEquals(List.of("Radio", activity.getString(R.string.heading_description), "A live radio."),
                trackInfo(2));
        // Fetched exactly once for the one request.
        assertEquals(1, statusRequests.get());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With the server stopped the fetch fails, and the dialog shows the same texts as for the
        // bad page.
        server.stop(0);
        assertEquals(List.of("Radio", activity.getString(R.string.heading_description), "A live radio."),
                trackInfo(2));
    }

    @Test
    public void cancellingTheSpinnerCancelsTheFetch() throws Exception {
        launch(STATUS_PAGE);
        ProgressDialog spinner = requestTrackInfo(2);
        // Back cancels the spinner before host.run lets the task run.
        spinner.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        host.run();
        assertFalse(spinner.isShowing());
        assertSame(spinner, ShadowDialog.getLatestDialog());
        // No info dialog followed, and the status page was never requested.
        assertEquals(0, statusRequests.get());
    }

    @Test
    public void rotationKeepsTheFetchAndTheInfoDialog() throws Exception {
        launch(STATUS_PAGE);
        // The asset's info is requested, and the activity is recreated before the task has run.
        requestTrackInfo(0);
        rotate();
        host.run();
        // The tone has no embedded title: no stream details either.
        List<String> texts = shownInfo();
        // No title metadata was registered for the tone, so the first text is just its display
        // title.
        assertEquals(List.of("Tone", activity.getString(R.string.heading_description), "A bundled tone."),
                texts);

        // A second recreation must bring back the same info dialog with the same texts.
        rotate();
        assertEquals(texts, shownInfo());
    }

    /**
     * Recreates the activity as a rotation does. Robolectric's activity keeps no managed dialogs,
     * so this then restores the shown one as the platform does, before any service has answered.
     */
    private void rotate() {
        // Read before recreate, because the new instance has no record of the shown dialog.
        int dialogId = shadowOf(activity).getLastShownDialogId();
        activity = (Audio469150) host.controller.recreate().get();
        activity.showDialog(dialogId);
    }

    @Test
    public void statusPageRules() {
        // Spaces around the numbers are trimmed and entities unescaped; the title keeps its own
        // commas because only the first six split fields.
        ShoutcastInfo info = ShoutcastInfo.parse(
                "<html><body> 3, 0 ,5,50,2,64,Band, The &amp; Co, &lt;Live&gt; </body></html>");
        assertEquals(List.of(3, 0, 5, 50, 2, 64), List.of(info.currentListeners, info.status,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Band, The & Co, <Live>", info.getTitle());

        // A trailing comma still parses the six numbers and gives an empty title.
        info = ShoutcastInfo.parse("<body>3,1,5,50,2,64,</body>");
        assertEquals(1, info.status);
        assertEquals("", info.getTitle());

        // Without a seventh field, or with a field that isn't a number, parse returns the shared
        // empty instance.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<body>3,1,5,50,2,64</body>"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<body>3,1,five,50,2,64,Song</body>"));
    }
}
