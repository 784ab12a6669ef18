/*
 * Plays one Playlist at a time through a single MediaPlayer, which is replaced on every track
 * change. Commands come either as start intents (play, pause, stop, next, previous) or as direct
 * calls from a bound screen. Every state change goes through setState, which copies the state onto
 * the shared playlist, broadcasts it locally, and starts or stops the foreground notification and
 * the once-a-second position broadcasts. A PLAY for a playlist the service does not hold makes it
 * listen to the named playlist manager's broadcasts and take the loaded playlist from a static
 * field that the manager fills. A remote track plays from the audio cache's file when one exists
 * and streams otherwise.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The playback service that the screens bind to and start. It plays the tracks of one playlist
 * with a MediaPlayer: bundled assets from the playlist folder, remote files and live streams. It
 * reports to the screens by local broadcasts and shows a notification while playing that reopens
 * the playlist's screen. The getters may be called from any thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepare until onPrepared; every failure, end of playlist and STOP ends
     * in Stopped.
     */
    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * The getters below hand these strings out, so the screens build their intents with exactly
     * the strings onStartCommand compares.
     */
    private static final String ACTION_PLAY = "com.NortaRa.SongsAsianGames2018Offline.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.NortaRa.SongsAsianGames2018Offline.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.NortaRa.SongsAsianGames2018Offline.audio.action.STOP";
    private static final String ACTION_NEXT = "com.NortaRa.SongsAsianGames2018Offline.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.NortaRa.SongsAsianGames2018Offline.audio.action.PREVIOUS";

    /**
     * These go out only through LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.NortaRa.SongsAsianGames2018Offline.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.NortaRa.SongsAsianGames2018Offline.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.NortaRa.SongsAsianGames2018Offline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.NortaRa.SongsAsianGames2018Offline.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.NortaRa.SongsAsianGames2018Offline.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.NortaRa.SongsAsianGames2018Offline.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.NortaRa.SongsAsianGames2018Offline.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.NortaRa.SongsAsianGames2018Offline.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.NortaRa.SongsAsianGames2018Offline.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.NortaRa.SongsAsianGames2018Offline.extra.TITLE";
    private static final String EXTRA_STATE = "com.NortaRa.SongsAsianGames2018Offline.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.NortaRa.SongsAsianGames2018Offline.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.NortaRa.SongsAsianGames2018Offline.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.NortaRa.SongsAsianGames2018Offline.extra.ERROR_MESSAGE";

    /**
     * The STATUS extra of a playlist manager's ERROR broadcast, and the two that end a load.
     */
    private static final String EXTRA_MANAGER_STATUS = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.STATUS";
    /**
     * Compared with the STATUS extra by enum name, so a manager must send PlaylistStatus names for
     * its ERROR broadcast to end the wait.
     */
    private static final List<String> LOAD_FAILURES = Arrays.asList(
            PlaylistStatus.ERROR_LOADING.name(), PlaylistStatus.CANCELLED_LOADING.name());

    private static final String TAG = "AudioService";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * startForeground reuses this id on every switch to Playing, so the one notification is
     * replaced rather than stacked.
     */
    private static final int NOTIFICATION_ID = 370100;
    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    /**
     * The last playlist that a playlist manager loaded, handed over on the manager's worker thread.
     */
    private static volatile Playlist loadedPlaylist;
    /**
     * The screen class of each playlist id, from the playlists handed to expansion: an expanded
     * playlist does not carry it.
     */
    private static final Map<String, String> ownerClassNames = new ConcurrentHashMap<>();

    /**
     * The offset in milliseconds at which the next prepared track starts; 0 is its beginning.
     */
    public int startIndex;

    /**
     * The volatile fields are read by getters that may run on any thread, while the main thread
     * writes them.
     */
    private volatile Playlist playlist;
    private volatile PlayerState state = PlayerState.Stopped;
    private volatile AudioItem currentItem;
    /**
     * The current track comes from the network, not from a bundled file or the audio cache.
     */
    private volatile boolean streaming;
    private volatile MediaPlayer player;
    /**
     * Set to true by each requestPlaylist; a later setPlayOnReady(false) stops the loaded playlist
     * from being installed and played.
     */
    private boolean playOnReady;
    /**
     * These three describe the PLAY that waits for its playlist: the manager receiver uses the id
     * and index, and playlistNotLoaded uses the title in its error.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;
    private BroadcastReceiver managerReceiver;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself only while Playing. setState removes pending runs on every change, so at
     * most one chain of position broadcasts is alive.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                sendPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * Called by the playlist managers on their worker thread once a saved playlist is loaded.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        // The write happens on the manager's worker thread and is read later in the receiver on
        // the main thread; volatile makes it visible there.
        loadedPlaylist = playlist;
    }

    /**
     * Called by the playlist managers on their worker thread with the playlist they expanded,
     * before the expanded copy, which lacks the screen class, replaces it.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        // Without an id or a class nothing is recorded; a later playlist with the same id replaces
        // the stored class.
        if ((playlist.id != null) && (playlist.ownerClassName != null)) {
            ownerClassNames.put(playlist.id, playlist.ownerClassName);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only from Android O on; creating an existing channel again does no harm,
        // so this runs on every onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled like an unknown action: nothing happens and the service only
        // keeps running.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // -1 makes play fall back to the playlist's current index, or to 0.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // Without an id, or with the id already held, the held playlist is used; for example,
            // an id "a" while holding "a" goes straight to play(index).
            if ((playlistId != null) && !playlistId.equals((playlist != null) ? playlist.id : null)) {
                requestPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                        intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            }
            else {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
            // STOP is the only action that ends the service here; the other actions leave it
            // running for the bound screens.
            stopSelf();
        }
        else if (ACTION_NEXT.equals(action)) {
            // A null from next leaves the current track untouched.
            if ((playlist != null) && (playlist.next(Playlist.AdvanceMode.MANUAL) != null)) {
                prepare(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && (playlist.previous() != null)) {
                prepare(playlist.getCurrentIndex());
            }
        }
        // START only makes the service run; the screens bind with it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing the player first means onDestroy never leaves a MediaPlayer alive; dropping
        // the receiver keeps a late load broadcast from reaching a dead service.
        stop();
        stopWaitingForPlaylist();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist itself, not a copy, so that the screen and the service share its index
     * and modes. A playlist without its screen class gets the one known for its id.
     */
    public void setPlaylist(Playlist playlist) {
        // The class name comes from onPlaylistExpanded, so the notification can still reopen the
        // right screen for an expanded copy.
        if ((playlist != null) && (playlist.ownerClassName == null) && (playlist.id != null)) {
            playlist.ownerClassName = ownerClassNames.get(playlist.id);
        }
        this.playlist = playlist;
    }

    /**
     * Whether a track that a PLAY intent asked for, in a playlist still to be loaded, starts when
     * the playlist arrives. False keeps the service from starting playback on its own.
     */
    public void setPlayOnReady(boolean playOnReady) {
        this.playOnReady = playOnReady;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    /**
     * Playing from the network rather than from a bundled file or the audio cache.
     */
    public boolean isStreaming() {
        // currentItem stays set after a stop, so this reflects the last track prepared.
        return (currentItem != null) && streaming;
    }

    /**
     * A track is preparing, playing or paused.
     */
    public boolean hasTrack() {
        return (currentItem != null) && (state != PlayerState.Stopped);
    }

    /**
     * The item of the track last played, which stays after a stop; null before any.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The title of the track, or the no_track text without one.
     */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        // Before onPrepared the state is Preparing, not Stopped, so the new track's title is
        // already returned.
        if ((item == null) || (state == PlayerState.Stopped)) {
            return getString(R.string.no_track);
        }
        return ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
    }

    /**
     * In milliseconds; -1 while no track is prepared.
     */
    public int getPosition() {
        MediaPlayer current = player;
        // Preparing is excluded because the player has no valid position until onPrepared.
        if ((current == null) || !isPlayingOrPaused()) {
            return -1;
        }
        return current.getCurrentPosition();
    }

    /**
     * In milliseconds; -1 while no track is prepared or when the length is unknown.
     */
    public int getDuration() {
        MediaPlayer current = player;
        if ((current == null) || !isPlayingOrPaused()) {
            return -1;
        }
        return current.getDuration();
    }

    public void seekTo(int position) {
        if ((player != null) && isPlayingOrPaused()) {
            player.seekTo(position);
            // The seek completes later, so the position asked for is the one reported.
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // The playlist is the same object the screen holds, so the screen sees the new mode at
            // once.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist current = playlist;
        return (current != null) ? current.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist current = playlist;
        return (current != null) ? current.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private boolean isPlayingOrPaused() {
        return (state == PlayerState.Playing) || (state == PlayerState.Paused);
    }

    /**
     * Resumes the paused track when index names it; otherwise plays the track at index, or at the
     * playlist's current index when index is -1, or the first. A track already preparing or
     * playing goes on.
     */
    private void play(int index) {
        // The error text is no_track, and nothing is played or released.
        if ((playlist == null) || (playlist.size() == 0)) {
            sendError(getString(R.string.no_track));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, index 7 on a five-track list with current index 2 plays track 2; when
            // the current index is invalid too, track 0 plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Both checks are needed: the index must be current, and the item there must still be the
        // track the player holds.
        boolean sameTrack = playlist.isCurrentIndex(index)
                && AudioItem.areSame(playlist.getItem(index), currentItem);
        // Resuming the existing player keeps its position instead of preparing the track again
        // from its start.
        if (sameTrack && (state == PlayerState.Paused)) {
            player.start();
            setState(PlayerState.Playing);
        }
        else if (!sameTrack || (state == PlayerState.Stopped)) {
            prepare(index);
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
    }

    /**
     * Makes the track at index current and prepares it; onPrepared starts it.
     */
    private void prepare(int index) {
        // The old player is released before the next one is created, so only one MediaPlayer is
        // ever alive and the old one sends no more callbacks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        currentItem = item;
        // The state becomes Preparing before the broadcasts below, so getNowPlayingText already
        // gives the new title and not no_track.
        setState(PlayerState.Preparing);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        MediaPlayer preparing = new MediaPlayer();
        // The new player is stored before prepareAsync, so a stop during preparation releases it.
        player = preparing;
        preparing.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());
        preparing.setOnPreparedListener(this);
        preparing.setOnCompletionListener(this);
        preparing.setOnErrorListener(this);
        // Assets never stream; the flag is set again only for remote or playlist tracks.
        streaming = false;
        try {
            if (item.isAsset()) {
                // For example, folder "songs" and uri "a.mp3" open "songs/a.mp3"; an empty folder
                // opens "a.mp3".
                String path = (playlist.folder.length() > 0) ? playlist.folder + "/" + item.uri : item.uri;
                // openFd needs the asset stored uncompressed; otherwise it throws an IOException,
                // which the catch below turns into fail.
                try (AssetFileDescriptor descriptor = getAssets().openFd(path)) {
                    preparing.setDataSource(descriptor.getFileDescriptor(),
                            descriptor.getStartOffset(), descriptor.getLength());
                }
            }
            else {
                // A remote file that the screens' audio cache holds is played from there.
                File cachedFile = getCachedFile(item);
                // A cached file plays from disk and counts as not streaming; without one, the uri
                // is handed to the player as is.
                streaming = (cachedFile == null);
                preparing.setDataSource(streaming ? item.uri : cachedFile.getPath());
            }
            // Preparation runs asynchronously, and playback continues in onPrepared or onError.
            preparing.prepareAsync();
        } catch (IOException | RuntimeException exception) {
            Log.e(TAG, "Cannot play " + item.uri, exception);
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer preparedPlayer) {
        // For example, startIndex 30000 seeks to 30 s; it is reset at once so the following track
        // starts at its beginning.
        if (startIndex > 0) {
            preparedPlayer.seekTo(startIndex);
            startIndex = 0;
        }
        preparedPlayer.start();
        setState(PlayerState.Playing);
    }

    /**
     * Moves on as the repeat mode says, or stops at the end of the playlist.
     */
    @Override
    public void onCompletion(MediaPlayer completedPlayer) {
        // AUTOMATIC, unlike the MANUAL used by the NEXT action, lets the playlist apply its repeat
        // mode to decide what follows; null ends playback.
        if ((playlist != null) && (playlist.next(Playlist.AdvanceMode.AUTOMATIC) != null)) {
            prepare(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer failedPlayer, int what, int extra) {
        Log.e(TAG, "Player error " + what + ", " + extra);
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and skip to the next track.
        return true;
    }

    private void fail(AudioItem item) {
        stop();
        sendError(getString(R.string.audio_service_error_playing,
                ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Clearing the field makes the getters report -1 instead of asking a released player.
            player = null;
        }
    }

    /**
     * Records the state on the playlist too, reports it, and keeps the notification and the
     * position updates going while playing. A track change keeps the notification up.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist object is shared with the screens, so they can read the state from it
            // without a broadcast.
            playlist.playerState = newState;
        }
        send(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
        // Pending updates are removed on every change and restarted below only for Playing, so two
        // update chains never overlap.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlayerState.Playing) {
            // Calling startForeground again on each Playing replaces the notification, which
            // refreshes the now-playing text for a new track.
            startForeground(NOTIFICATION_ID, buildNotification());
            positionUpdater.run();
        }
        else if (newState != PlayerState.Preparing) {
            // stopForeground(true) also removes the notification, so Paused and Stopped leave
            // none.
            stopForeground(true);
        }
    }

    /**
     * Reopens the playlist's screen, marked as coming from the notification so that it does not
     * start playback again.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(true)
                .setShowWhen(false);
        Playlist current = playlist;
        if ((current != null) && (current.ownerClassName != null)) {
            // Without a known screen class, the notification is shown with no tap action.
            Intent screenIntent = new Intent().setClassName(this, current.ownerClassName)
                    .putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras on each build.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screenIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /**
     * The downloaded file of a remote track in the cache map that the screens open, or null.
     */
    private static File getCachedFile(AudioItem item) {
        // When no cache map is open, getCache gives null and the track streams.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if ((cache == null) || !item.isRemote() || !cache.isCached(item.uri)) {
            return null;
        }
        File file = new File(cache.getPath(item.uri));
        // An entry whose file has gone from disk falls back to streaming instead of failing.
        return file.isFile() ? file : null;
    }

    private void sendPosition() {
        // While no track is prepared, this sends -1.
        send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
    }

    private void sendError(String message) {
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void send(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A PLAY intent for a playlist the service does not hold: has its manager load the saved
     * playlist and plays the track once it arrives, unless setPlayOnReady(false) came meanwhile.
     */
    private void requestPlaylist(String playlistId, int index, String title, String managerPrefix,
            PendingIntent loadIntent) {
        // Any earlier wait is dropped first, so at most one manager receiver is registered at a
        // time.
        stopWaitingForPlaylist();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        // The title is used only in the loading error; the id stands in for it when no title was
        // sent.
        pendingTitle = (title != null) ? title : playlistId;
        playOnReady = true;
        // Without a prefix or a load intent no load can be asked for, so the request fails at
        // once.
        if ((managerPrefix == null) || (loadIntent == null)) {
            playlistNotLoaded();
            return;
        }
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Playlist loaded = loadedPlaylist;
                // The action is matched by its ending, so any manager prefix registered below
                // qualifies.
                if (intent.getAction().endsWith("broadcast.PLAYLIST_LOADED")) {
                    // A load of some other playlist is ignored, and the wait goes on.
                    if ((loaded != null) && pendingPlaylistId.equals(loaded.id)) {
                        stopWaitingForPlaylist();
                        if (playOnReady) {
                            setPlaylist(loaded);
                            play(pendingTrackIndex);
                        }
                    }
                }
                else if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")
                        || LOAD_FAILURES.contains(intent.getStringExtra(EXTRA_MANAGER_STATUS))) {
                    playlistNotLoaded();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        // An intent that carries categories matches only a filter listing all of them, so DEFAULT
        // lets broadcasts sent with that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(managerReceiver, filter);
        try {
            // The receiver is registered before the load is sent, so an answer that comes back
            // quickly is not missed.
            loadIntent.send();
        } catch (PendingIntent.CanceledException exception) {
            playlistNotLoaded();
        }
    }

    private void playlistNotLoaded() {
        stopWaitingForPlaylist();
        sendError(getString(R.string.audio_service_error_loading, pendingTitle));
        // The service stops itself only when nothing is playing; a track still playing keeps it
        // alive.
        if (state == PlayerState.Stopped) {
            stopSelf();
        }
    }

    private void stopWaitingForPlaylist() {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }
}
