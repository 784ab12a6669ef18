/*
 * Drives an audio player screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, next and previous requests to AudioService as intents, while reading
 * the service's state through a bound reference. onStart binds the audio and cache services and
 * registers three local broadcast receivers; onStop undoes all of this, so the service fields can
 * be null or stale outside that span. Loading and expansion of the list run in
 * Audio370186_PlaylistManager, whose broadcasts swap in the new list, hand it to the service and
 * redraw the rows. Per-track context entries set a sound after a settings step and then a storage
 * permission step, share the track, show its metadata in a dialog, or drive cache downloads.
 * Shuffle and repeat modes live in shared preferences and are mirrored on both this screen's list
 * and the service's.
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

import com.NortaRa.SongsAsianGames2018Offline.AudioService.PlayerState;
import com.NortaRa.SongsAsianGames2018Offline.CacheItem.CacheState;
import com.NortaRa.SongsAsianGames2018Offline.Playlist.AdvanceMode;
import com.NortaRa.SongsAsianGames2018Offline.Playlist.LoadMode;
import com.NortaRa.SongsAsianGames2018Offline.Playlist.RepeatMode;
import com.NortaRa.SongsAsianGames2018Offline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player controls and as both the item click and the context
 * menu listener of TrackListAdapter. That is why refreshList passes this activity three times when
 * it builds the adapter.
 */
