/*
 * Keeps an in-memory map of cached audio items, registered by cache name in a static registry, and
 * coordinates separate services that download files, save and load the map, and record downloads
 * into other saved caches. Requests arrive as start commands or as direct calls such as
 * downloadFile. Each download is tagged with the current cache name, marked pending and counted
 * against one shared foreground notification. Outcomes come back as local broadcasts to four inner
 * receivers. These update item status, release the foreground slot when the last pending download
 * ends, start a save when the map changed since the last save, and re-broadcast results under the
 * AudioCache actions. Saver results count only when they name the save in flight, and most loader
 * results only when they name the current or loading cache.
 */
package com.music.sharrymannsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link Service} that handles the {@link AudioCacheMap} utility class to cache audio
 * files so they can be played offline. This service does not do the actual downloads but
 * rather acts as a broker between the {@link AudioCacheMap} and {@link FileDownloader}.
 */
public class AudioCacheService extends Service implements PendingAction {

    /**
     * The maximum number of items allowed in the cache
     */
    static int getMaxCacheSize() { return 1024; }

    /**
     * Handles the downloader's broadcasts. For downloads tagged with the cache now loaded, or
     * whose URI the current map already holds, the item status is updated. The DOWNLOADED,
     * CANCELLED and ERROR paths also drop the URI from pendingUrls. If the URI counted toward the
     * notification, they decrement foregroundCount, and at zero they save when needed and remove
     * the notification. LocalBroadcastManager delivers on the main thread, so these receivers do
     * not run concurrently with one another.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.music.sharrymannsongs.extra.AUDIO_CACHE_FILENAME");
            // A missing name gives false, and so does a download tagged before the service
            // switched to another cache. Example: a download requested under "a" while currentName
            // is now "b" gives false, so the event is applied only if the current map contains the
            // URI.
            boolean isCurrent = (cacheName != null && cacheName.equals(currentName));
            if ("com.music.sharrymannsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.music.sharrymannsongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Events for URIs that are neither tagged with this cache nor present in its
                    // map are ignored here.
                    if (isCurrent || cacheMap.contains(uri)) {
                        String toPath = intent.getStringExtra("com.music.sharrymannsongs.extra.TO_PATH");
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        // Recording the URI as pending lets its later DOWNLOADED, CANCELLED or
                        // ERROR event release the foreground slot. The set ignores duplicates, so
                        // a URI already added by downloadFile is kept once.
                        addPendingUrl(uri);

                        // Listeners get the downloader's state under this service's own
                        // DOWNLOADING action, with the same URI and target path.
                        Intent statusReceivedIntent = new Intent();
                        statusReceivedIntent.setAction("com.music.sharrymannsongs.AudioCache.broadcast.DOWNLOADING");
                        statusReceivedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusReceivedIntent.putExtra("com.music.sharrymannsongs.extra.FROM_URI", uri);
                        statusReceivedIntent.putExtra("com.music.sharrymannsongs.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(statusReceivedIntent);
                    }
                }
            }
            // This is a plain if rather than else-if; the action strings differ, so at most one of
            // the first two branches runs for an intent.
            if ("com.music.sharrymannsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.music.sharrymannsongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        String toPath = intent.getStringExtra("com.music.sharrymannsongs.extra.TO_PATH");
                        // Both the downloaded flag and the DOWNLOADED status are set on the
                        // current map.
                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        // autoplay the file if requested
                        boolean autoplay = intent.getBooleanExtra("com.music.sharrymannsongs.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The PendingIntent attached when the download was requested is sent
                            // as-is. Nothing plays when none was attached, and a cancelled one is
                            // ignored.
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.music.sharrymannsongs.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                    // don't care if this didn't go through
                                }
                            }
                        }

                        // Computed before the URI is removed below, since isPending would be false
                        // afterwards. A download tagged with the current cache counts as pending
                        // even if this instance never added it.
                        boolean wasPending = (isCurrent || isPending(uri));
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                // The set is dropped to null when it empties; isPending and
                                // addPendingUrl both handle null.
                                pendingUrls = null;
                            }
                        }

                        // Sent whether or not the download was pending, so listeners hear of every
                        // completed download that the current cache accepts.
                        broadcastDownloaded(uri, toPath);

                        // Example: two downloads start and foregroundCount is 2. The first
                        // completion leaves 1 and keeps the notification. The second reaches 0,
                        // starts a save if the map changed since the last one, and removes the
                        // notification. The clamp at zero keeps an unmatched end event from making
                        // the count negative.
                        if (wasPending) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }
                    }

                    // This runs even when the branch above already updated the current map for a
                    // URI it contained, so such a download is recorded in both places.
                    if (!isCurrent) {
                        // the download belongs to another saved cache, so let the updater record it there
                        String toPath = intent.getStringExtra("com.music.sharrymannsongs.extra.TO_PATH");
                        // The updater request needs all three values; if any is missing, nothing
                        // is recorded in the other cache.
                        if (cacheName != null && cacheName.length() > 0 && uri != null &&
                                uri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.music.sharrymannsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras are copied, including AUTOPLAY and
                                // AUTOPLAY_INTENT when present, and the three values below are
                                // added under the updater's own keys.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.music.sharrymannsongs.extra.AUDIO_CACHE_FILENAME", cacheName);
                            updaterIntent.putExtra("com.music.sharrymannsongs.extra.KEY", uri);
                            updaterIntent.putExtra("com.music.sharrymannsongs.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService on Android O and later and
                            // startService before that. The updater's results are heard by
                            // AudioCacheUpdaterReceiver, keyed by KEY.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.music.sharrymannsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.music.sharrymannsongs.extra.FROM_URI");
                // Progress only updates the shared notification; the map and the pending set are
                // untouched.
                if (uri != null && uri.length() > 0 && (isCurrent || cacheMap.contains(uri))) {
                    long progressed = intent.getLongExtra("com.music.sharrymannsongs.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.music.sharrymannsongs.extra.TOTAL_BYTES", 0L);
                    // The notification shows only the last path segment. Example:
                    // "/x/music/track.mp3" gives "track.mp3". A path with only backslashes is
                    // split at the last backslash, a path with no separator is shown whole, and a
                    // missing path shows empty text.
                    String filename = "";
                    String toPath = intent.getStringExtra("com.music.sharrymannsongs.extra.TO_PATH");
                    if (toPath != null) {
                        filename = toPath;
                        int slashIndex = filename.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = filename.lastIndexOf('\\');
                        }
                        if (slashIndex >= 0) {
                            filename = filename.substring(slashIndex + 1);
                        }
                    }

                    // Byte counts become the bar's maximum and position. With indeterminate false,
                    // a total of 0 removes the progress bar from the notification.
                    NotificationCompat.Builder builder = getNotificationBuilder().setContentText(filename).
                            setProgress((int) total, (int) progressed, false);
                    final Notification notification = builder.build();
                    // Posting under the same id that startForeground used replaces the foreground
                    // notification in place, instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.music.sharrymannsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.music.sharrymannsongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        // The CANCELLED status is recorded on the current map even when the URI
                        // was never pending here.
                        cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);

                        // Unlike the DOWNLOADED path, no broadcast is sent for a cancellation;
                        // only the pending entry and the foreground slot are released.
                        if (isCurrent || isPending(uri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(uri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.music.sharrymannsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.music.sharrymannsongs.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        // The ERROR status is recorded first, then the error is reported, then the
                        // pending bookkeeping runs.
                        cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.music.sharrymannsongs.extra.ERROR_MESSAGE");
                        // A message from the downloader is forwarded with the URI as the FILE extra.
                        // Otherwise a generic error with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastFileError(uri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        // The release matches the cancelled path; a URI that is not pending leaves
                        // foregroundCount unchanged.
                        boolean wasPending = (isCurrent || isPending(uri));
                        if (wasPending) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(uri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater started for downloads that belonged to another saved cache.
     * It never touches the current map. It reports the download and, when the URI was pending
     * here, releases the pending entry and the foreground slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.sharrymannsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.music.sharrymannsongs.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String toPath = intent.getStringExtra("com.music.sharrymannsongs.extra.PATH");

                    // autoplay the file if requested
                    boolean autoplay = intent.getBooleanExtra("com.music.sharrymannsongs.extra.AUTOPLAY", false);
                    // The autoplay flag and intent are read from this broadcast's own extras.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.music.sharrymannsongs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                                // don't care if this didn't go through
                            }
                        }
                    }

                    // Pending here means downloadFile or a DOWNLOADING event added the URI
                    // earlier.
                    boolean wasPending = isPending(uri);
                    if (wasPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Both branches broadcast DOWNLOADED with the updater's PATH; only the
                        // pending branch also changes foregroundCount.
                        broadcastDownloaded(uri, toPath);

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(uri, toPath);
                    }
                }
            }
            else if ("com.music.sharrymannsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.music.sharrymannsongs.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // Only a pending URI matters here. Nothing is broadcast for a cancelled
                    // update.
                    if (isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.music.sharrymannsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.music.sharrymannsongs.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // As with cancellation, a failed update only releases a pending URI and
                    // reports nothing.
                    if (isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tracks the end of the save started by startSaving. A result counts only when its FILENAME
     * equals savingName, so results for other names are ignored. Each outcome clears savingName,
     * so the next save of that name is not skipped, and then starts any load waiting in
     * queuedName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.sharrymannsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra("com.music.sharrymannsongs.extra.FILENAME");
                if (name != null && name.equals(savingName)) {
                    // lastSavedTime moves only on success, so after a cancel or an error
                    // isSaveNeeded stays true and the next saveIfNeeded tries again. Example: with
                    // lastUpdateTime 5000 and a save ending at 6000, 5000 > 6000 is false, so no
                    // save is needed until a later update.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(name);
                    savingName = "";
                    // The waiting load begins only after the save has finished, not alongside it.
                    if (queuedName != null && queuedName.length() > 0) {
                        loadCache(queuedName);
                        queuedName = "";
                    }
                }
            }
            else if ("com.music.sharrymannsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.music.sharrymannsongs.extra.FILENAME");
                if (name != null && name.equals(savingName)) {
                    broadcastCancelled(name);
                    savingName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        loadCache(queuedName);
                        queuedName = "";
                    }
                }
            } else if ("com.music.sharrymannsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.music.sharrymannsongs.extra.FILENAME");
                if (name != null && name.equals(savingName)) {
                    broadcastError();
                    savingName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        loadCache(queuedName);
                        queuedName = "";
                    }
                }
            }
        }
    }

    /**
     * Tracks loads of saved caches started by loadCache, and also merge-and-delete loads flagged
     * by MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.sharrymannsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra("com.music.sharrymannsongs.extra.FILENAME");
                if (name != null && name.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.music.sharrymannsongs.extra.MERGE_AND_DELETE", false);
                    // Merge-and-delete folds a saved cache other than the current one into memory.
                    // The current map's items are merged into the loaded map, which then becomes
                    // current and is registered under currentName. The loaded cache's file is
                    // deleted, its name is marked not found, and its registry entry is removed.
                    // The current name itself is never merged this way.
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (name.length() > 0 && !name.equals(currentName)) {
                            // The map is taken from the static registry by name. When none is
                            // registered, nothing is merged and no LOADED broadcast is sent.
                            AudioCacheMap cacheMap = getCacheMap(name);
                            if (cacheMap != null) {
                                // Callbacks are attached first, so status and delete events from
                                // this map reach the service once it becomes current.
                                cacheMap.deleteCallback = deleteCallback;
                                cacheMap.statusCallback = statusCallback;
                                // The merge is skipped when the registered map already is the
                                // current one, and when there is no current map.
                                if (cacheMap != AudioCacheService.this.cacheMap &&
                                        AudioCacheService.this.cacheMap != null) {
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                // putCacheMap ignores an empty currentName; in that case the
                                // merged map is held only by the field.
                                putCacheMap(currentName, AudioCacheService.this.cacheMap);
                                merged = true;

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in the background and its
                                // result is not acted on.
                                final File file = getFileStreamPath(name);
                                final String target = file.getAbsolutePath();
                                if (file.exists()) {
                                    AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // nothing to do whether or not the delete succeeded
                                        }
                                    });
                                    deleter.execute(target);
                                }
                                // Marked so that isNotFound reports this saved cache as gone.
                                markNotFound(AudioCacheService.this, name);

                                if (name.length() > 0 && cacheMaps != null) {
                                    // The removal comes after the put above, so the merged map
                                    // stays registered only under currentName, and only when that
                                    // name is nonempty.
                                    cacheMaps.remove(name);
                                }
                            }
                        }
                        if (merged) {
                            // Stamping lastUpdateTime makes isSaveNeeded true, so the merged map
                            // is written under currentName at the next saveIfNeeded.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                        }
                    } else {
                        // A plain load is applied only if its name is still the current one; a
                        // LOADED result for any other name is ignored here.
                        if (name.equals(currentName)) {
                            // With start true, switchCache merges the items gathered in memory
                            // during the load into the registered map before that map becomes
                            // current.
                            switchCache(name, true);
                            if (name.equals(queuedName)) {
                                queuedName = "";
                            }

                            // The merge may have added items that are not yet in the saved file,
                            // so lastUpdateTime is bumped to make the next save run.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                            loadingName = "";
                        }
                    }
                }
            }
            else if ("com.music.sharrymannsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.music.sharrymannsongs.extra.FILENAME");
                // Cancel results count only for the load in flight.
                if (name != null && name.equals(loadingName)) {
                    broadcastCancelled(name);
                    loadingName = "";
                }
            } else if ("com.music.sharrymannsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String name = intent.getStringExtra("com.music.sharrymannsongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.music.sharrymannsongs.extra.MERGE_AND_DELETE", false);
                // During a merge-and-delete a missing file only marks the name not found and
                // reports nothing. For a plain load it is reported as a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, name);
                } else {
                    if (name != null && name.equals(loadingName)) {
                        broadcastError();
                        loadingName = "";
                    }
                }
            } else if ("com.music.sharrymannsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.music.sharrymannsongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.music.sharrymannsongs.extra.MERGE_AND_DELETE", false);
                // Errors during a merge-and-delete are dropped without any broadcast.
                if (!mergeAndDelete) {
                    if (name != null && name.equals(loadingName)) {
                        broadcastError();
                        loadingName = "";
                    }
                }
            }
        }
    }

    // number of downloads currently holding the foreground notification
    private int foregroundCount;

    /**
     * A static registry of maps by cache name, shared across service instances and looked up
     * through getCacheMap. It is created lazily by putCacheMap. ConcurrentHashMap allows it to be
     * read and written from more than one thread.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty prefix is ignored. A null map removes the entry, because ConcurrentHashMap
     * rejects null values.
     */
    public static void putCacheMap(String prefix, AudioCacheMap cacheMap) {
        if (prefix == null || prefix.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (cacheMap != null) {
                cacheMaps.put(prefix, cacheMap);
            } else {
                cacheMaps.remove(prefix);
            }
        }
    }

