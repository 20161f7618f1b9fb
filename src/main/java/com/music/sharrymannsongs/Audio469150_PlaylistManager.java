/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * then reports each outcome to in-process receivers through local broadcasts. Each request first
 * records a status both in a field and in private shared preferences, so other components can
 * query progress through the static helpers without holding a service instance. Loading reads
 * stored data and checks its age, expanding rebuilds the shared current playlist from string-array
 * resources, and saving writes it to a file. A cancel request is intercepted on the main thread
 * and flags the storage and builder that the worker is using.
 */
package com.music.sharrymannsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manage importation, expansion and persistence of {@link Playlist} resources.
 */
public class Audio469150_PlaylistManager extends IntentService {
    /**
     * Name of the private shared-preferences file that holds the persisted status; the status is
     * stored under the key that follows, as an enum constant name.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.music.sharrymannsongs.Audio469150.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";

    /**
     * Request actions share the prefix returned by getActionPrefix, and so do the broadcast
     * actions below; the extras use a different prefix.
     */
    private static final String ACTION_LOAD = "com.music.sharrymannsongs.Audio469150.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.music.sharrymannsongs.Audio469150.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.music.sharrymannsongs.Audio469150.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.music.sharrymannsongs.Audio469150.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.music.sharrymannsongs.Audio469150.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.music.sharrymannsongs.Audio469150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.music.sharrymannsongs.Audio469150.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.music.sharrymannsongs.Audio469150.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.music.sharrymannsongs.Audio469150.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.music.sharrymannsongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.music.sharrymannsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.music.sharrymannsongs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.music.sharrymannsongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.music.sharrymannsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.music.sharrymannsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.music.sharrymannsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.music.sharrymannsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.music.sharrymannsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistStorage.State.CANCELLED_LOADING;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (storage != null)
                && ((storage.state == Playlist.PlaylistStorage.State.LOADING)
                || (storage.state == Playlist.PlaylistStorage.State.SAVING)))
        {
            storage.state = Playlist.PlaylistStorage.State.CANCELLED_LOADING;
        }
        if ((expander != null) && ((expander.state == Playlist.PlaylistBuilder.State.EXPANDING)
                || (expander.state == Playlist.PlaylistBuilder.State.SAVING)))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives a 24-hour limit (86400000 ms); intents built by
                // newLoadIntent pass 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                        // Cancellation is checked before the result because a cancelled load may
                        // still return data. The flag set in onStartCommand, the storage and the
                        // builder are all consulted.
                        if (cancelled
                                || ((storage != null) && storage.isCancelled())
                                    || ((expander != null) && expander.isCancelled()))
                        {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // No playlist and no cancellation: the status extra tells receivers
                            // why, for example STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                            // if storage ended in its SAVED_UPDATED state.
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(resultIntent);
                        }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared current playlist, so a load or an earlier
                // expansion must have set it first.
                final Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final Playlist playlist;
                    // Missing resource-id extras default to 0.
                    final int filesResId = intent.
                            getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.
                        getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.
                        getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.
                        getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.
                        getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off the follow-up save; a null filename does not, and
                // savePlaylist then reports ERROR_SAVING after the expanded broadcast.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.
                            getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    playlist = null;
                } else if (basePlaylist == null) {
                    playlist = null;
                } else {
                    final Resources resources = getResources();
                    if (resources == null) {
                        playlist = null;
                    } else {
                        // The builder is kept in a field so that onStartCommand and onDestroy can
                        // cancel it from the main thread while addTracks runs.
                        expander = new Playlist.PlaylistBuilder(basePlaylist.
                                id, basePlaylist.name);
                        if (expander == null) {
                            playlist = null;
                        } else {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Metadata is copied from the base playlist; only the tracks come from
                            // the four resource arrays, which addTracks receives in files, titles,
                            // descriptions, types order.
                            expander.title = basePlaylist.title;
                            expander.description = basePlaylist.description;
                            expander.artist = basePlaylist.artist;
                            expander.version = basePlaylist.version;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during addTracks is caught here even though the builder
                // still returned a playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before receivers are broadcast to, and the save runs
                    // last, so listeners see EXPANDED before SAVING.
                    AudioService.playlistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared current playlist; a null playlist or a missing filename leads
                // to ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.
                        getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Reads the persisted status, so it works from any context without a running service;
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(final ContextWrapper anyContextWrapper) {
        final PlaylistStatus loadStatus = readStatus(anyContextWrapper);
        return (loadStatus == PlaylistStatus.LOADING)
                || (loadStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper anyContextWrapper) {
        return (readStatus(anyContextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper anyContextWrapper) {
        final PlaylistStatus loadStatus = readStatus(anyContextWrapper);
        // EXPANDING is included here as well, because an expansion can end in a save.
        return (loadStatus == PlaylistStatus.SAVING)
                || (loadStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * With no stored entry this returns UNKNOWN. The stored string goes through valueOf, so a name
     * that is not a PlaylistStatus constant throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper anyContextWrapper) {
        PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = anyContextWrapper.
                getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS)) {
            loadStatus = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return loadStatus;
    }

    /**
     * Keeps the in-memory status, which broadcasts read, in step with the persisted one that the
     * static queries read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PLAYLIST_MANAGER_PREFS_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus constant) {
        final SharedPreferences prefs = getSharedPreferences(
                PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edits = prefs.edit();
            if (edits != null) {
                edits.putString(key, constant.name());
                // commit writes synchronously, so a status read right after setStatus sees the new
                // value.
                edits.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading so a cancel from the main thread can reach it.
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                // The time is taken before the load, so the time spent reading does not add to the
                // measured age.
                final long nowMillis = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled()
                            && (storage.state != Playlist.PlaylistStorage.State.SAVED_UPDATED))
                {
                    // Example: a limit of 86400000 with a timestamp 90000000 ms old gives an age
                    // above the limit, so the status becomes STALE and null is returned. A
                    // timestamp in the future gives a negative age and also counts as stale.
                    final long ageMillis = nowMillis - storage.timestamp;
                    // a non-positive maximum age disables the staleness check
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(storage, this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is passed to AudioService; STALE and the error
                        // paths return null with the reason left in status.
                        AudioService.playlistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the storage field, so onDestroy now sees this save rather than any earlier
            // load.
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    // SAVED is set only after save returns without an exception.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    private volatile Playlist.PlaylistStorage storage;

    /**
     * Starts as UNKNOWN and is only changed through setStatus, so the field and the preferences
     * stay in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared in the code shown.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives each service instance and is shared with other classes
     * through the accessors below; it is replaced just before the loaded and expanded broadcasts.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio469150_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public Audio469150_PlaylistManager() {
        // The simple class name becomes the name of the IntentService worker thread.
        super(Audio469150_PlaylistManager.class.getSimpleName());
    }

    /**
     * Matches the start of every action and broadcast action name, so receivers can filter on it;
     * the extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.music.sharrymannsongs.Audio469150.PlaylistManager.";
    }

    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio469150_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so any stored playlist
        // that loads is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is set before sending, so receivers can call getCurrentPlaylist
            // as soon as the broadcast arrives; only the id travels in the intent.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status that was current when the error was raised, so receivers can tell a
        // cancel from a load, expand or save failure.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the shared playlist is replaced before receivers are told its id.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

}
