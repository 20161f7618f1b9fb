/*
 * Shows one playlist of audio tracks in a RecyclerView, with transport buttons, a seek bar,
 * shuffle and repeat indicators, and a long-press menu for each track. onStart binds AudioService
 * and AudioCacheService and registers four local broadcast receivers; onStop saves the playlist,
 * unbinds and unregisters, so everything that reads audioService or audioCacheService must allow
 * for null. The playlist is built from resources, or requested from Audio469150_PlaylistManager
 * with LOAD or EXPAND intents. PlaylistManagerReceiver installs the result, hands it to the audio
 * service and starts a CacheRefreshTask that matches the cache records to the files on disk.
 * Repeat and shuffle modes are stored in SharedPreferences and applied to both the local and the
 * service playlist. Setting a system sound goes through a WRITE_SETTINGS step and a storage
 * permission step, with the request kept in pendingPermissionCode and pendingTrackIndex.
 */
package com.music.sharrymannsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The inner receivers, the two ServiceConnection objects and the dialog callbacks are non-static
 * and read and write the fields declared near the end of the class directly. The UI state they
 * share (playlist, audioService, audioCacheService, statusText and the cached views) is therefore
 * touched from several callbacks, and each callback checks for null itself.
 */
public class Audio469150 extends AndromoActivity
			  implements View.OnClickListener,
                PlaylistAdapter.ClickListener,
                PlaylistAdapter.MenuListener
{
    /**
     * Runs one background pass over the playlist that corrects each track's cache record against
     * the files on disk and, when the audio service is bound, against what is playing now. The
     * activity field must be set before execute(); startCacheRefresh does this. The Boolean result
     * tells onPostExecute whether the list must be rebound.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Left empty on purpose: the loops check isCancelled() between tracks, and onPostExecute
         * checks it again, so a cancelled pass stops early and never touches the UI.
         */
        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Has two separate loops. One runs when the audio service is bound and also writes
         * playback states (PLAYING, STREAMING, PAUSED, STOPPED). The other runs when it is not
         * bound and only checks files. Both loops stop at the first track after cancel() is
         * called.
         */
        @Override
        protected final Object doInBackground(final Object[] args)
        {
            /**
             * When returning, set needToUpdateUi to TRUE if the cache state was changed for any
             * track in the playlist; this will cause the UI to be updated to reflect these changes.
             */
            boolean needToUpdateUi = false;

            Playlist playlist = activity.playlist;
            // Nothing is checked until both the playlist and the cache service exist.
            // startCacheRefresh is called both when the playlist arrives and when the cache
            // service connects, so whichever arrives second starts the pass that does the work.
            if (playlist != null && activity.audioCacheService != null)
            {
                // The mount state is read once for the whole pass. Read-only media counts as ready
                // because the pass only checks whether files exist and never writes them.
                final String storageState = Environment.getExternalStorageState();
                boolean externalStorageReady = false;
                if (Environment.MEDIA_MOUNTED.equals(storageState) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState))
                {
                    externalStorageReady = true;
                }
                // This setting only decides whether QUEUED tracks are put back in the download
                // queue. File checks and playback states are applied either way.
                boolean cachingEnabled = CacheSettings.isCachingEnabled();

                if (activity.audioService != null)
                {
                    // True only when the service holds this same playlist (per isSame). Without
                    // it, a track of another playlist with the same URI could be marked as playing
                    // here.
                    boolean currentIsPlaylist =
                        activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = null;
                    if (currentIsPlaylist)
                    {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // If the service plays a different playlist, a placeholder item is used
                        // instead of that playlist's track. The playback-state block below also
                        // needs currentIsPlaylist, so no track of this list gets a playing state.
                        currentAudioItem = AudioItem.empty();
                    }

                    // The count is read once. Tracks added while the pass runs are left for the
                    // next pass.
                    final int trackCount = activity.playlist.size();
                    AudioItem item;
                    CacheItem cacheItem;
                    // isCancelled() is checked at the start of each track, so onStop's
                    // cancel(true) ends the pass before the next track and not in the middle of
                    // one.
                    for (int i = 0; i < trackCount; ++i)
                    {
                        // Check whether we're cancelled
                        if (isCancelled())
                        {
                            break;
                        }

                        item = activity.playlist.getItem(i);
                        // Null slots in the playlist are skipped and do not stop the pass.
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentTrack = false;
                            // Both URIs must be non-null before comparing; otherwise
                            // isCurrentTrack stays false and the track is treated as not playing.
                            if (currentAudioItem != null &&
                                item.uri != null && currentAudioItem.uri != null)
                            {
                                // Strip any query parameters from the URIs before comparing them
                                String trackWebUri = AudioItem.stripQuery(item.uri);
                                String currentWebUri = AudioItem.stripQuery(currentAudioItem.uri);
                                // equalsIgnoreCase makes the match case-insensitive, so two
                                // stripped URIs that differ only in letter case count as the same
                                // track.
                                isCurrentTrack = (trackWebUri.equalsIgnoreCase(currentWebUri));
                            }
                            // Only tracks that already have a cache record are checked against
                            // disk. Tracks without one skip to the playback-state block below.
                            if (activity.audioCacheService.containsItem(uri))
                            {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // There are two routes. Either the record already has the cached
                                // flag set and the file must still be there, or the state says
                                // DOWNLOADED and the flag is still to be confirmed.
                                if (cacheItem.isCached)
                                {
                                    // File is cached locally; verify that the file on disk exists
                                    if (!(externalStorageReady &&
                                          activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        // Can't verify the file, so clear the cached flag
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        // The flag is cleared both when storage is not mounted and
                                        // when the file is gone, so an unmounted card also marks
                                        // cached tracks as not cached until a later pass.
                                        needToUpdateUi = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download is confirmed only when storage is
                                    // readable and the file exists. Otherwise its state goes back
                                    // to NONE so the row no longer shows it as downloaded.
                                    if (externalStorageReady &&
                                        activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        // File exists; just set the cached flag to TRUE
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        // File can't be verified; reset the cache state
                                        activity.audioCacheService.setStatus(
                                            uri, CacheItem.CacheState.NONE);
                                    }
                                    // Set on both paths because either setDownloaded(true) or the
                                    // reset to NONE changes what the row shows.
                                    needToUpdateUi = true;
                                }
                                // Reads the state from the record fetched before the setStatus
                                // calls above. The requeue and demote decisions below therefore
                                // work from the state as it was at the start of this track.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED records are put back in the queue only when caching is
                                // enabled. Records left as PLAYING or STREAMING on a track that is
                                // not the current one of the service's playlist are changed to
                                // STOPPED. If this track is still current, the block below sets
                                // its live state.
                                if (cachingEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // Live streams and tracks that are not cacheable are never
                                    // queued again, even when their record says QUEUED.
                                    if (item.isCacheable() &&
                                        !item.trackType.isLiveStream())
                                    {
                                        // Queue the file again
                                        activity.audioCacheService.cacheFile(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                         cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // Check whether the item is the current playlist item
                                    if (!currentIsPlaylist || !isCurrentTrack)
                                    {
                                        // Item is not the current track, so change the cache state
                                        activity.audioCacheService.setStatus(
                                            uri, CacheItem.CacheState.STOPPED);
                                        needToUpdateUi = true;
                                    }
                                }
                            }

                            // Check whether the current cache item is also the currently-playing
                            // track
                            if (currentIsPlaylist && isCurrentTrack)
                            {
                                // This block runs whether or not the track had a cache record, so
                                // the current track's row gets a playback state even if it was
                                // never downloaded. A service that is neither playing nor paused
                                // leaves the record as it is.
                                if (activity.audioService.isPlaying())
                                {
                                    // isStreaming picks STREAMING over PLAYING, so the row can
                                    // tell network playback from local playback.
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(
                                            uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(
                                            uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needToUpdateUi = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(
                                        uri, CacheItem.CacheState.PAUSED);
                                    // Paused playback is marked on the current track so its row
                                    // can show the paused state.
                                    needToUpdateUi = true;
                                }
                            } // if current track
                        }
                    } // for each track
                }
                else
                {
                    // We don't have an audio service, so only verify the cached files
                    final int trackCount = activity.playlist.size();
                    // With no bound audio service, playback states cannot be known, so this loop
                    // only checks files and leaves PLAYING, STREAMING and QUEUED records alone.
                    AudioItem item;
                    CacheItem cacheItem;
                    // Uses the same cancellation check as the loop above, at the start of each
                    // track.
                    for (int k = 0; k < trackCount; ++k)
                    {
                        // Check whether we're cancelled
                        if (isCancelled())
                        {
                            break;
                        }

                        item = activity.playlist.getItem(k);
                        if (item != null)
                        {
                            String uri = item.uri;
                            // Tracks without a cache record need no check here and are passed
                            // over.
                            if (activity.audioCacheService.containsItem(uri))
                            {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.isCached)
                                {
                                    // The cached file is still there, so nothing changed; continue
                                    // skips setting needToUpdateUi.
                                    if (externalStorageReady &&
                                        activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        // File exists; nothing to do
                                        continue;
                                    }
                                    // The file is missing or storage is not mounted, so the cached
                                    // flag is cleared and the row must be redrawn.
                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    // Only DOWNLOADED records are worth checking here. Every other
                                    // state goes on to the next track without a UI update.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (externalStorageReady &&
                                        activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        // File exists; just set the cached flag to TRUE
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        // File can't be verified; reset the cache state
                                        activity.audioCacheService.setStatus(
                                            uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the writes above, so a pass in which
                                // every file checks out returns false and the list is not redrawn.
                                needToUpdateUi = true;
                            }
                        } // if item != null
                    } // for each track
                }
            }
            else if (activity.playlist != null)
            {
                // Cache service is not available... nothing to do
            }

            // The raw AsyncTask passes results as Object. onPostExecute casts the result back to
            // Boolean.
            return needToUpdateUi;
        }

        /**
         * Runs on the UI thread. It rebinds the whole list only when the pass changed at least one
         * record and was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result)
        {
            Boolean boolResult = (Boolean)result;
            // The recyclerView null check covers a pass that finishes after the views are gone. An
            // adapter is only set once the playlist has been shown.
            if (!isCancelled() && boolResult && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Set by startCacheRefresh before execute(). doInBackground dereferences it with no null
         * check.
         */
        Audio469150 activity;
    }

    /**
     * Handles the five PlaylistManager actions registered in onStart. PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED install the manager's current playlist. PLAYLIST_NOT_LOADED starts an
     * expansion with expandPlaylist. PLAYLIST_SAVED is ignored. ERROR stops the refresh animation
     * only when the status is ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            // The action strings must match those added to playlistIntentFilter in onStart; a
            // broadcast whose action is not listed there never reaches this receiver.
            if ("com.music.sharrymannsongs.Audio469150.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // The service gets the new playlist unless it already holds a different one
                boolean setOnService = false;
                // Worked through: no service gives false; a service with no playlist gives true; a
                // service holding a playlist that isSame the old local one gives true; a service
                // playing some other playlist gives false. The check uses the local playlist from
                // before the new one is installed.
                if (audioService != null)
                {
                    setOnService = true;
                    if (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSame(playlist))
                    {
                        setOnService = false;
                    }
                }

                // Save the repeat and shuffle modes and set those on the new playlist...
                Playlist.RepeatMode repeatMode = Audio469150.this.getRepeatMode();
                // Read before this.playlist is replaced. getRepeatMode and getShuffleMode return
                // the saved preference (OFF or SEQUENTIAL by default) whenever preferences are
                // available, so the new playlist takes the user's stored modes rather than those
                // it was loaded with.
                Playlist.ShuffleMode shuffleMode = Audio469150.this.getShuffleMode();

                // The manager keeps the loaded playlist in a static holder. If it is null the
                // broadcast changes nothing here.
                Playlist currentPlaylist =
                    Audio469150_PlaylistManager.getCurrentPlaylist();
                // Installing the playlist, syncing it with the service, redrawing, refreshing the
                // cache records and saving all depend on this branch. A null holder leaves the
                // previous playlist in place.
                if (currentPlaylist != null)
                {
                    // Update the modes on the new playlist
                    Audio469150.this.playlist = currentPlaylist;
                    Audio469150.this.playlist.repeatMode = repeatMode;
                    Audio469150.this.playlist.shuffleMode = shuffleMode;

                    // Runs before the view refresh so that the new playlist's current index
                    // already points at the service's playing track when the rows are bound.
                    Audio469150.this.syncPlaylistFromService(Audio469150.this.playlist);

                    // Attaches the new playlist to the adapter and may start an auto-play track
                    // that was waiting for the playlist.
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Starts a cache pass for the new tracks. If the cache service is not bound
                    // yet, the pass does nothing and the cache connection starts another one.
                    startCacheRefresh();

                    // Save the new playlist immediately
                    Audio469150.this.savePlaylist();

                    // The service gets the playlist only when the check above allowed it, so
                    // loading this list does not interrupt another playlist that the service is
                    // playing. retryCount is reset with each handover.
                    if (setOnService)
                    {
                        audioService.setPlaylist(Audio469150.this.playlist);
                        audioService.retryCount = 0;
                    }

                    // Brings the seek bar, times, title and buttons in line with the service now
                    // that the playlist may have changed.
                    updatePlaybackUi();

                    // Start the title blinker if/as appropriate
                    if (audioService != null &&
                        isPlayingPlaylist() &&
                        audioService.getState() ==
                            AudioService.PlaybackState.Paused)
                    {
                        // A paused service playing this playlist makes the current time blink, as
                        // in the audio connection callback.
                        startTitleBlink();
                    }
                }
            }
            else if ("com.music.sharrymannsongs.Audio469150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // Load failed, so expand the playlist
                expandPlaylist();
            }
            else if ("com.music.sharrymannsongs.Audio469150.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same rule as in the PLAYLIST_LOADED branch: the service gets the expanded
                // playlist unless it holds some other playlist.
                boolean setOnService = false;
                if (audioService != null)
                {
                    setOnService = true;
                    if (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSame(playlist))
                    {
                        setOnService = false;
                    }
                }

                // Save the repeat and shuffle modes and set those on the new playlist...
                Playlist.RepeatMode repeatMode = Audio469150.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio469150.this.getShuffleMode();

                // Unlike the loaded case, this branch does not save, because expandPlaylist asks
                // the manager to save after expanding. It also does not refresh the playback UI or
                // start blinking.
                Playlist currentPlaylist =
                    Audio469150_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    // Update the modes on the new playlist
                    Audio469150.this.playlist = currentPlaylist;
                    Audio469150.this.playlist.repeatMode = repeatMode;
                    Audio469150.this.playlist.shuffleMode = shuffleMode;

                    // Keeps the playing track selected in the expanded playlist, then hands the
                    // playlist to the service.
                    syncPlaylistFromService(Audio469150.this.playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    startCacheRefresh();

                    // Hands the expanded playlist to the service under the same rule as above and
                    // resets the retry count.
                    if (setOnService)
                    {
                        audioService.setPlaylist(Audio469150.this.playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when the manager holds no playlist, so the spinner never keeps running
                // after the expansion ends.
                stopRefreshAnimation();
            }
            else if ("com.music.sharrymannsongs.Audio469150.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
                // Nothing to do here...
            }
            else if ("com.music.sharrymannsongs.Audio469150.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                // If it is an ERROR, figure out what kind of error it is
                String statusString = intent.getStringExtra(
                    "com.music.sharrymannsongs.PlaylistManager.extra.STATUS");
                // A missing STATUS extra means the error type is unknown and nothing is done.
                if (statusString != null)
                {
                    // The extra must be the exact name of a PlaylistStatus constant; valueOf
                    // throws IllegalArgumentException for any other string.
                    PlaylistStatus playlistStatus =
                        PlaylistStatus.valueOf(statusString);
                    // Only a failed expansion needs handling here: it stops the spinner that
                    // expandPlaylist started. Other error statuses are ignored.
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * STATUS_CHANGE, DELETED and LOADED from the cache service all lead to the same full rebind,
     * since each can change the cache badge on any row.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Rebind the rows so each shows its track's new cache status
            if (recyclerView != null && recyclerView.getAdapter() != null)
            {
                // notifyDataSetChanged rebinds every visible row. The broadcast is not used to
                // find the one track that changed.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Turns AudioService broadcasts into UI changes for the seek bar, the time labels, the title
     * text and the play/pause buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Each handled action must also be registered in onStart's intentFilter, or this
            // receiver never sees it.
            String action = intent.getAction();
            // While the service plays another playlist, or is not bound, every broadcast is
            // dropped so this screen does not show another list's progress.
            if (!isPlayingPlaylist())
            {
                // We are not playing the playlist, so ignore any broadcasts
                return;
            }

            if ("com.music.sharrymannsongs.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name an AudioService.PlaybackState constant. valueOf throws
                // NullPointerException for null and IllegalArgumentException for an unknown name.
                String stateString = intent.getStringExtra("com.music.sharrymannsongs.extra.STATE");
                int playerType = intent.getIntExtra("com.music.sharrymannsongs.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState =
                    AudioService.PlaybackState.valueOf(stateString);
                // Stopped, Preparing, Playing and Paused each set the buttons and the blinking.
                // Any other state only causes the list rebind after the switch.
                switch (playbackState)
                {
                    // Stopped resets the position to 0:00, shows the play button and stops
                    // blinking.
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked unless it already shows the no-track text, so that
                        // placeholder survives a stop.
                        if ((statusText != null) && !statusText.equals(
                                Audio469150.this.getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the service's now-playing text at once and resets the
                    // position, before the duration is known.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button is shown while preparing, so a tap during buffering can
                        // pause.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing does a full updatePlaybackUi, which also sets the seek bar maximum
                    // from the duration and starts progressUpdater.
                    case Playing:
                    {
                    	updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // Paused makes the current time blink until playback resumes or stops.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }
                    default:
                        break;
                }

                // Trigger the adapter to refresh the entire list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // recyclerView is set in onCreate and dereferenced here with no check. The rebind
                // lets each row show the track's new playing state.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.music.sharrymannsongs.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar may be null after onStop clears it, and updatePlaybackUi looks it
                // up again. Until then position broadcasts are ignored.
                if (seekBar != null)
                {
                    // The position uses the same units as the seek bar maximum, which
                    // updatePlaybackUi sets from getDuration, so it can be applied directly.
                    int position =
                        intent.getIntExtra("com.music.sharrymannsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.music.sharrymannsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text shows the no-track placeholder instead of a blank
                // title.
                String title = intent.getStringExtra(
                    "com.music.sharrymannsongs.extra.NOW_PLAYING_TEXT");
                // Worked through: null or "" gives no_track. A real title while the service is
                // stopped and the title is not already no_track gives "". Otherwise the title is
                // shown as sent.
                if (title == null || title.length() == 0)
                {
                    title = Audio469150.this.getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getState() ==
                             AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(
                                 Audio469150.this.getString(R.string.no_track)))
                {
                    // A stopped service blanks the title instead of showing stale now-playing
                    // text.
                    title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.music.sharrymannsongs.broadcast.TRACK_CHANGED".equals(action))
            {
                // Do nothing for now...
            }
            else if ("com.music.sharrymannsongs.broadcast.ERROR".equals(action))
            {
                // The service's error text takes the title's place, so the failure is shown where
                // the track name was. A null message leaves the title unchanged.
                String errorMessageText =
                    intent.getStringExtra("com.music.sharrymannsongs.extra.ERROR_MESSAGE");
                if (errorMessageText != null)
                {
                    setTrackTitle(errorMessageText);
                }
            }
        }
    }

    /**
     * Registered so that ringtone results are received, but RINGTONE_SET and ERROR are both
     * ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // No user message is shown for either result.
            String action = intent.getAction();
            if ("com.music.sharrymannsongs.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do
            }
            else if ("com.music.sharrymannsongs.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do
            }
        }
    }

    /**
     * Builds the text used for sharing a track. Worked through: title "T" with artist "A" and year
     * "Y" gives "T (A, Y)"; title only gives "T"; no title but a URI gives the URI; a title on an
     * HTTP stream gets " " and the URI added. The result is always passed through the listening_to
     * format, so it is wrapped even when empty.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String result = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            // An empty title counts as no title. The URI is then used alone, and artist, album,
            // year and stream URL are all left out.
            if (title == null || title.length() == 0)
            {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    result = audioItem.uri;
                }
            }
            else
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                // Null and empty count the same for each of artist, album and year.
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                // The bracket is written only when at least one of the three fields is present, so
                // a title alone never gets "()".
                if (hasArtist || hasAlbum || hasYear)
                {
                    // The parts present are joined with ", " in the order artist, album, year. For
                    // example, album and year without artist give "T (Al, Y)".
                    result = title + " (";
                    if (hasArtist)
                    {
                        result += artist;
                        if (hasAlbum)
                        {
                            result += ", " + album;
                        }
                        if (hasYear)
                        {
                            result += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            result += album;
                            if (hasYear)
                            {
                                result += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            result += year;
                        }
                    }
                    result += ")";
                }
                else
                {
                    result = title;
                }

                // The stream URL is added only in the branch that has a title. A track without a
                // title already shows its URI.
                if (audioItem.isHttpStream())
                {
                    // Include the stream's URL
                    if (result.length() > 0)
                    {
                        result += " ";
                    }
                    result += audioItem.uri;
                }
            }
        }

        // listening_to is a format resource whose argument is the built description.
        return this.getString(R.string.listening_to, result);
    }

    /**
     * Returns "audio_event", the lower-cased type name with the suffix added.
     */
    private static String getEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Turns a RingtoneManager type into its localized name for error messages. Any type other than
     * RINGTONE, NOTIFICATION or ALARM throws IllegalArgumentException, and setSystemSound only
     * receives those three from requestWriteAndSet and onRequestPermissionsResult.
     */
    private String getSoundTypeName(final int ringtoneType)
    {
        String ringtoneName;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneName;
    }

    /**
     * The file holds REPEAT_MODE and PLAYLIST_MODE. Its name must stay the same, or saved modes
     * are lost when the activity starts again.
     */
    private SharedPreferences getPrefs()
    {
        // Get a SharedPreferences object for this app
        return this.getSharedPreferences(
            "com.music.sharrymannsongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Prefers the saved preference. The playlist, the service and OFF are tried in that order only
     * when loadSavedRepeatMode returns null, which happens only if no preferences object is
     * available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Returns OFF, not null, when nothing was ever saved, so with working preferences the
        // fallbacks below are not reached.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then the playlist, then the service, then
     * SEQUENTIAL, with the later steps used only if preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Returns SEQUENTIAL when nothing is saved, so a fresh install starts in order.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reports whether the device can ring. A missing TelephonyManager counts as telephony present;
     * only PHONE_TYPE_NONE returns false. On false, the ringtone menu item is hidden and
     * setSystemSound refuses a ringtone.
     */
    @SuppressWarnings("MissingPermission")
    private boolean hasTelephony()
    {
        // Returns TRUE unless the device reports that it has no phone radio
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only a writable mount counts here, unlike the cache pass, because setting a sound needs
     * external storage.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns null only when no preferences object is available; otherwise the stored name or OFF.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            // The stored string must be an exact constant name; valueOf throws
            // IllegalArgumentException for anything else.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // The shuffle mode is stored under "PLAYLIST_MODE". setShuffleMode writes the same
            // key.
            String modeName = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            // Like the repeat mode, the stored name must match a ShuffleMode constant or valueOf
            // throws.
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }

    /**
     * WRITE_SETTINGS is a special permission from API 23 (M) on and can only be checked with
     * Settings.System.canWrite. Below M it is granted at install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        // Returns TRUE if the app has permission to write system sounds settings
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    // Call when the activity is removed from the foreground.
    @Override
    public void onPause()
    {
        // The list position is saved each time the activity leaves the foreground, so
        // restoreListPosition can scroll back after recreation.
        super.onPause();

        // Save the current list position
        saveListPosition();

        // Cleared here after being set in onRetainCustomNonConfigurationInstance during a
        // configuration change.
        this.retainingConfiguration = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * the JSON file. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast. The spinner
     * starts now, or once the refresh menu item exists.
     */
    private void expandPlaylist()
    {
        // Addressed to the manager service class explicitly, with the EXPAND action naming the
        // job.
        Intent intent = new Intent(
            "com.music.sharrymannsongs.Audio469150.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio469150_PlaylistManager.class);

        // Create the new Playlist object
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Uses the same id as the non-expandable branch in onCreate, and the same one used to find
        // the asset folder in onPrepareDialog, so all three refer to one playlist.
        builder.playlistId = "Audio469150/playlist_0";
        builder.mode = Playlist.PlaylistMode.AUTOMATIC;
        // The new playlist starts with the user's stored shuffle and repeat modes.
        builder.shuffleMode = Audio469150.this.getShuffleMode();
        builder.repeatMode = Audio469150.this.getRepeatMode();
        // Next, the empty builder result is placed in the manager's holder before the service
        // starts, so the expansion has a playlist object to fill.
        builder.ownerClass = this.getClass().getName();

        // Store the new Playlist object in the PlaylistManager
        Audio469150_PlaylistManager.setCurrentPlaylist(builder.build());

        // Set up the PlaylistManager parameters
        intent.putExtra(
            "com.music.sharrymannsongs.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio469150_track_files);
        // Each of the four resource ids must point to an array that lines up with the others, one
        // entry per track.
        intent.putExtra(
            "com.music.sharrymannsongs.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio469150_track_titles);
        intent.putExtra(
            "com.music.sharrymannsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio469150_track_descriptions);
        intent.putExtra(
            "com.music.sharrymannsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio469150_track_types);
        intent.putExtra(
            "com.music.sharrymannsongs.PlaylistManager.extra.FILENAME",
            "Audio469150_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself.
        intent.putExtra(
            "com.music.sharrymannsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        // Only a start request; the service does the work and replies through a broadcast.
        this.startService(intent);

        // Start the refresh animation
        startRefreshAnimation();
    }

    /**
     * Receives control back from the system write-settings screen that requestWriteSettingsAndSet
     * opened.
     */
    @Override
    public void onActivityResult(final int requestCode,
							     final int resultCode,
								 final Intent data) 
	{
        // Only request code 50 belongs to the sound-setting flow; other codes go straight to the
        // superclass.
        if (requestCode == RC_ACTION_MANAGE_WRITE_SETTINGS)
        {
            // If the user granted WRITE_SETTINGS, the request goes on to the storage permission
            // step. If not, the request is dropped.
            if (canWriteSettings())
            {
                // Both pending values must be set. They survive recreation through
                // onSaveInstanceState, so a request can resume in a recreated activity.
                if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1))
                {
                    requestWriteAndSet(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else
            {
                // Don't retry
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data); 
		return;
	}
	
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        return;
    }
	
	/**
	 * Handles the transport buttons and the two mode indicators registered in onCreate. Each
	 * playback action is an intent started on the bound service's class, so nothing happens while
	 * the service is not bound.
	 */
	@Override
    public void onClick(final View v)
    {
        if (v != null)
        {
            int viewId = v.getId();
            // Play hands the local playlist to the service first, so the service plays this list
            // even if it held another.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    // The action name and class come from the bound service, so the intent reaches
                    // the instance this activity is bound to.
                    Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    // Plays the playlist's current index. With no playlist, index 0 is sent.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.music.sharrymannsongs.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.music.sharrymannsongs.extra.PLAYER_TYPE", 0);
                    // startService delivers the play request; the UI then follows through the
                    // STATE_CHANGED broadcasts.
                    this.startService(intent);

                    getEventName();

                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                // Pause and stop need only the bound service; they act on whatever it is playing.
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // Prev while this playlist is in the service is handled by the service. Otherwise
                // only the local selection moves back one track, and the list is rebound to show
                // it.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                }
                else if (playlist != null)
                {
                    // Select the previous track
                    playlist.previous();

                    // recyclerView is dereferenced without a check, because onCreate always sets
                    // it.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    // Shown when there is neither a playing service playlist nor a local one to
                    // step through.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                         .show();
                }
            }
            else if (viewId == R.id.next)
            {
                // Works like prev. The local step passes AdvanceReason.MANUAL so the playlist can
                // tell a user step from an automatic advance.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                }
                else if (playlist != null)
                {
                    // Select the next track
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // Rebinds so the new current row is highlighted.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                         .show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggle the shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL. The toast text tells the new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycle the repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A mode outside
                // these three leaves things unchanged.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Item id is the track position in the playlist. Group id selects the action. The context menu
     * adds groups Menu.FIRST to Menu.FIRST + 5, which are 1 to 6, since Menu.FIRST is 1, and the
     * playback and cache groups 11 to 19. Ids of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Menu items not tied to a track carry id -1 and are left to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        // The group picks the action; onCreateItemContextMenu and addPlaybackAndCacheItems must
        // use the same numbers.
        int groupId = item.getGroupId();
        // Group 6 (Menu.FIRST + 5) opens track info. It only records the track and shows the
        // progress dialog; onPrepareDialog starts the fetch. It returns true even when the track
        // is missing, so the menu closes.
        if (groupId == 6)
        {
            // Track info
            if (this.playlist != null)
            {
                // The item id is the track position, so it indexes the playlist directly.
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null)
                {
                    // pendingItem tells onPrepareDialog which track to fetch, and it is saved in
                    // onSaveInstanceState if the activity is recreated during the fetch.
                    this.pendingItem = audioItem;
                    showDialog(DIALOG_FETCH_STREAM_INFO);
                }
            }
            return true;
        }

        // Set when the selected action should be recorded as an event
        boolean recordEvent = false;
        // Groups 1 to 4 set sounds or share. Groups 11 to 19 download, cancel, play, pause, stop,
        // rewind or delete. Unknown groups go to the superclass.
        switch (groupId)
        {
            // Groups 1, 2 and 3 pass permission codes 1, 2 and 3 (ringtone, notification, alarm)
            // together with the track position, which travels onward as pendingTrackIndex to
            // setSystemSound.
            case 1:
            {
                // Each sound group also checks its enable flag, so an item can do nothing even if
                // it was shown.
                if (this.ringtoneMenuEnabled)
                {
                    // When system settings are already writable, the request goes straight to the
                    // storage permission step. Otherwise the user is first sent to the
                    // write-settings screen, and onActivityResult continues from there.
                    if (canWriteSettings())
                    {
                        requestWriteAndSet(1, itemId);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(1, itemId);
                    }
                }
                break;
            }
            case 2:
            {
                if (this.notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWriteAndSet(2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(2, itemId);
                    }
                }
                break;
            }
            case 3:
            {
                if (this.alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWriteAndSet(3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(3, itemId);
                    }
                }
                break;
            }
            case 4:
            {
                // Sharing builds a plain-text ACTION_SEND from describeTrack. With no playlist or
                // no item, a toast is shown instead and nothing is sent.
                if (this.shareMenuEnabled)
                {
                    Intent shareIntent = null;
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // describeTrack always returns the listening_to text, even for an
                            // empty description.
                            String text = describeTrack(audioItem);
                            // If the text is empty, the share falls back to the activity's title
                            // formatted with listening_to.
                            String shareText = (text.length() == 0) ?
                                getString(R.string.listening_to,
                                          ActivityTitles.getTitle(this, activityIndex)) :
                                text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            // A position that no longer maps to a track, for example after the
                            // playlist changed while the menu was open, shows this error.
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 11:
            {
                // Download the track and play it when the download completes
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() &&
                        !audioItem.trackType.isLiveStream())
                    {
                        // requestCode comes from RequestCodes.next(). Android matches
                        // PendingIntents by request code and not by extras, so a code not used
                        // before keeps this track's extras from being replaced by those of an
                        // existing PendingIntent.
                        int requestCode = RequestCodes.next();
                        // A local copy of the playlist so the id read below comes from the same
                        // playlist as the track.
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;

                        // Built for AudioService by class and action, since the service may not be
                        // bound when the download finishes and this intent is fired.
                        Intent playIntent = new Intent(
                            "com.music.sharrymannsongs.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                        // The track position and player type 0 go with the intent, as with the
                        // Play button.
                        playIntent.putExtra("com.music.sharrymannsongs.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.music.sharrymannsongs.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            // The playlist id and the manager's action prefix go with the intent,
                            // so the play request names this playlist and its manager.
                            playIntent.putExtra("com.music.sharrymannsongs.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                        }
                        // The manager prefix goes with the intent whatever the playlist is.
                        playIntent.putExtra("com.music.sharrymannsongs.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio469150_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.music.sharrymannsongs.extra.TITLE", title);
                        }

                        // Intent for loading the current playlist
                        Intent loadIntent = Audio469150_PlaylistManager.newLoadIntent(
                            this, "Audio469150_playlist.json");
                        // A second PendingIntent wraps the manager's load intent for the same JSON
                        // file and travels as an extra. It gets its own request code so it is not
                        // matched with the play intent.
                        playIntent.putExtra("com.music.sharrymannsongs.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Flags 0: the play intent is wrapped and handed to the cache service,
                        // which receives it with the download request.
                        PendingIntent pendingIntent =
                            PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent is reported as a failure to reach the audio
                        // service, and nothing is downloaded.
                        if (pendingIntent != null)
                        {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent as a DOWNLOAD intent with AUTOPLAY true and the
                            // PendingIntent.
                            if (audioCacheService != null)
                            {
                                // The two flags differ from the DOWNLOAD intent's extras and are
                                // passed as they stand.
                                audioCacheService.downloadFile(
                                    audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                // Uses the application context so the download request does not
                                // hold onto this activity.
                                Intent downloadIntent = new Intent(
                                    "com.music.sharrymannsongs.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.music.sharrymannsongs.extra.FROM_URI",
                                                        audioItem.uri);
                                downloadIntent.putExtra("com.music.sharrymannsongs.extra.AUTOPLAY",
                                                        true);
                                downloadIntent.putExtra("com.music.sharrymannsongs.extra.AUTOPLAY_INTENT",
                                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            // Counts as a recorded event only when a download was requested.
                            recordEvent = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12:
            {
                // Download the track
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() &&
                        !audioItem.trackType.isLiveStream())
                    {
                        // Like group 11 but with no autoplay: an unbound cache service gets a
                        // DOWNLOAD intent with AUTOPLAY false, and a bound one gets cacheFile.
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent(
                                "com.music.sharrymannsongs.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            downloadIntent.putExtra("com.music.sharrymannsongs.extra.FROM_URI",
                                                    audioItem.uri);
                            downloadIntent.putExtra("com.music.sharrymannsongs.extra.AUTOPLAY",
                                                    false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            // cacheFile queues the download without a play request.
                            audioCacheService.cacheFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13:
            {
                // Cancel a queued or running download
                if (this.playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = audioItem.uri;
                        // Cancelling needs the bound cache service's map, because the state read
                        // below decides whether any download exists.
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0)
                        {
                            // Only QUEUED or DOWNLOADING can be cancelled; any other state leaves
                            // the request unsent.
                            CacheItem.CacheState state = cacheService.cacheMap.getState(uri);
                            if (state == CacheItem.CacheState.QUEUED ||
                                state == CacheItem.CacheState.DOWNLOADING)
                            {
                                // The cancel goes to FileDownloader by class, started through the
                                // cache service's own context.
                                Intent cancelIntent = new Intent(
                                    "com.music.sharrymannsongs.FileDownloader.action.CANCEL",
                                    null,
                                    cacheService.getApplicationContext(),
                                    FileDownloader.class);
                                cancelIntent.putExtra("com.music.sharrymannsongs.extra.FROM_URI", uri);
                                // The timestamp records when the cancel was asked for, in
                                // System.currentTimeMillis units.
                                cancelIntent.putExtra("com.music.sharrymannsongs.extra.TIMESTAMP",
                                                      System.currentTimeMillis());
                                // The open cache file name goes with the cancel, together with the
                                // URI.
                                cancelIntent.putExtra("com.music.sharrymannsongs.extra.AUDIO_CACHE_FILENAME",
                                                      cacheService.currentName);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Group 15 is the Play item shown for a paused current track, and 14 is Play for any
            // other track; both start playTrack.
            case 14:
            case 15:
            {
                // playTrack makes this position current and asks the service to play it.
                playTrack(itemId);
                recordEvent = true;
                break;
            }
            case 16:
            {
                // Pause the current track
                if (audioService != null && this.playlist != null &&
                    this.playlist.isSame(audioService.getPlaylist()) &&
                    this.playlist.isCurrentIndex(itemId))
                {
                    // Pause and stop (groups 16 and 17) act only when the chosen row is the
                    // current track of the service's playlist; for other rows they do nothing.
                    audioService.retryCount = 0;
                    // Clears the start-at-first-track flag in the service as well as resetting
                    // retries before the action.
                    audioService.setStartAtFirstTrack(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass()));
                }
                break;
            }
            case 17:
            {
                // Stop the current track
                if (audioService != null && this.playlist != null &&
                    this.playlist.isSame(audioService.getPlaylist()) &&
                    this.playlist.isCurrentIndex(itemId))
                {
                    audioService.retryCount = 0;
                    audioService.setStartAtFirstTrack(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                }
                break;
            }
            case 18:
            {
                // Rewind the track to the start
                if (audioService != null && this.playlist != null)
                {
                    // changed controls the rebind, so a rewind that did nothing does not redraw
                    // the list.
                    boolean changed = false;
                    // For the current track, the live player seeks to 0 and the stored resume
                    // position is reset too. For any other track, only the stored position is
                    // reset, so its next play starts at the beginning.
                    if (this.playlist.isSame(audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(itemId))
                    {
                        audioService.retryCount = 0;
                        audioService.setStartAtFirstTrack(false);
                        // seekTo(0) moves the player immediately without stopping it.
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setPlayPosition(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // Needs the bound cache service. Without it the rewind of a track that is
                        // not current does nothing.
                        audioCacheService.setPlayPosition(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    // Rebinds so any progress shown on the row resets.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
            {
                // Delete the cached file
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // Without the bound cache service, a DELETE intent with the URI is sent.
                        // With it, removeFromCache is called directly.
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent(
                                "com.music.sharrymannsongs.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            deleteIntent.putExtra("com.music.sharrymannsongs.extra.FROM_URI",
                                                  audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            // Removes the track's entry from the cache through the bound service.
                            audioCacheService.removeFromCache(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                // Unknown groups, including ones added by the superclass, are left to it.
                return super.onContextItemSelected(item);
        }

        // Only groups 11, 14 and 15 set recordEvent; the analytics title is fetched after them.
        if (recordEvent)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }
        // Returns true for every group handled above, even when its checks caused no action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up in this order: broadcast manager, toolbar, inflated controls and click
        // listeners, the RecyclerView, the activity index, restored state, auto-play, then loading
        // or building the playlist. The receivers themselves are registered in onStart.
        super.onCreate(savedInstanceState);

        // Get the broadcast manager instance that we use to register for service events
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // The broadcast manager set just above must exist before onStart registers receivers with
        // it.
        setToolbarTitle(R.string.Audio469150_activity_title);

        // The controls are inflated from a ViewStub. Without the stub, the buttons looked up below
        // are null and their listeners are skipped.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps whatever id the root of the inflated layout declares, instead of
            // giving it the stub's id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            // A null inflation result hides the stub so no empty space is left.
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons switches
        // their visibility often. The others only need a listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn;
        btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.stop);
        if (btn != null)
        {
            btn.setOnClickListener(this);
        }

        ImageButton imageButton;
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. Many methods call recyclerView.getAdapter()
        // without checking it for null.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size is allowed because the list's own bounds do not depend on its contents; it
        // saves layout passes on rebind.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Determine which activity we are by looking up our class name
        int activityIndexTemp = -1;
        // Finds this activity's place in activity_000_classes by full class name. For example,
        // entry "Audio469150" matches "com.music.sharrymannsongs.Audio469150". If no entry
        // matches, the index stays -1.
        if (this.activityIndex == -1)
        {
            // The array holds names relative to the package, which is why the package name and a
            // dot are added before comparing.
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String packageName = this.getPackageName() + ".";
            int count = activityClassNames.length;
            for (int i = 0; i < count; ++i)
            {
                if (className.equals(packageName + activityClassNames[i]))
                {
                    activityIndexTemp = i;
                    break;
                }
            }
            // Set only once; a value other than -1 from an earlier step is kept.
            this.activityIndex = activityIndexTemp;
        }

        // Restore the previous activity's state...
        boolean trackInfoRequested = false;
        // Restores the fields written by onSaveInstanceState. Each key here must match the key
        // used there.
        if (savedInstanceState != null)
        {
            // Restore activity state
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoRequested;
            // "LastBad7Html" pairs with the same key in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pendingItem means a track info fetch was running. It counts as a request so
            // the playlist load below ignores the saved playlist's age.
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
            {
                trackInfoRequested = true;
            }
            this.trackInfoTitle  = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum  = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear   = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY    = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title text is restored to the view at once, so the status survives rotation
            // before the service reconnects.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }
            // Records that the spinner should start once the refresh menu item exists.
            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // A sound-setting request that was waiting on a permission comes back, so
            // onActivityResult or onRequestPermissionsResult can finish it after recreation.
            this.pendingPermissionCode = savedInstanceState.getInt("PendingPermissionCode", -1);
            // The key "PendingRingtoneType" stores pendingTrackIndex and must match the key in
            // onSaveInstanceState.
            this.pendingTrackIndex = savedInstanceState.getInt("PendingRingtoneType", -1);
        }

        // Check whether the activity was started with an auto-play track
        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null)
        {
            // The AutoPlayTrack extra names a track to start; -1 means none. It is used when the
            // service connects or the playlist view refreshes.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on each create, so only an explicit later setting causes playTrack(0).
        this.startAtFirstTrack = false;
        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the playlist.
        if (!Audio469150_PlaylistManager.isLoading(this))
        {
            // Expandable playlists go through the manager and the JSON file. Others are built here
            // straight from resources.
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable)
            {
                // Shows the refresh action, because an expandable playlist can be rebuilt.
                this.refreshNeeded = true;

                // Load the playlist; while track info is shown or being fetched, ignore the
                // age of the saved playlist
                long maxAge = (!this.showingTrackInfo && !trackInfoRequested) ?
                    (24 * 3600 * 1000) :
                    (0);
                // The maxAge is 24 * 3600 * 1000 = 86,400,000 ms, or 24 hours; while track info is
                // shown or being fetched, 0 is passed.
                loadPlaylist(maxAge);
            }
            else
            {
                // Not expandable; just create the playlist here
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same playlist id as expandPlaylist and the asset-folder lookup in
                // onPrepareDialog.
                builder.playlistId = "Audio469150/playlist_0";
                // RESOURCES storage means the tracks come from the four resource arrays below and
                // not from a saved file.
                builder.storage = Playlist.PlaylistBuilder.Storage.RESOURCES;
                Resources resources = this.getResources();
                builder.setTracks(
                    resources.getStringArray(R.array.Audio469150_track_files),
                    resources.getStringArray(R.array.Audio469150_track_titles),
                    resources.getStringArray(R.array.Audio469150_track_descriptions),
                    resources.getStringArray(R.array.Audio469150_track_types));
                builder.mode = Playlist.PlaylistMode.AUTOMATIC;
                builder.shuffleMode = Audio469150.this.getShuffleMode();
                builder.repeatMode = Audio469150.this.getRepeatMode();
                builder.ownerClass = this.getClass().getName();
                // The playlist is ready at once, so the view can be filled now instead of waiting
                // for a broadcast.
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A load or expansion is in progress
            if (savedInstanceState == null)
            {
                // On a fresh start these flags are set here. After recreation they were already
                // restored from the bundle and are left as they are.
                this.playlistExpandable = Playlist.isExpandable(this);
                this.refreshNeeded = this.playlistExpandable;
            }

            // Only an expansion, not a plain load, shows the spinner.
            if (Audio469150_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing
        // plays.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad view is looked up by id, and the cast assumes it is a LinearLayout.
        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the current display rotation
        Display display = ((WindowManager)this.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Stored when the activity is created.
            this.displayRotation = display.getRotation();
        }

        // Apply theme colors to the UI, using the toolbar's theme
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id)
	{
		// Returning null for an unknown id is allowed and lets the superclass's result stand in
		// the default case.
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_FETCH_STREAM_INFO:
			{
                // An indeterminate spinner shown while onPrepareDialog's task fetches metadata.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Set up so that the user can cancel it...
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the dialog cancels the running task and clears
                            // pendingItem, so SampleInfoUpdate drops any late result.
                            if (trackInfoTaskRef != null)
                            {
                                // cancel(true) may interrupt the task's thread.
                                trackInfoTaskRef.cancel(true);
                                trackInfoTaskRef = null;
                                pendingItem = null;

                                // Close the dialog
                                removeDialog(DIALOG_FETCH_STREAM_INFO);
                            }
                        }
                    }
                );
				break;
			}
            case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                this.trackInfoView =
                    LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                // The dialog is built once per activity instance; onPrepareDialog refreshes its
                // contents before each showing.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        // Clearing showingTrackInfo on OK or cancel keeps a
                                        // recreated activity from showing the dialog again.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            }
            default:
            {
                // Any other dialog id is handled by the superclass.
                dialog = super.onCreateDialog(id);
                break;
            }
        }
			
		return dialog;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        // Inflates the full menu first, then removes what does not apply.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Shown as an action with a share icon when enabled; otherwise the item is removed.
        if (this.shareActionEnabled)
        {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null)
            {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. Its reference is kept for the
        // spinner methods and set to null when removed.
        if (this.refreshNeeded)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // An animation requested before the menu existed is started now that the item is
            // available.
            if (this.progressStartPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            this.refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }
        // The three-argument superclass overload receives the inflater and the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads ads into the same container as onCreate, after the delayed load.
        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // A running metadata task is cancelled so it does not call back into a destroyed activity.
        if (trackInfoTaskRef != null)
        {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        pendingItem = null;

        // Dropping the service reference makes later callbacks take their null branches.
        this.audioService = null;

        super.onDestroy();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		// runDefault decides whether the superclass also sees the item; handled items return true
		// instead.
		boolean runDefault = true;

        switch (item.getItemId())
		{
            // The shuffle items leave runDefault true, so the superclass also receives them after
            // the mode is set.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat changes need a playlist; without one the item is passed to the
                // superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    runDefault = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    runDefault = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    runDefault = false;
                }
                break;
            }
            case R.id.refresh:
            {
				// Save the current list position
                saveListPosition();

                // The list position is saved before expanding, so the scroll position can be
                // restored when the rebuilt list arrives.
                expandPlaylist();

                getEventName();

                getActivityTitleForAnalytics();

                runDefault = false;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Stop is sent only when the service is bound, but the item counts as handled
                    // either way.
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    this.startService(intent);
                }

                runDefault = false;
                break;
            }
            case R.id.share:
            {
                Intent shareIntent = null;

                // Generate a description of the current track if possible
                String text = "";
                // Prefers what the service is actually playing. The local playlist's current item
                // is described only when the service has no track.
                if (audioService != null && audioService.hasTrack())
                {
                    // The no-track placeholder is not shared as a title.
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                        !currentTitle.equals(this.getString(R.string.no_track)))
                    {
                        text = this.getString(R.string.listening_to, currentTitle);
                    }

                    // For an HTTP stream the URL is added after a space, or stands alone if there
                    // was no title text.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isHttpStream())
                    {
                        // Add the stream's URL to the description
                        String trackUrl = audioItem.uri;
                        if (text.length() > 0)
                        {
                            // Separate by a space
                            text += " ";
                        }
                        text += trackUrl;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    text = describeTrack(this.playlist.getCurrentItem());
                }

                // Falls back to the activity title when nothing could be described.
                String shareText = (text.length() == 0) ?
                    this.getString(
                        R.string.listening_to,
                        ActivityTitles.getTitle(this, activityIndex)) :
                    text;

                // Create an intent to share the description text
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                runDefault = false;
                break;
            }
            case R.id.goto_current_track:
            {
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
                runDefault = false;
                break;
            }
            default:
                break;
        }

        // Items handled here return true; everything else goes to the superclass.
        if (!runDefault)
        {
            return true;
        }
		else
		{
            return super.onOptionsItemSelected(item);
		}
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Fills the dialogs' contents each time they are shown, since onCreateDialog builds each
        // one only once.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Fills the track info dialog only when it should show and its view exists.
                if (this.showingTrackInfo && this.trackInfoView != null)
                {
                    // Title first
                    TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // An empty title shows track_has_no_title so the heading is never blank.
                        String title = this.trackInfoTitle;
                        if (title == null || title.length() == 0)
                        {
                            title = this.getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }

                    // Artist next
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, Shoutcast, description) has a heading, a
                    // divider line and a text view. All three are hidden when the field is null or
                    // empty and shown when it has text; each view is checked for null alone.
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() == 0)
                    {
                        // Hide the artist views
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        // Show and populate the artist views
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null)
                        {
                            artistView.setText(this.trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Album next
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() == 0)
                    {
                        // Hide the album views
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        // Show and populate the album views
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null)
                        {
                            albumView.setText(this.trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Year next
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() == 0)
                    {
                        // Hide the year views
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        // Show and populate the year views
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null)
                        {
                            yearView.setText(this.trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }

                    // ShoutCast next
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() == 0)
                    {
                        // Hide the shoutcast views
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        // Show and populate the shoutcast views
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(this.trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Description next
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() == 0)
                    {
                        // Hide the description views
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        // Show and populate the description views
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setText(this.trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Restore the scroll position
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            // The scroll position is restored in a posted runnable so it runs
                            // after the dialog has been laid out; scrolling earlier would be
                            // limited by a layout of zero height.
                            if (scrollView != null)
                            {
                                // trackInfoScrollY is read when the runnable runs, and
                                // onTrackInfoLoaded sets it to 0 for a new track.
                                scrollView.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    }
                }
                break;
            }
            case DIALOG_FETCH_STREAM_INFO:
            {
                // No pending track means nothing to fetch; the progress dialog is removed through
                // the handler, after this prepare callback returns.
                if (this.pendingItem != null)
                {
                    final AudioItem audioItem = this.pendingItem;
                    // Live streams get Shoutcast information. Other tracks get embedded metadata
                    // from an asset file or a stream.
                    if (audioItem.trackType.isLiveStream())
                    {
                        // Load shoutcast info
                        if (isNewHtml(audioItem.uri))
                        {
                            // The Shoutcast fetch is skipped when the stream's URI equals
                            // lastBadHtml; an empty result is then shown at once.
                            this.pendingItem = audioItem;
                            StreamInfoUpdate uiUpdate = new StreamInfoUpdate(this, audioItem);
                            ShoutcastFetchTask fetchTask =
                                    new ShoutcastFetchTask(uiUpdate);
                            trackInfoTaskRef = fetchTask;
                            fetchTask.execute(audioItem.uri);
                        }
                        else
                        {
                            // ShoutcastInfo.empty() makes onTrackInfoLoaded show only the item's
                            // own title and description.
                            onTrackInfoLoaded(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        // Load the track metadata
                        this.pendingItem = audioItem;
                        // SampleInfoUpdate drops results after pendingItem is cleared, so a
                        // cancelled fetch does not open the info dialog.
                        SampleInfoUpdate audioUiUpdate = new SampleInfoUpdate(this, audioItem);
                        // Asset tracks are read from the APK through a file descriptor; other
                        // tracks are read from their URI.
                        if (audioItem.isAsset())
                        {
                            // Get the metadata from the asset file
                            AssetMetadataTask metadataTask = new AssetMetadataTask(audioUiUpdate);
                            trackInfoTaskRef = metadataTask;

                            try
                            {
                                String trackUri = audioItem.uri;
                                // Asset tracks live under the playlist's folder. For example,
                                // folder "songs" and uri "a.mp3" open "songs/a.mp3". An empty or
                                // null folder uses the uri as is.
                                // The playlist may still be loading when a recreated activity
                                // restores this dialog, so the folder then comes from its id.
                                String folder = (this.playlist != null) ? this.playlist.folder
                                        : Playlist.folderOf("Audio469150/playlist_0");
                                if (folder != null && !("".equals(folder)))
                                {
                                    trackUri = folder + "/" + trackUri;
                                }
                                // openFd throws IOException for a missing path, for example a
                                // wrong folder, which is handled below.
                                metadataTask.execute(getAssets().openFd(trackUri));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                // After a failure the task reference and pending track are cleared
                                // and the progress dialog is removed through the handler.
                                trackInfoTaskRef = null;
                                this.pendingItem = null;

                                if (this.handler != null)
                                {
                                    this.handler.post(
                                        new Runnable()
                                        {
                                            public void run()
                                            {
                                                removeDialog(DIALOG_FETCH_STREAM_INFO);
                                            }
                                        }
                                    );
                                }
                            }
                        }
                        else
                        {
                            // Get the metadata from the stream
                            StreamMetadataTask streamMetadata = new StreamMetadataTask(audioUiUpdate);
                            // Stream metadata is fetched from the URI in the background;
                            // trackInfoTaskRef lets cancellation reach the task.
                            trackInfoTaskRef = streamMetadata;
                            streamMetadata.execute(audioItem.uri);
                        }
                    }
                }
                else
                {
                    if (this.handler != null)
                    {
                        this.handler.post(
                            new Runnable()
                            {
                                public void run()
                                {
                                    removeDialog(DIALOG_FETCH_STREAM_INFO);
                                }
                            }
                        );
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
        // Check the current repeat mode and shuffle mode
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        // Ticks the sub-menu entry matching the stored shuffle and repeat modes each time the menu
        // opens.
        if (shuffleMenuItem != null)
        {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = Audio469150.this.getShuffleMode();
                // SEQUENTIAL ticks "off"; any other shuffle mode ticks "on".
                MenuItem item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = Audio469150.this.getRepeatMode();
                // Starts from "off" so that OFF and any unknown mode both tick the off entry.
                int repeatModeCode = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatModeCode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeCode = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(repeatModeCode);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        // The superclass still gets to prepare its own items.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the permission codes from requestWriteAndSet, applied to
     * pendingTrackIndex. The pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults) 
	{
        // The request code is the permission code (1, 2 or 3) that requestWriteAndSet passed to
        // requestPermissions, and it picks the sound type. An empty result array means the request
        // was cancelled.
        switch (requestCode) 
		{
	        case 1:
	        {
       		   // If request is cancelled, the result arrays are empty.
       		   if (grantResults.length > 0
        	      && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			   {
                  // The sound is applied to the saved track position, because the callback carries
                  // no track.
                  setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
               }
                
               break;
            }
            
            case 2:
            {
               // If request is cancelled, the result arrays are empty.
               if (grantResults.length > 0
        	      && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			  {
                  setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
               }
               
               break;
            }
            
            case 3:
            {
               // If request is cancelled, the result arrays are empty.
               if (grantResults.length > 0
        	      && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			   {
                  setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
               }
               
               break;
            }
            
            default:
            {
                // Codes not used for sound requests go to the superclass; the pending values are
                // still cleared below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // reset the pending types
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
        return; 
	}

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Check whether we need to reload it
        if (this.playlistExpandable)
        {
            // Runs only for expandable playlists: ads are refreshed and the manager's saved status
            // decides what to reload.
            AdManager.refresh();

            // Reads the status the manager recorded last, for example from a save or expansion
            // finished while the activity was stopped.
            PlaylistStatus status =
                Audio469150_PlaylistManager.readStatus(this);
            // EXPANDED starts a new expansion; SAVED reloads the file with a 24-hour limit; any
            // other status does nothing.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Load the playlist
                long maxAge = 24 * 3600 * 1000;     // 24 hours
                // 24 * 3600 * 1000 = 86,400,000 ms, the same limit as in onCreate.
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set before the superclass runs; onPause clears it.
        this.retainingConfiguration = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
		// Saves what onCreate reads back. Every key here must match the one read there.
		super.onSaveInstanceState(outState);
		
		// pendingItem is saved only while a metadata fetch is running; its presence on restore
		// counts as a track info request.
		if (this.pendingItem != null)
		{
            // We're retrieving audio file metadata
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

        // The last bad Shoutcast URI is saved so a recreated activity does not try it again.
        outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is shown; otherwise
		// the last stored value is saved.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The field is updated too, so the restored dialog scrolls back to the same line.
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
		}
        // The track info texts are saved even when the dialog is closed, so a recreated dialog
        // shows the same text.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        // The title text is saved so onCreate can show it before the service reconnects.
        outState.putString("StatusText", this.statusText);
        outState.putInt("PendingPermissionCode", this.pendingPermissionCode);
        // "PendingRingtoneType" holds pendingTrackIndex and must match the key read in onCreate.
        outState.putInt("PendingRingtoneType", this.pendingTrackIndex);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Reads the player type from PodcastPreferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service if necessary
        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding is set before bindService so a second onStart, or playTrack, does not
            // bind again while the first bind is still connecting.
            serviceBinding = true;
            // The bind intent carries the START action and player type 0, with BIND_AUTO_CREATE so
            // the service is created if needed.
            Intent intent = new Intent("com.music.sharrymannsongs.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.music.sharrymannsongs.extra.PLAYER_TYPE", 0);
            // The answer comes in audioConnection.onServiceConnected, which sets audioService and
            // serviceBound.
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the audio cache service if necessary
        if (!cacheServiceBound)
        {
            // The cache service is bound with a plain class intent; cacheConnection sets
            // cacheServiceBound when it connects.
            this.bindService(new Intent(this, AudioCacheService.class),
                             this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive AudioService broadcast intents
        if (audioReceiver == null)
        {
            // Each receiver is created and registered only when its field is null. onStop
            // unregisters and clears each one, so repeated onStart calls never register twice.
            IntentFilter intentFilter = new IntentFilter(
                    "com.music.sharrymannsongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.music.sharrymannsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.music.sharrymannsongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.music.sharrymannsongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.music.sharrymannsongs.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to the filter, so a broadcast must carry a category the
            // filter accepts to match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
            {
                // Registered with LocalBroadcastManager, so only broadcasts sent through the same
                // app-local manager arrive.
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        // Register to receive AudioCacheService broadcast intents
        if (cacheReceiver == null)
        {
            IntentFilter cacheIntentFilter = new IntentFilter(
                "com.music.sharrymannsongs.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.music.sharrymannsongs.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.music.sharrymannsongs.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Covers status changes, deletions and cache loads; each leads to a full list rebind.
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(this.cacheReceiver, cacheIntentFilter);
        }

        // Register to receive SetRingtoneService broadcast intents
        if (ringtoneReceiver == null)
        {
            // Ringtone results are received but ignored by SetRingtoneReceiver.
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                "com.music.sharrymannsongs.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.music.sharrymannsongs.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        // Register to receive PlaylistManager broadcast intents
        if (playlistReceiver == null)
        {
            // The five actions match the branches in PlaylistManagerReceiver.onReceive.
            IntentFilter playlistIntentFilter = new IntentFilter(
                "com.music.sharrymannsongs.Audio469150.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction(
                "com.music.sharrymannsongs.Audio469150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction(
                "com.music.sharrymannsongs.Audio469150.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction(
                "com.music.sharrymannsongs.Audio469150.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction(
                "com.music.sharrymannsongs.Audio469150.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // After registration, a load or expansion that finishes while the activity is started
            // delivers its playlist here.
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(this.playlistReceiver, playlistIntentFilter);
            }
        }

        // Update the playback controls with the audio service's state
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        // Undoes onStart. Services are unbound and receivers unregistered, so service broadcasts
        // are not seen until the next onStart.
        super.onStop();

        // Save the playlist, unless it is being saved right now
        if (playlistExpandable && !Audio469150_PlaylistManager.isSaving(this))
        {
            // Skipped while the manager is already saving, so two saves of the same file are not
            // queued.
            savePlaylist();
        }

        // Cancels any running cache pass; it ends before its next track and onPostExecute skips
        // the UI.
        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinds when the bind is still in progress too, because bindService was already called
        // and the connection must be released.
        if (serviceBound || serviceBinding)
        {
            this.unbindService(this.audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The cache connection is released only when it actually connected.
        if (cacheServiceBound)
        {
            this.unbindService(this.cacheConnection);
            cacheServiceBound = false;
        }

        // Each receiver is unregistered and nulled so onStart registers a fresh one.
        if (audioReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (cacheReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            cacheReceiver = null;
        }
        if (playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            playlistReceiver = null;
        }

        // Cached view references are dropped; setTrackTitle and updatePlaybackUi look them up
        // again by id.
        this.trackTitleView = null;
        this.seekBar = null;

        // Stop the refresh animation
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor,
                                        final int accentColor)
    {
        // -1 means no toolbar color was found, so the controls' background is left unchanged.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            // Looks up the controls container by the stub's id; if no view has that id, only the
            // theme colors are applied.
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        // Apply colors to UI
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Do nothing...
        return;
    }

    @Override
    protected void setContentView()
    {
        // Sets the layout that onCreate's view lookups depend on.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The analytics title is the activity's title resource.
        return getString(R.string.Audio469150_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The same class-name array that onCreate uses to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared static helper with the "material" argument.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onTrackClicked(final int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }

        // Selects and plays the tapped track through the bound service; if the service is unbound,
        // playTrack only moves the selection.
        playTrack(position);

		getEventName();

        getActivityTitleForAnalytics();
	}
	
	/**
	 * Group ids must match those handled in onContextItemSelected. Menu.FIRST + 5 is group 6,
	 * track info, and Menu.FIRST to Menu.FIRST + 3 are groups 1 to 4. Groups 11 to 19 are added
	 * only where their handler acts on the track: download (and play) for a cacheable track that
	 * is not cached, cancel while queued or downloading, delete once cached, play, and pause,
	 * stop and rewind for the current track of the playing playlist. The item id carries the
	 * track position.
	 */
	@Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        // No menu items are added without a playlist or for a position outside it.
        if (this.playlist != null)
        {
            if (this.playlist.isValidIndex(position))
            {
                // Get the selected AudioItem
                AudioItem audioItem = this.playlist.getItem(position);

                // All items use order 0.
                int order = 0;

                // Add the base menu
                if (audioItem != null)
                {
                    // The track title heads the menu; a null item falls back to a generic header
                    // and gets only the sound and share items.
                    contextMenu.setHeaderTitle(audioItem.title);

                    // Group Menu.FIRST + 5 is 6, the track info group in onContextItemSelected;
                    // the position becomes the item id.
                    contextMenu.add(
                        Menu.FIRST + 5,
                        position,
                        order,
                        R.string.audio_context_menu_track_info);
                }
                else
                {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Add the ringtone options, if enabled
                if (this.ringtoneMenuEnabled && hasTelephony())
                {
                    // The ringtone item also needs telephony, so phones without a radio do not
                    // show it. Notification and alarm sounds need only their flags.
                    contextMenu.add(
                            Menu.FIRST,
                            position,
                            order,
                            R.string.audio_context_menu_ringtone);
                }
                if (this.notificationMenuEnabled)
                {
                    contextMenu.add(
                            Menu.FIRST + 1,
                            position,
                            order,
                            R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmMenuEnabled)
                {
                    contextMenu.add(
                            Menu.FIRST + 2,
                            position,
                            order,
                            R.string.audio_context_menu_alarm_sound);
                }

                // Add the sharing options, if enabled
                if (this.shareMenuEnabled)
                {
                    contextMenu.add(
                            Menu.FIRST + 3,
                            position,
                            order,
                          	R.string.audio_context_menu_share);
                }

                if (audioItem != null)
                {
                    // Playback and cache items depend on the track's state and are added only for
                    // a real item.
                    addPlaybackAndCacheItems(contextMenu, position, audioItem);
                }
            }
		}
	}

    /**
     * Adds the playback items (groups 14 to 18) and the cache items (groups 11, 12, 13 and 19) that
     * onContextItemSelected would act on for this track.
     */
    private void addPlaybackAndCacheItems(ContextMenu contextMenu, int position, AudioItem audioItem)
    {
        // A track counts as current only when this playlist is in the service, the row is its
        // current index, and the service is not idle.
        boolean isCurrent = isPlayingPlaylist() && this.playlist.isCurrentIndex(position) &&
                            !audioService.isIdle();
        // A track that is not current offers only Play (group 14).
        if (!isCurrent)
        {
            contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        else
        {
            // For the current track, paused offers Play (group 15) and playing offers Pause (group
            // 16); Stop and Rewind are added in both cases.
            if (audioService.isPaused())
            {
                contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
            }
            else
            {
                contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }

        // Without a bound cache service a placeholder record stands in, so only the item's own
        // cacheability decides the download options.
        CacheItem cacheItem = (audioCacheService != null) ?
            audioCacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
        // Cached offers Delete; queued or downloading offers Cancel; otherwise a cacheable,
        // non-live track offers both download items. The three choices exclude each other.
        if (cacheItem.isCached)
        {
            contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
        else if (cacheItem.state == CacheItem.CacheState.QUEUED ||
                 cacheItem.state == CacheItem.CacheState.DOWNLOADING)
        {
            contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        else if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
        {
            contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
        }
    }

    private void playTrack(final int trackIndex)
    {
        // The selection is moved first, so the row is highlighted even when the service is not
        // bound.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // The track is looked up through the adapter. If the adapter is missing or has no item at
        // this position, the method returns before contacting the service.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem track = (adapter != null) ?
                (AudioItem)adapter.getItem(trackIndex) :
                null;
        if (track == null)
        {
            return;
        }

        if (audioService != null)
        {
            // The service gets this playlist and a cleared retry count before play starts, so it
            // plays the right list.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setStartAtFirstTrack(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            // The play intent names only the track index; the service plays it from the playlist
            // set just above.
            intent.putExtra("com.music.sharrymannsongs.extra.TRACK_INDEX", trackIndex);

            this.startService(intent);
            // The title view is dropped so the next setTrackTitle looks it up again.
            this.trackTitleView = null;

            // If the connection has not completed, the same play intent is used to bind, and
            // serviceBinding is set so onStart does not bind again. Otherwise the UI is refreshed
            // at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                this.bindService(
                        intent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private void loadPlaylist(final long loadInterval)
    {
        // A LOAD request to the manager; the result arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(
            "com.music.sharrymannsongs.Audio469150.PlaylistManager.action.LOAD",
            null,
            this,
            Audio469150_PlaylistManager.class);

        // Set up the PlaylistManager parameters
        intent.putExtra(
            "com.music.sharrymannsongs.PlaylistManager.extra.FILENAME",
            "Audio469150_playlist.json");
        // Passes the maximum age in milliseconds; onCreate and onRestart pass 24 hours, and
        // onCreate passes 0 while track info is involved.
        intent.putExtra(
            "com.music.sharrymannsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
            loadInterval);

        this.startService(intent);
    }

    /**
     * Callback for Shoutcast fetches. It always forwards to onTrackInfoLoaded, with no check on
     * pendingItem.
     */
    final class StreamInfoUpdate implements AudioMetadataTask.StreamInfoUpdateCallbackInterface {
        Audio469150 activity;
        AudioItem track;

        StreamInfoUpdate(final Audio469150 outer,
                         final AudioItem audioItem)
        {
            this.activity = outer;
            this.track = audioItem;
        }

        /**
         * onTrackInfoLoaded does its UI work through the handler, so this callback needs no thread
         * of its own.
         */
        public void updateUi(final ShoutcastInfo info)
        {
            // Update the Track Info UI
            this.activity.onTrackInfoLoaded(this.track, info);
        }
    }

    /**
     * Callback for asset and stream metadata. A result is used only while pendingItem is still
     * set, so results after cancelling the progress dialog are dropped.
     */
    final class SampleInfoUpdate implements AudioMetadataTask.StreamInfoUpdateCallbackInterface {
        Audio469150 activity;
        AudioItem track;

        SampleInfoUpdate(final Audio469150 outer,
                         final AudioItem audioItem)
        {
            this.activity = outer;
            this.track = audioItem;
        }

        public void updateUi(final ShoutcastInfo info)
        {
            // Clears the task and pending track before showing, so a second result for the same
            // fetch is dropped.
            if (this.activity.pendingItem != null)
            {
                this.activity.trackInfoTaskRef = null;
                this.activity.pendingItem = null;
                AudioItem audioItem = this.track;
                if (audioItem != null)
                {
                    this.activity.onTrackInfoLoaded(audioItem, info);
                }
            }
        }
    }

    /**
     * False for a null URI or for the URI stored as lastBadHtml, so that stream's Shoutcast fetch
     * is skipped.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state, then posts the dialog work to the handler, which was created on the
     * activity's thread when the activity was constructed.
     */
    private void onTrackInfoLoaded(final AudioItem audioItem, final ShoutcastInfo trackInfo)
    {
        // Clearing these first makes later results for the same fetch stop at SampleInfoUpdate's
        // check.
        trackInfoTaskRef = null;
        Audio469150.this.pendingItem = null;

        // Update the Track Info UI if possible
        if (handler != null)
        {
            handler.post(
                    new Runnable()
                    {
                        public void run()
                        {
                            // The progress dialog is removed before the info dialog is shown, so
                            // the two never overlap.
                            removeDialog(DIALOG_FETCH_STREAM_INFO);

                            // Construct the Shoutcast info string if possible
                            String shoutcastInfoString = "";
                            // ShoutcastInfo.empty() is compared by reference and means there is no
                            // stream information to show.
                            if (trackInfo != null && trackInfo != ShoutcastInfo.empty())
                            {
                                // The platform line separator splits the lines of the title and of
                                // the Shoutcast block.
                                String eol = System.getProperty("line.separator");

                                // Update the track info title with the Shoutcast title metadata
                                String newTitle = "";
                                // With a stream title, the heading becomes the item title, a blank
                                // line, then the stream title; for example "Radio" and "Song" give
                                // "Radio", "", "Song".
                                if (trackInfo.getTitle().length() > 0)
                                {
                                    newTitle = audioItem.title + eol + eol + trackInfo.getTitle();
                                }
                                else
                                {
                                    newTitle = audioItem.title;
                                }
                                // The stored title is what onPrepareDialog shows and
                                // onSaveInstanceState saves.
                                trackInfoTitle = newTitle;

                                // Construct the Shoutcast info metadata
                                shoutcastInfoString =
                                        getString(trackInfo.status != 0 ?
                                                        R.string.metadata_status_online :
                                                        R.string.metadata_status_offline) +
                                                eol +
                                                Audio469150.this
                                                        .getString(
                                                                R.string.metadata_current_listeners,
                                                                trackInfo.currentListeners,
                                                                trackInfo.uniqueListeners) +
                                                eol +
                                                Audio469150.this
                                                        .getString(
                                                                R.string.metadata_peak_listeners,
                                                                trackInfo.peakListeners) +
                                                eol +
                                                Audio469150.this
                                                        .getString(
                                                                R.string.metadata_max_listeners,
                                                                trackInfo.maxListeners) +
                                                eol +
                                                Audio469150.this
                                                        .getString(
                                                                R.string.metadata_bitrate,
                                                                trackInfo.bitrate);
                            }
                            else
                            {
                                // Without Shoutcast data the item's own title is used and the
                                // Shoutcast section stays empty.
                                trackInfoTitle = audioItem.title;
                            }
                            // Artist, album and year are always cleared on this path, so their
                            // sections are hidden; only title, Shoutcast data and description can
                            // show.
                            trackInfoShoutcast = shoutcastInfoString;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = audioItem.description;

                            // Scroll the dialog to the top
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // showingTrackInfo is set before showDialog, because onPrepareDialog
                            // fills the dialog only when the flag is true.
                            showDialog(DIALOG_TRACK_INFO);

                            isNewHtml(audioItem.uri);
                        }
                    }
            );
        }
    }

    /**
     * Places this.playlist in the manager's static holder and then asks the manager to write it to
     * the JSON file; PLAYLIST_SAVED needs no handling.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.music.sharrymannsongs.Audio469150.PlaylistManager.action.SAVE",
            null,
            this,
            Audio469150_PlaylistManager.class);

        // Set up the PlaylistManager parameters
        intent.putExtra(
            "com.music.sharrymannsongs.PlaylistManager.extra.FILENAME",
            "Audio469150_playlist.json");

        // Store the Playlist object in the PlaylistManager
        Audio469150_PlaylistManager.setCurrentPlaylist(this.playlist);

        // The manager reads the holder when it handles SAVE, so the holder must be set before this
        // start request.
        this.startService(intent);
    }

    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper is shared by every instance.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * Used for every receiver registration and unregistration; set in onCreate before onStart
     * runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by audioConnection and cleared in onDestroy; almost every playback path checks it for
     * null first.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. While null, cache actions fall back to sending intents to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Replaced by the playlist broadcasts and, when equivalent, by the service's own instance in
     * audioConnection.
     */
    private Playlist playlist;
    /**
     * Holds only the most recent pass; onStop cancels it.
     */
    private CacheRefreshTask cacheTask;
    private CacheObserver cacheObserver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set in onCreate and read from receivers without null checks.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True while the spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it then.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be shown; it also makes onCreate ignore the
     * saved playlist's age.
     */
    boolean showingTrackInfo;
    /**
     * Saved in the bundle; onRestart and onStop use it to decide whether to reload or save through
     * the manager.
     */
    private boolean playlistExpandable;
    /**
     * Mirrors the title text so receivers can compare against the no-track placeholder, and so it
     * survives recreation.
     */
    private String statusText;

    // Connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() 
	{
        // The cache service is made to use the shared file audio_cache.dat, the old per-activity
        // cache file is merged into it, then a cache pass starts.
        public void onServiceConnected(ComponentName className, IBinder service) 
		{
            // The binder holds a reference to the service, which is read here.
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            // Marked bound before the cache switching below, so onStop unbinds even if that code
            // throws.
            cacheServiceBound = true;

            // Make sure the cache service uses the shared cache file
            AudioCacheService cacheService = audioCacheService;
            // The name of the shared cache file used by this activity.
            String cacheFileName = "audio_cache.dat";
            if (cacheFileName.length() > 0)
            {
                // With a loaded cache map but another file open, the open file is saved and
                // deleted before switching; with no file open, the service switches with the
                // second argument true. With no map yet, it switches with false.
                if (cacheService.cacheMap != null)
                {
                    if (!cacheFileName.equals(cacheService.currentName))
                    {
                        if (cacheService.currentName == null || cacheService.currentName.length() <= 0)
                        {
                            cacheService.switchCache(cacheFileName, true);
                        }
                        else
                        {
                            // Save the open cache, then switch to the shared cache file
                            cacheService.requestSave(cacheService.currentName);
                            // The previously open cache is saved and then deleted before
                            // switching, so only the shared file stays in use.
                            cacheService.deleteCache(cacheService.currentName);
                            cacheService.switchCache(cacheFileName, false);
                        }
                    }
                }
                else
                {
                    // With no map loaded yet, the service opens the shared file directly.
                    cacheService.switchCache(cacheFileName, false);
                }
            }

            // Merge the cache file of this activity into the shared cache and delete it
            AudioCacheService mergeService = audioCacheService;
            // A per-activity cache file from before is merged into the shared one and deleted, but
            // only if it exists and is not the file already open.
            String activityCacheFileName = "Audio469150_cache.dat";
            if (activityCacheFileName.length() > 0 &&
                !AudioCacheService.isNotFound(mergeService, activityCacheFileName) &&
                !activityCacheFileName.equals(mergeService.currentName))
            {
                // AudioCacheLoader is started through the cache service's context with the file
                // name and the merge-and-delete flag.
                Intent intent = new Intent(
                        mergeService, AudioCacheLoader.class);
                intent.putExtra("com.music.sharrymannsongs.extra.FILENAME", activityCacheFileName);
                intent.putExtra("com.music.sharrymannsongs.extra.MERGE_AND_DELETE", true);
                mergeService.startService(intent);
            }

            // Bring the tracks' cache records in line with the files on disk
            startCacheRefresh();
        } 

        // Android calls this only when the service's process ends unexpectedly, not after
        // unbindService, so onStop clears the flag itself.
        public void onServiceDisconnected(ComponentName className) 
		{
            // Reset the local boolean so we know to call bindService next time
            cacheServiceBound = false;
			// Also drops the cache observer reference.
			cacheObserver = null;
        }
    };

    // Connection to the audio service
    final private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Once bound: refresh the controls, start blinking if paused, settle which playlist
        // instance is used, then start any auto-play track.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService =
                    (AudioService) ((ServiceBinder)service).serviceRef.get();

            // serviceBound is set but serviceBinding is not cleared; onStop clears both.
            serviceBound = true;

            // The UI now shows the service's state, because audioService is set.
            updatePlaybackUi();

            // Blink the current time while playback is paused
            if (audioService != null &&
                isPlayingPlaylist() &&
                audioService.getState() ==
                    AudioService.PlaybackState.Paused)
            {
                startTitleBlink();
            }

            // Check the playlist in the service
            if (playlist != null && audioService != null)
            {
                // A service with no playlist, or an empty one, takes ours. A service with an
                // equivalent playlist gives us its instance, so later changes affect one shared
                // object. A service with some other playlist is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null ||
                    servicePlaylist.size() == 0)
                {
                    // The service's playlist is empty, so give it our playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setStartAtFirstTrack(false);
                }
                else if (playlist.isSame(servicePlaylist))
                {
                    // Replace our playlist reference with the one from the service
                    playlist = servicePlaylist;

                    // After adopting the service's instance, its retry count and start-at-first
                    // flag are reset as in the other branch.
                    audioService.retryCount = 0;
                    audioService.setStartAtFirstTrack(false);

                    // Make sure the adapter is up-to-date
                    PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        // The adapter must show the same object now held in the playlist field, or
                        // rows would read a stale copy.
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A requested auto-play track takes priority over starting at track 0, and both
                // flags are cleared so neither runs again on a later connection.
                if (autoPlayTrack >= 0)
                {
                    // Play the track
                    playTrack(autoPlayTrack);
                    // Cleared after use, so the track plays once per request.
                    autoPlayTrack = -1;
                    startAtFirstTrack = false;
                }
                else if (startAtFirstTrack)
                {
                    playTrack(0);
                    startAtFirstTrack = false;
                }
            }

            updateModeIndicators();
        }

        // Only the bound flag is reset; audioService keeps its last value until the next
        // connection or onDestroy.
        public void onServiceDisconnected(ComponentName className)
        {
            // Reset the local boolean so we know to call bindService next time
            serviceBound = false;
        }
    };

    /**
     * Looked up lazily by setCurrentTimeText; the blinker and stopTitleBlink do nothing while it
     * is null.
     */
    private TextView currentTimeView;
    /**
     * Refreshes the seek bar and current time, then posts itself again after 1000 ms only while
     * the service is playing, so the chain ends by itself when playback stops.
     */
    final private Runnable progressUpdater =
        new Runnable()
        {
            public void run()
            {
                // Update the seek bar to the current position
                if (audioService != null && seekBar != null)
                {
                    // -1 means the position is unknown; the label then shows "0:00".
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        // Position is unknown
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    // Posted on the seek bar, so the posted callback runs on the UI thread.
                    if (audioService.isPlaying())
                    {
                        // Update the seek bar again in a second
                        seekBar.postDelayed(Audio469150.this.progressUpdater, 1000);
                    }
                }
            }
        };

    /**
     * Each receiver field is null while unregistered; onStart and onStop use this to avoid double
     * registration.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;

    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
     * on them.
     */
    private static final int DIALOG_TRACK_INFO                 = 2;
    private static final int DIALOG_FETCH_STREAM_INFO          = 3;

    /**
     * Request code for the write-settings screen. It differs from the permission request codes 1
     * to 3 so the two result callbacks do not mix them up.
     */
    private static final int RC_ACTION_MANAGE_WRITE_SETTINGS = 50;

    /**
     * -1 until onCreate finds this class in activity_000_classes.
     */
    int activityIndex = -1;
    /**
     * 1, 2 or 3 for ringtone, notification or alarm while a request waits on permission; -1 when
     * none is pending.
     */
    private int pendingPermissionCode = -1;
    /**
     * The track to apply once permission is granted. -1 means none is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Inflated in onCreateDialog; null until the track info dialog is first created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, restored after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. Non-null means a fetch is running, and
     * SampleInfoUpdate checks it before showing a result.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    AudioMetadataTask trackInfoTaskRef;
    /**
     * Compared by isNewHtml to skip a stream's Shoutcast fetch. Declared volatile so a write from
     * any thread is seen by the next read.
     */
    volatile String lastBadHtml;

    /**
     * Starting value until applyThemeColors runs in onCreate.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Set true in cacheConnection and false in onStop or on disconnect.
     */
    private boolean cacheServiceBound = false;
    /**
     * True after onServiceConnected; serviceBinding covers the time between bindService and that
     * callback.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which context menu items are added and whether their handlers act.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Decides whether the share item becomes a toolbar action or is removed.
     */
    private boolean shareActionEnabled = true;

    /**
     * The blinker's toggle state for the current-time view.
     */
    private boolean titleVisible = false;
    /**
     * Each tick shows or hides the current-time view and flips titleVisible; startTitleBlink and
     * stopTitleBlink drive it.
     */
    final private TitleBlinker titleBlinker =
            new TitleBlinker(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Ticks do nothing until the current-time view has been looked up.
                            if (currentTimeView != null)
                            {
                                currentTimeView.setVisibility(
                                        titleVisible ? View.VISIBLE : View.INVISIBLE);
                                titleVisible = !titleVisible;
                            }
                        }
                    }
            );

    /**
     * Created with the activity on its thread; dialog changes from background callbacks are posted
     * through it.
     */
    final private Handler handler = new Handler();

    // Holds the display rotation when the activity was created
    private int displayRotation = -1;

    // =============================================================================================

    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Looked up again by updatePlaybackUi on each call and cleared in onStop.
     */
    private SeekBar seekBar;
    /**
     * Cached by setTrackTitle, and cleared by playTrack and onStop so it is looked up again.
     */
    private TextView trackTitleView;
    private TextView totalTimeView;

    // Index of the track to play once the audio service is bound, or -1
    private int autoPlayTrack = -1;

    /**
     * -1 derives the primary color from the toolbar theme attribute; any other value is used as
     * is. The secondary color is then taken from the theme with the primary as input, or equals
     * the primary if there is no theme. Primary tints the transport buttons and the texts;
     * secondary tints the mode indicators.
     */
    private void applyThemeColors(final int primaryDarkColor)
    {
        // Set the primary color
        if (primaryDarkColor == -1)
        {
            // Use the toolbar theme's color as our primary color
            int toolbarThemeId = ThemeUtils.
                    resolveResourceId(
                            this,
                            R.attr.toolbar_theme);
            // If the theme attribute cannot be resolved, the primary color keeps its previous
            // value.
            if (toolbarThemeId != 0)
            {
                this.primaryColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.wrapTheme(this, toolbarThemeId));
            }
        }
        else
        {
            // A color from the toolbar swatch replaces the theme color.
            this.primaryColor = primaryDarkColor;
        }

        // Set the secondary color
        this.secondaryColor = primaryColor;
        // Resolved again here, because the -1 branch above does not share its result.
        int toolbarThemeId = ThemeUtils.resolveResourceId(
                this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            this.secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.wrapTheme(this, toolbarThemeId), this.primaryColor);
        }

        // Apply the colors
        ImageView img = (ImageView)findViewById(R.id.play);
        // Each view is tinted only if present, so layouts without some controls still work.
        if (img != null)
        {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.pause);
        if (img != null)
        {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView  != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        img = (ImageView)findViewById(R.id.prev);
        if (img != null)
        {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.next);
        if (img != null)
        {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators start in the secondary color; updateShuffleIndicator and
        // updateRepeatIndicator switch to the primary color when a mode is on.
        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null)
        {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null)
        {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Brings the tracks' cache records in line with the files on disk. The pass does nothing
     * until both the playlist and the cache service are there, so each of them starts it.
     */
    private void startCacheRefresh()
    {
        // Each call starts a new task, and cacheTask keeps only the latest, which onStop cancels.
        cacheTask = new CacheRefreshTask();
        // The task reads the activity through this field, so it is set before execute().
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private void refreshPlaylistView()
    {
        // Does nothing before the RecyclerView exists.
        if (recyclerView != null)
        {
            // Attach the playlist to the adapter, creating the adapter if needed
            if (recyclerView.getAdapter() == null)
            {
                // The adapter is created once, with this activity as its click and menu listener;
                // later calls only swap the playlist.
                recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    this.playlist));
            }
            else
            {
                // Swapping the playlist on the existing adapter keeps its scroll state.
                PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls back to the position saved by saveListPosition.
            restoreListPosition();

            // Play the requested track if the service is idle or paused on another playlist
            if (playlist != null &&
                audioService != null)
            {
                // A requested track plays only when the service is idle, or paused on another
                // playlist, so it does not interrupt active playback. Both flags are cleared
                // either way so the request is not retried.
                if (autoPlayTrack >= 0)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playlistsAreSame = playlist.isSame(servicePlaylist);
                    if (audioService.isIdle() ||
                        (audioService.isPaused() &&
                         !playlistsAreSame))
                    {
                        playTrack(autoPlayTrack);
                    }

                    // Reset the auto-play flag
                    autoPlayTrack = -1;
                    // Cleared so a later refresh does not start track 0 again.
                    startAtFirstTrack = false;
                }
                else if (startAtFirstTrack)
                {
                    // The same rule applies to starting at track 0.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playlistsAreSame = playlist.isSame(servicePlaylist);
                    if (audioService.isIdle() ||
                        (audioService.isPaused() &&
                         !playlistsAreSame))
                    {
                        playTrack(0);
                    }

                    // Reset the auto-play flag
                    startAtFirstTrack = false;
                }
            }
        }
    }

    /**
     * Reads the activity-private preferences file used by saveListPosition; 0 when nothing was
     * saved.
     */
    private void restoreListPosition()
    {
        // Restore the previous list position from the SharedPreferences object
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // The key "listIndex" is shared with saveListPosition.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row plus the playlist's playback state and current index,
     * using commit so the write finishes before returning.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION (-1) is returned when no row is fully visible, for example during
            // layout; it is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    // Save the player state and the current track
                    if (this.playlist != null)
                    {
                        // The playback state is stored by enum name, so its constants must not be
                        // renamed.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stores the pending request, then makes sure WRITE_EXTERNAL_STORAGE is held before setting
     * the sound. permissionCode 1, 2 or 3 selects ringtone, notification or alarm.
     */
    private void requestWriteAndSet(final int permissionCode,
                                    final int trackIndex)
    {
        // Stored first so the permission callbacks and onActivityResult can find the request after
        // the user answers.
        this.pendingPermissionCode = permissionCode;
        this.pendingTrackIndex = trackIndex;

        // WRITE_EXTERNAL_STORAGE is a runtime permission; without it, the user is asked before any
        // sound is set.
        if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // If Android recommends an explanation, a choice dialog comes first and OK sends
                // the request with pendingPermissionCode as the request code; otherwise the
                // request is sent at once with permissionCode. Either way
                // onRequestPermissionsResult maps the code back to the sound type.
                showChoiceDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // The same listener serves both buttons; which tells OK from
                                // Cancel.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // YES; acquire the requested permission
                                        ActivityCompat.requestPermissions(
                                                Audio469150.this,
                                                new String[]{
                                                        Manifest.permission.
                                                                WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    }
                                    default:
                                    {
                                        // NO; clear the requested action type
                                        pendingPermissionCode = -1;
                                        // Declining clears both values, so no later result applies
                                        // a sound.
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                // NO; do not acquire the requested permission
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        }
        else
        {
            // Execute the specified action
            switch (permissionCode)
            {
                // With permission already held, the sound is set at once: 1 ringtone, 2
                // notification, 3 alarm; other codes do nothing.
                case 1:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear the requested action type since it has been executed
            this.pendingPermissionCode = -1;
            // Cleared after running, so onActivityResult cannot repeat the request.
            this.pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsAndSet(final int permissionCode,
                                            final int trackIndex)
    {
        // Stored because onActivityResult continues the request after the settings screen.
        this.pendingPermissionCode = permissionCode;
        this.pendingTrackIndex = trackIndex;

        // Explains the need for WRITE_SETTINGS, then opens the system screen where the user can
        // allow it for this app.
        showChoiceDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // YES; let the user grant the WRITE_SETTINGS permission
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this app's package so the settings
                                // screen opens for it.
                                intent.setData(Uri.parse("package:com.music.sharrymannsongs"));
                                // The result arrives in onActivityResult with code 50.
                                Audio469150.this.startActivityForResult(
                                        intent, RC_ACTION_MANAGE_WRITE_SETTINGS);
                                break;
                            }
                            default:
                            {
                                // NO; clear the requested action type
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // NO; do not acquire the requested permission
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener)
    {
        // Builds and shows the dialog at once; OK and Cancel share one listener and are told apart
        // by the button constant.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setCurrentTimeText(String text)
    {
        // The view is looked up once and cached; a missing view makes the call do nothing.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String displayMessage)
    {
        // Update the AudioService instance and local copy of playlist with the new repeat mode
        if (audioService != null)
        {
            // The mode is applied to the service, the local playlist, the indicator and
            // preferences, so both playlists and the next start agree.
            audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null)
        {
            // Changes the field on the local playlist object.
            this.playlist.repeatMode = repeatMode;
        }

        // Redraws the indicator from the new mode, not from storage.
        updateRepeatIndicator(repeatMode);

        // Save the new repeat mode in preferences so that we can restore it after the activity
        // restarts
        SharedPreferences prefs = this.getPrefs();
        // Stored under "REPEAT_MODE", which loadSavedRepeatMode reads.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast; indicator taps pass a message.
        if (displayMessage != null && displayMessage.length() > 0)
        {
            showToast(displayMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String displayMessage)
    {
        // Update the local copy of playlist with the new shuffle mode
        if (this.playlist != null)
        {
            // Turning shuffle on builds a new order for the local playlist; turning it off only
            // changes the mode.
            this.playlist.shuffleMode = shuffleMode;

            // If switching into shuffle mode, generate the shuffle order
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // shuffle() builds the order that the service playlist may copy below.
                this.playlist.shuffle();
            }
        }
        // The service may hold another list or none; either way it gets the same mode.
        Playlist servicePlaylist =
            (audioService != null) ? audioService.getPlaylist() : null;
        // A service playlist that is a different object from the local one gets its mode set here
        // too.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // If switching into shuffle mode...
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Copy the local shuffle order when the track counts match
                boolean copiedShuffleOrder = false;
                // The local order is copied when the service playlist is empty or its track count
                // matches; for example 10 and 10 copy, while 10 against 12 makes the service
                // shuffle its own order.
                if (this.playlist != null &&
                    this.playlist.shuffleOrder != null)
                {
                    // The size check keeps an order built for one list from being used on a list
                    // of another length.
                    if (servicePlaylist.tracks == null ||
                        servicePlaylist.tracks.size() == 0 ||
                        this.playlist.shuffleOrder.size() ==
                            servicePlaylist.tracks.size())
                    {
                        // A new ArrayList is used, so later changes to one order do not change the
                        // other.
                        servicePlaylist.shuffleOrder =
                            new ArrayList<>(this.playlist.shuffleOrder);
                        copiedShuffleOrder = true;
                    }
                }

                // If we didn't end up copying the shuffle order, generate a new one
                if (!copiedShuffleOrder)
                {
                    // Gives the service playlist its own order when copying was not possible.
                    servicePlaylist.shuffle();
                }
            }
        }

        // Redraws the indicator from the new mode.
        updateShuffleIndicator(shuffleMode);

        // Save the new shuffle mode in preferences so that we can restore it after the activity
        // restarts
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE",
                                 shuffleMode.name());
                editor.commit();
            }
        }

        if (displayMessage != null && displayMessage.length() > 0)
        {
            showToast(displayMessage);
        }
    }

    private void setSystemSound(int audioIndex, int ringtoneType)
    {
        // Sounds can only be set while external storage is mounted
        if (!isExternalStorageMounted())
        {
            // No writable external storage means no sound is set; the toast names the requested
            // sound type.
            String ringtoneName = getSoundTypeName(ringtoneType);
            String message =
                this.getString(
                    R.string.unable_to_set_no_external_storage,
                    ringtoneName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            return;
        }

        // Each failure shows a toast: no playlist, invalid position, live stream, or ringtone
        // without telephony.
        if (this.playlist != null)
        {
            AudioItem audioItem = null;
            // An invalid position leaves audioItem null, which gives the "could not get item"
            // toast.
            if (this.playlist.isValidIndex(audioIndex))
            {
                audioItem = this.playlist.getItem(audioIndex);
            }

            // A live stream cannot serve as a sound and gets its own toast.
            if (audioItem != null)
            {
                // Live streams can't be used as sounds
                if (audioItem.trackType.isLiveStream())
                {
                    String ringtoneName = getSoundTypeName(ringtoneType);
                    String message =
                        this.getString(
                            R.string.unable_to_set_live_stream,
                            ringtoneName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Notification and alarm sounds are allowed on any device; a ringtone also
                    // needs telephony.
                    if (hasTelephony() ||
                        ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        // SetRingtoneService does the work; its replies reach SetRingtoneReceiver.
                        Intent intent = new Intent(
                            this,
                            SetRingtoneService.class);
                        // The whole item is passed as an extra.
                        intent.putExtra(
                                "com.music.sharrymannsongs.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        // The playlist folder goes with the item.
                        intent.putExtra(
                                "com.music.sharrymannsongs.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        intent.putExtra(
                                "com.music.sharrymannsongs.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        this.startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        // Looked up lazily like the other time labels.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * When true, the track at position 0 plays once the playlist and service are ready; it is
     * cleared after each check.
     */
    private boolean startAtFirstTrack;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfiguration;

    // Hands the new playlist to the audio service, keeping the current track selected when the
    // service already holds an equivalent playlist
    private void syncPlaylistFromService(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist.
        if (audioService != null && newPlaylist != null)
        {
            // A service with no playlist simply takes the new one below.
            Playlist servicePlaylist = audioService.getPlaylist();
            // Index alignment and state copying need a service playlist; without one, only the
            // handover at the end runs.
            if (servicePlaylist != null)
            {
                // Playlist.ensureInitialized() is called before the equals comparison.
                Playlist.ensureInitialized();
                // If the service holds this same playlist, no index search is needed; only the
                // playback state is copied.
                if (!servicePlaylist.equals(this.playlist))
                {
                    // A service playing an unrelated playlist is left untouched, and the method
                    // returns without handing the new playlist over.
                    if (!servicePlaylist.isSame(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is kept if it still points at the item the service is
                    // playing. Otherwise the playing item is searched for in the new list, first
                    // by equals and then by URI. For example, if the service sits at 3 but plays
                    // the item now at position 5, 5 is chosen.
                    int index = servicePlaylist.getCurrentIndex();
                    // -1 means the service has no current index, so a search is needed.
                    if (index == -1 ||
                        !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                                               audioService.getCurrentItem()))
                    {
                        // Look up the playing track in the new playlist
                        index = -1;
                        // With no playing item the index stays -1 and no selection change is made.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            if (newPlaylist.tracks != null)
                            {
                                int size = newPlaylist.tracks.size();
                                for (int i = 0; i < size; ++i)
                                {
                                    // Exact match first, using AudioItem.equals.
                                    if (currentItem.equals(newPlaylist.tracks.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            // Falls back to a case-insensitive URI match when no equal item is
                            // found.
                            if (index == -1)
                            {
                                // Fall back to comparing the URIs
                                String uri = currentItem.uri;
                                if (newPlaylist.tracks != null && uri != null)
                                {
                                    int size = newPlaylist.tracks.size();
                                    for (int i = 0; i < size; ++i)
                                    {
                                        // The first track with a matching URI wins.
                                        if (uri.equalsIgnoreCase(newPlaylist.tracks.get(i).uri))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Applied only when it is a valid index into the new playlist; -1 or an index
                    // past its end keeps the new playlist's own selection.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // The handover happens whenever the method did not return early, and resets the retry
            // count.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText is updated even when the view is missing, so the text can be restored and
        // compared later.
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    private void showToast(final String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // The Toast is created on first use with empty text and then reused.
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean isCachedFilePresent(String fileName)
    {
        // True only when the cache service is bound, the name is non-empty, and the file exists in
        // the cache directory.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
               new File(audioCacheService.getCachePath(), fileName).exists();
    }

    private boolean isPlayingPlaylist()
    {
        // True when this playlist is the one the service holds, per isSame; it does not check
        // whether anything is playing.
        return audioService != null && playlist != null &&
               playlist.isSame(audioService.getPlaylist());
    }

    private void resetSeekBar()
    {
        // Resets the seek bar and the current-time label to zero; used on Stopped.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when playing and this playlist is in the service. Exactly
        // one of the two buttons is visible, or neither if the views are missing.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void updatePlaybackUi()
    {
        // Looked up again on each call, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The first branch runs when this playlist is in the service. It enables seeking, sets
            // the maximum from the duration, shows the position and times, and starts
            // progressUpdater while playing.
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                // Without a track the bar stays enabled at zero, but times and title are not
                // changed.
                if (audioService.hasTrack())
                {
                    // The maximum equals the duration, so position broadcasts can be applied to
                    // the bar directly.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing meaningful is shown, so error text
                    // or a blank title from a stop is kept.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 means the position is unknown and shows as "0:00".
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    // An unknown duration (-1) also shows "0:00".
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second updater only while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each call. Only user drags seek, and only while
                // this playlist is in the service; the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Changes made by code, such as setProgress from broadcasts, have fromUser
                        // false and are ignored.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                // The buttons follow the service's own playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Nothing from this playlist is playing
            seekBar.setEnabled(false);
            // Nothing from this playlist plays: the bar is disabled and reset, times read "0:00",
            // the title shows the placeholder, blinking stops and the list is rebound.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            // recyclerView is assumed set by onCreate here too.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updateModeIndicators()
    {
        // Both indicators are redrawn from the stored modes.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // SEQUENTIAL shows the shuffle icon in the secondary color. SHUFFLE keeps the current icon
        // and turns primary. Any other value falls back to the sequential look.
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (shuffleMode)
            {
                // The icon is set again only for the off state.
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                // SHUFFLE changes only the tint.
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in
        // primary, and ALL_TRACKS the repeat icon in primary; any other value falls back to the
        // OFF look.
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (repeatMode)
            {
                // OFF gets the plain repeat icon in the secondary color.
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                // ONE_TRACK is the only mode with its own icon.
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                // ALL_TRACKS ends up with the repeat icon tinted primaryColor by the filter set
                // after the switch.
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void startTitleBlink()
    {
        if (titleBlinker != null)
        {
            // Checks the blinker's running flag before posting, so one chain of ticks runs at
            // most.
            TitleBlinker blinker = titleBlinker;
            // The first tick comes after one interval, and running blocks a second chain.
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.tick, blinker.interval);
                blinker.running = true;
            }
        }
    }

    private void stopTitleBlink()
    {
        // Does nothing until the current-time view is known. Otherwise the blinker stops and the
        // view is forced visible, so it is not left hidden mid-blink.
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            // Forced visible here in case the last tick hid it.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshAnimation()
    {
        // If the menu item isn't ready yet, start the animation once it is
        boolean pending;
        // Expanding the refresh item's action view shows the spinner. Without the item,
        // progressStartPending makes onCreateOptionsMenu start it later, and the flag is saved
        // across recreation.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            pending = true;
        }
        // The flag is true only when the spinner could not be started yet.
        progressStartPending = pending;
    }

    private void stopRefreshAnimation()
    {
        // Collapses the spinner if the item exists and always clears the pending flag, so a later
        // menu creation does not restart it.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }
}