public class Audio370186 extends AndromoActivity implements
        View.OnClickListener, TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable asks it whether the
     * parent is reachable under the fixed key material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Tint for the enabled-looking controls, the title and both time texts. applyToolbarTheme
     * replaces it with the secondary swatch or the toolbar theme's active color. updateShuffleIcon
     * and updateRepeatIcon use it to mark a mode that is switched on.
     */
    private int activeIconColor = -536870913;
    private AudioCacheControl pendingLoader;
    /**
     * This screen's own list. It can be a separate object from the service's list even when
     * isSameAs holds. onServiceConnected swaps in the service's instance in that case, so the
     * current index and player state read here are the service's.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle. It is kept apart from the view so it survives onStop
     * clearing titleView and can be written to the instance state. Several checks compare it with
     * the no_track string to tell a real title from the placeholder.
     */
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    protected RecyclerView playlistView;
    /**
     * The running metadata task behind the progress dialog (id 3). It is held so the dialog's
     * cancel listener and onDestroy can cancel it. Every path that shows a result sets it back to
     * null.
     */
    AsyncTask loadTask;
    /**
     * Uri of the last stream whose remote info came back with badHtml set. onPrepareDialog skips
     * RemoteInfoTask for that same uri. It is written in the task callback, read on the next info
     * request, and saved across re-creation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog (id 2) is meant to be visible. It is saved and restored so
     * onPrepareDialog refills the dialog after re-creation. The dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Texts for the info dialog. onPrepareDialog hides the heading, divider and text of each
     * section whose value is null or empty. All of them are saved in onSaveInstanceState and
     * restored in onCreate.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description. onSaveInstanceState reads it from the live dialog, and
     * onPrepareDialog reapplies it through a post on the scroll view.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. Non-null means dialog 3 has work to do:
     * onSaveInstanceState saves it as a parcelable so a re-created screen resumes the fetch, and
     * onPrepareDialog closes dialog 3 when it is null.
     */
    AudioItem trackInfoItem;
    /**
     * -1 until onCreate resolves the app label, which supplies the fallback share
     * title.
     */
    int appNameRes = -1;
    /**
     * True when the list is handled by Audio370186_PlaylistManager rather than built directly from
     * resource arrays. It gates saving in onStop, reloading in onRestart and the refresh menu
     * entry.
     */
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    private int lastRotation = -1;
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is read only
     * on a fresh launch. onServiceConnected or refreshList, whichever first sees both a service
     * and a playlist, consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. The binder is a ServiceBinder whose serviceRef yields the
     * service, so audioService can come out null, and each use below checks for that.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Redraws the seek bar, times, title and buttons now that the service's state can be
            // read.
            refreshPlaybackUi();
            // When the service is paused on this list, the time stops blinking, matching how
            // AudioServiceReceiver handles a Paused broadcast.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getPlayerState() == PlayerState.Paused)) {
                if (blinker != null) {
                    blinker.stop();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service list is replaced by this screen's list, with
                // startIndex 0 and play-on-ready off. Playback is left to the auto-play step
                // below.
                if ((servicePlaylist == null)
                        || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnReady(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setPlayOnReady(false);
                    TrackListAdapter adapter = (TrackListAdapter) playlistView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play runs only once both the service and a playlist exist. A track named by
                // the launching intent wins over autoPlayOnStart; both are cleared so a later
                // reconnect from onStart does not start playback again. It plays when the service is
                // stopped, preparing, or on another list, so that this list is the service's; it
                // neither restarts nor resumes this list when the service is playing or paused on it.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPreparing()
                        || !playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // Icons come from the stored preferences through getShuffleMode and getRepeatMode, not
            // from the service's list.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. The rows and the download, cancel, delete and
     * reset-progress entries use the cache through cacheService once this connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef
                    .get();
            cacheBound = true;

            // The shared cache file is opened first; mergeCacheFile is then given this screen's
            // own cache file name.
            cacheService.openCache("audio_cache.dat");
            cacheService.mergeCacheFile("Audio370186_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // pendingLoader is dropped together with the connection.
            pendingLoader = null;
        }
    };
    private boolean blinkVisible = false;
    /**
     * Each run flips the current time view between visible and invisible. blinkVisible holds the
     * visibility the next run applies. Nothing happens while the time view has not been looked up
     * yet.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility((blinkVisible) ? View.VISIBLE
                                : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created during construction on the main thread, so posts through it run there. Dialog work
     * from task callbacks and error paths goes through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Pending sound request and its track position, kept across the write-settings screen and the
     * permission prompt. Codes 1, 2 and 3 stand for ringtone, notification and alarm, and -1 means
     * none is pending. Every end of the flow, whether granted, refused or cancelled, resets both
     * to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast object reused by showToast, so each new message replaces the text of the same
     * toast.
     */
    private Toast toast = null;
    /**
     * The refresh menu item while needRefreshAction holds, else null. startRefreshProgress puts a
     * progress layout in its place, and stopRefreshProgress removes it.
     */
    private MenuItem refreshItem;
    /**
     * Set when refresh progress is requested before the menu exists. onCreateOptionsMenu starts
     * the progress once refreshItem is found. It is saved across re-creation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh entry stays in the options menu. It follows playlistExpandable, and it
     * is saved and restored.
     */
    private boolean needRefreshAction;
    private int inactiveIconColor = -536870913;
    /**
     * serviceStarting marks a bind that has been requested but has not yet connected. onStart
     * therefore does not bind twice, and onStop still unbinds a connection that never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Switches for the ringtone, notification and alarm context entries. onCreateItemContextMenu
     * and onContextItemSelected both check them, so a disabled entry is neither offered nor acted
     * on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    /**
     * shareEnabled gates the per-track share entry; shareMenuEnabled decides whether the toolbar
     * share action is kept or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Cancelled and cleared in onStop, together with the service bindings.
     */
    private CacheSyncTask cacheTask;
    /**
     * Updates the seek bar and current time from the service, then re-posts itself after 1000 ms
     * only while the service is playing. A pause or stop therefore ends the loop after one last
     * update. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Without a service the runnable returns without re-posting, which ends the loop.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for an item and always wraps it in the listening_to string. The title
     * is followed by album, artist and year in that order, inside parentheses and separated by
     * commas, with empty parts skipped. For example, title A, no album, artist B and year C give A
     * (B, C). Local items also get their uri after a space.
     */
    private String formatTrackText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                boolean hasAlbum = (item.album != null)
                        && (item.album.length() > 0);
                boolean hasArtist = (item.artist != null)
                        && (item.artist.length() > 0);
                boolean hasYear = (item.year != null)
                        && (item.year.length() > 0);
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title stays as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder titleSb = new StringBuilder();
                    titleSb.append(title);
                    titleSb.append(" (");
                    if (hasAlbum) {
                        titleSb.append(item.album);
                        if (hasArtist) {
                            titleSb.append(", ");
                            titleSb.append(item.artist);
                        }
                        if (hasYear) {
                            titleSb.append(", ");
                            titleSb.append(item.year);
                        }
                    } else if (hasArtist) {
                        titleSb.append(item.artist);
                        if (hasYear) {
                            titleSb.append(", ");
                            titleSb.append(item.year);
                        }
                    } else if (hasYear) {
                        titleSb.append(item.year);
                    }
                    titleSb.append(")");
                    title = titleSb.toString();
                }
                // For local items the uri is appended after the title, so the shared text names
                // the file as well.
                if (item.isLocal()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    trackText = title + item.uri;
                }
                else {
                    trackText = title;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0)) {
                trackText = item.uri;
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Records the pending request, then checks WRITE_EXTERNAL_STORAGE. If the permission is
     * missing, it asks for it, first showing an explanation when the platform says a rationale is
     * due; the answer comes back in onRequestPermissionsResult with the same code. If the
     * permission is already held, the sound is applied at once.
     */
    private void requestStoragePermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The same listener serves both buttons. OK requests the
                                // permission with the stored code, while the cancel button and any
                                // other button clear the pending request.
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat
                                            .requestPermissions(
                                                    Audio370186.this,
                                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                    permissionRequestCode);
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            // Dismissing the explanation without a button also clears the pending
                            // request, so no stale track index is left behind.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // No result callback will follow here, so the sound is applied directly and the
            // pending state is cleared. Codes 1, 2 and 3 map to the three RingtoneManager types.
            switch (requestCode) {
            case 1:
                setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks Audio370186_PlaylistManager to load the saved JSON list. maxAge is passed in
     * milliseconds: 86400000 is 24 hours, and onCreate passes 0 while track info is shown or being
     * restored. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(
                "com.NortaRa.SongsAsianGames2018Offline.Audio370186.PlaylistManager.action.LOAD", null, this,
                Audio370186_PlaylistManager.class);
        loadIntent
                .putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME",
                        "Audio370186_playlist.json");
        loadIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    /**
     * Turns a stream's remote result into dialog text on the main thread. The task and item are
     * cleared first, so a state save in between does not resume the fetch. The posted runnable
     * closes dialog 3, fills the fields and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item,
            final ItemResult info) {
        loadTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // The empty test compares references with ItemResult.empty(), which
                    // onPrepareDialog passes for a uri that last returned bad html. In that case
                    // only the item title shows, with no listener lines.
                    if ((info != null) && (info != ItemResult.empty())) {
                        String lineEnd = System.getProperty("line.separator");
                        // A song title from the stream goes two line breaks below the item title;
                        // without one, the item title stands alone.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnd + lineEnd
                                    + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Six lines: online or offline depending on whether online is non-zero,
                        // then current and unique listeners, peak, max and bitrate, each formatted
                        // from a string resource.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + lineEnd
                                + getString(
                                        R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners)
                                + lineEnd
                                + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                + lineEnd
                                + getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                + lineEnd
                                + getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // and no values from an earlier item remain.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies the fields just set
                    // into the views.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only retints with the active color and keeps the current drawable; SEQUENTIAL and
     * any other mode reset the drawable and use the inactive color.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveIconColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveIconColor,
                        PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to this list, shuffling it when the mode is SHUFFLE, and then to the
     * service's list. That list is shuffled only when its order differs from this list's, so a
     * list shared by both is not shuffled twice. The mode is then stored under PLAYLIST_MODE,
     * which getShuffleMode reads first, and a non-empty toastText is shown.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // The rows are redrawn because shuffling changes the order the adapter shows.
            playlistView.getAdapter().notifyDataSetChanged();
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            boolean doShuffle = false;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    doShuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                else {
                    doShuffle = true;
                }
            }
            if (doShuffle) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE",
                        mode.name());
                prefsEditor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable with the active tint. ALL_TRACKS and OFF both use the
     * plain repeat drawable and differ only in tint, active versus inactive.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveIconColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeIconColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(
                        this, R.attr.colorPrimary));
                indicator.setColorFilter(activeIconColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveIconColor,
                        PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the mode on the service and on this list, redraws the icon, and stores the mode under
     * REPEAT_MODE, the key getRepeatMode reads first. A null or empty toastText shows nothing,
     * which the options menu relies on.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * The same click listener is attached to OK and to cancel, so it must branch on the button it
     * receives. The cancel listener covers a dismissal without any button.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener confirmListener,
            android.content.DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(
                this);
        alertBuilder.setMessage(message).setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Shows the pause button only when playing is true and the service holds this list; otherwise
     * it shows play. Both buttons are looked up on first need and then kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a connected cache service, a non-empty name, and an existing file at the path
     * the service maps that name to.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for any non-null path other than the last one recorded as bad, so a null path never
     * triggers a remote fetch.
     */
    private boolean isNewBadHtml(String path) {
        return ((path != null) && !path.equals(lastBadHtml));
    }

    /**
     * Stores the pending request and explains the need. On OK it opens the system write-settings
     * screen for this package with request code 50, and onActivityResult continues to the storage
     * step once the permission is held. Any other answer, or a dismissal, drops the pending
     * request.
     */
    private void requestSettingsPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri
                                    .parse("package:com.NortaRa.SongsAsianGames2018Offline"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void applyServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service's list does not match this screen's old list, it must be the same
                // as the new one; otherwise the method returns without handing anything over. For
                // the same list, the service's current track is carried into the new list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the item there is what the service is
                    // playing. Otherwise the current item is looked up in the new list, first as
                    // an item and then by uri. For example, if the service is on index 3 but
                    // another item is playing, that item's position in the new list is used, and
                    // -1 leaves the new list's index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service has a list, the new list takes the service's player state,
                // so the rows show it correctly.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // This is also reached when the service has no list at all, in which case the new list
            // is handed over unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast's text is replaced and the
     * toast is shown.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means none was supplied. The active color then comes from the toolbar theme
     * when that attribute resolves, and otherwise keeps its current value. The inactive color
     * starts equal to the active one and is derived from the theme when possible. Play, pause,
     * prev, next and the texts get the active color; shuffle and repeat get the inactive one until
     * their update methods retint them.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor != -1) {
            activeIconColor = swatchColor;
        }
        else {
            int themeResId = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeIconColor = ThemeUtils.getActiveColor(
                        ThemeUtils.obtainTheme(this, themeResId));
            }
        }
        inactiveIconColor = activeIconColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this,
                R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.obtainTheme(this, themeResId), activeIconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeIconColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks the conditions before starting SetRingtoneService. External storage must be mounted,
     * a playlist and an item at the position must exist, live streams are refused, and a ringtone
     * also needs a device with phone service. The item, the list's folder and the RingtoneManager
     * type go to the service as extras, and SetRingtoneReceiver is registered for its RINGTONE_SET
     * and ERROR broadcasts.
     */
    private void setTrackAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // getSoundTypeLabel throws for anything other than the three RingtoneManager
                    // types, so type must be one of them on these paths.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    boolean hasService = hasPhoneService();
                    if ((!hasService) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra(
                            "com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra(
                            "com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The view is looked up on first need and kept; onStop does not clear it.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Selects the position in this list. If the adapter has an item there and the service is
     * known, it hands this list to the service and sends a play intent carrying the track index.
     * Without a live connection it also binds, and the UI is refreshed in onServiceConnected;
     * otherwise the UI is refreshed now.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) playlistView
                .getAdapter();
        AudioItem item = (adapter != null) ? adapter
                .getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnReady(false);
            Intent playTrackIntent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playTrackIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TRACK_INDEX",
                    position);
            startService(playTrackIntent);
            // Clearing titleView makes refreshPlaybackUi take the title from the service's
            // now-playing text.
            titleView = null;
            // serviceStarting makes onStop unbind this connection even if it never connects.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playTrackIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Lowercases the prefix and joins it with _event, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Maps a RingtoneManager type to its label string. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        int labelId;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            labelId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            labelId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            labelId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(labelId);
    }

    /**
     * The text is recorded in statusText even when the view is missing, so it can still be saved
     * and compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio370186_activity_title);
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
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared parentChecker, with the key material, whether the parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen. If writing settings is now allowed and
     * a request is pending, the flow moves on to the storage step with the stored code and track;
     * otherwise the pending request is dropped. Every result, including this one, also goes to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1)
                        && (permissionTrackIndex != -1)) {
                    requestStoragePermission(permissionRequestCode,
                            permissionTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands this list to the service and starts its current
     * index, or 0 when there is no list. Next and prev go to the service only while it holds this
     * list; otherwise they move this list's selection locally and redraw the rows. Shuffle and
     * repeat change the stored modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
        case R.id.play:
            // Play, pause and stop do nothing until the service is known.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent
                        .putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TRACK_INDEX",
                                (playlist != null) ? playlist
                                        .getCurrentIndex() : 0);
                playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        case R.id.next:
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(
                        audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.prev:
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(
                        audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.indicator_shuffle:
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
            // toast for each state.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
        case R.id.indicator_repeat:
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
            // at each step.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            }
            break;
        }
    }

    /**
     * The item id is the track position and the group id the action, as set in
     * onCreateItemContextMenu, which adds groups 1 to 4 and 6. Every group handled here returns true,
     * even when its action is disabled or does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no track position, so the superclass handles it.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = false;
        switch (item.getGroupId()) {
        // Track info remembers the item and opens the progress dialog; onPrepareDialog for id 3
        // then starts the fetch.
        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.trackType.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            handled = true;
            break;
        // Ringtone goes straight to the storage step when writing settings is already allowed, and
        // otherwise asks for that permission first so onActivityResult can continue. A disabled
        // entry just breaks out, and the method still returns true.
        case 1:
            if (!ringtoneEnabled) {
                break;
            }
            if (canWriteSettings()) {
                requestStoragePermission(1, position);
                break;
            }
            requestSettingsPermission(1, position);
            break;
        default:
            return super.onContextItemSelected(item);
        // Download then play. A play intent for this track is built, carrying the playlist id, the
        // manager's action prefix, the title, and a pending intent that reloads this screen's
        // playlist file. It is wrapped as a PendingIntent and given to the cache service with the
        // download. Without a connected cache service, the same request goes out as a DOWNLOAD
        // intent with AUTOPLAY set. Items that can't be cached and live streams are skipped.
        case TrackListAdapter.GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                    // Each PendingIntent gets its own request code from PendingRequestCodes, so it
                    // is not matched to an earlier one built from an equal intent.
                    int requestCode = PendingRequestCodes.next();
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYLIST_ID",
                                playlist.id);
                    }
                    playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio370186_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty()) {
                        playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TITLE", title);
                    }
                    Intent loadPlaylistIntent = Audio370186_PlaylistManager.createLoadIntent(this, "Audio370186_playlist.json");
                    PendingIntent loadPlaylist = PendingIntent.getService(this,
                            PendingRequestCodes.next(), loadPlaylistIntent, 0);
                    playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYLIST_LOAD_INTENT",
                            loadPlaylist);
                    PendingIntent playIntentPending = PendingIntent.getService(this,
                            requestCode, playIntent, 0);
                    if (playIntentPending != null) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri, false,
                                    true, playIntentPending);
                        }
                        else {
                            Intent downloadIntent = new Intent(
                                    "com.NortaRa.SongsAsianGames2018Offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent
                                    .putExtra(
                                            "com.NortaRa.SongsAsianGames2018Offline.extra.FROM_URI",
                                            audioItem.uri);
                            downloadIntent
                                    .putExtra(
                                            "com.NortaRa.SongsAsianGames2018Offline.extra.AUTOPLAY",
                                            true);
                            downloadIntent
                                    .putExtra(
                                            "com.NortaRa.SongsAsianGames2018Offline.extra.AUTOPLAY_INTENT",
                                            playIntentPending);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
            }
            return true;
        // Queues a download without playback, either through the bound cache service or through a
        // DOWNLOAD intent with AUTOPLAY false. Live streams and items that can't be cached are
        // skipped.
        case TrackListAdapter.GROUP_DOWNLOAD:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if ((audioItem != null) && audioItem.isCacheable()
                        && !audioItem.trackType.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService
                                .enqueueDownload(audioItem.uri);
                    }
                    else {
                        Intent downloadIntent = new Intent(
                                "com.NortaRa.SongsAsianGames2018Offline.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra(
                                "com.NortaRa.SongsAsianGames2018Offline.extra.FROM_URI",
                                audioItem.uri);
                        downloadIntent.putExtra(
                                "com.NortaRa.SongsAsianGames2018Offline.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            return true;
        // Cancelling needs the bound cache service; there is no intent fallback.
        case TrackListAdapter.GROUP_CANCEL_DOWNLOAD:
            if ((playlist != null) && (cacheService != null)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            return true;
        // Deleting goes through the bound cache service, or through a DELETE intent when that
        // service isn't connected.
        case TrackListAdapter.GROUP_DELETE:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteItem(audioItem.uri);
                    }
                    else {
                        Intent removeIntent = new Intent(
                                "com.NortaRa.SongsAsianGames2018Offline.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        removeIntent.putExtra(
                                "com.NortaRa.SongsAsianGames2018Offline.extra.FROM_URI",
                                audioItem.uri);
                        startService(removeIntent);
                    }
                }
            }
            return true;
        case 2:
            if (!notificationSoundEnabled) {
                break;
            }
            if (canWriteSettings()) {
                requestStoragePermission(2, position);
                break;
            }
            requestSettingsPermission(2, position);
            break;
        case 3:
            if (!alarmSoundEnabled) {
                break;
            }
            if (canWriteSettings()) {
                requestStoragePermission(3, position);
                break;
            }
            requestSettingsPermission(3, position);
            break;
        // Shares the formatted track text as plain text. An empty text falls back to listening_to
        // with the app label from appNameRes. A missing playlist or item shows an error toast and
        // starts no share activity, and the code then breaks to the final return true.
        case 4:
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String textToShare = formatTrackText(audioItem);
                        if (textToShare.length() == 0) {
                            String defaultTitle = getString(
                                            appNameRes);
                            textToShare = getString(
                                    R.string.listening_to,
                                    defaultTitle);
                        }
                        shareIntent = new Intent(
                                Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(
                                Intent.EXTRA_TEXT, textToShare);
                    }
                    else {
                        Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;
        // Both the play and the stream entries start playback the same way as tapping the row.
        case TrackListAdapter.GROUP_PLAY:
        case TrackListAdapter.GROUP_STREAM:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        // Pause, stop and the progress reset touch the service only when this list is the
        // service's list and the position is its current track.
        case TrackListAdapter.GROUP_PAUSE:
            if ((audioService != null) && (playlist != null)) {
                boolean isThisPlaylist = playlist
                        .isSameAs(audioService.getPlaylist());
                boolean isThisTrack = (isThisPlaylist)
                        && playlist.isCurrentIndex(position);
                if (isThisTrack) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnReady(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            }
            return true;
        case TrackListAdapter.GROUP_STOP:
            if ((audioService != null) && (playlist != null)) {
                boolean isThisPlaylist = playlist
                        .isSameAs(audioService.getPlaylist());
                boolean isThisTrack = (isThisPlaylist)
                        && playlist.isCurrentIndex(position);
                if (isThisTrack) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnReady(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            return true;
        // Resets the track's stored progress value to 0. For the service's current track the
        // player also seeks to 0; for any other track only the cache value changes, which needs
        // the cache service. The rows are redrawn only when something changed.
        case TrackListAdapter.GROUP_RESET_PROGRESS:
            if ((audioService != null) && (playlist != null)) {
                boolean isThisPlaylist = playlist
                        .isSameAs(audioService.getPlaylist());
                boolean isThisTrack = (isThisPlaylist)
                        && playlist.isCurrentIndex(position);
                if (isThisTrack) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnReady(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService
                                .setItemValue(
                                        playlist.getUri(position),
                                        0);
                    }
                    handled = true;
                }
                else if (cacheService != null) {
                    cacheService.setItemValue(
                            playlist.getUri(position), 0);
                    handled = true;
                }
                if (handled) {
                    RecyclerView.Adapter adapter = playlistView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Inflates the player controls into their stub, wires the buttons, sets up the list and
     * restores the dialog and status state. It then reads the auto-play hints from the intent and
     * obtains a playlist: a list handled by the manager is loaded through it unless the manager is
     * already busy, and any other list is built at once from resource arrays. It ends by applying
     * the toolbar colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio370186_activity_title);
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own id.
            playerStub.setInflatedId(View.NO_ID);
            View playerLayout = playerStub.inflate();
            if (playerLayout == null) {
                playerStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = getApplicationInfo()
                    .labelRes;
        }
        // True when a track info fetch was running at save time; below, it forces a maxAge of 0
        // for the reload.
        boolean restoring = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including
            // LastBad7Html and GettingTrackInfo.
            this.lastBadHtml = savedInstanceState
                    .getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoring = true;
            }
            this.trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status text is put straight back on the title view.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent
                    .getBooleanExtra("fromNotification", false);
        }
        // Auto-play only on a fresh launch that did not come from the notification, so a rotation
        // or a return through the notification does not restart playback. The named track too is
        // taken on a fresh launch only.
        autoPlayOnStart = (savedInstanceState == null)
                && !fromNotification;
        // While the manager is loading or expanding, no second request is started. The screen
        // waits for the manager's broadcast and shows the refresh progress only if an expansion is
        // running.
        if (!Audio370186_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist
                    .isExpandable(
                            this,
                            R.array.Audio370186_track_types,
                            R.array.Audio370186_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. maxAge drops to 0 when the info dialog is showing or a
                // fetch is being restored.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || restoring) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
            else {
                // The list is built synchronously from the files, titles, descriptions and types
                // arrays under a fixed key, with the stored shuffle and repeat modes, and shown at
                // once through refreshList.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio370186/playlist_837420_417767_370186";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio370186_track_files,
                        R.array.Audio370186_track_titles,
                        R.array.Audio370186_track_descriptions,
                        R.array.Audio370186_track_types);
                resourceBuilder.loadMode = LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else {
            // On a re-creation the restored flags are kept; only a fresh launch works them out
            // again while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(
                                this,
                                R.array.Audio370186_track_types,
                                R.array.Audio370186_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio370186_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (null != defaultDisplay) {
            lastRotation = defaultDisplay.getRotation();
        }
        // Called with -1 so the colors come from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info view, created once and refilled by onPrepareDialog each time it
     * is shown. Dialog 3 is the indeterminate progress shown while info loads. Cancelling dialog 3
     * cancels the task and removes the dialog, so the next showDialog(3) creates and prepares it
     * again.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
        default:
            return super.onCreateDialog(dialogId);
        case 2:
            android.view.LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
            // reach its children.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear showingTrackInfo, so the dialog is not
                            // brought back after re-creation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        case 3:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (loadTask != null) {
                        loadTask.cancel(true);
                        loadTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;
        }
    }

    /**
     * When enabled, share is always shown in the toolbar with its icon; otherwise it is removed.
     * Refresh stays only while needRefreshAction holds, and any progress waiting for this menu
     * starts now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled so its callback no longer reaches this screen's
        // dialogs.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat items count as handled only with a playlist. Shuffle items apply their mode but leave
     * handled false, so they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.share:
            // Preference order: the service's now-playing title unless it is no_track, plus the
            // path of a local item; then the local current track; then the app label.
            String textToShare = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
                        &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                    textToShare = getString(R.string.listening_to,
                            nowPlayingText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isLocal()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += currentItem.uri;
                    }
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                textToShare = formatTrackText(playlist.getCurrentItem());
            }
            // With nothing found from either source, the text falls back to listening_to with the
            // app label.
            if (textToShare.length() == 0) {
                String defaultTitle = getString(
                        appNameRes);
                textToShare = getString(R.string.listening_to,
                        defaultTitle);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
            startActivity(shareIntent);
            handled = true;
            break;
        // Refresh saves the list's scroll position, then asks the manager to expand the list
        // again, which also shows refresh progress.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        // This item always shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
        }
        if (!handled) {
            return (super.onOptionsItemSelected(item));
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The visible row, player state and current index are stored each time the screen leaves
        // the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs before dialog 2 or 3 is shown. For 2 it fills each section and hides those without
     * text. For 3 it starts the fetch for trackInfoItem: a stream uses RemoteInfoTask unless its
     * uri last came back with bad html, an asset is opened from the assets (under the list's
     * folder), and any other item is fetched by uri. Each path ends by closing 3 and showing 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView title = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    String titleText = (trackInfoTitle != null)
                            && (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title);

                    title.setText(titleText);
                }
                View artistHead = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistDiv = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.VISIBLE);
                    }
                    if (artistDiv != null) {
                        artistDiv.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.GONE);
                    }
                    if (artistDiv != null) {
                        artistDiv.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHead = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumDiv = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.VISIBLE);
                    }
                    if (albumDiv != null) {
                        albumDiv.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.GONE);
                    }
                    if (albumDiv != null) {
                        albumDiv.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHead = trackInfoView.findViewById(R.id.year_heading);
                View yearDiv = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.VISIBLE);
                    }
                    if (yearDiv != null) {
                        yearDiv.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.GONE);
                    }
                    if (yearDiv != null) {
                        yearDiv.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutCastHead = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutCastDiv = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutCastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0)) {
                    if (shoutCastHead != null) {
                        shoutCastHead.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastDiv != null) {
                        shoutCastDiv.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastText != null) {
                        shoutCastText.setText(trackInfoShoutcast);
                        shoutCastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutCastHead != null) {
                        shoutCastHead.setVisibility(View.GONE);
                    }
                    if (shoutCastDiv != null) {
                        shoutCastDiv.setVisibility(View.GONE);
                    }
                    if (shoutCastText != null) {
                        shoutCastText.setVisibility(View.GONE);
                    }
                }
                View descHead = trackInfoView
                        .findViewById(R.id.description_heading);
                View descDiv = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0)) {
                    if (descHead != null) {
                        descHead.setVisibility(View.VISIBLE);
                    }
                    if (descDiv != null) {
                        descDiv.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted to run after the dialog's layout pass, once the
                            // scroll view has its content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descHead != null) {
                        descHead.setVisibility(View.GONE);
                    }
                    if (descDiv != null) {
                        descDiv.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3:
            AudioItem inProgressItem = trackInfoItem;
            // With no item there is nothing to load, so removal of dialog 3 is posted to the main
            // handler.
            if (inProgressItem == null) {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            if (inProgressItem.trackType.isLiveStream()) {
                if (isNewBadHtml(inProgressItem.uri)) {
                    trackInfoItem = inProgressItem;
                    // A result marked badHtml records the uri, so the next request for that stream
                    // skips RemoteInfoTask and shows only the item title.
                    RemoteInfoTask.ItemCallback metadataCallback = new RemoteInfoTask.ItemCallback() {
                        @Override
                        public final void onResult(ItemResult info) {
                            if (info.badHtml) {
                                lastBadHtml = inProgressItem.uri;
                            }
                            showTrackInfo(inProgressItem, info);
                        }
                    };
                    RemoteInfoTask task = new RemoteInfoTask(metadataCallback);
                    loadTask = task;
                    task.execute(inProgressItem.uri);
                }
                else {
                    // The uri last came back with bad html, so the empty result goes straight to
                    // the dialog.
                    showTrackInfo(inProgressItem, ItemResult.empty());
                }
            }
            else {
                trackInfoItem = inProgressItem;
                final InfoCallback metadataCallback = new InfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo metadata) {
                        String title = null;
                        String artist = null;
                        String album = null;
                        String year = null;
                        if (metadata != null) {
                            title = metadata.getTitle();
                            artist = metadata.getArtist();
                            album = metadata.getAlbum();
                            year = metadata.getYear();
                        }
                        // A metadata title wins. Otherwise a title already held, such as a
                        // restored one, is kept, and only when none exists is the item's own title
                        // used. Artist, album and year are overwritten only by non-null values.
                        if (title != null) {
                            trackInfoTitle = title;
                        }
                        else if (trackInfoTitle == null) {
                            trackInfoTitle = inProgressItem.title;
                        }
                        if (artist != null) {
                            trackInfoArtist = artist;
                        }
                        if (album != null) {
                            trackInfoAlbum = album;
                        }
                        if (year != null) {
                            trackInfoYear = year;
                        }
                        trackInfoShoutcast = "";
                        trackInfoDescription = inProgressItem.description;
                        trackInfoScrollY = 0;
                        // Dialog 3 is removed before dialog 2 is shown, and the task and item are
                        // cleared, so a later save does not restart the fetch.
                        removeDialog(3);
                        showingTrackInfo = true;
                        showDialog(2);
                        loadTask = null;
                        trackInfoItem = null;
                    }
                };
                // Assets are opened relative to the list's folder. For example, folder audio and
                // uri a.mp3 open audio/a.mp3, while an empty folder opens the uri as given.
                if (inProgressItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(metadataCallback);
                    loadTask = task;
                    try {
                        String path = inProgressItem.uri;
                        String folder = playlist.folder;
                        if ((folder != null) && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(
                                path);
                        task.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        loadTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    metadataCallback.onTrackInfo(
                                            null);
                                }
                            });
                        }
                    }
                }
                else {
                    MetadataFetchTask task = new MetadataFetchTask(metadataCallback);
                    loadTask = task;
                    task.execute(inProgressItem.uri);
                }
            }
            break;
        }
    }

    /**
     * Checks the submenu entries that match the stored modes. Any repeat mode outside the three
     * cases keeps repeat_mode_off checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu
                .findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int shuffleMenuId = (shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleMenu
                        .findItem(shuffleMenuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu
                .findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    repeatMenuId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    repeatMenuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatMenuId = R.id.repeat_mode_all;
                }
                MenuItem menuItem = repeatMenu.findItem(repeatMenuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStoragePermission, and a grant applies the matching sound to
     * the stored track. The pending request is cleared whatever the code, including codes passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 2:
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        case 1:
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * For a list handled by the manager, returning to the screen re-expands it when the manager's
     * last status is EXPANDED, or reloads the saved file with a 24-hour maxAge when it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio370186_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. trackInfoItem is saved only while a fetch is pending,
     * which onCreate uses to tell a restore of that fetch from a plain re-creation. The scroll
     * offset is read from the live dialog only while it is shown; otherwise the last value in the
     * field is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless it is already bound or binding, binds the
     * cache service, and registers the three local receivers that are not yet registered. It then
     * refreshes the playback UI with whatever service state is known, which before connecting
     * means the idle no_track view.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;
                Intent startService = new Intent(
                        "com.NortaRa.SongsAsianGames2018Offline.audio.action.START", null, this,
                        AudioService.class);
                startService.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);
                bindService(startService, playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound for the same span; cacheConnection opens the cache that the
        // rows and the download, cancel and delete entries use.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.NortaRa.SongsAsianGames2018Offline.broadcast.STATE_CHANGED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.NortaRa.SongsAsianGames2018Offline.Audio370186.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370186.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370186.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A list handled by the manager is saved on each stop unless the manager is already
        // saving.
        if (playlistExpandable
                && !Audio370186_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The player connection is unbound only when a bind was requested, which onStart and
        // playTrack record through these two flags.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // onStart always binds the cache service, so it is unbound here even before it connects.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // titleView and seekBar are dropped so the next refresh looks them up again. With
        // titleView null, refreshPlaybackUi also rewrites the title from the service.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A primary swatch of -1 leaves the background of the controls unchanged; the secondary
     * swatch, which may be -1, goes to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchPrimary, int swatchSecondary) {
        if (swatchPrimary != -1) {
            toolbarColor = swatchPrimary;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchSecondary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions, such as a row no longer bound to an adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        return;
    }

    /**
     * Adds entries that carry the action as group id and the track position as item id, which
     * onContextItemSelected reads back. The info entry needs an item, and the ringtone entry also
     * needs phone service; the other entries follow their switches only.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        if ((playlist != null) && playlist.isValidIndex(itemPosition)) {
            AudioItem audioItem = playlist.getItem(itemPosition);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemPosition, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, itemPosition, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, itemPosition, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, itemPosition, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemPosition, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Private preference file for PLAYLIST_MODE and REPEAT_MODE, used by both mode getters and
     * setters. The list position uses the activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
                "com.NortaRa.SongsAsianGames2018Offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins, defaulting to SEQUENTIAL, and valueOf throws IllegalArgumentException
     * on an unknown stored name. The fallbacks to this list, the service and SEQUENTIAL apply only
     * if no preferences object is returned.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Works like getShuffleMode: the stored REPEAT_MODE name wins with OFF as the default, and the
     * list, the service and OFF are used only without preferences.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, and with a playlist its player
     * state name and current index. refreshList scrolls back to listIndex.
     */
    private void saveListPosition() {
        if ((layoutManager != null)) {
            int topPosition = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (topPosition == -1) {
                topPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list that isSameAs this one, whether or not anything is
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null))
                && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 no runtime write-settings permission exists, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; otherwise any phone type other
     * than NONE does.
     */
    private boolean hasPhoneService() {
        TelephonyManager tsm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tsm == null || tsm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands the manager, through setCurrentPlaylist, a list built without resource arrays but with
     * the fixed key, automatic load mode and the stored modes. It then sends EXPAND with the four
     * resource array ids and the file name, asking for a save afterwards. PLAYLIST_EXPANDED, or an
     * ERROR with ERROR_EXPANDING, stops the progress started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.NortaRa.SongsAsianGames2018Offline.Audio370186.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio370186_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio370186/playlist_837420_417767_370186";
        builder.loadMode = LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The list must be set before the intent is sent, since the manager reads it from the
        // shared setter and not from the intent.
        Audio370186_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio370186_track_files);
        expandIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio370186_track_titles);
        expandIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio370186_track_descriptions);
        expandIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio370186_track_types);
        expandIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME",
                "Audio370186_playlist.json");
        expandIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use or otherwise swaps its list, then scrolls to the saved row.
     * With a service and a list, a named track or track 0 plays only when the service is
     * preparing, or paused on another list. autoPlayTrack is consumed either way, and
     * autoPlayOnStart is cleared once such a check has happened; without a service both hints stay
     * for onServiceConnected.
     */
    private void refreshList() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio370186));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        int topPosition = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            topPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topPosition);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart) {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Needs the current time view to have been looked up already. It starts the blinker and makes
     * the text visible.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With a refresh item, the progress layout replaces it now. Without one,
     * startProgressWhenReady is set so onCreateOptionsMenu starts the progress later.
     */
    private void startRefreshProgress() {
        boolean doStart = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            doStart = false;
        }
        startProgressWhenReady = doStart;
    }

    /**
     * Restores the plain refresh icon and cancels any start still waiting for the menu.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar every time. With the service on this list, it enables the bar, sets
     * its max to the duration and shows the position and total time, using 0:00 for -1. It takes
     * the title from the service when none is set or it is no_track, starts the one-second
     * progress loop while playing, and hooks user seeking. Otherwise it resets everything to 0:00
     * and no_track, starts blinking and redraws the rows.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if ((titleView == null) || (statusText == null)
                            ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        // Only user drags seek the player. setProgress calls from the updater land
                        // here too, but with fromUser false.
                        if ((fromUser) && (audioService != null)) {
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
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Passes this list to the manager through setCurrentPlaylist before sending SAVE with the file
     * name, so the manager has the list when it handles the intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.NortaRa.SongsAsianGames2018Offline.Audio370186.PlaylistManager.action.SAVE", null, this,
                Audio370186_PlaylistManager.class);
        saveIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME",
                "Audio370186_playlist.json");
        Audio370186_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Drops every service broadcast unless the service holds this list. STATE_CHANGED drives the
     * buttons, blinking and title and then redraws the rows. POSITION_CHANGED moves the bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.extra.STATE");
                intent.getIntExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                switch (PlayerState.valueOf(stateString)) {
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    startBlinking();
                    // On stop, a real title is cleared to an empty string, while the no_track
                    // placeholder stays.
                    if ((statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                    }
                    else {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    startBlinking();
                    break;
                // Paused shows play again and stops the blinking.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.stop();
                    }
                    break;
                // Preparing already shows pause and takes the service's now-playing text as the
                // title, with the time reset to 0:00.
                case Preparing:
                    if (audioService != null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    updatePlayPauseButtons(true);
                    startBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.NortaRa.SongsAsianGames2018Offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and a real title is on
                // screen, new text is blanked instead of shown.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlayerState() == PlayerState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current list, reapply the
     * stored modes, hand it to the service and redraw. LOADED also saves the list and refreshes
     * playback, while EXPANDED stops the refresh progress. NOT_LOADED falls back to expanding, and
     * an ERROR with ERROR_EXPANDING stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.NortaRa.SongsAsianGames2018Offline.Audio370186.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service was on the
                // old list or had none.
                boolean isThisPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio370186_PlaylistManager
                        .getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // In that case the service is given the new list directly, even if
                    // applyServicePlaylist returned without handing it over.
                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null)
                            && isPlayingThisPlaylist()
                            && (audioService.getPlayerState() == PlayerState.Paused)) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("com.NortaRa.SongsAsianGames2018Offline.Audio370186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.NortaRa.SongsAsianGames2018Offline.Audio370186.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isThisPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio370186_PlaylistManager
                        .getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else {
                if ("com.NortaRa.SongsAsianGames2018Offline.Audio370186.PlaylistManager.broadcast.PLAYLIST_SAVED"
                        .equals(action)) {
                } else if ("com.NortaRa.SongsAsianGames2018Offline.Audio370186.PlaylistManager.broadcast.ERROR"
                        .equals(action)) {
                    String status = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // valueOf throws IllegalArgumentException on an unknown status name; only
                        // ERROR_EXPANDING has an effect here.
                        switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    /**
     * Runs in the background over the owner's list and brings cache entries in line with the files
     * and the service. Cached flags are dropped when the file is gone or caching is not allowed,
     * DOWNLOADED entries are flagged as cached or reset to NONE, QUEUED entries are enqueued when
     * downloads are allowed, and stale PLAYING or STREAMING states become STOPPED. It returns
     * whether anything changed, so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose list and services are read; it must be set before execute, since
         * doInBackground reads it without a check.
         */
        Audio370186 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean updateNeeded = false;
            if ((ownerPlaylist != null) && (owner.cacheService != null)) {
                boolean cacheAllowed = NetworkPolicy.isCacheAllowed();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean isThisPlaylist = owner.playlist
                            .isSameAs(owner.audioService.getPlaylist());
                    AudioItem current;
                    if (isThisPlaylist) {
                        current = owner.audioService
                                .getCurrentItem();
                    } else {
                        // For another list the current item is compared against AudioItem.empty();
                        // isCurrentTrack is only acted on together with isThisPlaylist.
                        current = AudioItem.empty();
                    }
                    int playlistSize = owner.playlist.size();
                    for (int index = 0; (index < playlistSize)
                            && !isCancelled(); index++) {
                        AudioItem item = owner.playlist
                                .getItem(index);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentTrack = item.matches(current);
                            if (owner.cacheService.hasItem(path)) {
                                CacheItem cacheItem = owner.cacheService
                                        .getItem(path);
                                // A cached entry whose file can't be used loses its cached flag.
                                // For example, with caching not allowed, every cached entry is
                                // unflagged even if its file exists.
                                if (cacheItem.cached) {
                                    boolean fileAvailable = cacheAllowed
                                            && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileAvailable) {
                                        owner.cacheService
                                                .setItemFlag(path,
                                                        false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean flagAllowed = cacheAllowed
                                            && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (flagAllowed) {
                                        owner.cacheService
                                                .setItemFlag(
                                                        path,
                                                        true);
                                    } else {
                                        owner.cacheService
                                                .setItemStatus(
                                                        path,
                                                        CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }
                                CacheState status = cacheItem.state;
                                // QUEUED entries are enqueued again only when downloads are
                                // allowed and the item can be cached and is not a live stream.
                                if (downloadAllowed
                                        && (status == CacheState.QUEUED)) {
                                    boolean startDownload = item.isCacheable() && !item.trackType.isLiveStream();
                                    if (startDownload) {
                                        owner.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if (((status == CacheState.PLAYING) || (status == CacheState.STREAMING))
                                        && (!isThisPlaylist || !isCurrentTrack)) {
                                    owner.cacheService
                                            .setItemStatus(
                                                    path,
                                                    CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }
                            // The service's own track gets its live state: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. A track in neither state is
                            // skipped and keeps its status.
                            if (isThisPlaylist && isCurrentTrack) {
                                CacheState cacheState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService
                                            .isStreaming()) {
                                        cacheState = CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheState.PAUSED;
                                }
                                owner.cacheService.setItemStatus(path, cacheState);
                                updateNeeded = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service only the file checks run, and no playback states are
                    // changed.
                    int playlistSize = owner.playlist.size();
                    for (int index = 0; (index < playlistSize)
                            && !isCancelled(); index++) {
                        AudioItem item = owner.playlist
                                .getItem(index);
                        if (item != null) {
                            String path = item.uri;
                            if (owner.cacheService.hasItem(path)) {
                                CacheItem cacheItem = owner.cacheService
                                        .getItem(path);
                                if (cacheItem.cached) {
                                    boolean fileAvailable = cacheAllowed
                                            && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileAvailable) {
                                        continue;
                                    }
                                    owner.cacheService
                                            .setItemFlag(
                                                    path,
                                                    false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean flagAllowed = cacheAllowed
                                            && owner.isCachedFileAvailable(cacheItem.fileName);
                                    if (flagAllowed) {
                                        owner.cacheService
                                                .setItemFlag(
                                                        path,
                                                        true);
                                    } else {
                                        owner.cacheService
                                                .setItemStatus(
                                                        path,
                                                        CacheState.NONE);
                                    }
                                }
                                updateNeeded = true;
                            }
                        }
                    }
                }
            }
            // Returned as the task's Object result and unboxed again in onPostExecute.
            return updateNeeded;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean updateNeeded = (Boolean) result;
            // Only a task that was not cancelled and found changes redraws the rows.
            if (!isCancelled() && updateNeeded) {
                if (owner.playlistView != null) {
                    RecyclerView.Adapter adapter = owner.playlistView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
