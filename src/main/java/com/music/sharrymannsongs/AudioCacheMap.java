package com.music.sharrymannsongs;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The cache records of audio files, keyed by their URI, oldest first. All members are
 * synchronized; callbacks are called without holding the lock where the map can manage it.
 */
public class AudioCacheMap {

    /**
     * A shared map that holds nothing. It is never meant to be changed.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told when a file is deleted because its entry was dropped to keep the map under its size.
     */
    public interface DeleteCallback {
        void onFileDeleted(String cacheKey, String filePath, boolean deleted);
    }

    DeleteCallback deleteCallback;
    StatusCallback statusCallback;

    private final int maxSize;
    /**
     * Insertion order is age. Changing an existing entry leaves it in place; only mergeFrom moves
     * an entry to the newest end. Null keys are never stored.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Returns a copy of the entry, or {@link CacheItem#empty()} when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        // A copy, so callers cannot change the entry outside the lock.
        return (item != null) ? copyOf(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Sets the state, creating the entry if needed, and tells the status callback if it changed.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        update(key, null, state);
    }

    public void setItemIdAndStatus(String key, int id, CacheItem.CacheState state) {
        update(key, id, state);
    }

    /**
     * Sets the item id when one is given and the state, then tells the status callback (outside
     * the lock) if the state changed.
     */
    private void update(String key, Integer id, CacheItem.CacheState state) {
        if (key == null || state == null) {
            return;
        }
        StatusCallback callback;
        synchronized (this) {
            // obtain may add the entry and trim, so a file can be deleted and deleteCallback
            // called here while the lock is held.
            CacheItem item = obtain(key);
            if (id != null) {
                // The id is stored even when the state is unchanged and no callback follows.
                item.itemId = id;
            }
            if (item.state == state) {
                return;
            }
            item.state = state;
            // Read under the lock and called after it, so the callback does not run holding this
            // map's lock.
            callback = statusCallback;
        }
        if (callback != null) {
            callback.onStatusChanged(key, state);
        }
    }

    public synchronized void setItemId(String key, int id) {
        if (key != null) {
            obtain(key).itemId = id;
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        if (key != null) {
            obtain(key).isCached = downloaded;
        }
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return item != null && item.isCached;
    }

    public synchronized void setFilename(String key, String fileName) {
        if (key != null) {
            obtain(key).fileName = fileName;
        }
    }

    /**
     * Returns the file name of the entry, or "" when it has none.
     */
    public synchronized String getFilename(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null && item.fileName != null) ? item.fileName : "";
    }

    /**
     * Returns a new unique file name that keeps the extension of the URI, e.g. "3f2c….mp3".
     */
    public String createFilename(String key) {
        String extension = "";
        String segment = (key != null) ? Uri.parse(key).getLastPathSegment() : null;
        if (segment != null) {
            int dot = segment.lastIndexOf('.');
            String candidate = (dot >= 0) ? segment.substring(dot + 1) : "";
            if (candidate.length() > 0 && candidate.length() <= 5 && candidate.matches("[A-Za-z0-9]+")) {
                extension = "." + candidate.toLowerCase(Locale.ROOT);
            }
        }
        // A random name, so two entries get distinct files.
        return UUID.randomUUID().toString() + extension;
    }

    /**
     * Returns the cache path joined with the entry's file name, or "" when it has no file name.
     */
    public String getFullPath(String key) {
        String fileName = getFilename(key);
        // No file name gives "" rather than the directory path itself.
        return (fileName.length() > 0) ? getCachePath() + "/" + fileName : "";
    }

    public String getCachePath() {
        return CacheSettings.getCacheDir();
    }

    public synchronized void setPlayPosition(String key, int position) {
        if (key != null) {
            obtain(key).playPosition = position;
        }
    }

    public synchronized int getPlayPosition(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.playPosition : 0;
    }

