/*
 * Runs a screen that lists one fixed audio playlist, drives a bound AudioService to play it, and
 * offers per-track actions: track info, ringtone, notification and alarm sounds, sharing, and
 * cache downloads. onStart binds the player and cache services and registers three local broadcast
 * receivers; onStop saves an expandable playlist, unbinds both services and unregisters the
 * receivers, so the controls follow the player only between those two calls. The playlist is
 * either built at once from resource arrays or loaded and expanded by Audio370194_PlaylistManager,
 * which returns it through a static slot that a broadcast announces. The fields playlist and
 * audioService are shared by nearly every method, and isPlayingCurrentPlaylist decides whether the
 * seek bar, title and play or pause buttons mirror the player or stay reset. Shuffle and repeat
 * modes live in shared preferences and are read again each time they are needed.
 */
package com.NortaRa.SongsAsianGames2018Offline;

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
 * Activity behind the audio list: it handles clicks on the control bar through onClick, row taps
 * through onItemClick and row long-presses through onCreateItemContextMenu and
 * onContextItemSelected. The inner receivers and service connections below write into the same
 * fields that these handlers read, all on the main thread through Android callbacks.
 */
public class Audio370194 extends AndromoActivity
    implements
        View.OnClickListener,
        TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuListener
{
    /**
     * Copies player broadcasts onto the controls. Every broadcast is dropped at once unless the
     * player currently holds this screen's playlist, so a track started from another playlist
     * never moves this seek bar, title or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            // The STATE extra must hold the exact name of a PlayerState constant;
            // PlayerState.valueOf throws for any other string, including null, and the switch
            // below picks the UI reaction from that constant.
            if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.extra.STATE");
                intent.getIntExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(state))
                {
                    // Preparing passes true to updatePlayPauseButtons, so the pause button already
                    // shows while the track buffers; the seek bar and elapsed time restart at zero
                    // and any pause blinking stops.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // seekBar is set to null in onStop, so it is looked up again here before being
                    // reset; without the lookup a stop arriving after a restart would leave the
                    // old progress showing.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // statusText holds whatever setTrackTitle last wrote. The title is blanked
                        // on stop unless it already shows the no_track text, so the "no track"
                        // message set by updateTrackUi is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // updateTrackUi rereads duration and position from the player, resets the seek
                    // bar limits and schedules progressUpdater, so the seek bar starts moving
                    // again after a resume.
                    case Playing:
                        updateTrackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // A pause shows the play button and starts the blinker, which toggles the
                    // elapsed-time view; every other state calls stopBlinking so the time is shown
                    // steadily again.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // After any state change all rows are rebound, so each row is drawn again against
                // the new player state.
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.POSITION_CHANGED".equals(action))
            {
                // The SEEK_POSITION extra uses the same units as the seek bar's maximum, which
                // updateTrackUi takes from getDuration; a missing extra reads as 0 and shows
                // "0:00".
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.NortaRa.SongsAsianGames2018Offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text shows no_track. A non-empty text is still blanked while
                // the player is stopped and the title is not no_track, matching what the Stopped
                // branch above does.
                String text = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    AudioService.PlayerState playerState = audioService.getPlayerState();

                    if (playerState == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.ERROR".equals(action))
            {
                // A player error replaces the title with its message; a broadcast without a
                // message leaves the title unchanged.
                String message = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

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
     * Receives the playlist manager's results. A loaded or expanded playlist does not travel in
     * the intent: it is collected with Audio370194_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // For a loaded playlist the old this.playlist is kept long enough to judge whether the
            // player was using it, then replaced by the manager's result.
            if ("com.NortaRa.SongsAsianGames2018Offline.Audio370194.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist playlist = null;
                // This is computed before this.playlist is replaced below, because isSameAs() must
                // compare against the playlist the player was given earlier. A player holding no
                // playlist counts as playing this one, so it is handed the new one.
                boolean playingCurrentPlaylist = (audioService != null &&
                                                    (audioService.getPlaylist() == null
                                                      || audioService.getPlaylist().isSameAs(Audio370194.this.playlist)));
                // The modes are read from preferences before the swap and written onto the loaded
                // playlist, so the user's saved shuffle and repeat choices win over whatever the
                // saved playlist file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                playlist = Audio370194_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Audio370194.this.playlist = playlist;
                    Audio370194.this.playlist.repeatMode = repeatMode;
                    Audio370194.this.playlist.shuffleMode = shuffleMode;

                    // attachPlaylistToService brings the new playlist's current index and player
                    // state in line with the player, then hands it to the player.
                    attachPlaylistToService(Audio370194.this.playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager's SAVE request.
                    savePlaylist();

                    if (playingCurrentPlaylist)
                    {
                        audioService.setPlaylist(Audio370194.this.playlist);
                        audioService.startIndex = 0;
                    }

                    // The title, seek bar and buttons are refreshed for the new playlist; a player
                    // paused on it gets the blinker started, which updateTrackUi never does.
                    updateTrackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.NortaRa.SongsAsianGames2018Offline.Audio370194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, the playlist is expanded from the
                // resource arrays instead, and the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.NortaRa.SongsAsianGames2018Offline.Audio370194.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as for PLAYLIST_LOADED, except that no save request is sent here;
                // expandPlaylist already asks the manager to save after expanding through
                // SAVE_AFTER_EXPANDING.
                Playlist playlist = null;
                boolean playingCurrentPlaylist = (audioService != null &&
                                                    (audioService.getPlaylist() == null
                                                      || audioService.getPlaylist().isSameAs(Audio370194.this.playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                playlist = Audio370194_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Audio370194.this.playlist = playlist;
                    Audio370194.this.playlist.repeatMode = repeatMode;
                    Audio370194.this.playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(Audio370194.this.playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingCurrentPlaylist)
                    {
                        audioService.setPlaylist(Audio370194.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh animation started by expandPlaylist stops whether or not an expanded
                // playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.NortaRa.SongsAsianGames2018Offline.Audio370194.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.NortaRa.SongsAsianGames2018Offline.Audio370194.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant for valueOf. Only an
                // expansion error stops the refresh animation; loading and saving errors change
                // nothing on screen.
                String status = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the player, then redraws the rows if any entry changed. It reads activity.playlist,
     * activity.cacheService and activity.audioService, so activity must be set before execute.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        Audio370194     activity;

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            // Becomes true when any cache entry was changed; onPostExecute redraws the list only
            // in that case.
            Boolean updated = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // cacheAllowed decides whether a file on disk may count as a local copy;
                // cleanupAllowed, taken from isDownloadAllowed, decides whether queued items may
                // be handed to the download queue.
                final boolean cacheAllowed = NetworkPolicy.isCacheAllowed();
                final boolean cleanupAllowed = NetworkPolicy.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // Decided once before the loop. When the player holds another playlist,
                    // currentItem is AudioItem.empty() and every current-track branch below is
                    // also guarded by playingCurrentPlaylist.
                    final boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = (playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int count = activity.playlist.size();

                    // The loop checks isCancelled on each item, so cancel(true) from onStop ends
                    // the pass between items.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = (item.matches(currentItem));

                            // Items with no cache entry skip reconciliation but can still be given
                            // a playing or paused status by the current-track step further down.
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean hasLocalFile;

                                if (cacheItem.cached)
                                {
                                    // A local file counts only when caching is allowed, the file name
                                    // is non-empty and the file exists at getItemPath(fileName). When
                                    // caching is disallowed, every entry counts as having no file.
                                    hasLocalFile = (cacheAllowed && activity.cacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());

                                    // A cached entry whose file is missing, or any cached entry
                                    // while caching is disallowed, loses its cached flag.
                                    if (!hasLocalFile)
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    // An entry marked DOWNLOADED but not yet flagged as cached is
                                    // promoted to cached when its file exists and otherwise reset
                                    // to NONE; both outcomes count as an update.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        hasLocalFile = (cacheAllowed && activity.cacheService != null &&
                                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                        new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());

                                        if (hasLocalFile)
                                        {
                                            activity.cacheService.setItemFlag(uri, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        updated = true;
                                    }
                                }

                                // The state comes from the entry fetched at the top of this
                                // iteration, not from a fresh lookup after the changes above.
                                CacheItem.CacheState state = cacheItem.state;

                                // A QUEUED entry is handed to the download queue only when
                                // downloads are allowed, the item is cacheable and it is not a
                                // live stream.
                                if (cleanupAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.trackType.isLiveStream())
                                    {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                           state == CacheItem.CacheState.STREAMING)
                                {
                                    // An entry left PLAYING or STREAMING keeps that state only
                                    // when it is the player's current track on this playlist; any
                                    // other entry in those states is set to STOPPED.
                                    if (playingCurrentPlaylist && isCurrentItem)
                                    {
                                    }
                                    else
                                    {
                                        // This item is no longer the current track, so mark it as stopped.

                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // If this item is the current track, update its status accordingly.
                            if (playingCurrentPlaylist && isCurrentItem)
                            {
                                // The current track's entry is set to STREAMING or PLAYING while
                                // the player plays, or PAUSED while paused. In any other player
                                // state continue skips the assignment, leaving updated as it was.
                                AudioService audioService = activity.audioService;

                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    continue;
                                }

                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the file reconciliation runs: queued items are
                    // not enqueued and no playing, streaming or stopped status is written.
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean hasLocalFile;

                                if (cacheItem.cached)
                                {
                                    hasLocalFile = (cacheAllowed && activity.cacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());

                                    if (!hasLocalFile)
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        hasLocalFile = (cacheAllowed && activity.cacheService != null &&
                                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                        new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());

                                        if (hasLocalFile)
                                        {
                                            activity.cacheService.setItemFlag(uri, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return updated;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean updated)
        {
            // Rows are redrawn only when the pass changed an entry and was not cancelled, and only
            // if the list view exists.
            if (!isCancelled())
            {
                if (updated && activity.trackList != null)
                {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private static boolean debugMode = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * navigated to.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * -1 until onCreate fills it with the application's label resource; the share actions use that
     * label when no track text is available.
     */
    int brandResId = -1;
    /**
     * Together with pendingTrackIndex, holds a ringtone, notification or alarm request while a
     * permission dialog is open; -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The running metadata fetch started by onPrepareDialog for dialog 3; cancelled by that
     * dialog's cancel listener and in onDestroy, cleared by showTrackInfo and clearTrackInfo.
     */
    private AsyncTask infoTask;
    /**
     * A live-stream uri compared in isNewHtml: a stream whose uri equals it is shown with an empty
     * result instead of being fetched. Kept across recreation in the saved state.
     */
    volatile String lastBadHtml;
    /**
     * The inflated content of dialog 2, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * The five texts shown by dialog 2, together with album, artist and year; they are written by
     * showTrackInfo and restored from the saved state so a recreated dialog shows the same
     * content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the info dialog is closed with OK or cancelled;
     * onPrepareDialog leaves dialog 2 unfilled while it is false.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The item whose information is being fetched. A non-null value is saved with the instance
     * state, and onCreate then treats the info dialog as still in use.
     */
    AudioItem gettingInfoItem;

    private int toolbarColor;
    /**
     * Starting colors for enabled and disabled controls; applyThemeColor replaces both from the
     * toolbar theme or the toolbar swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private AudioService audioService;
    /**
     * serviceBound turns true only once the player connects, while serviceBindRequested is set as
     * soon as bindService is called, so onStart and playTrack do not bind twice while a connection
     * is pending; onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // Flags that indicate which options to show on the menu.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The visibility the next blinker tick gives the elapsed-time view; the tick flips it each
     * time.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Track index from the "AutoPlayTrack" extra of a fresh launch, or -1 for none. It is consumed
     * by whichever of onServiceConnected and refreshAdapter first finds both the playlist and the
     * player.
     */
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh launch that did not come from the notification; it plays track 0 once
     * both the playlist and the player are available and no AutoPlayTrack index was given.
     */
    private boolean shouldAutoPlay;
    private Playlist playlist;

    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Connection to the player. Connecting stores the service, redraws the controls, shares the
     * playlist with the player and runs any pending autoplay; the order matters because the
     * autoplay check reads the playlist the player holds after the handover.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service; get() may yield null, and
            // updateTrackUi and the checks below treat a null player as not bound.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updateTrackUi();

            // updateTrackUi never starts the blinker, so a player found paused on this playlist
            // gets it started here.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Hand our playlist to the player if it has none; adopt the player's playlist if it matches ours.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnReady(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Adopting the player's instance means this screen and the player then work on
                    // one Playlist object, and the adapter is pointed at it so rows show the
                    // player's current index.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setPlayOnReady(false);

                    TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay is consumed here so that refreshAdapter does not repeat it. As there, it
                // never interrupts a track that is playing, or this playlist paused.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPreparing()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 3 while the player is stopped, track 3
                // starts; if the player is already playing another track, nothing starts. Either
                // way both autoplay requests are cleared, so a reconnection later does not play
                // again.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }

            // The indicators are redrawn from the stored preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only serviceBound is cleared here; audioService keeps its last value until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheControl pendingSetup;
    /**
     * Connection to the cache service. On connect it opens the shared cache file first and then
     * merges this screen's own cache file into it, so the merge has an open cache to merge into.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            cacheService.openCache("audio_cache.dat");
            cacheService.mergeCacheFile("Audio370194_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // pendingSetup is dropped together with the binding.
            pendingSetup = null;
        }
    };

    // Keeps track of any text describing the current player status.
    private String statusText;
    /**
     * Each tick flips the elapsed-time view between visible and invisible while the player is
     * paused; stopBlinking stops the ticks and leaves the view visible. Ticks do nothing until
     * currentTimeView has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The refresh menu item, or null when the menu has not been built or has no refresh action;
     * startRefreshAnimation and stopRefreshAnimation check it before changing its action view.
     */
    private MenuItem refreshItem;
    /**
     * Means an animation was asked for while no menu item existed; onCreateOptionsMenu starts it
     * once the item is there, and startRefreshAnimation sets it back to false after applying it.
     */
    private boolean refreshAnimating; // should the refresh action, if available, be animating?
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item;
     * playlistExpandable records whether the playlist comes from the manager rather than straight
     * from resources, and onRestart and onStop act only when it is true.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Returns "audio_event": the lowercased "Audio" followed by "_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for a track. With title "T", album "A", no artist and year "Y", the
     * name is "T (A, Y)". A remote item gets " " plus its uri appended. Without a title the uri
     * alone is used. A non-empty description is passed through the listening_to format; a null
     * item, or an item with no title and no uri, gives an empty text.
     */
    private String describeTrack(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String name = item.title;

            if (name != null && name.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Example: title "T" with artist "B" and year "Y" but no album gives "T (B, Y)";
                // with only an album "A" it gives "T (A)". With none of the three, no parentheses
                // are added.
                if (hasAlbum || hasArtist || hasYear)
                {
                    name += " (";

                    if (hasAlbum)
                    {
                        name += album;

                        if (hasArtist)
                        {
                            name += ", " + artist;
                        }

                        if (hasYear)
                        {
                            name += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        name += artist;

                        if (hasYear)
                        {
                            name += ", " + year;
                        }
                    }
                    else
                    {
                        name += year;
                    }

                    name += ")";
                }

                // For a remote item the uri follows the name after one space, for example "T (A) "
                // plus the uri.
                if (item.isRemote())
                {
                    if (name.length() > 0)
                    {
                        name += " ";
                    }

                    name += item.uri;
                }

                description = name;
            }
            else
            {
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                {
                    description = item.uri;
                }
            }
        }

        return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Entry point for setting a track as a system sound. The type doubles as the permission
     * request code: 1 is ringtone, 2 notification, 3 alarm. The pending fields are set first so
     * onRequestPermissionsResult and the dialog listeners know which track and sound to use.
     */
    private void setAsSoundWithPermission(int type, int trackIndex)
    {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android asks for a rationale, the user first sees a confirm dialog; OK requests
            // storage permission with the pending code, while Cancel or dismissing clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio370194.this,
                                                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                                                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                    type);
            }
        }
        else
        {
            // With storage permission already granted the sound is set at once and the pending
            // request is cleared; a type outside 1 to 3 does nothing.
            switch (type)
            {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the reply arrives as
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which falls back to expansion. maxAgeMilliseconds
     * goes to the manager unchanged.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // Start the load intent service to load the playlist asynchronously.
        Intent intent = new Intent("com.NortaRa.SongsAsianGames2018Offline.Audio370194.PlaylistManager.action.LOAD",
                                    null,
                                    this,
                                    Audio370194_PlaylistManager.class);

        intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME", "Audio370194_playlist.json");
        intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Receives a fetch result and shows it in dialog 2. The task and item are cleared first, so
     * the progress dialog's cancel listener no longer cancels anything; the rest is posted to the
     * handler, which was created on the main thread with the activity.
     */
    void showTrackInfo(final AudioItem item, final ItemResult result)
    {
        infoTask = null;
        gettingInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    String shoutcastMetadata = "";

                    // The progress dialog for the fetch is removed before the info dialog opens.
                    removeDialog(3);

                    // A null or empty result shows only the item title. Otherwise the song title
                    // follows after two line separators, so title "Radio" and song "Song" become
                    // "Radio", a blank line, then "Song", and five status lines fill the metadata
                    // section.
                    if (result == null || result == ItemResult.empty())
                    {
                        // SHOUTcast metadata not found. Show title and description only.
                        trackInfoTitle = item.title;
                    }
                    else
                    {
                        String delimiter = System.getProperty("line.separator");
                        String itemTitle = item.title;

                        if (result.getSongTitle().length() > 0)
                        {
                            itemTitle += delimiter + delimiter + result.getSongTitle();
                        }

                        trackInfoTitle = itemTitle;

                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        shoutcastMetadata = getString(result.online != 0 ?
                        R.string.metadata_status_online :
                            R.string.metadata_status_offline) + delimiter +

                            getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners) + delimiter +

                            getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + delimiter +

                            getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + delimiter +

                            getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    }

                    // Album, artist and year are always cleared here, so onPrepareDialog hides
                    // those three sections for fetched results.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastMetadata;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies the trackInfo fields
                    // into the dialog while showingTrackInfo is true.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the pending fetch before its result is shown: the task and the item it fetched for are
     * dropped, so a saved state no longer asks for a fetch.
     */
    void clearTrackInfo()
    {
        infoTask = null;
        gettingInfoItem = null;
    }

    /**
     * Puts the dialog's saved scroll position back to the top.
     */
    void populateTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Discards an info dialog built for an earlier track, so dialog 2 is built afresh.
     */
    void prepareTrackInfoDialog()
    {
        removeDialog(2);
    }

    /**
     * Preferences file holding the shuffle and repeat modes under a fixed name; the list position
     * and player state instead go to getPreferences, which belongs to this activity alone.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.NortaRa.SongsAsianGames2018Offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws on a stored name that is not a constant
     * and never returns null, so the fallback to the playlist, then the player, then OFF is
     * reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, so refreshAdapter can
     * scroll back to it; the playlist's player state and current index are stored alongside when a
     * playlist exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The guard most UI code uses: true only when both the player and the playlist exist and the
     * player's playlist isSameAs this one.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings()
    {
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    /**
     * A missing telephony manager counts as a phone; only a reported phone type of NONE makes the
     * device a non-phone, which hides the ringtone entry and refuses ringtones.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With a refresh item the progress view replaces its icon at once; without one
     * refreshAnimating is set, so onCreateOptionsMenu starts the animation when the menu is built.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        refreshAnimating = false;
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and use the inactive tint; SHUFFLE only switches
     * to the active tint and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            switch (playlistMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon with the active tint; ALL_TRACKS uses the plain
     * repeat icon with the active tint; OFF and unknown modes use the plain icon with the inactive
     * tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode playlistMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            switch (playlistMode)
            {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The playing flag is forced to false unless the player holds this playlist, so a track from
     * another playlist always shows the play button here; exactly one of play and pause is visible
     * when both views exist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = (playing && isPlayingCurrentPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * True for a non-null uri that differs from lastBadHtml; a null uri is never new.
     */
    private boolean isNewHtml(String uri)
    {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Remembers the request, then explains why write-settings access is needed. OK opens the
     * system screen for this package with request code 50, which onActivityResult matches; Cancel
     * or dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public final void onClick(DialogInterface dialog, int which)
                                {
                                    switch (which)
                                    {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                            intent.setData(Uri.parse("package:" + getPackageName()));
                                            startActivityForResult(intent, 50);
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                            pendingRequestCode = -1;
                                            pendingTrackIndex = -1;
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public final void onCancel(DialogInterface dialog)
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            });
    }

    /**
     * Both buttons share one listener, so each caller switches on the button value it receives.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                                             .setPositiveButton(android.R.string.ok, listener)
                                             .setNegativeButton(android.R.string.cancel, listener)
                                             .setOnCancelListener(cancelListener)
                                             .create()
                                             .show();
    }

    /**
     * One Toast is reused and only its text replaced, so quick repeated mode changes show the
     * latest message; empty or null messages show nothing.
     */
    private Toast toast = null;

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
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
     * Sets the active and inactive control colors. -1 means no color was chosen, so the active
     * color comes from the toolbar theme when that attribute resolves; the inactive color is
     * derived from the active one through the same theme, or equals it when no theme resolves.
     */
    private void applyThemeColor(int selectedColor)
    {
        if (selectedColor == -1)
        {
            // No color was given, so use the default color of the toolbar theme.
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, themeId));
            }
        }
        else
        {
            // This color is used for active items.
            activeColor = selectedColor;
        }

        // This color is used for inactive items.
        inactiveColor = activeColor;

        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId), activeColor);
        }

        // Apply the selected color to the play/pause buttons.
        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the color of the various text views.
        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        ImageView controlView = (ImageView)findViewById(R.id.prev);

        if (controlView != null)
        {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView)findViewById(R.id.next);

        if (controlView != null)
        {
            controlView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (controlView != null)
        {
            controlView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView)findViewById(R.id.indicator_repeat);

        if (controlView != null)
        {
            controlView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is set only on a phone; the first failed check
     * shows its toast. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * sound type.
     */
    private void setAsSound(int position, int type)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);

                if (item != null)
                {
                    if (!item.trackType.isLiveStream())
                    {
                        if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(Audio370194.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(Audio370194.this, SetRingtoneService.class);

                            intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio370194.this,
                                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                        Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(Audio370194.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio370194.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio370194.this,
                            getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText keeps the last title text, even when the view cannot be found; other methods
     * compare it with no_track to decide whether to overwrite it.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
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
     * Rebuilds the controls from the player. With the player on this playlist and holding a track,
     * the seek bar gets the duration as its maximum and the current position, times are formatted,
     * and progressUpdater is scheduled while playing; otherwise everything is reset to "0:00" and
     * no_track.
     */
    private void updateTrackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the player only when nothing useful is shown yet.
                    // playTrack clears titleView before calling this method, so a newly started
                    // track always gets its title here.
                    if (titleView == null ||
                        statusText == null ||
                        (statusText != null && statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    String time = null;

                    // A position of -1 means the player has none, so the bar goes to 0 and "0:00"
                    // is shown; the duration uses the same -1 rule.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        time = TimeFormat.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTime(time);

                    int totalTime = audioService.getDuration();

                    if (totalTime != -1)
                    {
                        time = TimeFormat.format(totalTime);
                    }
                    else
                    {
                        time = "0:00";
                    }

                    setTotalTime(time);

                    if (audioService.isPlaying())
                    {
                        // progressUpdater then reschedules itself every 1000 ms for as long as the
                        // player keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only when the player is on this playlist;
                // otherwise the drag just changes the elapsed time shown.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // The rows are redrawn so none keeps a playing mark from the player.
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist to the playlist file. The playlist
     * itself travels through the manager's static slot, which is filled before the request starts;
     * the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.NortaRa.SongsAsianGames2018Offline.Audio370194.PlaylistManager.action.SAVE",
                                    null,
                                    this,
                                    Audio370194_PlaylistManager.class);

        intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME", "Audio370194_playlist.json");
        Audio370194_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Brings a newly loaded playlist in line with the player's playlist and hands it to the player.
    private void attachPlaylistToService(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            // When the player holds no playlist, the new one is handed over directly without any
            // index matching.
            if (servicePlaylist != null)
            {
                Playlist.checkState();

                // If the player's playlist matches the old this.playlist, the index step is
                // skipped. If it matches neither the old playlist nor the new one, the method
                // returns and the player keeps its own playlist.
                if (!servicePlaylist.matches(Audio370194.this.playlist))
                {
                    if (!servicePlaylist.isSameAs(playlist))
                    {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // Example: the player is on its index 4, whose item differs from the player's
                    // current item. The current item is then looked up in the new playlist, first
                    // by item and then by uri, and its index is used only if valid.
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        // The current track does not match that of the player. See if we can
                        // find a matching index for the player's current track.

                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null)
                        {
                            currentIndex = playlist.indexOf(serviceItem);

                            if (currentIndex == -1)
                            {
                                currentIndex = playlist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(currentIndex))
                    {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                // The player's state is copied onto the playlist before the player receives it.
                playlist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Moves the seek bar and elapsed time once a second. It stops rescheduling when the player
     * stops playing, and does nothing once the player is gone or onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null || seekBar == null)
            {
                return;
            }

            int seekPosition = audioService.getPosition();
            String timeText;

            if (seekPosition != -1)
            {
                seekBar.setProgress(seekPosition);
                timeText = TimeFormat.format(seekPosition);
            }
            else
            {
                seekBar.setProgress(seekPosition);
                timeText = "0:00";
            }

            setCurrentTime(timeText);

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Binds the playlist to the list, restores the saved scroll position, and runs any pending
     * autoplay. The adapter is created once and later only given the new playlist.
     */
    private void refreshAdapter()
    {
        if (trackList == null)
        {
            return;
        }

        if (trackList.getAdapter() == null)
        {
            TrackListAdapter adapter = new TrackListAdapter(this,
                                                            this,
                                                            this,
                                                            playlist,
                                                            R.layout.audio_list_row_audio370194);

            trackList.setAdapter(adapter);
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null)
        {
            // Autoplay here runs only while the player is preparing, or paused on another
            // playlist; unlike onServiceConnected, a stopped player does not qualify. Both
            // autoplay requests are cleared afterwards, so it happens at most once.
            if (autoPlayTrack >= 0)
            {
                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !playingCurrentPlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (shouldAutoPlay)
            {
                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !playingCurrentPlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With no autoplay pending there is nothing more to do.
                return;
            }

            shouldAutoPlay = false;
        }
    }

    /**
     * Makes the position current, gives the player this playlist and starts it with the track
     * index. The item is looked up through the adapter, so without an adapter or a player only the
     * index changes.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayOnReady(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                                            null,
                                            Audio370194.this,
                                            audioService.getClass());

                intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing titleView makes updateTrackUi take the new track's title from the
                // player.
                titleView = null;

                // If the player is not bound yet, the play intent also binds, and
                // onServiceConnected redraws the controls; otherwise they are redrawn at once.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateTrackUi();
                }
            }
        }
    }

    /**
     * Sets the shuffle mode on this playlist and on the player's playlist, persists it as
     * PLAYLIST_MODE and shows the toast. Turning shuffle on reshuffles this playlist; the player's
     * playlist is reshuffled only when its order differs from this one's, so both keep one order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
            trackList.getAdapter().notifyDataSetChanged();
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * Sets the repeat mode on the player and on the playlist, redraws the indicator, persists it
     * as REPEAT_MODE and shows the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A template
     * playlist with the fixed key, the current modes and this class as owner goes into the
     * manager's static slot first; the manager then saves the result and broadcasts
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.NortaRa.SongsAsianGames2018Offline.Audio370194.PlaylistManager.action.EXPAND",
                                    null,
                                    getApplicationContext(),
                                    Audio370194_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio370194/playlist_837420_417767_370194";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist templatePlaylist = expander.build();

        Audio370194_PlaylistManager.setCurrentPlaylist(templatePlaylist);

        intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio370194_track_files);
        intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio370194_track_titles);
        intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio370194_track_descriptions);
        intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio370194_track_types);
        intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME",
                        "Audio370194_playlist.json");
        intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio370194_activity_title);

        // The music controls live in a ViewStub that is inflated here; if inflation gives no view,
        // the stub is hidden.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);

        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);

            View view = musicControls.inflate();

            if (view == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // brandResId is filled only once, from the application label.
        if (brandResId == -1)
        {
            brandResId = getApplicationInfo().labelRes;
        }

        // True when the track info dialog was showing or its info was still being fetched.
        boolean showingInfo;

        // A saved state brings back the info dialog texts, the title text and the refresh flags; a
        // saved gettingInfoItem also marks the info dialog as in use.
        if (savedInstanceState != null)
        {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingInfoItem != null)
            {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingInfo = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null)
        {
            // AutoPlayTrack is honoured only on a fresh launch; a recreated activity uses -1, so a
            // rotation never restarts a track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        this.shouldAutoPlay = (savedInstanceState == null && !fromNotification);

        // When the manager is not already loading or expanding, an expandable playlist is loaded
        // from its saved file, while any other playlist is built here from resources and shown at
        // once. When the manager is busy, its broadcast will deliver the playlist, so only the
        // flags and the animation are set.
        if (!Audio370194_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                        R.array.Audio370194_track_types,
                                                        R.array.Audio370194_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // 86400000 ms is 24 hours. A max age of 0 is passed instead while the info dialog
                // is showing or fetching.
                loadPlaylist(showingTrackInfo || showingInfo ? 0 : 86400000L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = "Audio370194/playlist_837420_417767_370194";

                // Expand the playlist from the resource arrays.
                expander = expander.fromResources(this,
                                                    R.array.Audio370194_track_files,
                                                    R.array.Audio370194_track_titles,
                                                    R.array.Audio370194_track_descriptions,
                                                    R.array.Audio370194_track_types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                            R.array.Audio370194_track_types,
                                                            R.array.Audio370194_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Make sure the refresh action animates if appropriate.
            if (Audio370194_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Until onToolbarSwatchReady supplies a color, controls take the toolbar theme's default
        // colors.
        applyThemeColor(-1);
    }

    @Override
    protected void onRestart()
    {
        // For an expandable playlist, a manager status of EXPANDED expands again and SAVED reloads
        // the file with a 24-hour max age; other statuses do nothing.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio370194_PlaylistManager.readStatus(Audio370194.this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // 50 is the request code requestWriteSettingsPermission launches the settings screen with.
        // If access is now granted and a request is pending, it continues with the storage
        // permission step; otherwise the pending request is cleared.
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
       super.onBackPressed();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio370194_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * An rgb of -1 means no swatch color, so the control bar keeps its background; the title color
     * is still applied, with -1 again meaning the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor)
    {
        if (rgb != -1)
        {
            toolbarColor = rgb;

            // Use the toolbar color as the background of the music controls.
            LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);

            if (bar != null)
            {
                bar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(titleTextColor);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. Each entry's group id names the action, and its item id is
     * the row position, which onContextItemSelected reads back. Track info is offered only for a
     * non-null item, and the ringtone entry only on phones.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneDevice())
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
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int resId;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int viewId = v.getId();

        // Play hands the player this playlist and starts it at the playlist's current index, or 0
        // without a playlist; nothing happens until the player is bound.
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                                            null,
                                            Audio370194.this,
                                            audioService.getClass());

                intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(),
                                            null,
                                            Audio370194.this,
                                            audioService.getClass());

                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                                            null,
                                            Audio370194.this,
                                            audioService.getClass());

                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // Previous and next go through the player when it is on this playlist. Otherwise only
            // this playlist's current index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(),
                                            null,
                                            Audio370194.this,
                                            audioService.getClass());

                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(Audio370194.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(),
                                            null,
                                            Audio370194.this,
                                            audioService.getClass());

                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(Audio370194.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the stored
            // mode.
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode)
            {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position set in onCreateItemContextMenu. -1 belongs to other
        // menus.
        int position = item.getItemId();

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int menuGroup = item.getGroupId();
        boolean logEvent = false;

        switch (menuGroup)
        {
            // The info entry records the item and opens dialog 3, whose onPrepareDialog starts the
            // fetch.
            case 6: // track info
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        audioItem.trackType.isLiveStream();
                        gettingInfoItem = audioItem;

                        showDialog(3);
                    }
                }
                break;
            }

            // Setting a sound first needs system settings write access; without it the settings
            // screen is requested, and onActivityResult continues with the storage permission.
            case 1: // ringtone
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }

            case 2: // notification sound
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }

            case 3: // alarm sound
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }

            // Sharing sends the track description as plain text; a track that gives no text shares
            // the listening_to message with the application name.
            case 4: // share
            {
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            String text = describeTrack(audioItem);

                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to,
                                                    getString(brandResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Download and play: a play request for this track, this playlist id and a pending
            // reload of the playlist file is wrapped in a PendingIntent and given to the cache
            // service with the download. If the cache service is not bound, a DOWNLOAD intent
            // carries the same request instead.
            case TrackListAdapter.GROUP_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from PendingRequestCodes.next(),
                        // so the load and play intents stay distinct.
                        int requestCode = PendingRequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.audio.action.PLAY",
                                                        null,
                                                        this,
                                                        AudioService.class);

                        playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio370194_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio370194_PlaylistManager.createLoadIntent(this, "Audio370194_playlist.json");

                        playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, PendingRequestCodes.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.NortaRa.SongsAsianGames2018Offline.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);

                                intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.AUTOPLAY", true);
                                intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }

                            logEvent = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // A plain download queues the item with the bound cache service, or starts a DOWNLOAD
            // intent without autoplay; live streams and items that are not cacheable are skipped.
            case TrackListAdapter.GROUP_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.enqueueDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.NortaRa.SongsAsianGames2018Offline.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);

                            intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs a bound cache service; otherwise nothing happens.
            case TrackListAdapter.GROUP_CANCEL_DOWNLOAD:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case TrackListAdapter.GROUP_PLAY:
            case TrackListAdapter.GROUP_STREAM:
            {
                playTrack(position);
                logEvent = true;
                break;
            }

            // Pause and stop act only on the row that is the current track of the player's
            // playlist; other rows are ignored.
            case TrackListAdapter.GROUP_PAUSE:
            {
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setPlayOnReady(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                                                null,
                                                Audio370194.this,
                                                audioService.getClass());

                    startService(intent);
                }
                break;
            }

            case TrackListAdapter.GROUP_STOP:
            {
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setPlayOnReady(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                                                null,
                                                Audio370194.this,
                                                audioService.getClass());

                    startService(intent);
                }
                break;
            }

            // Reset progress seeks the player to 0 when the row is its current track, and sets the
            // stored cache value for the row's uri to 0; the rows are redrawn only if one of these
            // ran.
            case TrackListAdapter.GROUP_RESET_PROGRESS:
            {
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setPlayOnReady(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setItemValue(playlist.getUri(position), 0);
                        }

                        reset = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemValue(playlist.getUri(position), 0);
                        reset = true;
                    }

                    if (reset)
                    {
                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deleting goes through the bound cache service, or through a DELETE intent to the
            // cache service when it is not bound.
            case TrackListAdapter.GROUP_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.NortaRa.SongsAsianGames2018Offline.AudioCache.action.DELETE",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);

                            intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent)
        {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Codes 1 to 3 come from setAsSoundWithPermission. The sound is set only when the first result
     * is granted; the pending request is cleared in every case, including a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onPause()
    {
        // The list position is saved on every pause, so refreshAdapter can return to it.
        super.onPause();

        savePlaybackState();
        retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the info dialog state, the title text and the refresh flags for onCreate. The scroll
     * position is captured only while the info dialog is showing; otherwise the last stored value
     * is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the animating flag and the action visibility.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        // The player type is reread from the podcast preferences on each start.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The player is bound with a START intent unless a binding exists or is pending.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent intent = new Intent("com.NortaRa.SongsAsianGames2018Offline.audio.action.START",
                                            null,
                                            this,
                                            AudioService.class);

            intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound for the same span; cacheConnection opens the cache that the
        // rows and the download, cancel and delete entries use.
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls all three, so each start registers them once.
        if (audioServiceReceiver == null)
        {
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

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.NortaRa.SongsAsianGames2018Offline.Audio370194.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370194.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370194.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls are drawn at once; if the player is not bound yet, they show the reset
        // state until onServiceConnected redraws them.
        updateTrackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable)
        {
            if (!Audio370194_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also clears both flags, so the next onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // onStart always binds the cache service, so it is unbound here even before it connects.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // titleView and seekBar are looked up again on the next use, since the player state may
        // change while the screen is stopped.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blinker and shows the elapsed time again; nothing happens until currentTimeView
     * has been looked up.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;

        switch (dialogId)
        {
            // Dialog 2 shows track info; OK and cancel both clear showingTrackInfo, so a recreated
            // activity does not reopen it.
            case 2: // track info
            {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                                                              .setView(trackInfoView)
                                                              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                                              {
                                                                  @Override
                                                                  public final void onClick(DialogInterface dialog, int which)
                                                                  {
                                                                      showingTrackInfo = false;
                                                                  }
                                                              })
                                                              .setOnCancelListener(new DialogInterface.OnCancelListener()
                                                              {
                                                                  @Override
                                                                  public final void onCancel(DialogInterface dialog)
                                                                  {
                                                                      showingTrackInfo = false;
                                                                  }
                                                              })
                                                              .create();
                break;
            }

            // Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running
            // fetch, clears the item and removes the dialog.
            case 3: // fetching track info
            {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)
        {
            // Fills dialog 2 from the trackInfo fields. The title falls back to
            // track_has_no_title; artist, album, year, metadata and description each show their
            // heading, rule and text only when the text is non-empty.
            case 2:
            {
                if (!showingTrackInfo)
                {
                    break;
                }

                if (trackInfoView == null)
                {
                    break;
                }

                // Set the title.
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleView != null)
                {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);

                // Set the artist.
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);

                // Set the album.
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);

                // Set the year.
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);

                // Set the shoutcast metadata.
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);

                // Set the description.
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll the view to where it was when the activity was recreated. Post the scroll operation
                        // so it will occur after layout is complete.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known; trackInfoScrollY is 0 for a new dialog and the
                            // saved value after recreation.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3:
            {
                // Starts the fetch for gettingInfoItem.
                if (gettingInfoItem != null)
                {
                    final AudioItem item = gettingInfoItem;

                    // Live streams are fetched from the stream uri unless it equals lastBadHtml,
                    // in which case the dialog opens with an empty result and shows only title and
                    // description.
                    if (item.trackType.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            gettingInfoItem = item;

                            RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio370194ItemListener(this, item));

                            infoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, ItemResult.empty());
                        }
                    }
                    else
                    {
                        gettingInfoItem = item;

                        InfoCallback infoCallback = new Audio370194InfoCallback(this, item);

                        // An asset is opened under the playlist folder when one is set, for
                        // example "folder" plus "/" plus the uri. If it cannot be opened, the
                        // fetch state is cleared and a task posted to the handler shows the info.
                        if (item.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(infoCallback);

                            infoTask = assetTask;

                            try
                            {
                                String assetFolder = playlist.folder;
                                String assetFileName = item.uri;

                                if (assetFolder != null && !"".equals(assetFolder))
                                {
                                    assetFileName = assetFolder + "/" + assetFileName;
                                }

                                AssetFileDescriptor descriptor = getAssets().openFd(assetFileName);

                                assetTask.execute(descriptor);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                infoTask = null;
                                gettingInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Audio370194ShowInfoTask(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Any other item's metadata is fetched from its uri, and the callback
                            // later hands the result to showTrackInfo.
                            MetadataFetchTask fetchTask = new MetadataFetchTask(infoCallback);

                            infoTask = fetchTask;
                            fetchTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // Without an item to fetch for, an error toast is posted instead.
                    if (handler != null)
                    {
                        handler.post(new Audio370194ErrorToast(this));
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Builds the options menu: share is kept as an always-visible action when enabled, and the
     * refresh item is kept only when needRefreshAction is set, in which case a pending animation
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share item as an action if enabled.
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. Items marked handled are not passed on; every other item goes to
     * the parent class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // This item always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(Audio370194.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Refresh saves the list position first, then rebuilds the playlist from resources
            // through the manager.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat entries act only when a playlist exists; without one they fall through to
            // the parent class.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // With a player holding a track, the share text is the now-playing text, unless it is
            // empty or no_track, followed by the uri for a remote item. Without one it describes
            // this playlist's current item, and an empty result shares the application name.
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null && trackTitle.length() > 0) &&
                        ((trackTitle != null && !trackTitle.equals(getString(R.string.no_track)))))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }

                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, getString(brandResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop sends the stop action to the player when one is bound, and the item counts as
            // handled either way.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent playerIntent = new Intent(audioService.getStopAction(),
                                                null,
                                                Audio370194.this,
                                                audioService.getClass());

                    startService(playerIntent);
                }
                handled = true;
                break;
        }

        boolean superResult = true;

        if (!handled)
        {
            superResult = super.onOptionsItemSelected(item);
        }

        return superResult;
    }

    /**
     * Cancels any metadata fetch and drops the player reference before the activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        gettingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null)
        {
            SubMenu menuGroup = menuItem.getSubMenu();

            if (menuGroup != null)
            {
                MenuItem item = menuGroup.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                                    R.id.shuffle_mode_off :
                                                    R.id.shuffle_mode_on);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null)
        {
            SubMenu menuGroup = menuItem.getSubMenu();

            if (menuGroup != null)
            {
                int resId;

                switch (getRepeatMode())
                {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = menuGroup.findItem(resId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
