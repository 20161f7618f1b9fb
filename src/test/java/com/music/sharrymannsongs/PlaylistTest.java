/*
 * Covers the playlist manager's life cycle through activity launches: building from the shipped
 * resource arrays, saving JSON to the app's files, loading it back, and rebuilding when the save
 * is missing, stale, corrupt or refreshed. A receiver registered in the constructor records each
 * manager broadcast as its action suffix plus any status, and tests compare that sequence with the
 * saved file's fields. Other tests drive the shuffle and repeat indicators and menu items, the
 * list's prev/next marking, and Playlist's next and previous logic directly.
 */
package com.music.sharrymannsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The song list, the playlist manager's load, build and save, and the shuffle and repeat modes. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the saved playlist file, read back through getFileStreamPath in savedJson().
     */
    private static final String FILE = "Audio469150_playlist.json";
    /**
     * Prefix of the manager's broadcast actions; the recorder strips it, leaving e.g.
     * PLAYLIST_SAVED.
     */
    private static final String BROADCAST = "com.music.sharrymannsongs.Audio469150.PlaylistManager.broadcast.";
    /**
     * One hour in milliseconds; a save one hour old loads while one 25 hours old is reported
     * STALE.
     */
    private static final long HOUR = 3600000;

    /**
     * JUnit builds a new instance per test, so each test gets its own host and an empty broadcast
     * record.
     */
    private final SystemHost host = new SystemHost();
    private final List<String> broadcasts = new ArrayList<>();

    public PlaylistTest() {
        IntentFilter filter = new IntentFilter();
        for (String name : List.of("LOADED", "NOT_LOADED", "EXPANDED", "SAVED")) {
            filter.addAction(BROADCAST + "PLAYLIST_" + name);
        }
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The status extra has its own key; NOT_LOADED with status NOT_FOUND is recorded
                // as "PLAYLIST_NOT_LOADED NOT_FOUND", while broadcasts without a status keep only
                // the suffix.
                String status = intent.getStringExtra("com.music.sharrymannsongs.PlaylistManager.extra.STATUS");
                broadcasts.add(intent.getAction().substring(BROADCAST.length())
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @Test
    public void firstStartBuildsAndSavesThePlaylistNextStartLoadsItAndStopSavesIt() throws Exception {
        long start = System.currentTimeMillis();
        Activity activity = host.launch();
        // No saved file yet: the load reports NOT_FOUND, the shipped arrays are expanded and the
        // result is saved.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertRows(activity, 0, shippedTitles());
        JSONObject json = savedJson();
        // The saved timestamp is taken during the launch, between the test's start and now.
        assertTrue(json.getLong("timestamp") >= start && json.getLong("timestamp") <= System.currentTimeMillis());
        // getString also reads numbers, so currentIndex 0 compares as "0"; repeat starts OFF.
        assertEquals(List.of("Audio469150/playlist_0", "Audio469150", "0", "OFF"), List.of(json.getString("id"),
                json.getString("folder"), json.getString("currentIndex"), json.getString("repeatMode")));
        // The three shipped tracks are saved with these track types, in this order.
        String[] types = {"ASSET", "FILE", "LIVE_STREAM"};
        String[] files = activity.getResources().getStringArray(R.array.Audio469150_track_files);
        for (int i = 0; i < 3; i++) {
            JSONObject track = json.getJSONArray("tracks").getJSONObject(i);
            assertEquals(List.of(files[i], shippedTitles().get(i), types[i]), List.of(track.getString("uri"),
                    track.getString("title"), track.getString("trackType")));
        }

        // One click on the repeat indicator turns OFF into ONE_TRACK; stopping the activity saves
        // that mode.
        activity.findViewById(R.id.indicator_repeat).performClick();
        broadcasts.clear();
        stop(activity);
        assertEquals(List.of("PLAYLIST_SAVED"), broadcasts);
        assertEquals("ONE_TRACK", savedJson().getString("repeatMode"));

        broadcasts.clear();
        activity = host.launch();
        // A fresh save loads without rebuilding and is saved again.
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        assertRows(activity, 0, shippedTitles());
    }

    @Test
    public void staleOrCorruptSavedPlaylistIsBuiltAgain() throws Exception {
        // At 25 hours old the save is past the staleness limit, so it is not loaded and the list
        // is rebuilt.
        host.savePlaylist(playlistJson(System.currentTimeMillis() - 25 * HOUR));
        Activity activity = host.launch();
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertRows(activity, 0, shippedTitles());

        stop(activity);
        broadcasts.clear();
        // Truncated JSON fails to parse and is reported as ERROR_LOADING, again followed by a
        // rebuild.
        host.savePlaylist("{\"timestamp\":1,\"tracks\":[");
        activity = host.launch();
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertRows(activity, 0, shippedTitles());
    }

    @Test
    public void savedPlaylistLoadsRefreshRebuildsAndRowsAnswerTapAndLongPress() throws Exception {
        host.savePlaylist(playlistJson(System.currentTimeMillis() - HOUR));
        Activity activity = host.launch();
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        // The saved currentIndex 1 is marked; the third track has no title, so its uri is shown.
        assertRows(activity, 1, List.of("One", "Two", "https://example.com/three.mp3"));
        JSONObject json = savedJson();
        // Loading saves again with a new timestamp, so the file is now under an hour old.
        assertTrue(System.currentTimeMillis() - json.getLong("timestamp") < HOUR);
        // Playlist-level fields survive the load and save unchanged.
        assertEquals(List.of("Saved", "Saved list", "About", "Band", "2", "AUTOMATIC", "Owner"), List.of(
                json.getString("name"), json.getString("title"), json.getString("description"),
                json.getString("artist"), json.getString("version"), json.getString("mode"),
                json.getString("ownerClass")));
        JSONObject first = json.getJSONArray("tracks").getJSONObject(0);
        // Track fields round-trip too; the unknown "bogus" type and the empty type are both saved
        // as FILE.
        assertEquals(List.of("A1", "B1", "1999", "first", "ASSET", "FILE"), List.of(first.getString("artist"),
                first.getString("album"), first.getString("year"), first.getString("description"),
                json.getJSONArray("tracks").getJSONObject(1).getString("trackType"),
                json.getJSONArray("tracks").getJSONObject(2).getString("trackType")));

        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        broadcasts.clear();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // While the refresh runs the item's action view stays expanded; host.run() lets the
        // rebuild finish and collapse it.
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        // A refresh rebuilds from the shipped arrays, so the loaded titles are replaced and index
        // 0 is current.
        assertRows(activity, 0, shippedTitles());

        // A long press opens a dialog listing at least the info, play and download entries.
        assertTrue(row(activity, 1).performLongClick());
        assertTrue(SystemHost.menuItems((AlertDialog) ShadowDialog.getLatestDialog()).containsAll(List.of(activity.getString(R.string.audio_context_menu_track_info),
                activity.getString(R.string.audio_context_menu_play),
                activity.getString(R.string.audio_context_menu_download))));

        // A tap starts the service with a PLAY for that row's index and makes it the manager
        // playlist's current index.
        row(activity, 1).performClick();
        Intent play = shadowOf(host.app).getNextStartedService();
        assertEquals("com.music.sharrymannsongs.audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra("com.music.sharrymannsongs.extra.TRACK_INDEX", -1));
        assertEquals(1, Audio469150_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatIndicatorsMenusAndGoToCurrentTrack() throws Exception {
        Activity activity = host.launch();
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // The play button's tint serves as the on colour the indicators are compared with.
        Object primary = ((ImageView) activity.findViewById(R.id.play)).getColorFilter();
        Playlist playlist = Audio469150_PlaylistManager.getCurrentPlaylist();

        shuffle.performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs(activity, "PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // The shuffle order holds each track index exactly once.
        assertEquals(List.of(0, 1, 2), playlist.shuffleOrder.stream().sorted().toList());
        assertEquals(primary, shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        assertNotEquals(primary, shuffle.getColorFilter());

        String[] toasts = {activity.getString(R.string.repeating_current_song),
                activity.getString(R.string.repeating_all_songs), activity.getString(R.string.repeat_is_off)};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            // From values()[0], each click moves to the next declared mode, wrapping after the
            // third: clicks 1, 2 and 3 give values()[1], values()[2] and values()[0], matched
            // against the single-repeat, repeat-all and off toasts.
            Playlist.RepeatMode mode = Playlist.RepeatMode.values()[(i + 1) % 3];
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(mode.name(), prefs(activity, "REPEAT_MODE"));
            assertEquals(mode, playlist.repeatMode);
            // Only single repeat uses the repeat-one icon; the indicator takes the on colour
            // unless repeat is OFF.
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(mode != Playlist.RepeatMode.OFF, primary.equals(repeat.getColorFilter()));
        }

        // The menu items set the modes directly, under the same preference keys the indicators
        // write.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("ALL_TRACKS", prefs(activity, "REPEAT_MODE"));
        assertEquals("SHUFFLE", prefs(activity, "PLAYLIST_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);

        // Nothing is playing, so going to the current track only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void prevAndNextMoveTheMarkedRowWhileAnotherPlaylistIsInTheService() throws Exception {
        AudioService service = host.service(AudioService.class.getName());
        // The service already holds a one-track playlist with another id, which list moves must
        // leave alone.
        service.setPlaylist(new Playlist.PlaylistBuilder("Other/playlist_1", "Other")
                .setTracks(new String[] {"x.wav"}, null, null, null).build());
        Activity activity = host.launch();
        // Marked row after each click, from 0 with repeat off: next three times gives 1, 2, 2 as
        // it stops at the end; prev three times gives 1, 0, 0; after repeat all, prev from 0 wraps
        // to 2 and next from 2 wraps to 0.
        int[] expected = {1, 2, 2, 1, 0, 0, 2, 0};
        for (int i = 0; i < expected.length; i++) {
            if (i == 6) {
                shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
            }
            activity.findViewById(i < 3 || i == 7 ? R.id.next : R.id.prev).performClick();
            assertRows(activity, expected[i], shippedTitles());
        }
        // No click started the service, and its playlist is unchanged.
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals("Other/playlist_1", service.getPlaylist().id);
    }

    @Test
    public void nextAndPreviousFollowTheOrderAndTheRepeatMode() {
        // Starts at index 0 with repeat off, where previous has nowhere to go.
        Playlist playlist = new Playlist.PlaylistBuilder("Audio469150/p", "p")
                .setTracks(new String[] {"a", "b", "c"}, null, null, null).build();
        assertFalse(playlist.previous());
        // Under ONE_TRACK a completed track stays at 0, previous wraps 0 to 2, and a manual next
        // still moves, wrapping 2 to 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With shuffle on, moves follow shuffleOrder: index 0 sits at position 1 of [2, 0, 1], so
        // three nexts visit 1, 2, then 0 after wrapping, and previous steps back to 2.
        playlist.shuffleOrder = new ArrayList<>(List.of(2, 0, 1));
        List<Integer> visited = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(List.of(1, 2, 0), visited);
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        // Index 1 is the order's last entry, so with repeat OFF a manual next fails and keeps the
        // index.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(1);
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        // An order that is not a permutation of the track indexes is replaced by a full one when
        // previous runs.
        playlist.shuffleOrder = new ArrayList<>(List.of(5));
        playlist.previous();
        assertEquals(List.of(0, 1, 2), playlist.shuffleOrder.stream().sorted().toList());
    }

    private void stop(Activity activity) {
        // Pause, stop and destroy through the host's controller; host.run() lets the resulting
        // save complete.
        host.controller.pause().stop().destroy();
        host.run();
    }

    private List<String> shippedTitles() {
        return List.of(host.app.getResources().getStringArray(R.array.Audio469150_track_titles));
    }

    private static View row(Activity activity, int position) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    /** The rows show the titles in order and only the current one is marked. */
    private static void assertRows(Activity activity, int current, List<String> titles) {
        List<String> shown = new ArrayList<>();
        // Walks rows until getChildAt returns null, collecting titles and checking that only the
        // current row is activated.
        for (int i = 0; row(activity, i) != null; i++) {
            shown.addAll(SystemHost.texts(row(activity, i).findViewById(R.id.item_title)));
            assertEquals("row " + i, i == current, row(activity, i).isActivated());
        }
        assertEquals(titles, shown);
    }

    private static String prefs(Activity activity, String key) {
        // The modes are kept in this shared preferences file under the keys the tests pass.
        return activity.getSharedPreferences("com.music.sharrymannsongs.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    /**
     * A save with every playlist-level field, currentIndex 1, and three tracks: a full FILE track,
     * one with an unknown type, one with an empty type and no title.
     */
    private static String playlistJson(long timestamp) {
        return "{\"timestamp\":" + timestamp + ",\"id\":\"Audio469150/playlist_0\",\"name\":\"Saved\","
                + "\"title\":\"Saved list\",\"description\":\"About\",\"artist\":\"Band\",\"version\":\"2\","
                + "\"folder\":\"Audio469150\",\"ownerClass\":\"Owner\",\"mode\":\"AUTOMATIC\",\"currentIndex\":1,"
                + "\"tracks\":[{\"uri\":\"https://example.com/one.mp3\",\"title\":\"One\",\"artist\":\"A1\","
                + "\"album\":\"B1\",\"year\":\"1999\",\"description\":\"first\",\"trackType\":\"FILE\"},"
                + "{\"uri\":\"two.wav\",\"title\":\"Two\",\"trackType\":\"bogus\"},"
                + "{\"uri\":\"https://example.com/three.mp3\",\"trackType\":\"\"}]}";
    }

    private JSONObject savedJson() throws Exception {
        // Reads the saved file straight from disk as UTF-8 JSON.
        return new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()),
                StandardCharsets.UTF_8));
    }
}
