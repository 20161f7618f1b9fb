/*
 * Drives AudioService through the song-list activity and checks both sides: a local-broadcast
 * receiver records what the service announces, while helpers read the service's state and the
 * controls' views. By default each media source is faked by Robolectric's shadow player as a 5000
 * ms track that prepares at once, so time passes by idling the main looper rather than by waiting.
 * Each tap or click is followed by host.run() so the service's work reaches the views before
 * assertions. Some tests seed failures, a saved playlist or a pending PLAY first, to reach the
 * service's error, auto-play and waiting-for-playlist paths.
 */
package com.music.sharrymannsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService plays the song list's tracks and the music controls follow it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Playlist id that PLAY intents and the saved JSON name; the service adopts it when it plays
     * that playlist.
     */
    private static final String PLAYLIST_ID = "Audio469150/playlist_0";
    /**
     * Package prefix of the action and extra names used here, e.g. PREFIX +
     * "broadcast.STATE_CHANGED".
     */
    private static final String PREFIX = "com.music.sharrymannsongs.";
    /**
     * Track length in milliseconds the shadow player reports, so a track ends after idle(DURATION)
     * and the total time reads 0:05.
     */
    private static final int DURATION = 5000;

    /** The service's broadcasts as "ACTION text" (STATE, NOW_PLAYING_TEXT or ERROR_MESSAGE). */
    private final List<String> heard = new ArrayList<>();
    private SystemHost host;
    /**
     * Obtained from the host by class name before any launch; assertions read its player state
     * directly.
     */
    private AudioService service;
    private Audio469150 activity;

    @Before
    public void setUp() {
        // This provider answers every data source with a 5000 ms track and zero preparation delay,
        // so prepare completes as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(DURATION, 0));
        host = new SystemHost();
        service = host.service(AudioService.class.getName());
        IntentFilter filter = new IntentFilter();
        // Track changes carry none of the three extras read below, so they are recorded as the
        // bare action name.
        for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // LocalBroadcastManager delivers only intents whose categories are all in the filter, so
        // the default category is added in case the broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Turns PREFIX + "broadcast.STATE_CHANGED" with a STATE extra of "Playing" into
                // "STATE_CHANGED Playing"; extras are appended in the order STATE,
                // NOW_PLAYING_TEXT, ERROR_MESSAGE.
                String text = intent.getAction().substring((PREFIX + "broadcast.").length());
                for (String key : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(PREFIX + "extra." + key)) {
                        text += " " + intent.getStringExtra(PREFIX + "extra." + key);
                    }
                }
                heard.add(text.trim());
            }
        }, filter);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        launch();
        tapRow(1);
        // A tap sends four broadcasts in this order: the track change, its now-playing text, then
        // preparing and playing.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Second song",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), heard);
        assertPlaying("Second song");
        // The seek bar's maximum is the track length in milliseconds, which formats as 0:05.
        assertEquals(DURATION, seekBar().getMax());
        assertEquals("0:05", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        // Two seconds of looper time let the progress updates run; progress must pass 1000 ms and
        // the label must match TimeFormatter's rendering of the bar's exact value.
        idle(2000);
        int progress = seekBar().getProgress();
        assertTrue(progress > 1000);
        assertEquals(TimeFormatter.format(progress), text(R.id.time_current));

        // The bundled track plays from the playlist's folder in the assets.
        tapRow(0);
        assertPlaying("Bundled tone");
        // The activated row marks the current track.
        assertTrue(row(0).isActivated());
    }

    @Test
    public void playPauseAndStopButtonsAndTheStopMenuItem() throws Exception {
        launch();
        click(R.id.play);
        // With no row tapped, play starts the playlist's current track, index 0 here.
        assertPlaying("Bundled tone");
        idle(1000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // While paused the current-time label blinks: hidden after 500 ms, shown again after
        // another 500 ms.
        View time = activity.findViewById(R.id.time_current);
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        // Play resumes the paused track where it was.
        heard.clear();
        click(R.id.play);
        // Resuming does not reload the source, so only the state change is sent; the position
        // keeps the second played before the pause.
        assertEquals(List.of("STATE_CHANGED Playing"), heard);
        assertPlaying("Bundled tone");
        assertTrue(service.getCurrentPosition() >= 1000);

        // The stop button and the stop menu item both return the service to idle and reset the
        // title, time and seek bar.
        click(R.id.stop);
        assertNoTrack();
        tapRow(1);
        shadowOf(activity).clickMenuItem(R.id.stop);
        // clickMenuItem bypasses the click() helper, so host.run() is called here to let the stop
        // take effect.
        host.run();
        assertNoTrack();
    }

    @Test
    public void prevAndNextMoveByThePlaylistOrderAndRepeatMode() throws Exception {
        launch();
        tapRow(0);
        click(R.id.next);
        assertPlaying("Second song");
        click(R.id.next);
        assertPlaying("Live radio");
        // Repeat is off by default, so next on the last track sends nothing and keeps playing it.
        heard.clear();
        click(R.id.next);
        assertEquals(List.of(), heard);
        assertPlaying("Live radio");

        // With repeat all, next from the last track wraps to index 0 and prev from index 0 wraps
        // to the last.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        click(R.id.next);
        assertPlaying("Bundled tone");
        click(R.id.prev);
        assertPlaying("Live radio");
        click(R.id.prev);
        assertPlaying("Second song");
        assertTrue(row(1).isActivated());
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer() throws Exception {
        launch();
        tapRow(1);
        View root = activity.getWindow().getDecorView();
        // The window is measured and laid out at 720 by 1280 so the seek bar has a real width for
        // the touch coordinates.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        SeekBar bar = seekBar();
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Press at the left edge, drag to half the width and release; progress lands near half of
        // 5000 ms, hence the loose 1000 to 4000 bounds.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE,
                bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                bar.getWidth() / 2f, y, 0));
        // idle(0) runs only tasks already due, letting the seek reach the player without moving
        // the clock.
        idle(0);
        int position = bar.getProgress();
        assertTrue(position > 1000 && position < 4000);
        int played = service.getCurrentPosition();
        // The player may run a little past the sought position but stays within a second of it.
        assertTrue(played >= position && played < position + 1000);
        assertEquals(TimeFormatter.format(position), text(R.id.time_current));
    }

    @Test
    public void aFinishedTrackMovesOnByRepeatAndShuffle() throws Exception {
        launch();
        tapRow(1);
        heard.clear();
        // With repeat off, the finished second track moves to the third with the same four
        // broadcasts a tap sends; the third finishing leaves nothing playing.
        idle(DURATION);
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Live radio",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), heard);
        assertPlaying("Live radio");
        idle(DURATION);
        assertNoTrack();

        // Repeat one replays the finished track, still announcing a track change.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        tapRow(0);
        heard.clear();
        idle(DURATION);
        assertTrue(heard.contains("TRACK_CHANGED"));
        assertPlaying("Bundled tone");

        // Repeat all wraps from the finished last track to the first.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        tapRow(2);
        idle(DURATION);
        assertPlaying("Bundled tone");

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        // Track 0 is current, so the next track is the entry after 0 in shuffleOrder, wrapping:
        // for [1, 2, 0], indexOf(0) is 2, (2 + 1) % 3 is 0, so track 1 follows.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        int next = order.get((order.indexOf(0) + 1) % order.size());
        idle(DURATION);
        assertEquals(next, service.getPlaylist().getCurrentIndex());
        assertPlaying(service.getPlaylist().getCurrentItem().title);
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheError() throws Exception {
        // The second track's source can't be opened; the third fails while it plays.
        String[] files = host.app.getResources().getStringArray(R.array.Audio469150_track_files);
        // Setting the second file as data source throws this IOException, so that track fails
        // before preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.app, Uri.parse(files[1])),
                new IOException("unreachable"));
        MediaInfo failing = new MediaInfo(DURATION, 0);
        // The third track starts, then the shadow player raises MEDIA_ERROR_UNKNOWN once playback
        // reaches 1000 ms.
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, Uri.parse(files[2])),
                failing);
        launch();
        for (int i : new int[] {1, 2}) {
            tapRow(i);
            idle(2000);
            String message = activity.getString(R.string.error_playing_track,
                    i == 1 ? "Second song" : "Live radio");
            // Either failure ends with a Stopped state then the error broadcast, whose message
            // replaces the track title.
            assertEquals(List.of("STATE_CHANGED Stopped", "ERROR " + message),
                    heard.subList(heard.size() - 2, heard.size()));
            assertEquals(message, text(R.id.track_title));
            assertTrue(service.isIdle());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        }
    }

    @Test
    public void anAutoPlayTrackPlaysOnceTheServiceIsBound() throws Exception {
        // The AutoPlayTrack extra asks for track 1 to start once the activity is bound; setup()
        // runs create, start and resume.
        Intent intent = new Intent(host.app, Audio469150.class).putExtra("AutoPlayTrack", 1);
        ActivityController<Audio469150> controller =
                Robolectric.buildActivity(Audio469150.class, intent).setup();
        activity = controller.get();
        host.run();
        assertPlaying("Second song");
        // The activity's private playlist field and the service's playlist must be the same
        // object.
        assertSame(ReflectionHelpers.getField(activity, "playlist"), service.getPlaylist());

        // Coming back to the screen binds again; the request was used up.
        click(R.id.stop);
        controller.pause().stop().restart().start().resume();
        host.run();
        // After the restart the service stays idle but again holds the activity's very playlist
        // object.
        assertTrue(service.isIdle());
        assertSame(ReflectionHelpers.getField(activity, "playlist"), service.getPlaylist());
    }

    @Test
    public void aPlayNamingAnUnloadedPlaylistPlaysWhenItArrives() throws Exception {
        // Built as the download-and-play menu item builds it; the service holds no playlist yet.
        writeSavedPlaylist();
        // The pending load intent has the playlist manager read the saved file; then track 1 of
        // that file, "Two", plays.
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", PLAYLIST_ID)
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app,
                        1, Audio469150_PlaylistManager.newLoadIntent(host.app,
                                "Audio469150_playlist.json"), 0));
        host.app.startService(play);
        host.run();
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Two",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), heard);
        assertEquals(PLAYLIST_ID, service.getPlaylist().id);
    }

    @Test
    public void aPlayWaitingForTheBundledPlaylistPlaysOnceItIsExpanded() throws Exception {
        // Without a load intent the PLAY waits: nothing is broadcast until launching the activity
        // builds the playlist, then track 2 plays.
        host.app.startService(new Intent(PREFIX + "audio.action.PLAY", null, host.app,
                AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", 2)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", PLAYLIST_ID));
        host.run();
        assertEquals(List.of(), heard);
        launch();
        assertPlaying("Live radio");
    }

    @Test
    public void anExpandHandsTheWaitingPlayTheExpandedTracks() throws Exception {
        // The manager's current playlist of that id holds one track of its own.
        Audio469150_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(PLAYLIST_ID, "")
                .setTracks(new String[] {"tone_a.wav"}, null, null, null).build());
        host.app.startService(new Intent(PREFIX + "audio.action.PLAY", null, host.app,
                AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", 2)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", PLAYLIST_ID));
        // Expanding the shipped arrays replaces the one-track playlist, and the waiting PLAY then
        // finds index 2 in the three-track result.
        host.app.startService(new Intent(PREFIX + "Audio469150.PlaylistManager.action.EXPAND", null,
                host.app, Audio469150_PlaylistManager.class)
                .putExtra(PREFIX + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio469150_track_files)
                .putExtra(PREFIX + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469150_track_titles)
                .putExtra(PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio469150_track_descriptions)
                .putExtra(PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469150_track_types));
        host.run();
        assertEquals(3, service.getPlaylist().size());
        assertEquals("Live radio", service.getNowPlayingText());
    }

    @Test
    public void shareSendsTheNowPlayingTextOrTheCurrentTrack() throws Exception {
        writeSavedPlaylist();
        launch();
        // With nothing playing, share uses the current track: its title followed by artist and
        // year in parentheses.
        assertEquals(activity.getString(R.string.listening_to, "Tone (Ann, 1990)"), share());
        tapRow(1);
        // For the playing http track, the now-playing text is followed by a space and the track's
        // uri.
        assertEquals(activity.getString(R.string.listening_to, "Two")
                + " https://example.com/two.mp3", share());
    }

    private void launch() throws Exception {
        activity = (Audio469150) host.launch();
    }

    /** A fresh saved playlist: an asset track with artist and year, then an http track. */
    private void writeSavedPlaylist() throws IOException {
        // The timestamp is the current time so the file is fresh enough to load; the second track
        // has no artist or year.
        String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"" + PLAYLIST_ID
                + "\",\"currentIndex\":0,\"tracks\":[{\"uri\":\"tone_a.wav\",\"title\":\"Tone\","
                + "\"artist\":\"Ann\",\"year\":\"1990\",\"trackType\":\"ASSET\"},"
                + "{\"uri\":\"https://example.com/two.mp3\",\"title\":\"Two\","
                + "\"trackType\":\"FILE\"}]}";
        host.savePlaylist(json);
    }

    private String share() {
        shadowOf(activity).clickMenuItem(R.id.share);
        // The share item must start an ACTION_SEND activity directly; its EXTRA_TEXT is returned.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Checks the service, the title label and the play/pause swap together, so service and
     * controls cannot disagree unnoticed.
     */
    private void assertPlaying(String title) {
        assertTrue(service.isPlaying());
        assertEquals(title, service.getNowPlayingText());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    private void assertNoTrack() {
        assertTrue(service.isIdle());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar().getProgress());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    private View row(int position) {
        // The recycler's first child is the group holding the rows; getChildAt returns null past
        // the last row.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0))
                .getChildAt(position);
    }

    private void tapRow(int position) {
        row(position).performClick();
        // host.run() after each action lets its effects reach the service and views before the
        // caller asserts.
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seekbar);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs each task falling due, which also moves
        // the shadow player's playback time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