    /**
     * Reads the flag written by markNotFound from the private AudioCacheService preferences. An
     * empty prefix or an absent flag gives false. The prefix must not be null, since its length is
     * read first.
     */
    static boolean isNotFound(Context context, String prefix) {
        if (prefix.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + prefix, false);
            }
        }
        return false;
    }

    /**
     * apply writes to disk asynchronously, but the in-memory preferences see the flag at once, so
     * isNotFound returns true right after this call.
     */
    private static void markNotFound(Context context, String prefix) {
        if (prefix != null && prefix.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + prefix, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * the current filename prefix that is currently loaded into the cache
     */
    String currentName = "";

    /**
     * Names a load waiting behind a running save; empty means nothing waits. loadCache clears it
     * when it starts that same name.
     */
    private String queuedName = "";
    /**
     * savingName and loadingName name the save and the load in flight. They start null and become
     * empty when onCreate registers the receivers; equals on a real name against null simply gives
     * false.
     */
    private String savingName;
    private String loadingName;

    /**
     * Declared before cacheMap, so the field initializer below receives a non-null callback; Java
     * initializes fields in textual order.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onFileDeleted(String cacheKey, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(cacheKey, filePath);
            } else {
                broadcastFileError(cacheKey, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * This initial map gets no statusCallback here, because statusCallback is declared further
     * down; onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteCallback);

    // tracks when the last download update received was and the last time the
    // audio cache was saved to disk so we don't have to save too often
    private long lastUpdateTime, lastSavedTime;

    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs whose download outcome is still expected; the set is null while none are.
     */
    private Set<String> pendingUrls;

    /**
     * Each call takes one slot. startForeground with the same id replaces the single notification,
     * so several downloads share it while the count tracks them.
     */
    private void showForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Stamping lastUpdateTime on every status change is what makes isSaveNeeded true, so
     * saveIfNeeded writes only after a change.
     */
    private StatusCallback statusCallback = new StatusCallback() {
        @Override
        public void onStatusChanged(String cacheKey, CacheItem.CacheState status) {
            lastUpdateTime = System.currentTimeMillis();

            broadcastStatusChange(cacheKey, status);

            // Forwarding happens only when a listener has been set.
            if (statusListener != null) {
                statusListener.onStatusChanged(cacheKey, status);
            }
        }
    };

    private StatusCallback statusListener;

    /**
     * The ArraySet is created on first use and ignores a URI that is already present.
     */
    private void addPendingUrl(String uri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(uri);
    }

    /**
     * Example: lastUpdateTime 2000 and lastSavedTime 1500 gives true; both 0, before any change,
     * gives false.
     */
    private boolean isSaveNeeded() {
        return (lastUpdateTime > lastSavedTime);
    }

    /**
     * Saves under currentName, so nothing is written while no cache name is set.
     */
    private void saveIfNeeded() {
        if (isSaveNeeded()) {
            startSaving(currentName, cacheMap);
        }
    }

    /**
     * Starts the separate saver for one named map. Null or empty names and a null map are ignored.
     */
    private void startSaving(String name, AudioCacheMap cacheMap) {
        if (name == null || name.length() <= 0) {
            return;
        }
        if (cacheMap == null) {
            return;
        }
        // A second request for the name already being saved is dropped until the saver reports
        // back and clears savingName.
        if (name.equals(savingName)) {
            return;
        }
        Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The map is registered under the name before the saver starts, because the saver reads it
        // from the registry. savingName is set before the start, so the saver's result can be
        // matched.
        putCacheMap(name, cacheMap);
        saverIntent.putExtra("com.music.sharrymannsongs.extra.FILENAME", name);
        savingName = name;
        ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
    }

    /**
     * Built once and reused. The PROGRESS handler and downloadFile set content text and progress
     * on this same builder, so each build carries the values last set. The channel id matches the
     * one onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    void broadcastSaved(String name) {
        Intent intent = new Intent();
        intent.setAction("com.music.sharrymannsongs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sharrymannsongs.extra.FILENAME", name);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current map's contents under the given name, which may differ from currentName.
     */
    final void requestSave(String name) {
        startSaving(name, cacheMap);
    }

    /**
     * The status travels as the name of its enum constant.
     */
    void broadcastStatusChange(String cacheKey, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.music.sharrymannsongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sharrymannsongs.extra.STATUS", status.name());
        intent.putExtra("com.music.sharrymannsongs.extra.FILE", cacheKey);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * This setter and the ones below act on the current map, and do nothing once onDestroy has
     * cleared it.
     */
    public final void setStatus(String name, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(name, status);
        }
    }

    public final void setItemId(String name, int id) {
        if (cacheMap != null) {
            cacheMap.setItemId(name, id);
        }
    }

    public final void setItemIdAndStatus(String name, int id, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setItemIdAndStatus(name, id, status);
        }
    }

    public final void setDownloaded(String name, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(name, downloaded);
        }
    }

    /**
     * Records where playback of the item should start next time, e.g. 0 to rewind it.
     */
    public final void setPlayPosition(String name, int position) {
        if (cacheMap != null) {
            cacheMap.setPlayPosition(name, position);
        }
    }

    /**
     * Drops the named map from memory; its saved file stays. A map whose save is running stays
     * registered, because the saver reads it from there.
     */
    final void deleteCache(String name) {
        if (name != null && !name.equals(savingName)) {
            putCacheMap(name, null);
        }
    }

    /**
     * Returns null for a null or empty name, before anything is registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String name) {
        return (name != null && name.length() > 0 && cacheMaps != null) ? cacheMaps.get(name) : null;
    }

    final void broadcastDeleted(String cacheKey, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.music.sharrymannsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sharrymannsongs.extra.FROM_URI", cacheKey);
        intent.putExtra("com.music.sharrymannsongs.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A load already in flight for the same name is not restarted. loadingName is set before the
     * start, so the loader's results can be matched by the loader receiver.
     */
    final void loadCache(String name) {
        if (name != null && name.length() > 0 && !name.equals(loadingName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.music.sharrymannsongs.extra.FILENAME", name);
            loadingName = name;
            startService(intent);

            // A load that was queued behind a save is treated as served by this one.
            if (name.equals(queuedName)) {
                queuedName = "";
            }
        }
    }

    final void broadcastDownloaded(String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.music.sharrymannsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sharrymannsongs.extra.FROM_URI", uri);
        intent.putExtra("com.music.sharrymannsongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With no registered map, an empty map becomes current at once, is registered, and a load is
     * started. LOADED later calls this again with whatever map is then registered. With a
     * registered map, callbacks are attached and, when start is true, the current map's items are
     * merged into it. currentName changes in both cases.
     */
    final void switchCache(String name, boolean start) {
        AudioCacheMap cacheMap = getCacheMap(name);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteCallback);
            this.cacheMap.statusCallback = statusCallback;
            putCacheMap(name, this.cacheMap);
            // Until the load ends, items are gathered in the empty map registered under this name.
            loadCache(name);
        } else {
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusCallback = statusCallback;
            if (start && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        currentName = name;
    }

    public final String getCachePath() {
        return (cacheMap != null) ? cacheMap.getCachePath() : "";
    }

    /**
     * Uses the same ERROR action as broadcastFileError, but with an empty FILE and no
     * ERROR_MESSAGE, so the error is tied to no file.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.music.sharrymannsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sharrymannsongs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String name) {
        Intent intent = new Intent();
        intent.setAction("com.music.sharrymannsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sharrymannsongs.extra.FILENAME", name);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String name) {
        Intent intent = new Intent();
        intent.setAction("com.music.sharrymannsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sharrymannsongs.extra.FILENAME", name);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastFileError(String name, String message) {
        Intent intent = new Intent();
        intent.setAction("com.music.sharrymannsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sharrymannsongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.music.sharrymannsongs.extra.FILE", name);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Set in onCreate. Every broadcast of this service goes through it, so the broadcasts stay
     * inside the app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up, in order, the broadcast manager, the notification channel, the current map's status
     * callback and the four receivers. Each receiver field is checked for null before it is
     * registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later; the channel is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY check replaces that shared map with one owned by this service before a
        // callback is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteCallback);
        }
        cacheMap.statusCallback = statusCallback;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.sharrymannsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.music.sharrymannsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.music.sharrymannsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.music.sharrymannsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.music.sharrymannsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.music.sharrymannsongs.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.music.sharrymannsongs.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.music.sharrymannsongs.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // savingName becomes empty once the saver receiver can hear results; loadingName
                // is set the same way below.
                savingName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.music.sharrymannsongs.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.music.sharrymannsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.music.sharrymannsongs.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.music.sharrymannsongs.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.music.sharrymannsongs.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.music.sharrymannsongs.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.music.sharrymannsongs.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * The intent and its action must be non-null, since the action is read directly. START and
     * SET_ITEM do no work; starting the service is their whole effect.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.music.sharrymannsongs.AudioCache.action.START")) {
            // nothing to do here
        } else if (action.equals("com.music.sharrymannsongs.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.music.sharrymannsongs.extra.FILENAME");

            // if none is passed in then we default to the filename we are currently caching
            if ((name == null || name.length() == 0) &&
                    currentName != null && currentName.length() > 0) {
                name = currentName;
            }

            // With ONLY_IF_CHANGED the save runs only if a status changed since the last completed
            // save.
            boolean conditional = intent.getBooleanExtra("com.music.sharrymannsongs.extra.ONLY_IF_CHANGED", false);
            if (!conditional || isSaveNeeded()) {
                requestSave(name);
            }
        } else if (action.equals("com.music.sharrymannsongs.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.music.sharrymannsongs.extra.FILENAME");

            // if none is passed in then we default to the filename we are currently caching
            if ((name == null || name.length() == 0) &&
                    currentName != null && currentName.length() > 0) {
                name = currentName;
            }

            loadCache(name);
        } else if (action.equals("com.music.sharrymannsongs.AudioCache.action.SET_ITEM")) {
            // nothing to do here
        } else if (action.equals("com.music.sharrymannsongs.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.music.sharrymannsongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.music.sharrymannsongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.music.sharrymannsongs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.sharrymannsongs.extra.AUTOPLAY_INTENT");
            downloadFile(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.music.sharrymannsongs.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.music.sharrymannsongs.extra.FROM_URI");
            removeFromCache(uri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it while
        // no start commands are pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, so results of work still running are no longer heard by
     * this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingName before saveIfNeeded below keeps startSaving from skipping the
            // final save as a duplicate of one in flight.
            savingName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save registers the map before cacheMap is cleared, so the saver can still read it
        // from the registry.
        saveIfNeeded();

        // The callbacks of the current map and of every registered one are detached, because the
        // maps stay reachable through the static registry after this service is gone.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        // Detaching the callbacks of every registered map also covers maps that are not the
        // current one.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusCallback = null;
                map.deleteCallback = null;
            }
        }
        // From here on, methods that check cacheMap return defaults or do nothing.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Returns true if the item with the key provided is marked as downloaded in the cache.
     * @param name the key that is to be used to identify the cached item.
     * @return true if the item with the key provided is marked as downloaded.
     */
    public final boolean isDownloaded(String name) {
        return cacheMap != null && cacheMap.isDownloaded(name);
    }

    /**
     * Returns true if the cache holds an item with the key provided.
     * @param name the key that is to be used to identify the cached item.
     * @return true if an item with the key provided exists in the cache.
     */
    public final boolean containsItem(String name) {
        return cacheMap != null && cacheMap.contains(name);
    }

    /**
     * Returns the cached item matching the key provided. This method will never return null
     * but if there is no cache then the cached item returned will be a static empty item.
     * @param name the key that is to be used to identify the cached item.
     * @return the cache item matching the key provided.
     */
    public final CacheItem getCacheItem(String name) {
        return (cacheMap != null) ? cacheMap.getItem(name) : CacheItem.empty();
    }

    /**
     * called to cache a file
     * @param name the key that is to be used to identify the cached item.
     * @return true if the file is queued for downloading or already exists in the cache,
     * or false otherwise.
     */
    public final boolean cacheFile(String name) {
        // Caches without overwrite and without autoplay.
        return downloadFile(name, false, false, null);
    }

    /**
     * Returns a boolean indicating if the URL provided is currently queued or downloading.
     * @param name the key that is to be used to identify the cached item.
     * @return true if the file is queued for downloading. False otherwise.
     */
    final boolean isPending(String name) {
        // Returns false when either the set or the name is null.
        return (pendingUrls != null && name != null && pendingUrls.contains(name));
    }

    /**
     * called to cache a file
     * @param name the key that is to be used to identify the cached item.
     * @param overwrite boolean indicating if existing file should be overwritten.
     * @param autoplay boolean indicating if you want the file to play once downloaded.
     * @param autoplayIntent {@link PendingIntent} to use to play the newly downloaded file
     * once it has finished downloading. This is only necessary if autoplay is set.
     * @return true if the file is queued for downloading or already exists in the cache,
     * or false otherwise.
     */
    public final boolean downloadFile(String name, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending returns true without a second request or foreground slot. Example:
        // two calls for the same URI raise foregroundCount once, which matches the single
        // decrement when the download ends.
        if (isPending(name)) {
            return true;
        }

        if (cacheMap != null && name != null && name.length() > 0) {
            // A file flagged as downloaded but missing on disk falls through and is fetched again.
            if (!overwrite && cacheMap.isDownloaded(name)) {
                String path = cacheMap.getFullPath(name);
                if (new File(path).exists()) {
                    cacheMap.setStatus(name, CacheItem.CacheState.READY);
                    notifyAlreadyInCache(name, path);
                    return true;
                }
            }
            // When no cache is available, nothing is queued, the status stays as it was, and false
            // is returned.
            if (CacheSettings.isCacheAvailable()) {
                cacheMap.setStatus(name, CacheItem.CacheState.QUEUED);

                // make sure the cache directory exists first.
                File cachePath = new File(cacheMap.getCachePath());
                // The result of mkdirs is not checked; it returns false also when the directory
                // already exists.
                cachePath.mkdirs();

                // The new filename is stored before TO_PATH is read, so getFullPath below returns
                // the path for this name.
                String fileName = cacheMap.createFilename(name);
                cacheMap.setFilename(name, fileName);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.music.sharrymannsongs.extra.FROM_URI", name);
                intent.putExtra("com.music.sharrymannsongs.extra.TO_PATH", cacheMap.getFullPath(name));
                intent.putExtra("com.music.sharrymannsongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.music.sharrymannsongs.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache current now; FileDownloaderReceiver compares
                // the tag with currentName to tell whether the result belongs to this cache.
                intent.putExtra("com.music.sharrymannsongs.extra.AUDIO_CACHE_FILENAME", currentName);
                intent.putExtra("com.music.sharrymannsongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.music.sharrymannsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.music.sharrymannsongs.extra.OVERWRITE", false);
                // The downloader is given text/html as a type to reject.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.music.sharrymannsongs.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes);
                // The foreground slot is taken only for a download that starts, and it is released
                // once its pending URI completes, fails or is cancelled.
                showForeground(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // The service starts itself, so that it outlives the screen's binding and hears the
                // download's end.
                startService(new Intent("com.music.sharrymannsongs.AudioCache.action.START", null,
                        AudioCacheService.this, AudioCacheService.class));

                // From here isPending is true for this URI, so repeated calls return early.
                addPendingUrl(name);
                return true;
            }
        }
        return false;
    }

    private void notifyAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.music.sharrymannsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sharrymannsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.music.sharrymannsongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * called when an item needs to be removed from the disk cache.
     * @param name the key used in the in-memory hashmap to reference the cached file.
     * @return true if the request was processed or false if the specified file was
     * not found in the cache.
     */
    public final boolean removeFromCache(String name) {
        // Needs a current map, a nonempty name, an available cache and the downloaded flag;
        // otherwise false is returned and nothing changes.
        if (cacheMap != null && name != null && name.length() > 0 &&
                CacheSettings.isCacheAvailable() && cacheMap.isDownloaded(name)) {
            final String filePath = cacheMap.getFullPath(name);
            if (filePath != null && filePath.length() > 0) {
                final File file = new File(filePath);
                if (file.exists()) {
                    // The map is held here, because onDestroy clears the field before a slow
                    // delete may end.
                    final AudioCacheMap map = cacheMap;
                    AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            // On success the item stays in the map but is marked not downloaded
                            // and READY, and then DELETED is broadcast. On failure the flags stay
                            // and an error is reported.
                            if (success) {
                                map.setDownloaded(name, false);
                                map.setStatus(name, CacheItem.CacheState.READY);
                                broadcastDeleted(name, filePath);
                            } else {
                                broadcastFileError(name, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    deleter.execute(filePath);
                } else {
                    // A file already gone from disk is reset directly, with no DELETED broadcast.
                    cacheMap.setDownloaded(name, false);
                    cacheMap.setStatus(name, CacheItem.CacheState.READY);
                }
            }
            // Also true when the stored path is empty and nothing was done.
            return true;
        }
        return false;
    }

    /**
     * returns the full path to the item specified based on the key set for it when it was
     * requested for caching.
     * @param name the key used in the in-memory hashmap to reference the cached file.
     * @return the full path to the item specified based on the key set for it when it was
     * requested for caching.
     */
    public final String getFullPath(String name) {
        // Returns an empty string when there is no current map; getFilename below does the same.
        return (cacheMap != null) ? cacheMap.getFullPath(name) : "";
    }

    /**
     * returns the filename to the item specified based on the key set for it when it was
     * requested for caching.
     * @param name the key used in the in-memory hashmap to reference the cached file.
     * @return the filename to the item specified based on the key set for it when it was
     * requested for caching.
     */
    public final String getFilename(String name) {
        return (cacheMap != null) ? cacheMap.getFilename(name) : "";
    }
}
