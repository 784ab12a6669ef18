/*
 * Runs a track-list audio player screen. It gets a playlist, either built at once from array
 * resources or loaded and expanded by Audio370190_PlaylistManager, and shows it in a RecyclerView.
 * It controls a bound AudioService with start-service intents and mirrors the service's state in
 * the seek bar, time labels, title and play/pause buttons. onStart binds the audio and cache
 * services and registers three local broadcast receivers; onStop saves the playlist, cancels the
 * cache pass, unbinds and unregisters. The manager returns playlists through its static current
 * playlist plus a broadcast, and shuffle and repeat modes live in shared preferences.
 */
package com.NortaRa.SongsAsianGames2018Offline;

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
import android.content.res.AssetFileDescriptor;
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

/**
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for TrackListAdapter rows. Button taps arrive in onClick, row taps in
 * onItemClick, and row menus in onCreateItemContextMenu and onContextItemSelected. The fields
 * audioService and audioCacheService are set only by the two ServiceConnection callbacks and stay
 * null until those run, so the code here generally tests them for null or goes through
 * isServiceOnPlaylist first.
 */
public class Audio370190 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns the audio service's local broadcasts into UI updates. State changes drive the
     * play/pause buttons, the blinking and the seek bar; position changes move the seek bar;
     * now-playing text and error messages replace the track title. It is registered in onStart and
     * unregistered in onStop, so nothing here runs while the screen is stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every action is ignored while the service holds a different playlist, so playback
            // started from another screen cannot overwrite this screen's title, buttons or seek
            // bar.
            if (isServiceOnPlaylist() == false)
            {
                return;
            }

            if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.extra.STATE");
                intent.getIntExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);

                // The state extra must be the exact name of an AudioService.PlayerState constant;
                // Enum.valueOf throws on a missing or unknown name, and the exception escapes
                // onReceive.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
                switch (playerState)
                {
                    // A new track is loading: the title comes from the service, the pause button
                    // is shown, any paused blinking stops, and the seek position and current time
                    // are zeroed because the duration is not known yet.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        restartStatusBlink();

                        // reset the seek bar while preparing
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // On stop the seek bar and time return to zero and the play button comes back;
                    // the blinker is stopped so the time label is not left hidden.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        restartStatusBlink();

                        // clear the title unless it already shows "no track"
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi reads the duration and position from the service and posts
                    // progressUpdater, which then moves the seek bar once a second while playback
                    // continues.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        restartStatusBlink();
                        break;

                    // A paused track is shown by blinking the current-time label; the Preparing,
                    // Stopped and Playing cases end the blink again through restartStatusBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        break;

                    default:
                        break;
                }

                // After any state change the rows are rebuilt so each row redraws from the new
                // service state; recyclerView already exists here because onCreate sets it before
                // onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is applied to the seek bar as sent, 0 when the extra is
                    // missing, and formatted with TimeFormat for the current-time label; neither
                    // is touched when no seek bar has been found.
                    int seekPosition = intent.getIntExtra("com.NortaRa.SongsAsianGames2018Offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.extra.NOW_PLAYING_TEXT");

                // A missing or empty text falls back to the no_track string, so an empty text from
                // the service shows the placeholder rather than a blank title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    // While the service is stopped, a non-empty text blanks the title, the same
                    // rule the Stopped case applies. When the title currently reads no_track, or
                    // statusText is null, the new text is shown instead.
                    if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.ERROR".equals(action))
            {
                // An error message from the service replaces the title; without a message the
                // title is left as it was.
                String errorMessage = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's success and error actions and is registered in onStart;
     * neither branch changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist becomes the screen's
     * playlist, takes the current shuffle and repeat modes, is offered to the service and redrawn.
     * A failed load starts an expansion, and an expansion error clears the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.NortaRa.SongsAsianGames2018Offline.Audio370190.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed from the previous playlist before it is replaced. It is true when the
                // service is bound and either holds no playlist or holds one isSameAs the old
                // playlist. It is false when the service is unbound or busy with another playlist,
                // so another screen's playback is left alone.
                boolean replaceServicePlaylist = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) && (audioService.getPlaylist().isSameAs(playlist) == false)));

                // save the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // getRepeatMode and getShuffleMode read shared preferences, so the user's current
                // choices override whatever modes the loaded file carried.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist is not in the intent: the manager leaves it in a static slot
                // that is read here, and null leaves the screen unchanged.
                Playlist loadedPlaylist = Audio370190_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    // The new object replaces the screen's playlist. setServicePlaylist below then
                    // copies the service's current track and player state onto it when the service
                    // holds this playlist, and hands it over. When the service is absent or on
                    // another playlist it does nothing.
                    playlist = loadedPlaylist;

                    // restore the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // synchronize the service with the loaded playlist
                    setServicePlaylist(playlist);

                    // update the activity UI
                    updateList();
                    updateModeIndicators();
                    // Writes the playlist back through the manager right away, so the saved file
                    // holds the modes just restored.
                    savePlaylist();

                    // For a free service, or one on this playlist, the new object is handed over
                    // again and the start index reset to 0. That is the same reset every
                    // setPlaylist call in this class is followed by.
                    if (replaceServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshes the seek bar, title and buttons against the new playlist, since
                    // isServiceOnPlaylist now compares with the replaced object.
                    refreshPlaybackUi();

                    // start blinking if appropriate
                    if ((audioService != null) && isServiceOnPlaylist() && (audioService.getPlayerState() == AudioService.PlayerState.Paused))
                    {
                        startStatusBlink();
                    }
                }
            }
            else if ("com.NortaRa.SongsAsianGames2018Offline.Audio370190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to building the playlist afresh; its outcome is handled
                // by the PLAYLIST_EXPANDED and ERROR branches below.
                expandPlaylist();
            }
            else if ("com.NortaRa.SongsAsianGames2018Offline.Audio370190.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same rule as for a loaded playlist: the replace step below runs only when the
                // service is bound and either has no playlist or is on this one.
                boolean replaceServicePlaylist = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) && (audioService.getPlaylist().isSameAs(playlist) == false)));

                // save the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio370190_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;

                    // restore the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // synchronize the service with the expanded playlist
                    setServicePlaylist(playlist);

                    // update the activity UI
                    updateList();
                    updateModeIndicators();

                    // Unlike the load branch, the expanded playlist is not saved here;
                    // expandPlaylist already asks the manager to save after expanding.
                    if (replaceServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not an expanded playlist arrived, so the spinner that
                // expandPlaylist started always stops on this broadcast.
                hideRefreshAction();
            }
            else if ("com.NortaRa.SongsAsianGames2018Offline.Audio370190.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.NortaRa.SongsAsianGames2018Offline.Audio370190.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The extra holds the name of a PlaylistStatus, and valueOf throws on an unknown
                // name. Only ERROR_EXPANDING changes the screen, by stopping the refresh spinner;
                // load and save errors leave everything as it is.
                String statusString = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each track with the files on
     * disk, the network policy and the audio service's current track. It returns whether any
     * record changed, so onPostExecute can redraw the list. The activity field must be set before
     * execute, since doInBackground dereferences it, and cancel(true) from onStop ends the track
     * loops at the next iteration.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio370190 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;

            // Nothing is checked without a playlist and a bound cache service; the result is then
            // false and the list is not redrawn.
            if ((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                // Two independent switches: whether cached files may be played, and whether queued
                // downloads may start.
                boolean canPlayCachedAudio = NetworkPolicy.isCacheAllowed();
                boolean canDownloadAudio = NetworkPolicy.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // When the service is on another playlist, currentTrack is AudioItem.empty()
                    // instead of the service's item. The current-track branch below also requires
                    // isCurrentPlaylist, so it cannot run then.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int nTracks = activity.playlist.size();

                    // isCancelled is checked before each track, so onStop's cancel stops the pass
                    // between tracks rather than partway through one track's updates.
                    for (int i = 0; (i < nTracks) && (isCancelled() == false); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        // Null entries are skipped. Only tracks with a cache record are
                        // reconciled, but the current track's state further down is set even when
                        // it has no record.
                        if (audioItem == null)
                        {
                            continue;
                        }

                        String audioFilename = audioItem.uri;
                        boolean isCurrentTrack = audioItem.matches(currentTrack);

                        if (activity.audioCacheService.hasItem(audioFilename))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(audioFilename);

                            // A record flagged as cached is unflagged when cached playback is not
                            // allowed or its file no longer exists.
                            if (cacheItem.cached)
                            {
                                // the cached file is gone or can't be played any more
                                if ((canPlayCachedAudio && activity.isCachedFileAvailable(cacheItem.fileName)) == false)
                                {
                                    activity.audioCacheService.setItemFlag(audioFilename, false);
                                    cacheChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A finished download not yet flagged gets the flag if its file is
                                // usable, and is reset to NONE otherwise; either way the record
                                // changed.
                                if (canPlayCachedAudio && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setItemFlag(audioFilename, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(audioFilename, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }

                            // The QUEUED and PLAYING/STREAMING checks use the state of the item
                            // fetched at the top of this iteration. For example, a track left in
                            // PLAYING after the service moved to another track or another playlist
                            // is set to STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued tracks go to the download queue when downloads are allowed,
                            // provided the track is cacheable and not a live stream.
                            if (canDownloadAudio && (cacheState == CacheItem.CacheState.QUEUED))
                            {
                                if (audioItem.isCacheable() && (audioItem.trackType.isLiveStream() == false))
                                {
                                    activity.audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            }
                            else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
                                    ((isCurrentPlaylist == false) || (isCurrentTrack == false)))
                            {
                                // reset cache state for playing or streaming tracks that are no longer current
                                activity.audioCacheService.setItemStatus(audioFilename, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }

                        // restore the cache state of the current track
                        if (isCurrentPlaylist && isCurrentTrack)
                        {
                            // State for the current track: playing while streaming gives
                            // STREAMING, playing otherwise gives PLAYING, and paused gives PAUSED.
                            // In any other service state the record is left as it is and the loop
                            // moves on.
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                if (activity.audioService.isPaused() == false)
                                {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(audioFilename, newState);
                            cacheChanged = true;
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the cached-file checks run; no playback
                    // states are changed.
                    int nTracks = activity.playlist.size();

                    for (int i = 0; (i < nTracks) && (isCancelled() == false); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }

                        String audioFilename = audioItem.uri;

                        if (activity.audioCacheService.hasItem(audioFilename))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(audioFilename);

                            if (cacheItem.cached)
                            {
                                if (canPlayCachedAudio && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    // A usable cached file needs no change, so the iteration ends
                                    // without marking cacheChanged.
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(audioFilename, false);
                            }
                            else
                            {
                                // Records that are neither flagged nor DOWNLOADED are left alone.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }

                                if (canPlayCachedAudio && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setItemFlag(audioFilename, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(audioFilename, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only after one of the flag or status updates above.
                            cacheChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed for the untyped AsyncTask result; onPostExecute unboxes it.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object res)
        {
            // Runs on the main thread, as AsyncTask guarantees, so the adapter may be touched
            // here.
            Boolean result = (Boolean) res;

            // The list is redrawn only when the pass finished without being cancelled and actually
            // changed a record.
            if ((isCancelled() == false) && result && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean enabled = true;

    /**
     * One checker shared by all instances, used by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog builds and onPrepareDialog fills
     * or starts work for the matching dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Key given to every playlist this screen builds, both in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio370190/playlist_837420_417767_370190";
    /**
     * File name sent with the manager's load, save and expand requests, and with the pending load
     * intent used for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio370190_playlist.json";

    /**
     * Last toolbar swatch color, applied as the player controls' background.
     */
    private int toolbarColor;

    /**
     * Mirror of the title text set by setTrackTitle. Comparisons with the no_track string decide
     * whether incoming titles may overwrite it, and it is saved across recreation.
     */
    private String statusText;

    // ui data
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * String resource id shared when no track text is available; onCreate sets it to the
     * application label while it is still -1.
     */
    int shareFallbackRes = -1;

    /**
     * -1 means no pending request. pendingPermissionRequest holds 1, 2 or 3 for ringtone,
     * notification or alarm, and pendingPermissionTrack holds the track index.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * True when the track resources need the playlist manager; it decides whether onStop saves the
     * playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * True for a fresh launch that did not come from the notification; cleared once autoplay has
     * been considered in updateList or onServiceConnected.
     */
    private boolean autoPlayOnStart;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * True while the track info dialog is up; onPrepareDialog fills the dialog only while it is
     * set, and the value is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // icon colors
    private int lightTint = -536870913;
    /**
     * Tint for inactive mode indicators; applyThemeColors recomputes it from the toolbar theme and
     * otherwise copies lightTint.
     */
    private int activeTint = -536870913;

    // UI stuff
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * The menu's refresh item while needRefresh is set, otherwise null; showRefreshAction and
     * hideRefreshAction swap its action view.
     */
    private MenuItem refreshItem;

    /**
     * A single Toast reused by showToast, so rapid messages replace each other's text instead of
     * each adding a new toast.
     */
    private Toast toast = null;

    // track info dialog data
    int trackInfoScrollY;
    /**
     * Text for each section of the track info dialog, filled by setTrackInfo and saved across
     * recreation together with the scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null marks a fetch in progress, and it is saved so
     * onCreate can restore it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task, cancelled by the progress dialog's cancel and by onDestroy.
     */
    AsyncTask trackInfoTask;
    /**
     * volatile, so a value written on another thread is seen by hasNewHtml on the main thread;
     * also saved across recreation.
     */
    volatile String lastHtml;

    // state
    private boolean boundService = false;
    /**
     * boundService is set once onServiceConnected runs. requestedService is set when bindService
     * is called and lasts until onStop, so onStart does not bind twice while a connection is
     * pending.
     */
    private boolean requestedService = false;
    /**
     * Cleared by onStop and by the cache disconnect; onStart binds again while it is false.
     */
    private boolean boundCacheService;

    /**
     * refreshInProgress means a spinner is wanted but the menu item did not exist yet; needRefresh
     * keeps the refresh item in the menu. Both are saved across recreation.
     */
    private boolean refreshInProgress;
    private boolean needRefresh;

    // services
    private LocalBroadcastManager broadcastManager;
    /**
     * The screen's playlist. onServiceConnected may swap it for the service's own instance when
     * both are the same playlist, so the screen and service then share one object.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheControl cacheCallback;
    /**
     * The receivers are created and registered in onStart, and unregistered and nulled in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // tasks
    private CacheSyncTask cacheSyncTask;

    /**
     * Switches for the context menu entries; they are checked again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned as an action; when false it is removed from the menu.
     */
    private boolean showShareAction = true;

    // status blinker controls
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Created with the activity, so its posts run on the main thread; it moves track info results
     * there.
     */
    private final Handler handler = new Handler();

    // Rotation monitor variables
    private int lastRotation = -1;

    // set to play on startup if the AutoPlayTrack extra is included
    private int autoPlayTrack = -1;

    /**
     * Connection to the audio service. On connect it stores the service, refreshes the player UI,
     * reconciles the service's playlist with this screen's and carries out any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to ServiceBinder and its serviceRef dereferenced; the result is
            // null-checked before the playlist work below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            boundService = true;
            // The UI is refreshed before the playlists are reconciled, so a service already
            // playing this playlist shows its position at once.
            refreshPlaybackUi();

            if ((audioService != null) && isServiceOnPlaylist() && (audioService.getPlayerState() == AudioService.PlayerState.Paused))
            {
                startStatusBlink();
            }

            // Three outcomes. A non-empty service playlist isSameAs ours replaces ours, so both
            // sides share one object. A null or empty one is replaced by ours. A different
            // non-empty one is left untouched, and autoplay below may then switch the service
            // over.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // use the service's copy of the same playlist
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        // Play-on-ready is switched off before any play request, the same order
                        // playTrack uses.
                        audioService.setPlayOnReady(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            // The adapter is pointed at the adopted object too, so the rows read
                            // the same playlist as the service.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnReady(false);
                }

                // An explicit AutoPlayTrack wins over autoPlayOnStart, and both are cleared so
                // autoplay fires once. This path covers a playlist that was ready before the
                // service connected; updateList covers the opposite order. Here autoplay happens
                // if the service is stopped or on another playlist, so that this playlist is the
                // service's; it neither restarts nor resumes this playlist when the service is
                // playing or paused on it.
                boolean canAutoPlay = audioService.isStopped()
                        || (playlist.isSameAs(audioService.getPlaylist()) == false);
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // The indicators are redrawn from the stored preferences on every connection.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            boundService = false;
        }
    };

    /**
     * Connection to the cache service. On connect, the shared cache file is opened and this
     * screen's own cache file is then merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            boundCacheService = true;
            audioCacheService.openCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio370190_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            boundCacheService = false;
            // cacheCallback is dropped with the service, while audioCacheService keeps its
            // reference.
            cacheCallback = null;
        }
    };

    /**
     * Blinks the current-time label while paused: each tick applies blinkVisible and then flips
     * it. With blinkVisible false, a tick hides the label and sets it true, so the next tick shows
     * it again. The tick timing lives in Blinker, and nothing happens until currentTimeView has
     * been found.
     */
    private Blinker statusBlinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    // playlist progress UI watcher
    private Runnable progressUpdater = new Runnable()
    {
        // Runs from the seek bar's queue and reposts itself with a 1000 ms delay only while the
        // service is playing. The chain therefore ends on pause or stop, and refreshPlaybackUi
        // starts it again.
        @Override
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int seekPosition = audioService.getPosition();
                // A position of -1 means the service has none. The seek bar still gets -1, which
                // ProgressBar clamps to its minimum, and the label shows 0:00.
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    //
    // virtual methods
    //

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names from an array resource, handed to the base activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio370190_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    //
    // utility methods
    //

    private String buildTrackDescription(AudioItem trackInfo)
    {
        // Builds the share text for one track. With a title, the present artist, album and year
        // follow in brackets separated by commas, and a remote track adds its uri after a space.
        // Without a title, the uri alone is used. For example title Song, artist A and year 2001
        // with no album give Song (A, 2001), which is then placed into the listening_to string.
        String trackDescription = "";
        if (trackInfo != null)
        {
            if ((trackInfo.title != null) && (trackInfo.title.length() > 0))
            {
                trackDescription = trackInfo.title;

                String artist = trackInfo.artist;
                String album = trackInfo.album;
                String year = trackInfo.year;
                boolean artistPresent = ((artist != null) && (artist.length() > 0));
                boolean albumPresent = ((album != null) && (album.length() > 0));
                boolean yearPresent = ((year != null) && (year.length() > 0));

                // The bracket opens only when at least one of the three parts is present, so a
                // bare title gets no empty pair of brackets.
                if (artistPresent || albumPresent || yearPresent)
                {
                    trackDescription += " (";

                    // A comma comes before a part only when an earlier part was written; for
                    // example album and year without artist give (Album, 2001).
                    if (artistPresent)
                    {
                        trackDescription += artist;

                        if (albumPresent)
                        {
                            trackDescription += ", " + album;

                            if (yearPresent)
                            {
                                trackDescription += ", " + year;
                            }
                        }
                        else
                        {
                            if (yearPresent)
                            {
                                trackDescription += ", " + year;
                            }
                        }
                    }
                    else
                    {
                        if (albumPresent)
                        {
                            trackDescription += album;

                            if (yearPresent)
                            {
                                trackDescription += ", " + year;
                            }
                        }
                        else
                        {
                            if (yearPresent)
                            {
                                trackDescription += year;
                            }
                        }
                    }

                    trackDescription += ")";
                }

                // Remote tracks also carry their uri, after a space when text comes before it.
                if (trackInfo.isRemote())
                {
                    if (trackDescription.length() > 0)
                    {
                        trackDescription += " ";
                    }
                    trackDescription += trackInfo.uri;
                }
            }
            else
            {
                // Without a title the uri is used alone, with no bracketed details; a null item or
                // empty uri leaves the description empty.
                if ((trackInfo.uri != null) && (trackInfo.uri.length() > 0))
                {
                    trackDescription = trackInfo.uri;
                }
            }
        }

        String message = getString(R.string.listening_to, trackDescription);
        return message;
    }

    /**
     * Starts setting a track as a system sound. The request type (1 ringtone, 2 notification, 3
     * alarm) and the track are stored first, then storage write permission is checked. If it is
     * granted, setAsSound runs now. If not, the system request is made with the request type as
     * its code, after a rationale dialog when the platform asks for one, and
     * onRequestPermissionsResult completes it.
     */
    private void requestSoundPermission(int soundRequest, int track)
    {
        pendingPermissionRequest = soundRequest;
        pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // permission has not been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String prompt = getString(R.string.file_save_permission_request);
                showPermissionDialog(prompt, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending request type, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Audio370190.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the pending request so
                                // neither result handler acts on stale values.
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                // Returns with the request still pending; the dialog's buttons decide whether it
                // is made.
                return;
            }
            else
            {
                // Without a rationale the request is made at once, and the pending fields stay set
                // for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundRequest);
            }
        }
        else
        {
            // permission has been granted
            switch (soundRequest)
            {
                // Each code maps to a RingtoneManager type; an unknown code sets nothing, and the
                // pending fields are cleared either way.
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * True unless the device reports PHONE_TYPE_NONE; a missing TelephonyManager counts as having
     * a radio.
     */
    private boolean hasPhoneRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * One listener serves both buttons, so callers switch on the button id; dismissing without a
     * button goes to the cancel listener.
     */
    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(prompt);
        dialogBuilder.setPositiveButton(android.R.string.ok, listener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
        dialogBuilder.setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so this returns true;
     * from 23 on, Settings.System.canWrite gives the answer.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= 23)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50. onActivityResult matches that code and, if writing is now allowed, resumes with
     * requestSoundPermission for the stored type and track.
     */
    private void requestWriteSettingsPermission(int soundRequest, int track)
    {
        String prompt;

        pendingPermissionRequest = soundRequest;
        pendingPermissionTrack = track;

        prompt = getString(R.string.write_settings_permission_request);
        showPermissionDialog(prompt, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settings.setData(Uri.parse("package:com.NortaRa.SongsAsianGames2018Offline"));
                        startActivityForResult(settings, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the content ad into contentAdLayout after the base class's delayed load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Colors the player controls. A lightColor of -1 means take the active color from the toolbar
     * theme, if one resolves; any other value is used directly. activeTint is then derived as the
     * theme's inactive color for lightTint. Play, pause, previous, next, title and both time
     * labels use lightTint; the shuffle and repeat indicators use activeTint.
     */
    private void applyThemeColors(int lightColor)
    {
        if (lightColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // Without a toolbar theme, lightTint keeps its previous value.
            if (toolbarTheme != 0)
            {
                // get the theme color and set it as the light color
                lightColor = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                lightTint = lightColor;
            }
        }
        else
        {
            lightTint = lightColor;
        }

        // adjust the toolbar color for the dark tint
        activeTint = lightTint;
        // activeTint keeps the lightTint copy made just above when no toolbar theme resolves.
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            activeTint = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), lightTint);
        }

        ImageView imageView;

        // apply the light tint color to the play button
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
        }

        // apply the light tint color to the pause button
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
        }

        // apply the light tint color to the track title and time elapsed info
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(lightTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(lightTint);
        }

        // apply the light tint color to the prev button
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
        }

        // apply the light tint color to the next button
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(lightTint, PorterDuff.Mode.SRC_IN);
        }

        // apply the active tint color to the shuffle mode indicator icon
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // apply the active tint color to the repeat mode indicator icon
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // apply the light tint color to the time to go info
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(lightTint);
        }
    }

    /**
     * Hands a track to SetRingtoneService as ringtone, notification or alarm sound. Each of these
     * checks ends with a long toast when it fails: external storage must be mounted, a playlist
     * present, the index valid, the track not a live stream, and a ringtone needs a phone radio.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null)
                {
                    // do/while(false) lets each refusal break out before startService.
                    do
                    {
                        // if it's a live stream, it cannot be set as a ringtone
                        if (audioItem.trackType.isLiveStream())
                        {
                            String main = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                            Toast.makeText(Audio370190.this, main, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // Only ringtones need the radio; notification and alarm sounds pass this
                        // check on any device.
                        if ((hasPhoneRadio() == false) && (soundType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(Audio370190.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            break;
                        }

                        Intent setRingtone = new Intent(Audio370190.this, SetRingtoneService.class);
                        setRingtone.putExtra("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtone.putExtra("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtone.putExtra("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtone);
                    } while (false);
                }
                else
                {
                    Toast.makeText(Audio370190.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio370190.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio370190.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the label on first use and keeps it; a layout without it makes this a no-op.
     */
    private void setTotalTimeText(String timeTotal)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeTotal);
        }
    }

    /**
     * Looks up the label on first use and keeps it. This is also the view statusBlinker and
     * restartStatusBlink act on, so they have no effect until it has been found.
     */
    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, so callers pass only these three.
     */
    private String getSoundTypeName(int soundType)
    {
        int typeString;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeString = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(typeString);
    }

    /**
     * Fills the dialog fields for an item. Stream details are used only when streamInfo is neither
     * null nor the object ItemResult.empty() returns, a reference comparison. A song title then
     * joins the item title after two line breaks; for example Station and Song give Station, a
     * blank line, then Song. Five lines of status, listener counts and bitrate form the stream
     * section. Otherwise the title is the item's and the stream section is empty.
     */
    private void setTrackInfo(AudioItem audioItem, ItemResult streamInfo)
    {
        String trackInfo;
        if ((streamInfo != null) && (streamInfo != ItemResult.empty()))
        {
            String newline = System.getProperty("line.separator");

            trackInfoTitle = (streamInfo.getSongTitle().length() > 0 ? audioItem.title + newline + newline + streamInfo.getSongTitle() : audioItem.title);

            // A non-zero online value reads as online.
            trackInfo = getString((streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + newline +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            trackInfo = "";
        }

        // album, artist, and year don't exist for stream info
        trackInfoShoutcast = trackInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * The pending fields are cleared where this is called, and the dialog work is posted to the
     * handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ItemResult streamInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog rather than dismissDialog, so the progress dialog is rebuilt
                    // fresh on the next request.
                    Audio370190.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills the fields only while it
                    // is true.
                    showingTrackInfo = true;
                    Audio370190.this.showDialog(DIALOG_TRACK_INFO);

                    Audio370190.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Ends the pending track info fetch: the task and the item it was started for are dropped, as
     * showTrackInfo does before it fills the dialog.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Called once the track info fields are filled: new content opens scrolled to the top.
     */
    void populateTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Discards a stale track info dialog, so the next showDialog builds it afresh.
     */
    void prepareTrackInfoDialog()
    {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the dim activeTint; SHUFFLE keeps the current icon and
     * uses lightTint; anything else falls back to the dim look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null)
        {
            return;
        }

        int color;
        switch (shuffleMode)
        {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = activeTint;
                break;

            case SHUFFLE:
                color = lightTint;
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to the screen's playlist and the service's, redraws the indicator,
     * stores the mode for getShuffleMode and toasts a non-empty message. Choosing SHUFFLE reorders
     * the screen's playlist right away and redraws the list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
            // Requires an adapter on recyclerView whenever there is a playlist.
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when there is no screen playlist or its
            // order differs from the screen's, so two lists that already agree are not shuffled a
            // second time.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (servicePlaylist.hasSameOrder(playlist) == false)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes before returning; the stored name is what getShuffleMode reads
                // back.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon lit, and ALL_TRACKS
     * the plain icon lit; anything else shows the dim plain icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView == null)
        {
            return;
        }

        int color;
        switch (repeatMode)
        {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = activeTint;
                break;

            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = lightTint;
                break;

            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = lightTint;
                break;

            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on the service, then on the screen's playlist, redraws the indicator and
     * stores the name under REPEAT_MODE. Each step is independent, so a missing service or
     * playlist skips only its own step.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Both indicators follow the stored preferences rather than the playlist objects.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Checks a cache file by asking the cache service for its path and testing whether it exists;
     * a null or empty name or an unbound cache service gives false. CacheSyncTask calls this from
     * its background thread.
     */
    private boolean isCachedFileAvailable(String cacheFile)
    {
        return (audioCacheService != null) && (cacheFile != null) && (cacheFile.length() > 0) &&
                new File(audioCacheService.getItemPath(cacheFile)).exists();
    }

    /**
     * Gives audio_event, built from the lower-cased activity type.
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    //
    // UI activity handlers
    //

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION are ignored; any other position is
        // played through playTrack.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu. Each entry's group id names the action (6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and its item id is the row position, which
     * onContextItemSelected reads back as the track index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist == null) || (playlist.isValidIndex(position) == false))
        {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        // Track info is offered only when the row has an item; otherwise a generic header is used,
        // but the sound and share entries are still added.
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // ringtones need a phone radio
        if (ringtoneEnabled && hasPhoneRadio())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // the item id is the track index into the playlist
        int trackIndex = item.getItemId();
        // An id of -1 means the item is not one of the row entries, so the base class handles it.
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info: the item is stored as pending and the progress dialog is shown;
        // onPrepareDialog for that dialog starts the fetch that later fills the info dialog.
        if (groupId == 6)
        {
            // track info
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    audioItem.trackType.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // Each sound entry first needs permission to write system settings. If it is missing,
            // the settings screen is opened and onActivityResult resumes with the storage
            // permission step.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;

            case 4:
                if (shareEnabled)
                {
                    Intent intent = null;
                    int message;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            // The share text comes from buildTrackDescription; the fallback uses
                            // the app label from shareFallbackRes.
                            String trackDescription = buildTrackDescription(audioItem);

                            if (trackDescription.length() == 0)
                            {
                                trackDescription = getString(R.string.listening_to, getString(shareFallbackRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        }
                        else
                        {
                            message = R.string.error_could_not_get_selected_item;
                            Toast.makeText(Audio370190.this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        message = R.string.error_no_playlist;
                        Toast.makeText(Audio370190.this, message, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                return true;

            case TrackListAdapter.GROUP_DOWNLOAD_AND_PLAY:
                // download the track and play it when the download is done
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isCacheable() && (audioItem.trackType.isLiveStream() == false))
                    {
                        // Each PendingIntent gets its own request code from PendingRequestCodes,
                        // so it does not match and reuse an earlier one built from an equal
                        // intent.
                        int playPendingIntentId = PendingRequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The PLAY intent fired after the download names the track index, player
                        // type 0, the playlist id, the manager's preferences name and the title
                        // when it is non-empty. It also carries a PendingIntent that loads this
                        // screen's saved playlist file.
                        Intent playIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYLIST_MANAGER_PREFIX", Audio370190_PlaylistManager.getPreferencesName());
                        if ((title != null) && (title.isEmpty() == false))
                        {
                            playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TITLE", title);
                        }

                        Intent playlistLoadIntent = Audio370190_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, PendingRequestCodes.next(), playlistLoadIntent, 0));

                        PendingIntent playAction = PendingIntent.getService(this, playPendingIntentId, playIntent, 0);

                        if (playAction != null)
                        {
                            // With the cache service bound, it downloads directly and fires
                            // playAction when done; unbound, the same request goes out as a
                            // DOWNLOAD start-service intent with AUTOPLAY true.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadItem(audioItem.uri, false, true, playAction);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.AUTOPLAY_INTENT", playAction);
                                startService(downloadIntent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(Audio370190.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            case TrackListAdapter.GROUP_DOWNLOAD:
                // download it without playing
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isCacheable() && (audioItem.trackType.isLiveStream() == false))
                    {
                        // A bound cache service queues the download itself; unbound, a DOWNLOAD
                        // intent with AUTOPLAY false does the same through startService.
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            case TrackListAdapter.GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; without one this entry does nothing.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            // Play and stream entries both go through playTrack.
            case TrackListAdapter.GROUP_PLAY:
            case TrackListAdapter.GROUP_STREAM:
                playTrack(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case TrackListAdapter.GROUP_PAUSE:
                // pause the current track
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    // The service is reset to start index 0 and told not to play on ready before
                    // it is told to pause, as playTrack does before playing.
                    audioService.startIndex = 0;
                    audioService.setPlayOnReady(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case TrackListAdapter.GROUP_STOP:
                // stop the current track
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    // The same reset as for pause comes before the stop request.
                    audioService.startIndex = 0;
                    audioService.setPlayOnReady(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case TrackListAdapter.GROUP_RESET_PROGRESS:
                // rewind the track; if it is the current track, also seek to the start
                if ((audioService != null) && (playlist != null))
                {
                    boolean needUiUpdate = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setPlayOnReady(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            // The value the cache keeps for this uri is set to 0 as well.
                            audioCacheService.setItemValue(playlist.getUri(trackIndex), 0);
                        }
                        needUiUpdate = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // A track that is not current only needs its stored value set to 0, which
                        // requires the cache service.
                        audioCacheService.setItemValue(playlist.getUri(trackIndex), 0);
                        needUiUpdate = true;
                    }

                    // The list is redrawn only when something was reset.
                    if (needUiUpdate)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case TrackListAdapter.GROUP_DELETE:
                // delete the cached file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // With the cache service bound it deletes directly; unbound, a DELETE
                        // start-service intent carries the uri.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * the activity's own preferences; updateList reads listIndex back to scroll there. Nothing is
     * written without a layout manager.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // With no fully visible row, for example an empty list, 0 is stored.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            // getPreferences is this activity's private preferences file, separate from the
            // shared audio preferences.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Starts the blinker that hides and shows the time label while paused.
     */
    private void startStatusBlink()
    {
        if (statusBlinker != null)
        {
            statusBlinker.start();
        }
    }

    /**
     * Stops the blinker and leaves the time label visible, as the Preparing, Stopped and Playing
     * states need. It acts only once currentTimeView has been found.
     */
    private void restartStatusBlink()
    {
        if ((statusBlinker != null) && (currentTimeView != null))
        {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed, then zeroes it and the time label.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Inflates the options menu. The share item is pinned as an action with its icon when
     * showShareAction is set, and removed otherwise. The refresh item stays only while needRefresh
     * is set; if a refresh started before the menu existed (refreshInProgress), its spinner is
     * applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean rval = super.onCreateOptionsMenu(inflater, menu, false);

        return rval;
    }

    /**
     * Handles the options menu. An item left unhandled is passed to the base class and its answer
     * returned; handled items return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
            {
                // store the current scroll position
                savePlaybackState();

                // The refresh spinner comes from expandPlaylist, and the PLAYLIST_EXPANDED or
                // ERROR broadcast stops it.
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one the item goes to the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.share:
            {
                String shareText = "";

                // share the current track of the service if it has one
                if ((audioService != null) && audioService.hasTrack())
                {
                    String trackName = audioService.getNowPlayingText();

                    // The placeholder no_track text is not shared as a track name.
                    if ((trackName != null) && (trackName.length() > 0) && (trackName.equals(getString(R.string.no_track)) == false))
                    {
                        shareText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem audioInfo = audioService.getCurrentItem();
                    if ((audioInfo != null) && audioInfo.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += audioInfo.uri;
                    }
                }

                // otherwise share the currently selected track of the playlist
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    shareText = buildTrackDescription(playlist.getCurrentItem());
                }

                // With nothing else to share, the app label from shareFallbackRes is used.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, getString(shareFallbackRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                break;
            }

            // After the mode changes, handled is set false so the base class still receives the
            // item and decides the return value.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (handled == false)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is about to show.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu shuffleMode = menuItem.getSubMenu();
            if (shuffleMode != null)
            {
                int menuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = shuffleMode.findItem(menuItemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu repeatMode = menuItem.getSubMenu();
            if (repeatMode != null)
            {
                int menuItemId;
                Playlist.RepeatMode rm = getRepeatMode();

                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                switch (rm)
                {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                menuItem = repeatMode.findItem(menuItemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        boolean rval = super.onPrepareOptionsMenu(menu);

        return rval;
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog, and both its OK button and its cancel clear showingTrackInfo. The progress
     * dialog's cancel stops a running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // inflate the dialog
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder = builder.setCancelable(true).setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // set the handler for the cancel event
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Only a running task is cancelled; the progress dialog is then removed so
                        // the next request builds a new one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills or starts work for the managed dialogs each time they are shown. The info dialog gets
     * its title plus five sections, and each section's heading, line and text are hidden when its
     * field is empty. The progress dialog starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Skipped when the info dialog is not meant to be up or its view has not been
                // inflated.
                if ((showingTrackInfo == false) || (trackInfoView == null))
                {
                    break;
                }

                // update the UI with the current track info data
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // A null or empty title shows track_has_no_title.
                    String trackTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    textView.setText(trackTitle);
                }

                View artistLayout = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // setTrackInfo sets artist, album and year to empty, so after it these three
                // sections are hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistLayout != null)
                    {
                        artistLayout.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistLayout != null)
                    {
                        artistLayout.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumLayout = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumLayout != null)
                    {
                        albumLayout.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumLayout != null)
                    {
                        albumLayout.setVisibility(View.GONE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearLayout = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearLayout != null)
                    {
                        yearLayout.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearLayout != null)
                    {
                        yearLayout.setVisibility(View.GONE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // Stream statistics section, filled when a live stream returned stream info.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastLayout != null)
                    {
                        shoutcastLayout.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastLayout != null)
                    {
                        shoutcastLayout.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionLayout = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // Description section; only this section restores a scroll position.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionLayout != null)
                    {
                        descriptionLayout.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // restore the scroll position of the description
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll happens after the new text has been laid out;
                            // trackInfoScrollY is 0 for new content and the saved value after
                            // recreation.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionLayout != null)
                    {
                        descriptionLayout.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // Starts the fetch for the pending item according to its kind. Live streams ask the
            // stream server, asset tracks read an asset descriptor, and anything else has metadata
            // fetched from its uri. Each task reports to a callback bound to this activity and
            // item.
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem audioItem = pendingTrackInfoItem;

                // With no pending item there is nothing to fetch, so an error toast is posted
                // instead.
                if (audioItem == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Audio370190ErrorToast(this));
                    }
                    break;
                }

                // live streams get their info from the stream server
                if (audioItem.trackType.isLiveStream())
                {
                    // A uri equal to lastHtml is not fetched again; the dialog opens with
                    // ItemResult.empty(), so no stream section is shown.
                    if (hasNewHtml(audioItem.uri) == false)
                    {
                        showTrackInfo(audioItem, ItemResult.empty());
                        break;
                    }

                    // The item is stored again and the task kept in trackInfoTask, so the progress
                    // dialog's cancel and onDestroy can stop it.
                    pendingTrackInfoItem = audioItem;

                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Audio370190ItemListener(this, audioItem));
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{ audioItem.uri });
                    break;
                }

                pendingTrackInfoItem = audioItem;

                InfoCallback metadataListener = new Audio370190InfoCallback(this, audioItem);

                // asset files are read from the app's assets
                if (audioItem.isAsset())
                {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataListener);
                    trackInfoTask = assetMetadataTask;

                    try
                    {
                        String assetFilename = audioItem.uri;
                        String assetFolder = playlist.folder;
                        // Example: folder songs and file a.mp3 give songs/a.mp3; a null or empty
                        // folder uses the file name alone.
                        String assetPath = ((assetFolder != null) && !"".equals(assetFolder)) ? assetFolder + "/" + assetFilename : assetFilename;

                        // openFd throws IOException for a missing asset, or for one stored
                        // compressed in the package.
                        assetMetadataTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null)
                        {
                            // On failure the pending state is cleared and a posted
                            // Audio370190ShowInfoTask takes over for the item.
                            handler.post(new Audio370190ShowInfoTask(this, audioItem));
                        }
                    }
                    break;
                }

                // Tracks that are neither live streams nor assets have their metadata fetched from
                // the uri.
                MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataListener);
                trackInfoTask = metadataFetchTask;
                metadataFetchTask.execute(new String[]{ audioItem.uri });
                break;
            }

            default:
                break;
        }
    }

    /**
     * Stops any running fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged; the tints are applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int lightColor)
    {
        if (swatch != -1)
        {
            toolbarColor = swatch;

            LinearLayout linearLayout;
            linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(lightColor);
    }

    /**
     * Asks the manager to save the current playlist to PLAYLIST_FILENAME. The playlist travels
     * through the manager's static slot, which is set before startService.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.Audio370190.PlaylistManager.action.SAVE", null, this, Audio370190_PlaylistManager.class);
        saveIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio370190_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to load the saved playlist file with maxAge in milliseconds; the result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 86400000, which is 24 hours,
     * or 0.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent playlistManagerIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.Audio370190.PlaylistManager.action.LOAD", null, this, Audio370190_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistManagerIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(playlistManagerIntent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four track array resources. A playlist
     * built from the expander with key, modes and owner goes through the static slot, and the
     * resource ids go in the intent. SAVE_AFTER_EXPANDING asks for the result to be saved. The
     * spinner starts here, and the PLAYLIST_EXPANDED and ERROR handlers stop it.
     */
    private void expandPlaylist()
    {
        Intent playlistManagerIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.Audio370190.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio370190_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_ID;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio370190_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistManagerIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio370190_track_files);
        playlistManagerIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio370190_track_titles);
        playlistManagerIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio370190_track_descriptions);
        playlistManagerIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio370190_track_types);

        playlistManagerIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistManagerIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistManagerIntent);

        showRefreshAction();
    }

    private SharedPreferences getPrefs()
    {
        // the shuffle and repeat modes are shared by all audio activities
        return getSharedPreferences("com.NortaRa.SongsAsianGames2018Offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins and defaults to SEQUENTIAL when none is stored, so the playlist and
     * service fallbacks are reached only if getPrefs returns null. A stored name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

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
     * Same scheme as getShuffleMode, with key REPEAT_MODE and default OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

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
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache pass, unbinds both services and unregisters the receivers. It then forgets
     * the title and seek bar views so they are looked up again, and stops the refresh spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // save the current playlist
        if (playlistExpandable && (Audio370190_PlaylistManager.isSaving(this) == false))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The audio service is unbound when bound or when a bind is still pending, so a connection
        // that never completed is released too.
        if (boundService || requestedService)
        {
            unbindService(audioConnection);
            boundService = false;
            requestedService = false;
        }
        // onStart always binds the cache service, so it is unbound here even before it connects.
        unbindService(cacheConnection);
        boundCacheService = false;

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forgetting trackTitleView also makes the next refreshPlaybackUi write the service's
        // title, since it checks for a null view.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * On return from stopped, an expandable playlist follows the manager's last status. After an
     * expansion it expands again and returns; after a save it loads the file with a 24-hour max
     * age. Other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio370190_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Sets up the screen: it inflates the controls, wires the buttons and list, restores dialog,
     * title and refresh state from a saved bundle, and decides autoplay. Unless the manager is
     * already loading one, it then gets a playlist, from the manager when expandable and otherwise
     * built at once from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio370190_activity_title);

        // set the player control UI
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);

            View controls = controlsStub.inflate();
            if (controls == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // All six control buttons send their taps to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView must be in the layout; layoutManager is kept for saving and restoring the
        // scroll position.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(this));

        if (shareFallbackRes == -1)
        {
            shareFallbackRes = getApplicationInfo().labelRes;
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(BUNDLE_PENDING_TRACK_INFO_ITEM);
            // A saved pending item counts as an info request in progress even if the info dialog
            // was not showing.
            if (pendingTrackInfoItem != null)
            {
                gettingTrackInfo = true;
            }

            // restore the track information currently in the dialog
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The title is restored at once so it shows before the service connects.
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean(BUNDLE_REFRESH_IN_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        }
        else
        {
            gettingTrackInfo = false;
        }

        // autoplay only on a fresh start that didn't come from the notification
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            // AutoPlayTrack is honoured only on a fresh start; after recreation autoPlayTrack
            // stays -1.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }
        autoPlayOnStart = ((savedInstanceState == null) && (fromNotification == false));

        // When the manager is not already loading, an expandable playlist is requested from it,
        // and any other playlist is built here synchronously.
        if (Audio370190_PlaylistManager.isLoading(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio370190_track_types, R.array.Audio370190_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;

                // A track info dialog that is showing or being fetched sends maxAge 0 instead of
                // 86400000, which is 24 hours.
                long maxAge = (((showingTrackInfo == false) && (gettingTrackInfo == false)) ? 86400000L : 0L);

                loadPlaylist(maxAge);
            }
            else
            {
                // Built from four parallel array resources: files, titles, descriptions and track
                // types.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_ID;

                expander = expander.fromResources(this, R.array.Audio370190_track_files, R.array.Audio370190_track_titles, R.array.Audio370190_track_descriptions, R.array.Audio370190_track_types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                // updateList attaches the adapter and may autoplay if the service is already
                // connected.
                updateList();
            }
        }
        else
        {
            // The manager is busy: on a fresh start the flags are computed here, while after
            // recreation the restored values stand.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio370190_track_types, R.array.Audio370190_track_files);
            }

            // A running expansion shows the spinner, or defers it until the menu exists.
            if (Audio370190_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // set the volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // set the rotation monitor
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    //
    // state persistence
    //

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingInstance = true;

        Object customInstance = super.onRetainCustomNonConfigurationInstance();

        return customInstance;
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; the string values are the stored
     * keys, so renaming one loses that item from existing saved states.
     */
    private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_NEED_REFRESH = "NeedRefreshAction";
    private static final String BUNDLE_REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // A pending fetch is saved so onCreate treats the restored screen as getting track info.
        if (pendingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable(BUNDLE_PENDING_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }
        savedInstanceState.putString(BUNDLE_LAST_BAD7_HTML, lastHtml);

        savedInstanceState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The description's scroll offset is read from the live dialog only while it is showing.
        if (showingTrackInfo)
        {
            View scrollView;
            if (trackInfoView != null)
            {
                scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(BUNDLE_REFRESH_IN_PROGRESS, refreshInProgress);
        savedInstanceState.putBoolean(BUNDLE_NEED_REFRESH, needRefresh);
        savedInstanceState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and a request is pending, it continues with the storage permission
     * step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // result of the write settings request
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1))
                {
                    requestSoundPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the soundRequest values, and pendingPermissionTrack holds the track
        // index stored by requestSoundPermission. An empty grantResults, which the platform
        // delivers when the request is interrupted, counts as denied.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every code, including codes passed to the base class.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Saves the list position and playback index when the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the screen's playlist to the service and plays its
     * current index, and pause and stop send the service's actions. Previous and next go to the
     * service when it is on this playlist and otherwise only move the screen's selection. The
     * indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        Intent intent;

        switch (view.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    // The service is given this playlist even when it was on another, so play
                    // switches the service to this screen.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the index 0 is sent.
                    intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                if (isServiceOnPlaylist())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Without the service on this playlist, previous only moves the selection and
                    // redraws; nothing plays.
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio370190.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isServiceOnPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio370190.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Binds both services and registers the receivers when they are not already in place, then
     * refreshes the player UI from whatever service reference is held.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // playerType is read again on each start, so a changed preference takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to and start the audio service if necessary
        if (!boundService && (requestedService == false))
        {
            requestedService = true;
            // The START action and the player type travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent serviceIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!boundCacheService)
        {
            // The cache service is bound while the screen is started, as the audio service is.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // create the broadcast receivers if necessary
        if (audioServiceReceiver == null)
        {
            // The five audio service actions handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.NortaRa.SongsAsianGames2018Offline.broadcast.STATE_CHANGED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // The five manager results handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.NortaRa.SongsAsianGames2018Offline.Audio370190.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370190.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370190.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370190.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Syncs the player controls with the service. With no service, or one on another playlist, the
     * controls show a disabled zero state with the no_track title. Otherwise the seek bar's range,
     * position and times come from the service, progressUpdater is posted while playing, and a new
     * seek listener is installed.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on every call, since onStop nulls seekBar; without a seek bar nothing is
        // updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
        {
            return;
        }

        if ((audioService == null) || (isServiceOnPlaylist() == false))
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            restartStatusBlink();

            // the service isn't playing our playlist, so refresh the list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack())
        {
            seekBar.setMax(audioService.getDuration());

            // The service's title replaces the current one only when there is no title view yet,
            // no text, or the placeholder, so an error message stays up. playTrack nulls
            // trackTitleView to force the update.
            if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPosition = audioService.getPosition();
            String currentTime;
            if (seekPosition != -1)
            {
                seekBar.setProgress(seekPosition);
                currentTime = TimeFormat.format(seekPosition);
            }
            else
            {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTimeText(currentTime);

            int duration = audioService.getDuration();
            // A duration of -1 shows 0:00.
            setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

            // post to update every second
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // only react to changes made by the user
                if (fromUser && (audioService != null))
                {
                    // A drag seeks only when the service is on this playlist, but the time label
                    // follows the thumb either way.
                    if (isServiceOnPlaylist())
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // The buttons follow isPlaying, gated again inside updatePlayPauseButtons by
        // isServiceOnPlaylist.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Gives the service a new playlist object while keeping its place; nothing happens without a
     * service or playlist. If the service holds a playlist that does not match the screen's, the
     * service is updated only when that playlist isSameAs the new one, after its current track is
     * located in the new one. The service's player state is copied over before the hand-off.
     */
    private void setServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService == null) || (newPlaylist == null))
        {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.checkState();

            if (servicePlaylist.matches(playlist) == false)
            {
                if (servicePlaylist.isSameAs(newPlaylist) == false)
                {
                    return;
                }

                // find the service's current track in the new playlist
                int currentTrack = servicePlaylist.getCurrentIndex();
                // The service's own index is used only when it points at the item the service
                // reports as current; otherwise the track is searched in the new playlist by item,
                // then by uri. Example: with index -1 and the current item at index 5 of the new
                // playlist, the new playlist's current index becomes 5.
                if ((currentTrack == -1) || (AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()) == false))
                {
                    AudioItem currentTrackInfo = audioService.getCurrentItem();
                    if (currentTrackInfo != null)
                    {
                        currentTrack = newPlaylist.indexOf(currentTrackInfo);
                        if (currentTrack == -1)
                        {
                            currentTrack = newPlaylist.indexOfUri(currentTrackInfo.uri);
                        }
                    }
                    else
                    {
                        currentTrack = -1;
                    }
                }

                // An index that was not found (-1) or is out of range leaves the new playlist's
                // current index as it was.
                if (newPlaylist.isValidIndex(currentTrack))
                {
                    newPlaylist.setCurrentIndex(currentTrack);
                }
            }

            newPlaylist.playerState = audioService.getPlayerState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * True for a non-null url that differs from lastHtml; while lastHtml is null, any non-null url
     * counts as new.
     */
    private boolean hasNewHtml(String url)
    {
        return (url != null) && (url.equals(lastHtml) == false);
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With the menu item available, the spinner is set and no deferred start is needed; before the
     * menu exists, the flag is set so onCreateOptionsMenu applies it.
     */
    private void showRefreshAction()
    {
        boolean startWhenReady;
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startWhenReady = false;
        }
        else
        {
            // the menu isn't ready yet, so start when it is
            startWhenReady = true;
        }
        refreshInProgress = startWhenReady;
    }

    /**
     * Clears the spinner and any deferred start.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshInProgress = false;
    }

    /**
     * Makes play and pause mutually exclusive. A true argument counts only while the service is on
     * this playlist, so another screen's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = ((playing == true) && isServiceOnPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This only checks that the service holds the same playlist as this
     * activity, so it is also true while paused or stopped. Receivers, buttons and the seek bar
     * all use it to decide whether the service's state belongs to this screen.
     */
    private boolean isServiceOnPlaylist()
    {
        if ((audioService == null) || (playlist == null))
        {
            return false;
        }

        boolean rval = playlist.isSameAs(audioService.getPlaylist());

        return rval;
    }

    /**
     * Attaches a TrackListAdapter on first use, or points the existing one at the current
     * playlist. It then scrolls to the saved list position and, if the service is connected,
     * handles pending autoplay.
     */
    private void updateList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // create the adapter for the list
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio370190));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the last list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a playlist or a service, autoplay waits; onServiceConnected handles it once the
        // service arrives.
        if ((playlist == null) || (audioService == null))
        {
            return;
        }

        // autoplay only if the service is stopped, or paused on another playlist
        if (autoPlayTrack >= 0)
        {
            boolean playlistEqual = playlist.isSameAs(audioService.getPlaylist());
            // This path never interrupts a service that is playing, even one on another playlist,
            // while onServiceConnected switches a service away from another playlist in any state.
            if (audioService.isStopped() || (audioService.isPaused() && (playlistEqual == false)))
            {
                playTrack(autoPlayTrack);
            }
            // The explicit track is dropped whether or not it was played.
            autoPlayTrack = -1;
        }
        else if (autoPlayOnStart)
        {
            boolean playlistEqual = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && (playlistEqual == false)))
            {
                playTrack(0);
            }
        }
        else
        {
            return;
        }

        // Reached after either autoplay branch, so autoPlayOnStart is cleared and a later
        // updateList, for instance after PLAYLIST_EXPANDED, does not try again.
        autoPlayOnStart = false;
    }

    /**
     * Selects a track and asks the service to play it; the selection moves even when nothing can
     * play. When the adapter has the item and the service is known, the service gets this
     * playlist, start index 0 and play-on-ready off, then a PLAY intent with the index.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(trackIndex) : null);
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnReady(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling trackTitleView forces refreshPlaybackUi to write the new track's title.
            trackTitleView = null;

            // If the connection has dropped, the same PLAY intent is used to bind again, and the
            // UI refresh is left to onServiceConnected.
            if (!boundService)
            {
                requestedService = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the receivers and the saved
     * state see the latest text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }
}
