package com.music.sharrymannsongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * A bound and started {@link Service} that plays the tracks of a {@link Playlist} with a
 * {@link MediaPlayer} and reports its state through local broadcasts. All of its work runs on the
 * main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The states of the player, in the order a track goes through them.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PREFIX = "com.music.sharrymannsongs.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "com.music.sharrymannsongs.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.music.sharrymannsongs.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** The cache map whose downloaded files and play positions the service uses. */
    private static final String CACHE_NAME = "audio_cache.dat";

    /** Marks a PLAY that named no track: the playlist's current index is played. */
    private static final int NO_INDEX = -1;

    /** The running service, for the static calls from the playlist manager. */
    private static volatile AudioService instance;

    /** Consecutive playback errors; callers reset it when they hand over a playlist. */
    public int retryCount;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private boolean startAtFirstTrack;
    private int playerType;
    private LocalBroadcastManager localBroadcastManager;

    /** The id of a playlist a PLAY asked for before the service held it, and that PLAY's index. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = NO_INDEX;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only while it still points here, so a newer service that was created before this
        // one is destroyed stays reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action carries no command; there is nothing to act on.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        // An intent without the extra keeps the last player type, which every state broadcast
        // reports.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // Dropping the waiting request keeps a playlist that arrives after STOP from starting
            // playback.
            pendingPlaylistId = null;
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous and next return false when there is nothing to move to; playback then stays
            // as it is.
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        }
        // START (sent when the activity binds) only keeps the service running.
        return START_NOT_STICKY;
    }

    public String getPlayAction() { return ACTION_PLAY; }
    public String getPauseAction() { return ACTION_PAUSE; }
    public String getStopAction() { return ACTION_STOP; }
    public String getPreviousAction() { return ACTION_PREVIOUS; }
    public String getNextAction() { return ACTION_NEXT; }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist that PLAY, PREVIOUS and NEXT act on. A playing track goes on playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The playlist's recorded state follows the player's from the moment it is taken.
            playlist.playbackState = state;
        }
    }

    /** The track in the player, or null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isIdle() {
        return state == PlaybackState.Stopped;
    }

    /** True while an http track plays from the network rather than from a cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return state != PlaybackState.Stopped && currentItem != null;
    }

    /** The current track's title, else its uri; "" without a track. */
    public String getNowPlayingText() {
        return displayName(currentItem);
    }

    /** The duration of the current track in ms, -1 when unknown. */
    public int getDuration() {
        // MediaPlayer reports a duration or position only once prepared, so Preparing and Stopped
        // give -1.
        return isPrepared() ? player.getDuration() : -1;
    }

    /** The position in the current track in ms, -1 when unknown. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Seeks the current track to the position in ms and broadcasts the new position. */
    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
        }
        // The position goes out even without a prepared player, so the screen shows the requested
        // position.
        broadcastPosition(position);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** When set, the next PLAY that names no track starts at the first one. */
    public void setStartAtFirstTrack(boolean startAtFirstTrack) {
        this.startAtFirstTrack = startAtFirstTrack;
    }

    /** Called by the playlist manager's worker thread when it has loaded a playlist. */
    static void playlistLoaded(Playlist playlist) {
        postPlaylistArrived(playlist);
    }

    /** Called by the playlist manager's worker thread when it has expanded a playlist. */
    static void playlistExpanded(Playlist playlist) {
        postPlaylistArrived(playlist);
    }

    private static void postPlaylistArrived(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        // All service state is used on the main thread, so the worker thread's playlist is handed
        // over there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read when the runnable runs, not when it is posted; a service destroyed in
                // between leaves it null and the playlist is dropped.
                AudioService service = instance;
                if (service != null) {
                    service.onPlaylistArrived(playlist);
                }
            }
        });
    }

    /**
     * Plays the waiting request once its playlist arrives. A playlist without tracks stands for
     * the manager's current playlist of the same id.
     */
    private void onPlaylistArrived(Playlist arrived) {
        // Only the playlist the waiting PLAY named is taken; any other arrival is ignored.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(arrived.id)) {
            return;
        }
        if (arrived.size() == 0) {
            arrived = Audio469150_PlaylistManager.getCurrentPlaylist();
            if (arrived == null || !pendingPlaylistId.equals(arrived.id) || arrived.size() == 0) {
                return;
            }
        }
        // The request is cleared before it is played. Both a load and an expand post the same
        // playlist, and the second arrival then finds nothing waiting and does not restart the
        // track.
        int index = pendingTrackIndex;
        pendingPlaylistId = null;
        pendingTrackIndex = NO_INDEX;
        setPlaylist(arrived);
        play(index);
    }

    /**
     * A PLAY that names a playlist the service lacks waits for it and asks for it to be loaded;
     * any other PLAY plays its track at once.
     */
    private void handlePlay(Intent intent) {
        // Without the extra the index is NO_INDEX, which plays the playlist's current track.
        int index = intent.hasExtra(EXTRA_TRACK_INDEX)
                ? intent.getIntExtra(EXTRA_TRACK_INDEX, NO_INDEX) : NO_INDEX;
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    // If the PendingIntent was cancelled, the request stays waiting and plays only
                    // when that playlist arrives some other way.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // A PLAY that can run at once replaces an older waiting request.
        pendingPlaylistId = null;
        play(index);
    }

    /**
     * Makes the index current and plays it, or resumes it when it is the paused track. NO_INDEX
     * stands for the playlist's current index (the first with setStartAtFirstTrack).
     */
    private void play(int index) {
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index == NO_INDEX) {
            // With no valid current index this is -1, which the check below reports as an error.
            index = startAtFirstTrack ? 0 : playlist.getCurrentIndex();
        }
        // The flag is used up by this PLAY even when the index turns out invalid.
        startAtFirstTrack = false;
        if (!playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_playing_track, String.valueOf(index)));
            return;
        }
        // Playback resumes only when the paused player holds the same track at the same index. Any
        // other case builds a new player from the start or from the saved position.
        if (state == PlaybackState.Paused && player != null && playlist.isCurrentIndex(index)
                && AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            // The position is sent again so the screen catches up after the pause.
            broadcastPosition(player.getCurrentPosition());
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    /**
     * Starts the playlist's current track in a new player: from the assets, from the cache or
     * from the network.
     */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        // releasePlayer clears currentItem and streaming, so both are set only after it.
        releasePlayer();
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        currentItem = item;
        // Listeners get the track change and its text before the Preparing state.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText(getNowPlayingText());
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(player, item);
            // onPrepared or onError follows on the main thread; until then the state stays
            // Preparing.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A source that can't be opened counts as a playback error and is reported like one.
            fail(item);
        }
    }

    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.folder;
            // E.g. folder "album" and uri "a.mp3" open the asset "album/a.mp3"; without a folder
            // the uri is the asset path.
            String path = (folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor fd = getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                fd.close();
            }
            return;
        }
        AudioCacheMap map = getCacheMap();
        if (item.isCacheable() && map != null && map.isDownloaded(item.uri)) {
            String cachedPath = map.getFullPath(item.uri);
            // The map may list a download whose file is gone; the track is then played from its
            // uri.
            if (new File(cachedPath).exists()) {
                mediaPlayer.setDataSource(cachedPath);
                return;
            }
        }
        // streaming is true only on this network path, and only for http items.
        streaming = item.isHttpStream();
        mediaPlayer.setDataSource(this, Uri.parse(item.uri));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has since been replaced or released are ignored.
        if (mp != player) {
            return;
        }
        int position = 0;
        AudioCacheMap map = getCacheMap();
        if (map != null && currentItem.isCacheable()) {
            int saved = map.getPlayPosition(currentItem.uri);
            // A saved position of 0 or less starts the track from the beginning.
            if (saved > 0) {
                mp.seekTo(saved);
                position = saved;
            }
        }
        mp.start();
        setState(PlaybackState.Playing);
        broadcastPosition(position);
    }

    /**
     * Moves on by the playlist's repeat and shuffle modes, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // A finished track starts from the beginning next time.
        AudioCacheMap map = getCacheMap();
        if (map != null && currentItem.isCacheable()) {
            map.setPlayPosition(currentItem.uri, 0);
        }
        // Under ONE_TRACK, next returns true without moving, so the finished track plays again.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent();
        } else {
            // stop also stops the service; bound clients keep it alive.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(currentItem);
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /** Pauses the playing track and records its position in the cache for cacheable tracks. */
    private void pause() {
        if (state != PlaybackState.Playing || player == null) {
            return;
        }
        player.pause();
        AudioCacheMap map = getCacheMap();
        if (map != null && currentItem != null && currentItem.isCacheable()) {
            // The position is saved after pausing, so it is the one playback resumes from.
            map.setPlayPosition(currentItem.uri, player.getCurrentPosition());
        }
        setState(PlaybackState.Paused);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText("");
        stopSelf();
    }

    /** Reports that the track can't be played and stops. */
    private void fail(AudioItem item) {
        // Counts every failure since the callers last reset it.
        ++retryCount;
        String message = getString(R.string.error_playing_track, displayName(item));
        releasePlayer();
        // Stopped goes out first, so the error message is the last thing the screen shows.
        setState(PlaybackState.Stopped);
        broadcastError(message);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        currentItem = null;
        streaming = false;
    }

    private boolean isPrepared() {
        // Preparing is excluded; the player can't report or seek until onPrepared.
        return player != null
                && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    private static AudioCacheMap getCacheMap() {
        return AudioCacheService.getCacheMap(CACHE_NAME);
    }

    private static String displayName(AudioItem item) {
        if (item == null) {
            return "";
        }
        if (item.title != null && !item.title.isEmpty()) {
            return item.title;
        }
        return (item.uri != null) ? item.uri : "";
    }

    private void setState(PlaybackState newState) {
        if (playlist != null) {
            // The playlist is updated before the early return, so it takes even a state the
            // service already has.
            playlist.playbackState = newState;
        }
        // Only real changes are broadcast.
        if (state == newState) {
            return;
        }
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category, so a receiver's filter must list it to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }
}
