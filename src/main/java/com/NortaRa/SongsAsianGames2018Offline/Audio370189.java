/*
 * Runs a playlist screen for audio tracks: it shows the tracks in a list, drives playback through
 * a bound AudioService and tracks downloads through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays in onCreate or requested from
 * Audio370189_PlaylistManager. That manager's LOADED, NOT_LOADED and EXPANDED broadcasts reach
 * PlaylistManagerReceiver, which takes the playlist from the manager's static slot and hands it to
 * the service and the list adapter. onStart binds both services and registers three local
 * broadcast receivers, and onStop unbinds and unregisters them, so the service fields are only
 * usable between the two. Track context-menu actions lead to a two-step permission flow for
 * setting sounds, to sharing, to cache control and to a pair of track-info dialogs (3 for
 * progress, 2 for the result), while shuffle and repeat modes live in shared preferences and are
 * read back whenever needed.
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
 * Implements the click listener for the transport buttons and the adapter's item-click and
 * context-menu callbacks, so the adapter created in updateTrackList reports back to this activity.
 */
public class Audio370189 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing the "material" argument.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
    /**
     * Last main swatch colour that was not -1; only onToolbarSwatchReady sets it, and it becomes
     * the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Text last put in the track title view. It is kept even when the view is missing, so it
     * survives recreation through the StatusText bundle key and can be compared with the no_track
     * string by the refresh and broadcast code.
     */
    private String statusText;
    /**
     * Set from the binder on connection and cleared only in onDestroy; onServiceDisconnected
     * leaves it in place, so code checks it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection callback until onStop or a disconnect; onStart binds the
     * cache service again only while it is false.
     */
    private boolean cacheBound;
    /**
     * The context-menu cache actions call this service directly when it is set, and fall back to
     * intents addressed to AudioCacheService when it is not.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache states; onStop cancels it with interruption and clears
     * the field.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Root view of info dialog 2, inflated each time the dialog is created; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is reset to 0 when new info arrives,
     * saved with the instance state, and reapplied by a posted scrollTo when the dialog is
     * prepared.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the contents of dialog 2. They are filled before showDialog(2), saved
     * and restored through the bundle, and a null or empty one hides its section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the context-menu choice until the
     * fetch reports back or is cancelled, and it is parcelled on save so a recreated activity
     * picks the info flow up again.
     */
    AudioItem gettingTrackItem;
    /**
     * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    AsyncTask metadataTask;
    /**
     * URI compared in isDifferentFromLastHtml: a live stream whose URI equals it is not fetched
     * again. Declared volatile so a write from another thread is visible to the UI thread; kept
     * across recreation under the LastBad7Html bundle key.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays describe a playlist that the manager must expand; it decides
     * loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification; cleared once the auto-play
     * check has run with both a bound service and a playlist.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Refresh action from the options menu. It is null before the menu exists or when no refresh
     * action is wanted, and its action view is swapped for a spinner while the playlist expands.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before refreshItem existed, so onCreateOptionsMenu can
     * apply it later; saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; set when the playlist is expandable and saved
     * in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be shown; the dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown on this screen. It can be the very object the service holds, since
     * onServiceConnected adopts the service's instance, so changes made to it then reach the
     * service's list too.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheControl pendingServiceHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appNameRes = -1;
    /**
     * The sound the user picked while permissions are pending: 1 ringtone, 2 notification, 3
     * alarm, or -1 when nothing is pending. pendingRequestIndex holds the track index beside it,
     * and every exit from the permission flow resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    /**
     * Tint for active controls. applyToolbarColors replaces it; onCreate calls that with -1 and
     * onToolbarSwatchReady with the swatch colour.
     */
    private int themeColorNormal = -536870913;
    private int themeColorInactive = -536870913;
    /**
     * serviceBound is set by the playback connection callback and serviceStarted by each
     * bindService call; onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These four flags gate the ringtone, notification, alarm and share context-menu entries and
     * the handlers for them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Blink phase: the next Blinker tick shows the time when true and hides it when false, then
     * flips the value.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed, so its posts run on the activity's main thread;
     * postTrackInfo and the dialog-3 code use it to reach the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; it stays -1 if no default display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra on a fresh launch, or -1. It takes
     * precedence over autoPlayPending and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Playback connection. The callback refreshes the controls and starts the pause blink, then
     * reconciles the activity's playlist with the service's before it runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through a reference whose get() may yield null, which
            // is why every use below checks audioService first.
            Audio370189.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio370189.this.serviceBound = true;
            Audio370189.this.refreshPlayerUi();
            if (Audio370189.this.audioService != null && Audio370189.this.isPlayingThisPlaylist()
                    && Audio370189.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                Audio370189.this.startBlink();
            }
            if (Audio370189.this.playlist != null && Audio370189.this.audioService != null) {
                // There are three cases. If the service has a non-empty playlist equal to ours,
                // ours is replaced by the service's instance so both sides share it. If it has a
                // non-empty different one, that one is left alone. If it has none or an empty one,
                // ours is handed over.
                final Playlist servicePlaylist = Audio370189.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio370189.this.playlist.isSameAs(servicePlaylist)) {
                        Audio370189.this.playlist = servicePlaylist;
                        Audio370189.this.audioService.startIndex = 0;
                        Audio370189.this.audioService.setPlayOnReady(false);
                        // The adapter is pointed at the shared instance so the rows reflect the
                        // service's current index and state.
                        final TrackListAdapter playlistAdapter = (TrackListAdapter) Audio370189.this.trackList.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio370189.this.audioService.setPlaylist(Audio370189.this.playlist);
                    Audio370189.this.audioService.startIndex = 0;
                    Audio370189.this.audioService.setPlayOnReady(false);
                }
                // Auto-play happens only once the playlist is in the service. An explicit
                // AutoPlayTrack index wins over the plain first-track auto-play, and both flags
                // are cleared so it fires once per launch. If the playlist is still loading,
                // updateTrackList does this later instead. As there, it plays only when the service
                // is stopped, or paused on another playlist.
                final boolean canAutoPlay = Audio370189.this.audioService.isStopped()
                        || Audio370189.this.audioService.isPaused()
                        && !Audio370189.this.playlist.isSameAs(Audio370189.this.audioService.getPlaylist());
                if (Audio370189.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Audio370189.this.playTrack(Audio370189.this.autoPlayTrack);
                    }
                    Audio370189.this.autoPlayTrack = -1;
                    Audio370189.this.autoPlayPending = false;
                } else if (Audio370189.this.autoPlayPending) {
                    if (canAutoPlay) {
                        Audio370189.this.playTrack(0);
                    }
                    Audio370189.this.autoPlayPending = false;
                }
            }
            // The icons are refreshed after the playlist swap, since getShuffleMode and
            // getRepeatMode fall back to the playlist or the service when no preference file is
            // returned.
            Audio370189.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            Audio370189.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // As soon as the cache service is connected, the shared cache data file is opened and
            // then this screen's own cache file is merged, in that order.
            Audio370189.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio370189.this.cacheBound = true;
            Audio370189.this.cacheService.openCache("audio_cache.dat");
            Audio370189.this.cacheService.mergeCacheFile("Audio370189_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio370189.this.cacheBound = false;
            Audio370189.this.pendingServiceHolder = null;
        }
    };
    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio370189.this.currentTimeView != null) {
                // Toggles between VISIBLE and INVISIBLE. INVISIBLE keeps the layout space,
                // so the controls do not shift while blinking.
                Audio370189.this.currentTimeView.setVisibility((Audio370189.this.timeVisible) ? View.VISIBLE : View.INVISIBLE);
                Audio370189.this.timeVisible = !Audio370189.this.timeVisible;
            }
        }
    });
    /**
     * Progress poller. Each run copies the service position into the seek bar and the time label,
     * then re-posts itself one second later only while the service reports playing, so pausing or
     * stopping ends the loop without an explicit removal. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio370189.this.audioService != null) {
                if (Audio370189.this.seekBar != null) {
                    final int position = Audio370189.this.audioService.getPosition();
                    if (position != -1) {
                        Audio370189.this.seekBar.setProgress(position);
                        Audio370189.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio370189.this.seekBar.setProgress(position);
                        Audio370189.this.setCurrentTimeText("0:00");
                    }
                    if (Audio370189.this.audioService.isPlaying()) {
                        Audio370189.this.seekBar.postDelayed(Audio370189.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for a track. With a title, the present parts are appended in brackets
     * in the order artist, album, year, separated by commas. For example, title Song with no
     * artist, album Live and year 1999 gives Song (Live, 1999), and an artist Ann alone gives Song
     * (Ann). The result is always wrapped in the listening_to string, even when empty.
     */
    private String describeTrack(final AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items also get their URI after a space, so a titled stream reads as the
                // title, a space, then the URI.
                description = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                // An item without a title falls back to its URI; if that is empty too, the
                // description stays empty.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, description);
    }

    /**
     * First step for setting a sound. The request is recorded so it survives the asynchronous
     * permission round trip. If WRITE_EXTERNAL_STORAGE is already granted, the sound is set at
     * once and the pending state is cleared; otherwise a rationale dialog or the system request
     * follows.
     */
    private void requestStoragePermission(final int pendingRequestType, final int pendingRequestIndex) {
        this.pendingRequestType = pendingRequestType;
        this.pendingRequestIndex = pendingRequestIndex;
        // Any result other than PERMISSION_GRANTED goes through the rationale dialog or a direct
        // request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Only the positive button keeps the pending request alive for
                        // onRequestPermissionsResult.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio370189.this.pendingRequestType = -1;
                                Audio370189.this.pendingRequestIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending type doubles as the request code: 1, 2 or 3 selects
                                // the sound type in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio370189.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio370189.this.pendingRequestType);
                                return;
                            }
                            default: {
                                Audio370189.this.pendingRequestType = -1;
                                Audio370189.this.pendingRequestIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio370189.this.pendingRequestType = -1;
                        Audio370189.this.pendingRequestIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
            }
        } else {
            // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other
            // value sets nothing, though the pending state is still cleared below.
            switch (pendingRequestType) {
                case 1: {
                    this.startSetRingtoneService(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.startSetRingtoneService(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.startSetRingtoneService(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestType = -1;
            this.pendingRequestIndex = -1;
        }
    }

    /**
     * maxAgeMillis is the maximum age passed to the playlist manager; onCreate passes one day
     * or 0, and onRestart one day.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The load result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast for
        // PlaylistManagerReceiver. savePlaylist, expandPlaylist and the download-and-play intent
        // use the same file name, so all of them work on one stored playlist.
        final Intent intent = new Intent("com.NortaRa.SongsAsianGames2018Offline.Audio370189.PlaylistManager.action.LOAD", null, this, Audio370189_PlaylistManager.class);
        intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME", "Audio370189_playlist.json");
        intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * ItemResult.empty() is compared by reference. Artist, album and year are always blanked here, so
     * their rows stay hidden in dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final ItemResult result) {
        String trackInfoShoutcast;
        // A null or empty result shows only the item's own title and leaves the stream statistics
        // empty, which hides that section.
        if (result == null || result == ItemResult.empty()) {
            this.trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        } else {
            final String lineSeparator = System.getProperty("line.separator");
            String trackInfoTitle;
            if (result.getSongTitle().length() > 0) {
                // A song title is appended after two line separators. For example, a station Radio
                // One playing Tune shows Radio One, a blank line, then Tune.
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            this.trackInfoTitle = trackInfoTitle;
            // Builds five lines: online status, current with unique listeners, peak, maximum and
            // bitrate. A non-zero online field selects the online wording.
            trackInfoShoutcast = this.getString((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineSeparator
                    + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineSeparator
                    + this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineSeparator
                    + this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        }
        this.trackInfoShoutcast = trackInfoShoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description comes straight from the item, so even an empty result shows the item's
        // description section.
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Final step of a remote fetch. Clearing metadataTask and gettingTrackItem first means a later
     * cancel of the progress dialog finds no task, and a save no longer records the item as in
     * flight. The dialog changes are posted to handler so they run on the UI thread, whichever
     * thread calls this.
     */
    void postTrackInfo(final AudioItem audioItem, final ItemResult result) {
        this.metadataTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is removed, not just dismissed, so the next request builds a fresh
                    // progress dialog. showDialog(2) then runs onPrepareDialog, which reads the
                    // fields set just before.
                    Audio370189.this.removeDialog(3);
                    Audio370189.this.showTrackInfo(audioItem, result);
                    Audio370189.this.trackInfoScrollY = 0;
                    Audio370189.this.showingTrackInfo = true;
                    Audio370189.this.showDialog(2);
                    Audio370189.this.isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Called by the local track-info helpers before they fill the fields: the fetch has ended, so
     * the task and the pending item are cleared, as postTrackInfo does for remote results.
     */
    void clearTrackInfo() {
        this.metadataTask = null;
        this.gettingTrackItem = null;
    }

    /**
     * Called by the local track-info helpers once the fields are set: new info opens scrolled to
     * the top.
     */
    void populateTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Called by the local track-info helpers before showDialog(2): a stale info dialog is
     * discarded, so dialog 2 is built afresh.
     */
    void prepareTrackInfoDialog() {
        this.removeDialog(2);
    }

    /**
     * themeColorInactive holds ThemeUtils.getInactiveColor's value (see applyToolbarColors). The off
     * state is drawn with it and the on state with themeColorNormal.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode playlistShuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playlistShuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.themeColorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    // SHUFFLE only recolours the button and keeps the drawable it already shows;
                    // the other modes reset the drawable as well.
                    imageButton.setColorFilter(this.themeColorNormal, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.themeColorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, refreshes the list
     * and the icon, stores the mode under PLAYLIST_MODE and optionally shows a toast. A null or
     * empty message, as the options menu passes, shows nothing.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        boolean shuffleServiceCopy = true;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
            this.trackList.getAdapter().notifyDataSetChanged();
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        // When the service holds the same playlist object, shuffling ours has already reordered it
        // and hasSameOrder holds, so it is not shuffled a second time. A separate copy whose order
        // now differs gets its own shuffle.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    shuffleServiceCopy = (!playlist.hasSameOrder(this.playlist));
                }
                if (shuffleServiceCopy) {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(mode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference file synchronously on this thread.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * As with shuffle, OFF uses the dimmed themeColorInactive, and both repeat modes use
     * themeColorNormal.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode playlistRepeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (playlistRepeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.themeColorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.themeColorNormal, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.themeColorNormal, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.themeColorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The repeat mode goes to the service through its setter and to the activity's playlist
     * directly, then is stored under REPEAT_MODE. The same toast rule as in setShuffleMode
     * applies.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIcon(mode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing with back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is running and the
     * service is on this playlist, so a different playlist playing elsewhere still shows play
     * here. The views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean playingHere = isPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingHere) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingHere) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose path, as the service
     * resolves it, exists on disk. CacheRefreshTask calls it from a background thread.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Returns false for a null URI and true when no URI has been recorded yet. onPrepareDialog
     * uses it to decide whether a live stream is fetched or shown without statistics.
     */
    private boolean isDifferentFromLastHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * On Android 6.0 and later a sound needs the WRITE_SETTINGS grant. After the explanation
     * dialog, the positive button opens the system screen for this package with request code 50,
     * and onActivityResult picks the flow up again from there.
     */
    private void requestWriteSettingsPermission(final int pendingRequestType, final int pendingRequestIndex) {
        this.pendingRequestType = pendingRequestType;
        this.pendingRequestIndex = pendingRequestIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio370189.this.pendingRequestType = -1;
                        Audio370189.this.pendingRequestIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.NortaRa.SongsAsianGames2018Offline"));
                        Audio370189.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio370189.this.pendingRequestType = -1;
                        Audio370189.this.pendingRequestIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio370189.this.pendingRequestType = -1;
                Audio370189.this.pendingRequestIndex = -1;
            }
        });
    }

    // Hands the activity's playlist to the service, keeping the track the service is on
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's list does not already match ours, the hand-over happens only
                // if it is the same playlist. A service on another playlist is left untouched, and
                // this method returns early.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The current index is carried over. The service's index is trusted only if
                    // the item there is the service's current item; otherwise the current item is
                    // looked up in the new list, first as an item and then by URI. For example, an
                    // item playing at 3 that sits at 5 in the new list makes 5 current, while an
                    // item absent from both lookups leaves the new list's index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state onto the new list, so UI code reading
                // playlist.playerState sees what the service is doing.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            // This also runs when the service had no playlist, so a bound service ends up holding
            // newPlaylist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Empty text shows nothing. One Toast is reused and its text replaced, so quick toggles update
     * a single message.
     */
    private void showToast(final String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
        }
    }

    /**
     * color == -1 means the foreground colour comes from the toolbar theme attribute. A resource
     * id of 0 means the attribute is not set, and the previous colour is kept.
     */
    private void applyToolbarColors(final int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.themeColorNormal = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, themeId));
            }
        } else {
            this.themeColorNormal = color;
        }
        // themeColorInactive starts equal to the normal colour and is replaced by the inactive
        // variant only when a toolbar theme resolves. The shuffle and repeat indicators start in
        // that colour.
        this.themeColorInactive = this.themeColorNormal;
        final int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.themeColorInactive = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarThemeId), this.themeColorNormal);
        }
        // The play, pause, previous and next icons and the title and time texts all take the
        // normal colour. updateShuffleIcon and updateRepeatIcon later recolour the two indicators
        // by mode.
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColorNormal, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.themeColorNormal, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColorNormal);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.themeColorNormal);
        }
        final ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.themeColorNormal, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.themeColorNormal, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.themeColorInactive, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.themeColorInactive, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.themeColorNormal);
        }
    }

    // Sound type: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void startSetRingtoneService(final int index, final int type) {
        // Any storage state other than MEDIA_MOUNTED stops here, with a
        // message naming the sound type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // The checks run in order, and each failure shows a long toast and stops: storage not
        // mounted, no playlist, invalid index, live stream, and ringtone on a device without
        // telephony. Notification and alarm sounds do not need telephony.
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        if (this.playlist.isValidIndex(index)) {
            item = this.playlist.getItem(index);
        } else {
            item = null;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.trackType.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The item, the playlist's asset folder and the type go to SetRingtoneService. onStart
        // registers a receiver for that service's RINGTONE_SET and ERROR actions.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.RINGTONE_TYPE", type);
        this.startService(intent);
    }

    /**
     * Looks up the total-time view on first use. Unlike seekBar and trackTitleView, onStop does
     * not clear this cached view.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The track is taken from the adapter at that index. Without an adapter item or a bound
     * service, only the playlist index changes.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final TrackListAdapter playlistAdapter = (TrackListAdapter) this.trackList.getAdapter();
        AudioItem audioItem;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setPlayOnReady(false);
            // The play intent carries the track index and is also used to bind when the service is
            // not bound yet, so the connection callback refreshes the UI. A bound service gets an
            // immediate refresh instead.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarted = true;
                // serviceStarted stops onStart from binding a
                // second time before the connection callback arrives.
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlayerUi();
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns the lower-cased type name with an _event suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display labels, and any other value throws
     * IllegalArgumentException. Every caller in this class passes one of those three constants.
     */
    private String getSoundTypeLabel(final int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Stores the text even when the view is missing, so it can still be saved and compared.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. A fresh playlist carrying the
     * key, the stored modes and this class name is placed in the manager's static slot before the
     * service starts. The intent names the four parallel arrays and the file to save to when done.
     * The result arrives as PLAYLIST_EXPANDED; the refresh spinner starts now, and hideRefreshItem
     * stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.NortaRa.SongsAsianGames2018Offline.Audio370189.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio370189_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.key = "Audio370189/playlist_837420_417767_370189";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio370189_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio370189_track_files);
        intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio370189_track_titles);
        intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio370189_track_descriptions);
        intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio370189_track_types);
        intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME", "Audio370189_playlist.json");
        intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshItem();
    }

    /**
     * Points the list at the current playlist, creating the adapter once with this activity as its
     * click and context-menu listener, then scrolls to the row saved by savePlaybackState.
     * Auto-play is tried only when both a playlist and a service exist; otherwise the flags stay
     * set for onServiceConnected.
     */
    private void updateTrackList() {
        if (this.trackList == null) {
            return;
        }
        if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio370189));
        } else {
            final TrackListAdapter playlistAdapter = (TrackListAdapter) this.trackList.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.listLayoutManager != null) {
                this.listLayoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // An explicit track plays only when the service is stopped, or paused on another
            // playlist. For example, a service paused on this same playlist keeps its pause.
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a pending auto-play the flag is already false, so returning here skips
                // nothing.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file. The list position uses getPreferences,
     * which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.NortaRa.SongsAsianGames2018Offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The preference comes first, then the playlist, then the service, then OFF. A missing key
     * already yields OFF, so the fallbacks run only when no preference file is returned. A stored
     * name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode storedMode;
        if (prefs != null) {
            storedMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            storedMode = null;
        }
        Playlist.RepeatMode mode;
        if ((mode = storedMode) == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode storedMode;
        if (prefs != null) {
            storedMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            storedMode = null;
        }
        Playlist.ShuffleMode mode;
        if ((mode = storedMode) == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. With a playlist it
     * also stores the player state name and the current index, all in this activity's private
     * preferences. onPause and the refresh action call it, and updateTrackList reads listIndex
     * back.
     */
    private void savePlaybackState() {
        if (this.listLayoutManager == null) {
            return;
        }
        int firstCompletelyVisibleItemPosition = this.listLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstCompletelyVisibleItemPosition == -1) {
            firstCompletelyVisibleItemPosition = 0;
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.playerState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * True only with a bound service whose playlist isSameAs ours; most UI updates and the
     * playback receiver are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no runtime check for this permission, so it counts as granted.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * Shows the progress action view on the refresh item. If the menu has not been created yet,
     * the wish is recorded in startProgressWhenReady for onCreateOptionsMenu instead.
     */
    private void updateRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Zeroes the seek bar and the current-time label, looking up the bar if needed.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Restores the plain refresh icon and drops any pending spinner request.
     */
    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player controls from the service, looking up the seek bar again on each call
     * because onStop clears it. With the service on this playlist, the bar range is the duration
     * and its progress the position, the poller restarts while playing, and a seek listener is
     * installed. Otherwise every control is reset to its idle state.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when none is shown or it still reads no_track, so a
                // title set by a broadcast is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String formattedTime;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    formattedTime = TimeFormat.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    formattedTime = "0:00";
                }
                this.setCurrentTimeText(formattedTime);
                final int duration = this.audioService.getDuration();
                String formattedTime2;
                if (duration != -1) {
                    formattedTime2 = TimeFormat.format(duration);
                } else {
                    formattedTime2 = "0:00";
                }
                this.setTotalTimeText(formattedTime2);
                // The poller starts only while playing; a paused track shows a fixed position.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                    // Only user drags seek, and only on this playlist; the time label follows the
                    // thumb either way.
                    if (fromUser && Audio370189.this.audioService != null) {
                        if (Audio370189.this.isPlayingThisPlaylist()) {
                            Audio370189.this.audioService.seekTo(progress);
                        }
                        Audio370189.this.setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar bar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.resetBlink();
            // The list rows are redrawn as well.
            final RecyclerView.Adapter adapter = this.trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the playlist to the manager's static slot, then asks the manager to save it to the
     * shared file; the reply is a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.NortaRa.SongsAsianGames2018Offline.Audio370189.PlaylistManager.action.SAVE", null, this, Audio370189_PlaylistManager.class);
        intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME", "Audio370189_playlist.json");
        Audio370189_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Acts only once the time view has been looked up. It stops the blinker and forces the label
     * visible, so a stop during the hidden phase cannot leave the time hidden.
     */
    private void resetBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Adapter row taps. A negative index is ignored, and any other index plays through playTrack.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id is the track index, which
     * onContextItemSelected reads back. An invalid index adds nothing, while a null item keeps the
     * action entries but drops the info entry and uses a generic title.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in
            // startSetRingtoneService.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio370189_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio370189.sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If the grant now holds and a
     * request is still pending, the flow continues with the storage permission; if the grant was
     * refused, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSystemSettings()) {
                if (this.pendingRequestType != -1 && this.pendingRequestIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestType, this.pendingRequestIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play hands the playlist to the service and plays its current index, or 0
     * without a playlist, while pause and stop forward their actions to the service. Without a
     * bound service these three buttons do nothing.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
                return;
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return;
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return;
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only while it plays this playlist. Otherwise
            // only the activity's playlist cursor moves, and the rows are redrawn to show it.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter2 = this.trackList.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, while repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each change with a toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Handles the per-track menu; the item id is the track index, and -1 goes to the base class. A
     * sound choice runs through two permission steps. On Android 6.0 and later without the
     * settings grant, the explanation dialog leads to the settings screen, then onActivityResult
     * calls requestStoragePermission, and its runtime request ends in onRequestPermissionsResult,
     * which sets the sound. A disabled entry still reports the item as handled.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                handled = super.onContextItemSelected(menuItem);
                return handled;
            }
            case 1: {
                if (!this.ringtoneEnabled) {
                    return handled;
                }
                if (this.canWriteSystemSettings()) {
                    this.requestStoragePermission(1, itemId);
                } else {
                    this.requestWriteSettingsPermission(1, itemId);
                }
                return true;
            }
            case 2: {
                if (!this.notificationEnabled) {
                    return handled;
                }
                if (this.canWriteSystemSettings()) {
                    this.requestStoragePermission(2, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(2, itemId);
                return true;
            }
            case 3: {
                if (!this.alarmEnabled) {
                    return handled;
                }
                if (this.canWriteSystemSettings()) {
                    this.requestStoragePermission(3, itemId);
                    return true;
                }
                this.requestWriteSettingsPermission(3, itemId);
                return true;
            }
            // Share builds the text with describeTrack and sends it with ACTION_SEND as plain
            // text. A missing playlist or item shows a toast and starts nothing.
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    int messageResId;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = this.describeTrack(item);
                            // describeTrack always goes through listening_to, so this fallback
                            // naming the app applies only if that string formats to empty.
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, this.getString(this.appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            messageResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        messageResId = R.string.error_no_playlist;
                        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                return handled;
            }
            // Downloads apply only to cacheable items that are not live streams. A bound cache
            // service queues the URI directly; otherwise a DOWNLOAD intent starts the service with
            // auto-play off.
            case TrackListAdapter.GROUP_DOWNLOAD: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null || !item.isCacheable() || item.trackType.isLiveStream()) {
                    return true;
                }
                if (this.cacheService != null) {
                    this.cacheService.enqueueDownload(item.uri);
                    return true;
                }
                final Intent downloadIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
                return true;
            }
            // Download then play: the play request is wrapped in a PendingIntent and given to the
            // cache service as the auto-play intent. It carries the track index, the player type,
            // the playlist id, the manager's action prefix and an optional title. It also carries
            // a second PendingIntent that wraps the manager's load intent for the playlist file.
            case TrackListAdapter.GROUP_DOWNLOAD_AND_PLAY: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null || !item.isCacheable() || item.trackType.isLiveStream()) {
                    return true;
                }
                // Each PendingIntent gets its own request code from PendingRequestCodes. PendingIntents
                // that differ only in extras would otherwise match an existing one.
                final int requestCode = PendingRequestCodes.next();
                final Playlist playlist = this.playlist;
                final String title = item.title;
                final Intent playIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYLIST_MANAGER_PREFIX", Audio370189_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TITLE", title);
                }
                final Intent loadIntent = Audio370189_PlaylistManager.newLoadIntent(this, "Audio370189_playlist.json");
                playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingRequestCodes.next(), loadIntent, 0));
                final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                // A null PendingIntent ends the action with a toast instead of a download.
                if (service == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                if (this.cacheService != null) {
                    this.cacheService.downloadItem(item.uri, false, true, service);
                } else {
                    final Intent downloadIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.AUTOPLAY_INTENT", service);
                    this.startService(downloadIntent);
                }
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Cancelling needs a bound cache service; without one nothing happens.
            case TrackListAdapter.GROUP_CANCEL_DOWNLOAD: {
                if (this.playlist == null || this.cacheService == null) {
                    return true;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null) {
                    return true;
                }
                this.cacheService.cancelDownload(item.uri);
                return true;
            }
            // Delete uses the bound service when present and a DELETE intent otherwise.
            case TrackListAdapter.GROUP_DELETE: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null) {
                    return true;
                }
                if (this.cacheService != null) {
                    this.cacheService.deleteItem(item.uri);
                    return true;
                }
                final Intent deleteIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.FROM_URI", item.uri);
                this.startService(deleteIntent);
                return true;
            }
            // Resets a track's saved progress. For the current track of the playing playlist the
            // player also seeks to 0. For other tracks only the cache value is zeroed, which needs
            // the cache service. The rows are redrawn only when something changed.
            case TrackListAdapter.GROUP_RESET_PROGRESS: {
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                boolean b = false;
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setPlayOnReady(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setItemValue(this.playlist.getUri(itemId), 0);
                    }
                    b = true;
                } else if (this.cacheService != null) {
                    this.cacheService.setItemValue(this.playlist.getUri(itemId), 0);
                    b = true;
                }
                if (b) {
                    final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                return true;
            }
            // Pause and stop apply only to the track that is current in the playlist the
            // service is playing.
            case TrackListAdapter.GROUP_PAUSE: {
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                if (!this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) {
                    return true;
                }
                this.audioService.startIndex = 0;
                this.audioService.setPlayOnReady(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return true;
            }
            case TrackListAdapter.GROUP_STOP: {
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                if (!this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) {
                    return true;
                }
                this.audioService.startIndex = 0;
                this.audioService.setPlayOnReady(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return true;
            }
            case TrackListAdapter.GROUP_PLAY:
            case TrackListAdapter.GROUP_STREAM: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Track info: records the item and opens progress dialog 3; onPrepareDialog for that
            // dialog starts the actual fetch.
            case 6: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null) {
                    return true;
                }
                item.trackType.isLiveStream();
                this.gettingTrackItem = item;
                this.showDialog(3);
                return true;
            }
        }
    }

    /**
     * Sets up views and listeners, restores dialog and menu state from the bundle, then obtains
     * the playlist. If the manager is idle, an expandable playlist is requested through
     * loadPlaylist and any other is built at once from the resource arrays; if the manager is
     * busy, its coming broadcast supplies the playlist.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio370189_activity_title);
        // The music controls come from a ViewStub, and a failed inflation hides the stub.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id its own layout gives it.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.trackList = (RecyclerView) this.findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not depend on the adapter's contents.
        this.trackList.setHasFixedSize(true);
        this.listLayoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.listLayoutManager);
        // -1 means not set yet. The value is later passed to getString for the fallback
        // share text.
        if (this.appNameRes == -1) {
            this.appNameRes = this.getApplicationInfo().labelRes;
        }
        boolean fromNotification = false;
        boolean showingTrackInfo = false;
        // A restored bundle brings back the info dialog state, the status text and the menu flags.
        // A saved fetch item counts as an open info dialog when the load age is chosen below.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch, so a recreated activity does not
            // play it again.
            this.autoPlayTrack = (bundle == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Plain auto-play from track 0 is wanted on a fresh launch, unless the screen was opened
        // from a notification.
        this.autoPlayPending = (bundle == null && !fromNotification);
        if (!Audio370189_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio370189_track_types, R.array.Audio370189_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. With an info dialog open or a fetch
                // in flight the age passed is 0.
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }
                this.loadPlaylist(maxAge);
            } else {
                final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.key = "Audio370189/playlist_837420_417767_370189";
                // Non-expandable playlists are built synchronously from four parallel arrays:
                // files, titles, descriptions and track types.
                final Playlist.PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio370189_track_files, R.array.Audio370189_track_titles, R.array.Audio370189_track_descriptions, R.array.Audio370189_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.updateTrackList();
            }
        } else {
            // While the manager is busy, a fresh launch still works out expandability so the
            // refresh action is offered; a restore already has both flags from the bundle.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio370189_track_types, R.array.Audio370189_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio370189_PlaylistManager.isExpanding(this)) {
                this.updateRefreshItem();
            }
        }
        // The volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is loaded into its layout here and again from onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColors take the foreground colour from the toolbar theme until a
        // swatch arrives.
        this.applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs: 2 shows the track info and 3 shows progress while it is fetched; other
        // ids go to the base class.
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio370189.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio370189.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog interrupts the fetch, forgets the item
                        // and removes the dialog, so the next request builds a new one. Without a
                        // running task nothing is cleared.
                        if (Audio370189.this.metadataTask != null) {
                            Audio370189.this.metadataTask.cancel(true);
                            Audio370189.this.metadataTask = null;
                            Audio370189.this.gettingTrackItem = null;
                            Audio370189.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // When enabled, share is kept as an always-visible action with its icon; otherwise it is
        // removed. The refresh item is kept only when needRefreshAction is set, and a spinner
        // requested earlier is applied now.
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.updateRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops a running fetch with interruption and drops the service reference.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Options menu. The shuffle choices report unhandled so the base class also receives them,
        // the repeat choices need a playlist, and refresh saves the list position before
        // rebuilding.
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.share: {
                // The share text prefers the service's now-playing text when it is neither empty
                // nor no_track, plus the URI for remote items. Failing that it uses describeTrack
                // on the playlist's current item, and failing both a line naming the app.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem item = this.audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        String prefix = shareText;
                        if (shareText.length() > 0) {
                            prefix = shareText + " ";
                        }
                        shareText = prefix + item.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, this.getString(this.appNameRes));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        // Unhandled items go to the base class, whose answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        // Saves the scroll position and player state whenever the screen is paused.
        super.onPause();
        this.savePlaybackState();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields each time it is shown. Each section, made
        // of heading, divider line and text, is shown only when its text is non-empty and hidden
        // otherwise, and an empty title is replaced by track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    } else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // only the description section restores it.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio370189.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 picks a fetch by track kind. A live stream is fetched remotely unless its
            // URI equals lastBadHtml, in which case the info opens without statistics. Other
            // tracks read local metadata, assets through a file descriptor and everything else by
            // URI. Without a recorded item an error toast is posted.
            final AudioItem gettingTrackItem = this.gettingTrackItem;
            if (gettingTrackItem != null) {
                if (gettingTrackItem.trackType.isLiveStream()) {
                    if (this.isDifferentFromLastHtml(gettingTrackItem.uri)) {
                        this.gettingTrackItem = gettingTrackItem;
                        final Audio370189ItemListener metadataCallback = new Audio370189ItemListener(this, gettingTrackItem);
                        final RemoteInfoTask task = new RemoteInfoTask(metadataCallback);
                        this.metadataTask = task;
                        task.execute(new String[]{gettingTrackItem.uri});
                    } else {
                        this.postTrackInfo(gettingTrackItem, ItemResult.empty());
                    }
                } else {
                    this.gettingTrackItem = gettingTrackItem;
                    final Audio370189InfoCallback infoCallback = new Audio370189InfoCallback(this, gettingTrackItem);
                    if (gettingTrackItem.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(infoCallback);
                        this.metadataTask = assetTask;
                        try {
                            final String uri = gettingTrackItem.uri;
                            final String folder = this.playlist.folder;
                            String s;
                            // Asset paths join the playlist folder and the item URI with a slash
                            // when a folder is set; for example, folder music and file a.mp3 give
                            // music/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                s = folder + "/" + uri;
                            } else {
                                s = uri;
                            }
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, such as a compressed asset. The handler below then
                            // clears the fetch and posts Audio370189ShowInfoTask for the item.
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(s)});
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.metadataTask = null;
                            this.gettingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio370189ShowInfoTask(this, gettingTrackItem));
                            }
                            return;
                        }
                    }
                    // Non-asset, non-stream tracks go through MetadataFetchTask with their URI.
                    final MetadataFetchTask fetchTask = new MetadataFetchTask(infoCallback);
                    this.metadataTask = fetchTask;
                    fetchTask.execute(new String[]{gettingTrackItem.uri});
                }
            } else if (this.handler != null) {
                this.handler.post(new Audio370189ErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries matching the current shuffle and repeat modes each time the
        // menu is shown.
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem item4 = subMenu2.findItem(itemId);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 come from requestStoragePermission. A grant in the first result sets the
        // sound for the recorded track, while a denial or an empty result array does nothing. The
        // pending state is cleared for every code.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status starts a new
        // expansion, SAVED starts a reload that accepts data up to one day old, and any other
        // status leaves the playlist as it is.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio370189_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // Saves what onCreate reads back: the in-flight item, lastBadHtml, the dialog flag with
        // the live scroll offset, the six info strings, the menu flags and the status text.
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        if (this.showingTrackInfo) {
            bundle.putBoolean("ShowingTrackInfo", true);
            if (this.trackInfoView != null) {
                final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The offset is read from the dialog's view at save time, so a scroll made by
                    // the user is kept across recreation.
                    this.trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        } else {
            bundle.putBoolean("ShowingTrackInfo", false);
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds the playback service with a START action unless it is already bound or binding,
        // binds the cache service, and registers the three local receivers. It then refreshes the
        // controls with whatever service state is available.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            final Intent intent = new Intent("com.NortaRa.SongsAsianGames2018Offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // The cache service is bound while the screen is started, as the audio service is.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and nulls the field, so starts and stops stay paired.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.NortaRa.SongsAsianGames2018Offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.NortaRa.SongsAsianGames2018Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.NortaRa.SongsAsianGames2018Offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.NortaRa.SongsAsianGames2018Offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.NortaRa.SongsAsianGames2018Offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.RINGTONE_SET");
            intentFilter3.addAction("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter3);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("com.NortaRa.SongsAsianGames2018Offline.Audio370189.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370189.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370189.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter4);
            }
        }
        this.refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        // Undoes onStart. It saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the cache task, unbinds both services and unregisters the receivers.
        // It also forgets the cached views and stops the spinner.
        super.onStop();
        if (this.playlistExpandable && !Audio370189_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceStarted) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        // onStart always binds the cache service, so it is unbound here even before it connects.
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * mainColor == -1 means the swatch gave no colour, so the controls keep their background.
     * bodyColor is passed on, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int mainColor, final int bodyColor) {
        if (mainColor != -1) {
            this.toolbarColor = mainColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both take the manager's
     * current playlist, apply the stored modes, sync it into the service and refresh the list, and
     * only LOADED saves it back and refreshes the player controls. NOT_LOADED starts an expansion,
     * and an ERROR whose status is ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean loaded = "com.NortaRa.SongsAsianGames2018Offline.Audio370189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // Decided before the swap: the service is updated only if it is bound and holds
                // either no playlist or one equal to the one being replaced. A service on another
                // playlist keeps it.
                if (Audio370189.this.audioService == null
                        || Audio370189.this.audioService.getPlaylist() != null && !Audio370189.this.audioService.getPlaylist().isSameAs(Audio370189.this.playlist)) {
                    updateService = false;
                }
                // The stored modes override those in the loaded playlist, so the user's last
                // choice wins.
                final Playlist.RepeatMode repeatMode = Audio370189.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio370189.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio370189_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio370189.this.playlist = loadedPlaylist;
                    Audio370189.this.playlist.repeatMode = repeatMode;
                    Audio370189.this.playlist.shuffleMode = shuffleMode;
                    Audio370189.this.syncServicePlaylist(Audio370189.this.playlist);
                    Audio370189.this.updateTrackList();
                    Audio370189.this.updateModeIcons();
                    Audio370189.this.savePlaylist();
                    if (updateService) {
                        // updateService being true means audioService was non-null at the check
                        // above.
                        Audio370189.this.audioService.setPlaylist(Audio370189.this.playlist);
                        Audio370189.this.audioService.startIndex = 0;
                    }
                    Audio370189.this.refreshPlayerUi();
                    if (Audio370189.this.audioService != null && Audio370189.this.isPlayingThisPlaylist()
                            && Audio370189.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Audio370189.this.startBlink();
                    }
                }
                return;
            }
            if ("com.NortaRa.SongsAsianGames2018Offline.Audio370189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio370189.this.expandPlaylist();
                return;
            }
            if ("com.NortaRa.SongsAsianGames2018Offline.Audio370189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio370189.this.audioService == null
                        || Audio370189.this.audioService.getPlaylist() != null && !Audio370189.this.audioService.getPlaylist().isSameAs(Audio370189.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio370189.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio370189.this.getShuffleMode();
                final Playlist expandedPlaylist = Audio370189_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio370189.this.playlist = expandedPlaylist;
                    Audio370189.this.playlist.repeatMode = repeatMode;
                    Audio370189.this.playlist.shuffleMode = shuffleMode;
                    Audio370189.this.syncServicePlaylist(Audio370189.this.playlist);
                    Audio370189.this.updateTrackList();
                    Audio370189.this.updateModeIcons();
                    if (updateService) {
                        Audio370189.this.audioService.setPlaylist(Audio370189.this.playlist);
                        Audio370189.this.audioService.startIndex = 0;
                    }
                }
                Audio370189.this.hideRefreshItem();
                return;
            }
            // Only ERROR broadcasts carrying a status extra are examined; PLAYLIST_SAVED needs no
            // action.
            if (!"com.NortaRa.SongsAsianGames2018Offline.Audio370189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.NortaRa.SongsAsianGames2018Offline.Audio370189.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio370189.this.hideRefreshItem();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Playback broadcasts are ignored unless the service is on this playlist.
            if (!Audio370189.this.isPlayingThisPlaylist()) {
                return;
            }
            // STATE_CHANGED carries the state name. Preparing shows the service's title and the
            // pause button, Stopped resets progress, shows play and blanks a real title, Playing
            // rebuilds the controls and so restarts the poller, and Paused shows play and starts
            // blinking. Every state redraws the rows.
            if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.extra.STATE");
                intent.getIntExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (Audio370189.this.audioService != null) {
                            Audio370189.this.setTrackTitle(Audio370189.this.audioService.getNowPlayingText());
                        }
                        Audio370189.this.updatePlayPauseButtons(true);
                        Audio370189.this.resetBlink();
                        if (Audio370189.this.seekBar != null) {
                            Audio370189.this.seekBar.setProgress(0);
                        }
                        Audio370189.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio370189.this.resetProgress();
                        Audio370189.this.updatePlayPauseButtons(false);
                        Audio370189.this.resetBlink();
                        if (Audio370189.this.statusText != null
                                && !Audio370189.this.statusText.equals(Audio370189.this.getString(R.string.no_track))) {
                            Audio370189.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio370189.this.refreshPlayerUi();
                        Audio370189.this.updatePlayPauseButtons(true);
                        Audio370189.this.resetBlink();
                        break;
                    case Paused:
                        Audio370189.this.updatePlayPauseButtons(false);
                        Audio370189.this.startBlink();
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = Audio370189.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the bar and the label directly, independently of the
            // one-second poller.
            if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio370189.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.NortaRa.SongsAsianGames2018Offline.extra.SEEK_POSITION", 0);
                    Audio370189.this.seekBar.setProgress(position);
                    Audio370189.this.setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            // An empty text becomes no_track. A non-empty text arriving while the player is
            // stopped is blanked when a real title is showing.
            if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio370189.this.audioService != null && Audio370189.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && Audio370189.this.statusText != null
                            && !Audio370189.this.statusText.equals(Audio370189.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio370189.this.getString(R.string.no_track);
                }
                Audio370189.this.setTrackTitle(text);
                return;
            }
            // ERROR shows its message, if any, in the title; TRACK_CHANGED changes nothing in this
            // receiver.
            if (!"com.NortaRa.SongsAsianGames2018Offline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.NortaRa.SongsAsianGames2018Offline.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio370189.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads its playlist and services from the
         * worker thread.
         */
        Audio370189 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                final boolean storageAvailable = NetworkPolicy.isCacheAllowed();
                final boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, currentItem is AudioItem.empty().
                    // isCurrent then never changes a branch, because both of its uses also require
                    // playingThis.
                    final AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // For example, an item marked cached whose file was deleted is
                                    // unflagged, and changed becomes true, so onPostExecute
                                    // redraws the rows.
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume only when NetworkPolicy allows
                                // downloading, and never for live streams or items that are not
                                // cacheable.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When it is neither, continue
                            // leaves the status as it is.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the flag and file checks run.
                    final int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Runs on the UI thread; the rows are redrawn only after a run that was not cancelled
            // and changed something.
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.trackList != null) {
                final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
