/*
 * Holds the tracks of a playlist, its current track and its repeat and shuffle modes. next and
 * previous walk a play order that is either plain index order or the shuffleOrder permutation,
 * which is remade whenever it no longer fits the track count. PlaylistBuilder makes a playlist
 * from parallel resource arrays, and PlaylistStorage writes one as a JSON file in private storage
 * and reads it back. The public constructor copies the playlist a storage holds. All shuffling
 * shares one static Random, which ensureInitialized creates on first use.
 */
package com.music.sharrymannsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, played by the repeat and shuffle modes.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum PlaylistMode {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: the user asked for it, or the track played to its end.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * Shared by every playlist and created lazily by the synchronized ensureInitialized; shuffle
     * calls that first, so it never reads a null here.
     */
    private static Random random;

    public String id;
    public String name;
    public String title;
    public String description;
    public String artist;
    public String version;
    /** The assets sub-folder of the bundled tracks, from the id. */
    public String folder;
    public String ownerClass;
    public PlaylistMode mode;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ArrayList<AudioItem> tracks = new ArrayList<>();
    /** Track indexes in play order while shuffling. */
    public ArrayList<Integer> shuffleOrder;
    /**
     * Kept in step with the player by AudioService.setState and setPlaylist, and saved to and
     * restored from JSON; next and previous never read it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * May hold -1 or an index left stale after the tracks change, so every reader goes through
     * isValidIndex. The nested builder and storage set it directly.
     */
    private int currentIndex = -1;

    /**
     * Used only by PlaylistBuilder.build and PlaylistStorage.fromJson, which fill in the fields
     * themselves; tracks starts as an empty list.
     */
    private Playlist() {
    }

    /**
     * Takes the fields the storage loaded (or holds for saving).
     */
    public Playlist(PlaylistStorage storage, Context context) {
        // The nested class's private field is reachable from here. When the storage holds nothing,
        // this playlist keeps its defaults: a null id, no tracks and current index -1.
        Playlist source = storage.playlist;
        if (source == null) {
            return;
        }
        id = source.id;
        name = source.name;
        title = source.title;
        description = source.description;
        artist = source.artist;
        version = source.version;
        folder = source.folder;
        ownerClass = source.ownerClass;
        mode = source.mode;
        repeatMode = source.repeatMode;
        shuffleMode = source.shuffleMode;
        if (source.tracks != null) {
            // A new list, so adding or removing tracks here leaves the source's list alone; the
            // AudioItem objects themselves are shared between the two.
            tracks = new ArrayList<>(source.tracks);
        }
        if (source.shuffleOrder != null) {
            shuffleOrder = new ArrayList<>(source.shuffleOrder);
        }
        playbackState = source.playbackState;
        // Copied unchecked; getCurrentIndex filters out a value that doesn't fit the tracks.
        currentIndex = source.currentIndex;
    }

    /**
     * Whether the bundled playlist is expanded and saved by the playlist manager.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Creates the random source of shuffle() when there is none yet.
     */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * The part of the id before the first '/', "" when it has none.
     */
    static String folderOf(String id) {
        // A null id gives a null folder, while an id without '/' gives "".
        // AudioService.setDataSource treats both as no folder. For example, "a/b" gives "a".
        if (id == null) {
            return null;
        }
        int slash = id.indexOf('/');
        return (slash >= 0) ? id.substring(0, slash) : "";
    }

    public int size() {
        return (tracks != null) ? tracks.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * The current track's index, -1 when there is none.
     */
    public int getCurrentIndex() {
        // For example, a stale index 5 with only 3 tracks reads as -1.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /**
     * An invalid index leaves the current track as it is.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // Any invalid index gives false, so -1 never matches, even while currentIndex is itself
        // -1.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /**
     * Two playlists are the same when their ids are.
     */
    public boolean isSame(Playlist other) {
        // Two playlists that both have a null id count as the same.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * Puts the tracks in a new random order.
     */
    public void shuffle() {
        ensureInitialized();
        ArrayList<Integer> order = new ArrayList<>();
        // The order starts as 0..size-1 before it is shuffled. An empty playlist gets an empty
        // order, which isPermutation accepts for a count of 0.
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track of the play order. A completed track repeats under ONE_TRACK; past
     * the end the order wraps unless repeat is OFF. Returns false when there is nothing to move to.
     */
    public boolean next(AdvanceReason reason) {
        int count = size();
        if (count == 0) {
            return false;
        }
        // Only a completed track repeats. A MANUAL next moves on even under ONE_TRACK. Returning
        // true without changing the index makes AudioService.playCurrent replay the same track.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, positionOf gives -1, so play starts at position 0. For example,
        // in sequential order with 3 tracks and current index 2, the position becomes 3, which is
        // past the end: OFF returns false, and any other mode wraps to 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        // Under shuffle order [2,0,1], current index 0 sits at position 1, so next goes to
        // position 2, which is index 1.
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order; before the first it wraps unless repeat is
     * OFF. Returns false when there is nothing to move to.
     */
    public boolean previous() {
        int count = size();
        if (count == 0) {
            return false;
        }
        // With no current track the position is -2. That counts as before the first track, so it
        // wraps to the last track unless repeat is OFF.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = count - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Whether the play order is the shuffle order; makes one when it is missing or stale.
     */
    private boolean isShuffled() {
        // May replace shuffleOrder as a side effect. positionOf and trackAt both call this, and
        // the order a first call makes is a valid permutation, so the second call keeps it.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // The order goes stale when the track count has changed since it was made, or when it was
        // never set.
        if (!isPermutation(shuffleOrder, size())) {
            shuffle();
        }
        return true;
    }

    /** The track index at a position of the play order. */
    private int trackAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /** The position of a track in the play order, -1 for an invalid index. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    /**
     * Each of 0..count-1 must appear exactly once. The size check plus the seen array prove this.
     * For example, [1,0,1] with a count of 3 fails at the second 1.
     */
    private static boolean isPermutation(ArrayList<Integer> order, int count) {
        if (order == null || order.size() != count) {
            return false;
        }
        boolean[] seen = new boolean[count];
        for (Integer index : order) {
            // The null check comes first because the comparisons unbox the Integer.
            if (index == null || index < 0 || index >= count || seen[index]) {
                return false;
            }
            seen[index] = true;
        }
        return true;
    }

    /**
     * Builds a playlist from the parallel track arrays of the resources.
     */
    public static class PlaylistBuilder {

        public enum Storage {
            RESOURCES,
            FILE
        }

        public enum State {
            IDLE,
            EXPANDING,
            SAVING,
            DONE,
            CANCELLED
        }

        public String playlistId;
        public String name;
        public String title;
        public String description;
        public String artist;
        public String version;
        public String ownerClass;
        public PlaylistMode mode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public Storage storage = Storage.RESOURCES;
        /**
         * Volatile, like cancelled, so that a cancel() from another thread is seen by the
         * appendTracks loop and by readers of the state.
         */
        public volatile State state = State.IDLE;

        private final ArrayList<AudioItem> tracks = new ArrayList<>();
        private volatile boolean cancelled;

        /**
         * Leaves playlistId and name null, so build then gives a null id and a null folder.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.playlistId = id;
            this.name = name;
        }

        /**
         * Replaces the tracks with one per entry of files; a missing title or description is
         * null, a missing type is taken from the uri.
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            // Unlike addTracks, this leaves state unchanged.
            tracks.clear();
            appendTracks(files, titles, descriptions, types);
            return this;
        }

        /**
         * Appends the tracks like setTracks, in state EXPANDING, and stops early when cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            state = State.EXPANDING;
            appendTracks(files, titles, descriptions, types);
            // A cancel during the loop keeps the tracks appended so far and ends in CANCELLED,
            // even though addTracks sets EXPANDING first.
            state = isCancelled() ? State.CANCELLED : State.DONE;
            return this;
        }

        private void appendTracks(String[] files, String[] titles, String[] descriptions,
                                  String[] types) {
            if (files == null) {
                return;
            }
            // Cancellation is checked before each track, so it stops between tracks and keeps the
            // earlier ones.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String uri = files[i];
                tracks.add(new AudioItem(uri, entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.fromString(entry(types, i), uri)));
            }
        }

        /**
         * Shorter arrays are allowed. For example, with 3 files and 2 titles, the third title is
         * null.
         */
        private static String entry(String[] values, int index) {
            return (values != null && index < values.length) ? values[index] : null;
        }

        public void cancel() {
            cancelled = true;
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * A playlist of the tracks so far, on its first track, shuffled when the mode says so.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.folder = folderOf(playlistId);
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.artist = artist;
            playlist.version = version;
            playlist.ownerClass = ownerClass;
            playlist.mode = mode;
            playlist.repeatMode = (repeatMode != null) ? repeatMode : RepeatMode.OFF;
            playlist.shuffleMode = (shuffleMode != null) ? shuffleMode : ShuffleMode.SEQUENTIAL;
            // A copy, so later addTracks calls on this builder don't change a playlist it has
            // already built.
            playlist.tracks = new ArrayList<>(tracks);
            playlist.currentIndex = tracks.isEmpty() ? -1 : 0;
            // Only the order is made here. Play still begins at index 0, and next then moves to
            // the position after index 0's place in the order.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files.
     */
    public static class PlaylistStorage {

        public enum State {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            SAVED_UPDATED,
            CANCELLED_LOADING
        }

        /**
         * Volatile because load checks it for CANCELLED_LOADING at two points, so a change made
         * from another thread is seen there.
         */
        public volatile State state = State.IDLE;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;

        /**
         * A storage to load into.
         */
        public PlaylistStorage() {
        }

        /**
         * A storage to save the given playlist.
         */
        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED_LOADING;
        }

        /**
         * Reads the playlist and its timestamp. Throws FileNotFoundException when there is no
         * file and IOException when it can't be read or parsed.
         */
        public void load(Context context, String filename) throws IOException {
            // Overwrites any earlier state, including a CANCELLED_LOADING set before load began.
            state = State.LOADING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
            // A cancel seen here leaves the playlist and the timestamp as they were.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                timestamp = json.optLong("timestamp", 0L);
                // A cancel during parsing still stores the parsed playlist and timestamp, but the
                // state is then not set to LOADED.
                playlist = fromJson(json);
            } catch (JSONException e) {
                // JSON errors are wrapped, so callers handle only IOException.
                throw new IOException("Corrupt playlist file " + filename, e);
            }
            if (!isCancelled()) {
                state = State.LOADED;
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            state = State.SAVING;
            // The field takes this time only after the write succeeds. A failed write keeps the
            // old timestamp and leaves the state at SAVING.
            long now = System.currentTimeMillis();
            byte[] data;
            try {
                data = toJson(playlist, now).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException("Can't write playlist " + playlist.id, e);
            }
            // MODE_PRIVATE replaces the contents of any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(data);
            }
            timestamp = now;
            state = State.SAVED;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", orNull(playlist.id));
            json.put("name", orNull(playlist.name));
            json.put("title", orNull(playlist.title));
            json.put("description", orNull(playlist.description));
            json.put("artist", orNull(playlist.artist));
            json.put("version", orNull(playlist.version));
            json.put("folder", orNull(playlist.folder));
            json.put("ownerClass", orNull(playlist.ownerClass));
            json.put("mode", orNull(playlist.mode));
            json.put("repeatMode", orNull(playlist.repeatMode));
            json.put("shuffleMode", orNull(playlist.shuffleMode));
            json.put("playbackState", orNull(playlist.playbackState));
            // Saves the validated index, so a stale one is written as -1, which fromJson turns
            // into 0 when there are tracks.
            json.put("currentIndex", playlist.getCurrentIndex());
            if (playlist.shuffleOrder != null) {
                JSONArray order = new JSONArray();
                for (Integer index : playlist.shuffleOrder) {
                    order.put(index);
                }
                json.put("shuffleOrder", order);
            }
            JSONArray tracks = new JSONArray();
            if (playlist.tracks != null) {
                for (AudioItem item : playlist.tracks) {
                    // Skipping null items can leave fewer saved tracks than shuffleOrder entries.
                    // fromJson then rejects that order and makes a new one under SHUFFLE.
                    if (item == null) {
                        continue;
                    }
                    JSONObject track = new JSONObject();
                    track.put("uri", orNull(item.uri));
                    track.put("title", orNull(item.title));
                    track.put("artist", orNull(item.artist));
                    track.put("album", orNull(item.album));
                    track.put("year", orNull(item.year));
                    track.put("description", orNull(item.description));
                    track.put("trackType", orNull(item.trackType));
                    tracks.put(track);
                }
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) {
            Playlist playlist = new Playlist();
            playlist.id = string(json, "id");
            playlist.name = string(json, "name");
            playlist.title = string(json, "title");
            playlist.description = string(json, "description");
            playlist.artist = string(json, "artist");
            playlist.version = string(json, "version");
            // isNull is true for a missing key as well as a JSON null, so older files without a
            // folder fall back to the id.
            playlist.folder = json.isNull("folder") ? folderOf(playlist.id) : json.optString("folder");
            playlist.ownerClass = string(json, "ownerClass");
            playlist.mode = enumValue(PlaylistMode.class, string(json, "mode"), null);
            playlist.repeatMode = enumValue(RepeatMode.class, string(json, "repeatMode"),
                    RepeatMode.OFF);
            playlist.shuffleMode = enumValue(ShuffleMode.class, string(json, "shuffleMode"),
                    ShuffleMode.SEQUENTIAL);
            playlist.playbackState = enumValue(AudioService.PlaybackState.class,
                    string(json, "playbackState"), AudioService.PlaybackState.Stopped);

            JSONArray tracks = json.optJSONArray("tracks");
            if (tracks != null) {
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.optJSONObject(i);
                    if (track == null) {
                        continue;
                    }
                    String uri = string(track, "uri");
                    String type = string(track, "trackType");
                    // toJson stores the type by enum name. A null or unknown name falls back to
                    // AudioItem.TrackType.fromString with the uri.
                    AudioItem item = new AudioItem(uri, string(track, "title"),
                            string(track, "description"),
                            enumValue(AudioItem.TrackType.class, type,
                                    AudioItem.TrackType.fromString(type, uri)));
                    item.artist = string(track, "artist");
                    item.album = string(track, "album");
                    item.year = string(track, "year");
                    playlist.tracks.add(item);
                }
            }

            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                ArrayList<Integer> shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    // Entries that aren't integers become -1. That fails isPermutation, so the
                    // whole order is dropped.
                    shuffleOrder.add(order.optInt(i, -1));
                }
                if (isPermutation(shuffleOrder, playlist.size())) {
                    playlist.shuffleOrder = shuffleOrder;
                }
            }
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE && playlist.shuffleOrder == null) {
                playlist.shuffle();
            }

            // A missing key defaults to 0. An out-of-range value such as -1, or 7 with 3 tracks,
            // becomes 0, or -1 when there are no tracks.
            int index = json.optInt("currentIndex", 0);
            playlist.currentIndex = playlist.isValidIndex(index) ? index
                    : (playlist.size() > 0 ? 0 : -1);
            return playlist;
        }

        private static Object orNull(Object value) {
            // Enums are written by name so that enumValue can read them back. Null becomes
            // JSONObject.NULL because org.json's put with a null value removes the key instead of
            // storing it.
            if (value instanceof Enum) {
                return ((Enum<?>) value).name();
            }
            return (value != null) ? value : JSONObject.NULL;
        }

        private static String string(JSONObject json, String key) {
            // A missing key or a JSON null gives null. Any other value, even a number, comes back
            // as its text.
            return json.isNull(key) ? null : json.optString(key);
        }

        private static <E extends Enum<E>> E enumValue(Class<E> type, String name, E fallback) {
            if (name == null) {
                return fallback;
            }
            try {
                // Enum.valueOf is case-sensitive. For example, "shuffle" throws, and the fallback
                // is returned.
                return Enum.valueOf(type, name);
            } catch (IllegalArgumentException e) {
                return fallback;
            }
        }
    }
}
