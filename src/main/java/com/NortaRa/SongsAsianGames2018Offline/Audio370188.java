/*
 * Plays a built-in track list through a bound AudioService and tracks each item's download and
 * cache state through a bound AudioCacheService. The playlist is built directly from resource
 * arrays, or, when it needs expanding, comes from Audio370188_PlaylistManager: LOAD, EXPAND and
 * SAVE intents go out, and the results come back as local broadcasts handled by
 * PlaylistManagerReceiver. Taps on rows, context items, control buttons and menu items become
 * intents or direct calls on the two services. AudioServiceReceiver turns the service's state,
 * position and text broadcasts back into seek bar, title, time and play/pause updates. Shuffle and
 * repeat modes are kept in shared preferences. Track-info lookups use managed dialogs 3 (waiting)
 * and 2 (result), and both outlive recreation through the saved instance state.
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
 * The activity is itself the row-click and context-menu listener for TrackListAdapter and the
 * click listener for every control button, so all user input arrives in onItemClick,
 * onCreateItemContextMenu, onContextItemSelected and onClick.
 */
public class Audio370188 extends AndromoActivity
        implements TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener, View.OnClickListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    /**
     * Taken from the binder's serviceRef in onServiceConnected and set to null in onDestroy; until
     * the first connection it is null, so nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop or onServiceDisconnected. Together with
     * serviceStartRequested it decides whether onStart binds again and whether onStop must unbind.
     */
    private boolean serviceBound;
    /**
     * Set on connection and used for direct cache calls; where it is null, the context-menu
     * actions send an equivalent intent to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption and dropped in onStop, so a running sync cannot outlive the
     * started state.
     */
    private PlaylistCacheSyncTask metadataTask;

    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate replaces it with the application's label resource, which
     * the share actions fall back on when no track text is available.
     */
    int appNameRes = -1;
    /**
     * Holds the sound type waiting for a permission answer: 1 ringtone, 2 notification, 3 alarm,
     * matching the context-menu group ids. -1 means nothing is pending; each outcome of the
     * permission flow resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Row index of the item waiting for a permission answer, reset together with
     * pendingRequestCode; onRequestPermissionsResult reads it after the system dialog closes.
     */
    private int pendingItemIndex = -1;
    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing, saved in
     * the instance state and compared with the no_track string to tell a placeholder from real
     * text.
     */
    private String statusText;

    /**
     * Overwritten from PodcastPreferences in onStart each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Made once and reused by showToast, so a new message replaces the text of the shown toast
     * instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Both tint colors start as the same translucent white and are replaced by applyThemeColors,
     * first from onCreate and later from onToolbarSwatchReady.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Set when a bind has been issued but the connection has not yet arrived. It stops onStart
     * from binding twice, and it still lets onStop unbind a connection that never completed.
     */
    private boolean serviceStartRequested = false;
    private boolean cacheServiceBound = false;

    // true if we are showing this activity's track info dialog
    boolean showingTrackInfo;
    /**
     * Root view of dialog 2, made in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view; saved on rotation and reapplied in
     * onPrepareDialog, and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2. showTrackInfo sets them, they are saved
     * and restored across recreation, and an empty or null one hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value in the saved state marks a lookup still
     * running, and onCreate then lets the playlist load ignore the file's age.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so the wait dialog's cancel and onDestroy can cancel it.
     */
    AsyncTask pendingTask;
    /**
     * Compared with a stream's URI by hasNewMetadata and carried through recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastMetadataHtml;

    /**
     * True when the resource playlist has to go through the playlist manager. It decides whether
     * onStop saves the list, onRestart reloads it and the refresh action exists.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from the notification; it is spent once, on
     * the first chance to start track 0.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * These flags gate the context and options menu entries; nothing shown changes them, so every
     * entry is offered.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item while the menu exists and refresh is offered; null otherwise, in which
     * case spinner requests are only recorded in progressRunning.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh item existed; onCreateOptionsMenu applies
     * it once the item is there, and the flag survives recreation.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item, true only for an expandable playlist.
     */
    private boolean refreshNeeded;

    /**
     * Toggled by blinkTimer on each tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; showTrackInfo
     * and the lookup error paths rely on this to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * The list shown in the recycler view. It is replaced on PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED, or by the service's own copy when both describe the same list.
     */
    private Playlist playlist;
    private AudioCacheControl cacheOperation;
    /**
     * The view fields below are found lazily and cached. onStop nulls the seek bar and title view
     * so that a stopped activity does not keep them.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int displayRotation = -1;
    /**
     * Row index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1 means
     * none, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view lookups that follow expect the activity's layout to be in place as soon as this
        // returns.
        super.onCreate(savedInstanceState);

        // initialize the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio370188_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from a ViewStub. With View.NO_ID the inflated root keeps whatever
        // id its own layout gives it.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // Inflating the stub removes it from the hierarchy, so later lookups by
            // R.id.music_controls only succeed if the inflated layout's root has that id itself.
            controlsStub.setInflatedId(View.NO_ID);
            View stubInflated = controlsStub.inflate();
            if (stubInflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Both buttons are cached in fields because updatePlayPauseVisibility toggles them on
        // every state change.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton iv = (ImageButton) findViewById(R.id.prev);
        if (iv != null) {
            iv.setOnClickListener(this);
        }
        iv = (ImageButton) findViewById(R.id.next);
        if (iv != null) {
            iv.setOnClickListener(this);
        }
        ImageButton shuff = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuff != null) {
            shuff.setOnClickListener(this);
        }
        ImageButton rep = (ImageButton) findViewById(R.id.indicator_repeat);
        if (rep != null) {
            rep.setOnClickListener(this);
        }

        // create the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the recycler view skip relayout of itself when the adapter's contents
        // change, which happens on every state broadcast.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still -1, so a value already set is kept.
        if (appNameRes == -1) {
            appNameRes = getApplicationInfo().labelRes;
        }

        // True when the saved state shows the info dialog or a lookup in progress. In that case
        // the saved playlist is loaded regardless of age, so the item positions the dialog refers
        // to stay the same.
        boolean trackInfoPending = false;
        // get the last known state of the activity
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text straight away, so the recreated screen does not flash
            // the default text before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A spinner request still pending at save time, and whether the refresh item is
            // offered, are carried into the new instance.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Taken only on a fresh start; on recreation the track was already started by the
            // earlier instance, so -1 keeps it from starting again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a normal launch gives true, while a restored instance or a launch with
        // fromNotification set gives false, and nothing is auto-played.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // While the manager is still loading or expanding from an earlier request, no new request
        // is made here; the pending one's broadcast fills in the playlist.
        if (!Audio370188_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio370188_track_types,
                    R.array.Audio370188_track_files);
            if (playlistExpandable) {
                // Keeps the refresh item in the menu. 86400000 is 24 × 60 × 60 × 1000 ms, one day.
                // PlaylistManagerReceiver handles the outcome: PLAYLIST_LOADED installs the loaded
                // list, and PLAYLIST_NOT_LOADED calls expandPlaylist.
                refreshNeeded = true;
                // load the saved playlist whatever its age while track info is involved,
                // otherwise only if it is less than a day old
                startPlaylistLoad((showingTrackInfo || trackInfoPending)
                        ? 0 : 86400000L);
            } else {
                // A plain list is built right here from the four resource arrays with the same key
                // as expandPlaylist uses, with the stored modes and this class as owner. The
                // adapter is attached at once, with no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio370188/playlist_837420_417767_370188";
                builder = builder.fromResources(this,
                        R.array.Audio370188_track_files,
                        R.array.Audio370188_track_titles,
                        R.array.Audio370188_track_descriptions,
                        R.array.Audio370188_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability here; a recreated instance keeps the
            // value restored from its saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio370188_track_types,
                        R.array.Audio370188_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The manager is expanding, so the spinner is requested; the menu does not exist yet,
            // so this only sets progressRunning for onCreateOptionsMenu.
            if (Audio370188_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // give the volume buttons control of the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded once at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // apply the default color filter
        applyThemeColors(0xFFFFFFFF);
    }

    @Override
    protected void setContentView() {
        // Called through the base class; it supplies the layout that onCreate's lookups search.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored; otherwise the row starts playing through playTrackAt.
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Entries are added only for a valid row. The group id names the action and the item id
        // carries the row index, which onContextItemSelected decodes.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // The track-info entry, group 6, is offered only when the row resolves to an
                    // item; otherwise the header falls back to the generic title.
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone is offered only on a device with phone service; notification, alarm and
                // share depend only on their flags.
                if (ringtoneMenuEnabled && hasPhoneService()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Moves the activity's playlist to the row, hands that playlist to the service and sends a
     * play intent with the row as TRACK_INDEX. The playlist index moves even when no adapter item
     * or no connected service is available and nothing is played.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // startIndex 0 and play-on-ready off leave the TRACK_INDEX extra as the only choice of
            // the track to start.
            audioService.startIndex = 0;
            audioService.setPlayOnReady(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    Audio370188.this, audioService.getClass());
            playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TRACK_INDEX", index);
            startService(playIntent);
            // force the track title view to be looked up again
            trackTitleView = null;
            if (!serviceBound) {
                // The play intent doubles as the bind intent. Marking the start as requested keeps
                // onStart from binding a second time, and the connection callback then refreshes
                // the UI.
                serviceStartRequested = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the control bar from the service. It is enabled only while the service holds this
     * playlist; otherwise it resets to an idle, no-track state. The seek bar is looked up again on
     * each call because onStop nulls the field.
     */
    private void updatePlaybackUi() {
        // check that seekbar is prepared
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean enable = false;
            int progress = 0;
            if (audioService != null && isPlayingThisPlaylist()) {
                enable = true;
                seekBar.setEnabled(enable);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced when the view was just looked up again, when nothing
                    // has been shown, or when the no-track placeholder is showing. Any other text,
                    // such as an error message, is kept.
                    if (trackTitleView == null || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    progress = audioService.getPosition();
                    String currTimeText = "0:00";
                    // -1 means the position is unknown. Example: a position of -1 shows progress 0
                    // and "0:00"; a known position goes to the bar and to TimeFormat.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currTimeText = TimeFormat.format(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currTimeText);
                    // A duration of -1 also shows "0:00".
                    int totalDur = audioService.getDuration();
                    setTotalTime(totalDur != -1 ? TimeFormat.format(totalDur) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the one-second polling loop in progressRunnable, which
                        // reschedules itself for as long as the service plays.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is attached on each refresh; only changes made by the user
                // reach the service.
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(enable);
                seekBar.setProgress(progress);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // The idle state also stops a paused-time blink left over from an earlier track,
                // and the list is redrawn so that no row still looks active.
                stopBlinking();

                // update the adapter
                RecyclerView.Adapter adapater = recyclerView.getAdapter();
                if (adapater != null) {
                    adapater.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Tints the shuffle indicator: active color for SHUFFLE, inactive for SEQUENTIAL. SHUFFLE
     * keeps whatever drawable is set and changes only the tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // get a reference to the ImageView for the shuffle icon
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            int filterColor;
            // determine which icon to use for the shuffle mode
            switch (mode) {
            case SEQUENTIAL:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                filterColor = inactiveColor;
                break;
            case SHUFFLE:
                // set the shuffle icon to "shuffle on" mode
                filterColor = activeColor;
                break;
            // Other modes get the inactive tint right here and return early.
            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                // exit this function early so the color filter doesn't get set twice
                return;
            }
            // set the shuffle button's color filter
            iv.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both lists, updates the icon, stores the mode and toasts the
     * message if one is given. Shuffling happens only when switching to SHUFFLE; switching to
     * SEQUENTIAL just records the mode on each list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // The adapter redraws so that the rows follow the new order.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            // The service's list is reshuffled only when its order differs from the activity's per
            // hasSameOrder, or when the activity has no list, so that the two orders can still
            // agree afterwards.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !p.hasSameOrder(playlist) : true)) {
                p.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode, which reads this key, sees the
                // new value at once.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tints the repeat indicator. ONE_TRACK shows the repeat-one drawable; ALL_TRACKS and OFF show
     * the plain repeat drawable, active and inactive respectively.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // get a reference to the ImageView for the repeat icon
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int filterColor;
            switch (mode) {
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = activeColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The tint set here is replaced by the SRC_IN filter applied after the switch.
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    filterColor = activeColor;
                    break;
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = inactiveColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    // exit this function early so the color filter doesn't get set twice
                    return;
            }
            // All three named modes end here with their chosen color.
            iv.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service first, then the activity's list, the icon and the stored "REPEAT_MODE"
     * value, then shows the optional message. Either list may be missing, and each step is skipped
     * on its own.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins. The lookup defaults to OFF, so the playlist and service
     * fallbacks are reached only when no preferences object is returned. The stored string must be
     * a RepeatMode name or valueOf throws IllegalArgumentException; only setRepeatMode
     * writes it.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            // Example: a stored "ONE_TRACK" yields ONE_TRACK, and nothing stored yields the "OFF"
            // default.
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same rule as getRepeatMode, using "PLAYLIST_MODE" with SEQUENTIAL as the default. A stored
     * string that is not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            // Example: nothing stored yields SEQUENTIAL, which onClick turns into SHUFFLE on the
            // next tap of the indicator.
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Writes the current playlist to "Audio370188_playlist.json" through the manager service. The
     * list travels through the manager's static holder rather than the intent, so it is set before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager.action.SAVE",
                null, this, Audio370188_PlaylistManager.class);
        saveIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME",
                "Audio370188_playlist.json");
        Audio370188_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to load the saved playlist file. maxAgeMillis goes along as an extra, and
     * onCreate passes 0 or one day. The outcome arrives later as a broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // try to load the saved playlist from storage
        Intent loadIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager.action.LOAD",
                null, this, Audio370188_PlaylistManager.class);
        loadIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME",
                "Audio370188_playlist.json");
        loadIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. Only an empty shell
     * with key, modes and owner is handed over. The four array ids travel as extras, and the
     * result is saved afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast.
     */
    private void expandPlaylist() {
        // force the playlist track files to be expanded into useable locations
        Intent expandIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio370188_PlaylistManager.class);
        // The shell has no tracks; it carries only the key, the current modes and the owner for
        // the manager to fill from the arrays named in the extras below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio370188/playlist_837420_417767_370188";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio370188_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio370188_track_files);
        expandIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio370188_track_titles);
        expandIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio370188_track_descriptions);
        expandIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio370188_track_types);
        expandIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME",
                "Audio370188_playlist.json");
        expandIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // Uses the application context, as the other manager and cache intents started from
        // context items do.
        startService(expandIntent);
        // Shows the spinner now if the refresh item exists; otherwise records the request for
        // onCreateOptionsMenu.
        updateRefreshAction();
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time with this activity as
     * every listener, restores the saved scroll row and spends any pending auto-play. Called after
     * a synchronous build and after each load or expand broadcast.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio370188));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the playlist scroll position if possible
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
        // start the requested track (or the first one) if the service is idle
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: launched with AutoPlayTrack 4 while the service is stopped, row 4
                // plays. If the service is paused on this same list, nothing starts and the paused
                // track stays, yet the request is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping its place. The index is
     * carried over and the service's player state is copied in. If the service plays an unrelated
     * list, the service is left untouched.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's list matches the old activity list, no index needs working
                // out, and only the player state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int playIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while its item is the one actually
                    // playing. Example: index 3 holds a different item than getCurrentItem after a
                    // reshuffle, so the playing item is looked up in the new list, first as an
                    // item and then by URI.
                    if (playIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(playIndex),
                            audioService.getCurrentItem())) {
                        // we have to do this based on the now playing item
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playIndex = newPlaylist.indexOf(item);
                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    // A lookup that fails gives -1 and leaves the new list's index where it was.
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached even when the service has no list yet, so a first load is handed over as
            // well.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share becomes a toolbar icon when enabled; otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh is kept only for expandable playlists. A spinner requested before the menu
        // existed is applied now that refreshMenuItem is set.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // inflate the menu in the parent class
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // prepare the shuffle mode buttons
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int radioButtonId = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(radioButtonId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        // prepare the repeat mode buttons
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF, and any mode not named below, checks the off item.
                int radioButtonId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        radioButtonId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        radioButtonId = R.id.repeat_mode_single;
                        break;
                    default:
                        // do nothing
                }
                menuItem = subMenu.findItem(radioButtonId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Context items carry the row index as their item id and the action as their group id. Groups
     * 1–4 and 6 are the ones added in onCreateItemContextMenu. 1, 2 and 3 double as the permission
     * request codes that handlePermissionAndSet and onRequestPermissionsResult map to ringtone,
     * notification and alarm.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        // deal with context menu options
        if (id != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // context menu options for active items
                case TrackListAdapter.GROUP_PLAY:
                case TrackListAdapter.GROUP_STREAM:
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // context menu options for playing items
                case TrackListAdapter.GROUP_PAUSE:
                    // Pause and stop act only when the service plays this list and the row is its
                    // current track; otherwise the item is consumed with no effect.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnReady(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, Audio370188.this,
                                audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    return true;
                case TrackListAdapter.GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnReady(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, Audio370188.this,
                                audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    return true;
                // context menu options for setting phone's sounds
                case 1:
                    // Setting a system sound needs the write-settings grant first and then storage
                    // access. Without the grant, a rationale leads to the system settings screen,
                    // and onActivityResult continues with request 50.
                    if (ringtoneMenuEnabled) {
                        // if settings can be written, check for the external storage permission
                        if (canWriteSettings()) {
                            handlePermissionAndSet(1, id);
                            return true;
                        }
                        // we can't write settings permission, so ask for it, and then check
                        requestWriteSettingsPermission(1, id);
                        return true;
                    }
                    return true;
                case 2:
                    if (notificationMenuEnabled) {
                        // if settings can be written, check for the external storage permission
                        if (canWriteSettings()) {
                            handlePermissionAndSet(2, id);
                            return true;
                        }
                        // we can't write settings permission, so ask for it, and then check
                        requestWriteSettingsPermission(2, id);
                        return true;
                    }
                    return true;
                case 3:
                    if (alarmMenuEnabled) {
                        // if settings can be written, check for the external storage permission
                        if (canWriteSettings()) {
                            handlePermissionAndSet(3, id);
                            return true;
                        }
                        // we can't write settings permission, so ask for it, and then check
                        requestWriteSettingsPermission(3, id);
                        return true;
                    }
                    return true;
                // Stores the row's item and shows the wait dialog; preparing dialog 3 starts the
                // lookup that pendingItem names.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            item.trackType.isLiveStream();
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    return true;
                // Sends the row's share text through a plain-text ACTION_SEND; a missing playlist
                // or item gives a toast instead.
                case 4:
                    if (shareMenuEnabled) {
                        Intent msgIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                String title = buildShareText(item);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            getString(appNameRes));
                                }
                                msgIntent = new Intent(android.content.Intent.ACTION_SEND);
                                msgIntent.setType("text/plain");
                                msgIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (msgIntent != null) {
                            startActivity(msgIntent);
                            return true;
                        }
                        return true;
                    }
                    return true;
                // Downloads a cacheable, non-stream row and plays it afterwards. The play intent
                // carries the row, the playlist id, the manager prefix, the title and a
                // PendingIntent that reloads the saved playlist. It is wrapped in a PendingIntent
                // that the cache side fires when the download ends.
                case TrackListAdapter.GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // PendingRequestCodes, so the load and play PendingIntents do not
                            // share a code.
                            int requestCode = PendingRequestCodes.next();
                            String title = item.title;
                            Intent playIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio370188_PlaylistManager.getNamePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio370188_PlaylistManager.createLoadIntent(this,
                                    "Audio370188_playlist.json");
                            playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, PendingRequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service takes the job directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.downloadItem(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.FROM_URI",
                                        item.uri);
                                downloadIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                // Plain download of a cacheable, non-stream row, with no play afterwards; the
                // intent path sets AUTOPLAY false.
                case TrackListAdapter.GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(item.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.FROM_URI",
                                        item.uri);
                                downloadIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case TrackListAdapter.GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;
                // Resets a row's progress. For the service's current track this seeks to 0 and
                // also zeroes the stored value. For any other row only the stored value is zeroed,
                // and that needs the cache service. The list redraws only if something changed.
                case TrackListAdapter.GROUP_RESET_PROGRESS:
                    if (audioService != null && playlist != null) {
                        boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean currentTrack = matchingPlaylist && playlist.isCurrentIndex(id);
                        if (currentTrack) {
                            audioService.startIndex = 0;
                            audioService.setPlayOnReady(false);
                        }
                        boolean updated = false;
                        if (currentTrack) {
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemValue(playlist.getUri(id), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setItemValue(playlist.getUri(id), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapater = recyclerView.getAdapter();
                            if (adapater != null) {
                                adapater.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes the row's cached file through the bound service, or with a DELETE intent
                // when it is not bound.
                case TrackListAdapter.GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.FROM_URI",
                                        item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
            }
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Example: lastMetadataHtml null and a URI "x" gives true; null input always gives false.
     */
    private boolean hasNewMetadata(String newHtml) {
        return newHtml != null && !newHtml.equals(lastMetadataHtml);
    }

    /**
     * May be called from a lookup callback off the main thread; the UI work is posted to the
     * handler, while the pending fields are cleared at once so a save in between no longer
     * requests a lookup.
     */
    void showTrackInfo(AudioItem item, ItemResult result) {
        pendingItem = null;
        pendingTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the wait dialog before showing the result.
                    removeDialog(3);
                    String title, shoutcast;
                    // A null result, or the object ItemResult.empty() returns (compared by reference),
                    // shows only the item title and no station text.
                    if (result != null && result != ItemResult.empty()) {
                        // Example: item title "T" with song title "S" gives "T", two line breaks,
                        // then "S". An empty song title leaves just "T". The station text lists
                        // status, current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        String newLine = System.getProperty("line.separator");
                        title = result.getSongTitle().length() > 0
                                ? item.title + newLine + newLine + result.getSongTitle() : item.title;
                        shoutcast = getString(result.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Only title, station text and description are filled here, so the artist,
                    // album and year sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // A managed dialog is built once by onCreateDialog and then refilled by
                    // onPrepareDialog on every showDialog.
                    showDialog(2);

                    hasNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Ends the pending lookup before its result is shown: the task and the item it fetched for are
     * dropped, so a saved state no longer asks for a lookup.
     */
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * New track info always opens scrolled to the top.
     */
    void populateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Discards an info dialog built for an earlier track, so dialog 2 is built afresh.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Builds the "listening to" text for a row. The title is followed by whatever of artist, album
     * and year are present, in parentheses, and a remote item also gets its URI. Example: title T,
     * artist A, album B, no year gives "T (A, B)". An item without a title uses only its URI.
     */
    private String buildShareText(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                s = title;
            } else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    s = item.uri;
                }
            }
        }
        // The result always goes through the listening_to format, even when s is still empty.
        return getString(R.string.listening_to, s);
    }

    /**
     * Records the pending type and row first, because the rationale buttons and
     * onRequestPermissionsResult read them later. With storage access already granted, the sound
     * is set at once and the record cleared.
     */
    private void handlePermissionAndSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        // check for the external storage permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
            return;
        }
        // we don't have permission to set ringtone,
        // so request it after showing perm explanation to user if necessary
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio370188.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // the user cancelled the request, so clear the pending data
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
        } else {
            // No explanation is due, so the system dialog appears directly and
            // onRequestPermissionsResult gets the code.
            ActivityCompat.requestPermissions(Audio370188.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Always explains first. OK opens the system write-settings page for this app's package with
     * request code 50, and onActivityResult re-checks the grant and continues. Any other answer
     * clears the record.
     */
    private void requestWriteSettingsPermission(int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.NortaRa.SongsAsianGames2018Offline"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // the user cancelled the request, so clear the pending data
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showPermissionRationale(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Runs the checks in order: storage mounted, a playlist, a valid row, not a live stream, and
     * for a ringtone, phone service. Each failure shows a toast. A pass hands the item, the
     * playlist folder and the type to SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (hasExternalStorage) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.AUDIO_ITEM",
                                item);
                        setRingtoneIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws, and the
     * callers in this class pass only those three.
     */
    private String getSoundTypeLabel(int type) {
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Sets the tint colors and applies them to every control. Active color goes to play, pause,
     * prev, next and both time and title texts; inactive goes to the shuffle and repeat indicators
     * until their update methods retint them by mode.
     */
    private void applyThemeColors(int pc) {
        // 0xFFFFFFFF as an int is -1, so onCreate's call, and a swatch whose body color is opaque
        // white, both take this branch and use the toolbar theme's active color. If the theme
        // attribute resolves to 0, activeColor keeps its old value.
        if (pc == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                pc = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, themeId));
                activeColor = pc;
            }
        } else {
            activeColor = pc;
        }
        // Inactive starts equal to active and is derived from the toolbar theme when one resolves.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarThemeId), activeColor);
        }

        // set the colors for the playback buttons
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // set the color filter of the track title view
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio370188_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int bodyColor) {
        // get the background color from the swatch collection
        if (mainColor == 0xFFFFFFFF) {
            // don't repaint.
        } else {
            toolbarColor = mainColor;

            // Found only if the inflated controls root has this id, because the stub that had it
            // leaves the hierarchy on inflation.
            LinearLayout l = (LinearLayout) findViewById(R.id.music_controls);
            if (l != null) {
                l.setBackgroundColor(toolbarColor);
            }
        }

        // set the colors for the playback buttons
        applyThemeColors(bodyColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action unless a bind is live or already requested. Playback UI
        // waits for onServiceConnected.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent serviceIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.audio.action.START",
                    null, Audio370188.this, AudioService.class);
            serviceIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Binding is repeated on each start because onStop always unbinds.
        if (!cacheServiceBound) {
            // The cache service is bound while the screen is started, as the audio service is.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this process, so these
            // receivers hear just the app's own services.
            IntentFilter filter = new IntentFilter("com.NortaRa.SongsAsianGames2018Offline.broadcast.STATE_CHANGED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // update the UI
        // this must be done to reset the display if the activity has been recreated
        // after the user rotated the screen (which killed the old activity instance)
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist if we need to refresh it later
        if (playlistExpandable && !Audio370188_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // stop the cache sync task if it is running
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbinds also when the bind was only requested; an unbind for a connection that never
        // completed is covered by this same flag pair.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        // onStart always binds the cache service, so it is unbound here even before it connects.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // make sure not to pin the activity in memory
        trackTitleView = null;
        seekBar = null;
        // Also clears progressRunning, so a spinner does not reappear from a stale request.
        stopRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled with interruption. The saved state was already written
        // before this point.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        // handle item selection
        switch (menuItem.getItemId()) {
            // Saves the scroll row first, then rebuilds the list from resources through the
            // manager.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // handled stays false for the shuffle items, so the base class also sees them and its
            // answer decides the return value.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat choices are applied only when a playlist exists; otherwise they fall through
            // to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Shares the service's now-playing text plus the URI for a remote item. Without a
            // loaded track it shares the current list row, and with nothing at all it shares the
            // app name. Example: now-playing "N" on a remote item gives the listening_to text for
            // "N", a space, then the URI.
            case R.id.share:
                // build the share text
                String title = "";
                AudioItem item;
                if (audioService != null && audioService.hasTrack()) {
                    // add the now playing text if available
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no-track placeholder is not worth sharing, so it counts as no text.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    // add the url if possible
                    item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.isRemote()) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += item.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = buildShareText(playlist.getCurrentItem());
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            getString(appNameRes));
                }
                Intent msgIntent = new Intent(android.content.Intent.ACTION_SEND);
                msgIntent.setType("text/plain");
                msgIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(msgIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Audio370188.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(menuItem)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this list to the service and starts its current row, or row 0 without a
            // list; the pause and stop buttons just forward to the service.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            Audio370188.this, audioService.getClass());
                    playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            Audio370188.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio370188.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // The previous and next buttons drive the service only while it plays this list.
                // Otherwise they move the list's own cursor and redraw, so the next play starts
                // from the new row.
                if (isPlayingThisPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null,
                            Audio370188.this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapater = recyclerView.getAdapter();
                        if (adapater != null) {
                            adapater.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            Audio370188.this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapater = recyclerView.getAdapter();
                        if (adapater != null) {
                            adapater.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and says which one is now on.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }

    /**
     * A named file for the stored shuffle and repeat modes, separate from the per-activity file
     * used for the scroll row.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.NortaRa.SongsAsianGames2018Offline.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaylistPosition() {
        // save the playlist's position
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example when an empty list is shown or one row
            // is taller than the screen; the top is stored then.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // save this activity's state
                    if (playlist != null) {
                        // The player state and index are stored with the scroll row whenever a
                        // playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so that the scroll row survives even when the activity is not
        // stopped.
        savePlaylistPosition();
        configChanging = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save associated items for track info metadata
        if (pendingItem != null) {
            // The framework restores managed dialogs after recreation; preparing dialog 3 again
            // uses the restored pendingItem to start a new lookup.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastMetadataHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is shown;
        // otherwise the key is left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags a configuration change in progress; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shows pause when playing and play otherwise, but a service playing some other list counts as
     * not playing. Example: the service plays list B while this screen shows A, so play stays
     * visible.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        // if this is the current player, determine which button to show
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null messages are ignored; others replace the text of the single reused toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                ProgressDialog waitDlg = new ProgressDialog(this);
                waitDlg.setMessage(getString(R.string.getting_track_info));
                waitDlg.setIndeterminate(true);
                // Cancelling the wait dialog ends the lookup and removes the dialog, so the next
                // showDialog(3) builds and prepares it afresh.
                waitDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return waitDlg;
            case 2:
                // Inflated once per dialog instance. OK and cancel both clear showingTrackInfo, so
                // a later save does not restore a closed dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills the info dialog from the trackInfo fields. Each of the artist, album,
                // year, station and description sections is shown only when its text is non-empty,
                // heading and divider included.
                if (showingTrackInfo && trackInfoView != null) {
                    View heading, line;
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows the track_has_no_title text instead.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after layout; scrolling
                                // before the text is measured would be clamped to the top.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Starts the lookup for pendingItem. Streams whose URI differs from the last one
                // get a RemoteInfoTask, bundled assets get an AssetMetadataTask on the asset file, and
                // everything else gets a MetadataFetchTask. Every path ends in showTrackInfo or in
                // removing the dialog.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (hasNewMetadata(item.uri)) {
                            pendingItem = item;
                            RemoteInfoTask task = new RemoteInfoTask(new Audio370188ItemListener(this, item));
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ItemResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        InfoCallback listener = new Audio370188InfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            pendingTask = task;
                            try {
                                String location = item.uri;
                                // Asset items live under the playlist folder when one is set.
                                // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3".
                                if (playlist.folder != null && !"".equals(playlist.folder)) {
                                    location = playlist.folder + "/" + location;
                                }
                                task.execute(getAssets().openFd(location));
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio370188ShowInfoTask(this, item));
                                }
                            }
                        } else {
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without an item there is nothing to look up, so an error toast is posted.
                    if (handler != null) {
                        handler.post(new Audio370188ErrorToast(this));
                    }
                }
                break;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // if the playlist can be expanded and it has been saved, expand it now
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio370188_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // try to load the saved playlist from storage
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the ones handlePermissionAndSet requests with; the sound is set only
        // for a first result that is a grant. A cancelled request gives an empty array and is
        // treated like a denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // the user responded to the request, so clear the pending data
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent operationData) {
        // Request 50 is the write-settings page. On return the grant is checked again, and only
        // with a stored type and row does the flow go on to the storage step.
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                // the user must not have given the permission, so clear the pending data
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            } else if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                handlePermissionAndSet(pendingRequestCode, pendingItemIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, operationData);
    }

    /**
     * Before Android 6.0 writing settings is an install-time permission, so no runtime check
     * exists and true is returned.
     */
    private boolean canWriteSettings() {
        // requires Android 6.0 Marshmallow or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only an explicit
        // PHONE_TYPE_NONE counts as none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts the progress view in place of the refresh item. When the item does not exist yet, the
     * request is kept in progressRunning for onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressRunning = false;
        } else {
            // start the progress once the refresh action exists
            progressRunning = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRunning = false;
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved and
     * compared correctly.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopBlinking() {
        // Leaves the time visible after stopping, since the blink may have stopped in its hidden
        // phase.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a service, a list, and the service holding the same list per isSameAs; most
     * UI updates and all broadcasts depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both outcomes of SetRingtoneService are received, and neither changes the screen.
            String action = intent.getAction();
            if ("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service plays this playlist. STATE must hold a
     * PlayerState name, since valueOf throws on null or an unknown name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ignore events for a playlist other than this one
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.extra.STATE");
                intent.getIntExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button, clears the blink and resets the position,
                    // so a new track starts from "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The seek bar may be uncached here, so it is looked up again. The title is
                    // blanked unless it already shows the no-track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which restarts the one-second progress polling.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    // Paused starts blinking the current time.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // update the adapter
                RecyclerView.Adapter adapater = recyclerView.getAdapter();
                if (adapater != null) {
                    adapater.notifyDataSetChanged();
                }
            } else if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.POSITION_CHANGED".equals(action)) {
                // update progress
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.NortaRa.SongsAsianGames2018Offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            } else if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String result = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder. When the service is stopped, real
                // text is blanked unless the placeholder is showing. Example: stopped with "Song"
                // shown, a new text "X" is blanked to an empty title.
                if (result == null || result.length() == 0) {
                    result = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        result = "";
                    }
                }
                setTrackTitle(result);
            } else if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a message-less error is ignored.
                String message = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the list is replaced, so it compares the service's list with
                // the old activity list: no list in the service, or the same list, counts as
                // current.
                boolean isCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio370188_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    // refresh the adapter to pick up the track now playing state
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after loading rewrites the file with the stored modes and the
                    // carried index.
                    savePlaylist();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Restores the controls and, if the service is paused on this list, the blink.
                    updatePlaybackUi();
                    // blink the current time while paused
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list, so the resources are expanded instead.
                expandPlaylist();
            } else if ("com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handover as for a loaded list, but nothing is saved here; the expand
                // request already asked the manager to save afterwards.
                boolean isCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio370188_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAction();
            } else if ("com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.NortaRa.SongsAsianGames2018Offline.Audio370188.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusCodeExtra = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.STATUS");
                if (statusCodeExtra != null) {
                    // The status extra must hold a PlaylistStatus name, since valueOf throws
                    // otherwise; only an expanding error changes the screen, by stopping the
                    // spinner.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(statusCodeExtra);
                    switch(statusCode) {
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each cache record with the files on disk and with what the service plays, off the
     * main thread, and reports whether anything changed. owner must be set before execute, as
     * every step reads through it.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio370188 owner;

        // runs on a background thread
        @Override
        protected Object doInBackground(Object[] params) {
            Boolean playlistChanged = false;
            if (owner.playlist != null && owner.cacheService != null) {
                playlistChanged = false;
                // When isCacheAllowed is false the file checks below are skipped, so
                // fileReallyIsReady stays false for every record.
                boolean allowAuto = NetworkPolicy.isCacheAllowed();
                boolean downloadQueued = NetworkPolicy.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean isSamePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // For another list, the empty item is used, so no row matches as now playing.
                    AudioItem nowPlaying = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    // isCancelled is tested on each row, so onStop's cancel ends the loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isNowPlaying = item.matches(nowPlaying);
                            if (owner.cacheService.hasItem(itemUri)) {
                                boolean fileReallyIsReady = false;
                                CacheItem ci = owner.cacheService.getItem(itemUri);
                                // A record flagged as cached whose file cannot be confirmed loses
                                // its flag.
                                if (ci.cached) {
                                    if (allowAuto && owner.cacheService != null
                                            && ci.fileName != null && ci.fileName.length() > 0) {
                                        String path = owner.cacheService.getItemPath(ci.fileName);
                                        File tmp = new File(path);
                                        if (tmp.exists()) {
                                            fileReallyIsReady = true;
                                        }
                                    }
                                    if (!fileReallyIsReady) {
                                        owner.cacheService.setItemFlag(itemUri, false);
                                        playlistChanged = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowAuto && owner.cacheService != null
                                            && ci.fileName != null && ci.fileName.length() > 0) {
                                        String path = owner.cacheService.getItemPath(ci.fileName);
                                        File tmp = new File(path);
                                        if (tmp.exists()) {
                                            fileReallyIsReady = true;
                                        }
                                    }
                                    if (fileReallyIsReady) {
                                        owner.cacheService.setItemFlag(itemUri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                // update the cache state as necessary
                                CacheItem.CacheState oldState = ci.state;
                                // Queued downloads are enqueued again when downloads are allowed,
                                // but only for cacheable, non-stream items.
                                if (downloadQueued && oldState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        owner.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if (oldState == CacheItem.CacheState.PLAYING
                                        || oldState == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isNowPlaying) {
                                        owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state skips to the
                            // next row without marking a change.
                            if (isSamePlaylist && isNowPlaying) {
                                // make sure the current item is the one shown as playing
                                if (owner.audioService.isPlaying()) {
                                    CacheItem.CacheState state = owner.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                    owner.cacheService.setItemStatus(itemUri, state);
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // make sure all the local items are marked correctly
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (owner.cacheService.hasItem(itemUri)) {
                                boolean fileReallyIsReady = false;
                                CacheItem ci = owner.cacheService.getItem(itemUri);
                                if (ci.cached) {
                                    if (allowAuto && owner.cacheService != null
                                            && ci.fileName != null && ci.fileName.length() > 0) {
                                        String path = owner.cacheService.getItemPath(ci.fileName);
                                        File tmp = new File(path);
                                        if (tmp.exists()) {
                                            // A confirmed file needs no change, so the row is
                                            // skipped.
                                            fileReallyIsReady = true;
                                            continue;
                                        }
                                    }
                                    if (!fileReallyIsReady) {
                                        owner.cacheService.setItemFlag(itemUri, false);
                                        playlistChanged = true;
                                    }
                                } else {
                                    // Records that are neither cached nor DOWNLOADED are left
                                    // alone.
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowAuto && owner.cacheService != null
                                            && ci.fileName != null && ci.fileName.length() > 0) {
                                        String path = owner.cacheService.getItemPath(ci.fileName);
                                        File tmp = new File(path);
                                        if (tmp.exists()) {
                                            fileReallyIsReady = true;
                                        }
                                    }
                                    if (fileReallyIsReady) {
                                        owner.cacheService.setItemFlag(itemUri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return playlistChanged;
        }

        // runs on the UI thread after the background work is finished
        @Override
        protected void onPostExecute(Object result) {
            // The list redraws only when the sync finished uncancelled and changed something.
            Boolean playlistChanged = (Boolean) result;
            if (!isCancelled() && playlistChanged) {
                if (owner.recyclerView != null) {
                    final RecyclerView.Adapter tmpAdapater = owner.recyclerView.getAdapter();
                    if (tmpAdapater != null) {
                        tmpAdapater.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek, and only while the service plays this list; the time
            // text follows the drag in any case.
            if (fromUser && audioService != null) {
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormat.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this list.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnReady(false);
                } else if (playlist.isSameAs(p)) {
                    // use the service's copy of the playlist and update the display
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setPlayOnReady(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // Pending auto-play is used up here when the playlist is already known. Otherwise
                // refreshPlaylistAdapter uses it once the playlist arrives. Here it plays when the
                // service is stopped or on another playlist, so that this playlist is the service's;
                // it neither restarts nor resumes this playlist when the service is playing or
                // paused on it.
                boolean canAutoPlay = audioService.isStopped()
                        || !playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // Icons are set last, once the modes can fall back on the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The shared cache file is opened first, then this screen's own file is merged into
            // it; the merge relies on the open cache.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.openCache("audio_cache.dat");
            cacheService.mergeCacheFile("Audio370188_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and the current cache operation.
            cacheServiceBound = false;
            cacheOperation = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible; stopBlinking ends the
     * cycle with it visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible
                        ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the position every 1000 ms while the service plays and stops rescheduling once it does
     * not. -1 means unknown, shows "0:00" and is clamped by the seek bar to its minimum.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
}