    /**
     * Copies the entries of another map into this one. An entry of the other map replaces this
     * map's entry, unless that would drop the record of a downloaded file.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // The other map is copied under its own lock before this one is taken, so the two locks
        // are never held together and merges in both directions cannot deadlock.
        Map<String, CacheItem> theirs = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Replaced unless this entry is downloaded and the other's is not, so a downloaded
                // entry here survives a not-downloaded one.
                if (mine == null || !mine.isCached || entry.getValue().isCached) {
                    // Removing first moves the key to the newest end; put alone would keep its old
                    // place.
                    items.remove(entry.getKey());
                    items.put(entry.getKey(), entry.getValue());
                    // The merged entry is kept; others may be dropped, with their files when all
                    // are downloaded.
                    trim(entry.getKey());
                }
            }
        }
    }

    /**
     * Writes the entries, oldest first, as {"items":[{"key", "isCached", "state", "fileName",
     * "itemId", "playPosition"}, …]}.
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("key", entry.getKey());
            json.put("isCached", item.isCached);
            // Stored by enum name; a name that no longer exists reads back as NONE.
            json.put("state", item.state.name());
            // A null name leaves the key out, which fromJson reads back as null.
            json.put("fileName", item.fileName);
            json.put("itemId", item.itemId);
            json.put("playPosition", item.playPosition);
            array.put(json);
        }
        return new JSONObject().put("items", array);
    }

    /**
     * Reads what {@link #toJson()} wrote into a new map without callbacks.
     */
    static AudioCacheMap fromJson(JSONObject json, int maxSize) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.isCached = entry.optBoolean("isCached");
            try {
                item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
            } catch (IllegalArgumentException e) {
                item.state = CacheItem.CacheState.NONE;
            }
            item.fileName = entry.has("fileName") ? entry.getString("fileName") : null;
            item.itemId = entry.optInt("itemId");
            item.playPosition = entry.optInt("playPosition");
            // A missing key throws and fails the whole load.
            String key = entry.getString("key");
            map.items.put(key, item);
            // With more entries than maxSize, trimming while reading can delete downloaded files
            // on disk, and no callback hears of it.
            map.trim(key);
        }
        return map;
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), copyOf(entry.getValue()));
        }
        return copy;
    }

    /**
     * Returns the entry of the key, adding a new one (newest) when there is none.
     */
    private CacheItem obtain(String key) {
        // Callers hold the lock.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim(key);
        }
        return item;
    }

    /**
     * Keeps the map within maxSize: drops the oldest entry that is not downloaded, or, when all
     * are, the oldest entry together with its file. The entry of keep stays.
     */
    private void trim(String keep) {
        // Worked example, maxSize 2: A (downloaded), B (not) and a new C drop B; with A and B both
        // downloaded, A and its file go.
        while (items.size() > maxSize) {
            String oldest = null;
            String oldestNotDownloaded = null;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                // The entry just added or merged is never dropped, so the map may stay over
                // maxSize, e.g. one entry when maxSize is 0.
                if (entry.getKey().equals(keep)) {
                    continue;
                }
                if (oldest == null) {
                    oldest = entry.getKey();
                }
                if (!entry.getValue().isCached) {
                    oldestNotDownloaded = entry.getKey();
                    // Iteration is oldest first, so the first entry not downloaded is the oldest
                    // such.
                    break;
                }
            }
            if (oldest == null) {
                return;
            }
            if (oldestNotDownloaded != null) {
                items.remove(oldestNotDownloaded);
            } else {
                // The path is read before removal, since getFullPath looks the entry up.
                String path = getFullPath(oldest);
                items.remove(oldest);
                if (path.length() > 0) {
                    // The entry is gone whether or not the file could be deleted; the callback
                    // gets the result.
                    boolean deleted = new File(path).delete();
                    if (deleteCallback != null) {
                        deleteCallback.onFileDeleted(oldest, path, deleted);
                    }
                }
            }
        }
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.isCached = item.isCached;
        copy.state = item.state;
        copy.fileName = item.fileName;
        copy.itemId = item.itemId;
        copy.playPosition = item.playPosition;
        return copy;
    }
}
