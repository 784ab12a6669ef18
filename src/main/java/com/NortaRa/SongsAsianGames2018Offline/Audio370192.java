/*
 * Shows one playlist of audio tracks and drives a bound playback service and a bound cache service
 * from it. onCreate builds the controls and then gets the playlist in one of two ways: it builds
 * it at once from resource arrays, or it asks a playlist-manager service to load a saved file or
 * expand the resources, and that service's results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three broadcast receivers,
 * and onStop undoes that work and saves an expandable playlist. Taps and context-menu choices
 * become intents for the playback, cache or ringtone services. Service broadcasts and a one-second
 * ticker keep the seek bar, times, title and play/pause buttons current. Shuffle and repeat modes
 * are kept in shared preferences and read back whenever a playlist is built.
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

public class Audio370192 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

	/**
	 * Name of the shared-preferences file for the playback modes; PREF_REPEAT and
	 * PREF_PLAYLIST_MODE are its keys, and each stores an enum constant's name, such as "OFF" or
	 * "SEQUENTIAL", which getRepeatMode and getShuffleMode parse with valueOf.
	 */
	static final String PREF_NAME = "com.NortaRa.SongsAsianGames2018Offline.AudioActivity";
	static final String PREF_REPEAT = "REPEAT_MODE";
	static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static boolean initialized = true;

	int appNameRes = -1;
	
	/**
	 * Request codes 1 to 3 go both into pendingRequestCode and into requestPermissions, so
	 * onRequestPermissionsResult can map them back to a sound type; REQUEST_WRITE_SETTINGS marks
	 * the return from the system write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Sound types passed to SetRingtoneService as RINGTONE_TYPE; getSoundTypeName accepts only
	 * these three values and throws IllegalArgumentException for any other.
	 */
	private static final int SOUND_TYPE_RINGTONE = 1;
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 4;

	/**
	 * A set-as-sound request that waits on a permission: the request code and the track position.
	 * A value of -1 in either field means nothing is pending, so onActivityResult resumes only
	 * when both are set. Every finish or refusal resets both together.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;

	private PlayerType playerType = PlayerType.STREAM;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private String statusText;
	private Toast toast = null;
	/**
	 * Tints for the player controls; both start at the same value and applyThemeColors replaces
	 * them from the toolbar theme or the swatch color.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * The inflated body of the track-info dialog, kept so onPrepareDialog can fill its fields and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog; it is saved in onSaveInstanceState, restored in onCreate
	 * and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in the track-info dialog; they are filled by showTrackInfo or the info callbacks
	 * and saved and restored with the instance state, so a recreated dialog shows the same values.
	 */
	String trackInfoTitle;
	String trackInfoAlbum; 
	String trackInfoArtist; 
	String trackInfoYear; 
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched while the progress dialog shows; if it is non-null
	 * after restoration, the fetch was interrupted. infoTask is the running fetch, cancelled from
	 * the progress dialog or in onDestroy.
	 */
	AudioItem trackInfoItem;
	AsyncTask infoTask;
	/**
	 * hasNewHtml compares a live-stream URI against this value to decide whether remote info must
	 * be fetched; the value is written to and read from the instance state.
	 */
	volatile String lastHtml;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * True when Playlist.isExpandable says the track arrays must be expanded by the playlist
	 * manager; this switches onCreate, onRestart and onStop to the file load, expand and save
	 * path.
	 */
	private boolean playlistExpandable;

	/**
	 * Set in onCreate only for a fresh launch that did not come from the notification; whichever
	 * of refreshPlaylistView or onServiceConnected first finds both a playlist and a service
	 * consumes it.
	 */
	private boolean startPlayback;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean configRetained;
	
	/**
	 * serviceBound turns true once the connection arrives; serviceStarted turns true as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is still
	 * pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;

	/**
	 * Set by cacheConnection once the cache service connects; while cacheService is null, cache
	 * actions fall back to intents started on AudioCacheService.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	/**
	 * The blinker's runnable flips the elapsed-time text between visible and invisible on each
	 * run, so the time flashes while playback is paused; stopBlinking makes it visible again.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Shows the service position on the seek bar and the time text, then posts itself again one
	 * second later for as long as the service keeps playing; a position of -1 resets the time to
	 * 0:00. updateControls starts it, and clearing seekBar in onStop ends the loop on its next
	 * run.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {			
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));						
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");										
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressTicker, 1000);
				}
			}
		}
	};
	
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
	 * means none. refreshPlaylistView or onServiceConnected plays it once and resets it.
	 */
	private int autoPlayIndex = -1;
	/**
	 * True while the info dialog is open; a restored true value also makes onCreate load the saved
	 * playlist file with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * refreshSpinning remembers a request to spin the refresh item before the menu exists;
	 * refreshNeeded decides whether the menu keeps a refresh item at all.
	 */
	private boolean refreshSpinning;
	private boolean refreshNeeded;
	private MenuItem refreshItem;
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	/**
	 * Display rotation recorded in onCreate; -1 until a display is found.
	 */
	private int rotation = -1;
	private int toolbarColor;
	/**
	 * Switches for the context-menu actions and the share item; the ringtone entry also needs
	 * telephony (hasTelephony).
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Local receivers, created in onStart and unregistered and dropped in onStop.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * syncTask is cancelled in onStop if one is running.
	 */
	private CacheSyncTask syncTask;
	private AudioCacheControl cacheHolder;
	
	/*
	 * Event handlers
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // Fetched first because onStart registers all three receivers through this manager.
	    broadcastManager = LocalBroadcastManager.getInstance(this);

	    setToolbarTitle(R.string.Audio370192_activity_title);
		
		// The player controls are a ViewStub; with NO_ID as the inflated id, the inflated layout
		// keeps its own root id instead of taking the stub's id.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view;
			view = stub.inflate();
			if (view == null) stub.setVisibility(View.GONE);
		}

		// Each control is looked up only if it is not already cached; every one found gets this
		// activity as its click listener, and onClick tells them apart by view id.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);
		
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);
		
		// setHasFixedSize tells RecyclerView that changes to the adapter's items never change the
		// list's own size, so it can skip relayout of the list view itself.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Falls back to the application label; the share actions use this label when no track text
		// is available.
		if (appNameRes == -1) {
			appNameRes = getApplicationInfo().labelRes;
		}
		
		// True when the info dialog was showing or its fetch was in progress; the saved playlist
		// file is then loaded with a maximum age of 0 instead of one day.
		boolean restoringTrackInfo = false;
		
		// Restore previous state, if any
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			
			// Each key here matches one written in onSaveInstanceState; a missing key yields null,
			// false or the given default.
			lastHtml = savedInstanceState.getString("LastBad7Html");
			
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) restoringTrackInfo = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum"); 
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); 
			trackInfoYear = savedInstanceState.getString("TrackInfoYear"); 
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");			
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// The restored title goes through setTrackTitle, so statusText and the title view
			// agree.
			if (statusText != null) setTrackTitle(statusText);
			
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get arguments, if any
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// On recreation the index is forced to -1, so the launch intent's track is auto-played
			// at most once per launch.
			autoPlayIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a fresh launch gives true; opening from the notification or a recreation after
		// rotation gives false, so playback is not restarted.
		startPlayback = savedInstanceState == null && !fromNotification;
		
		// Restore playlist title and items
		if (!Audio370192_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable playlists take the file path: loadPlaylistFile accepts a file up to one
			// day old (24*60*60*1000 = 86,400,000 ms), or any age of 0 while track info is being
			// restored.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio370192_track_types, R.array.Audio370192_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Start loading the playlist from a file. If the file isn't present, we will
				// start expanding the playlist
				loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? 24*60*60*1000L : 0L);
			}
			else {
				// The non-expandable path builds the playlist right away from the four parallel
				// resource arrays (files, titles, descriptions, types), using the stored shuffle
				// and repeat modes, and shows it at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio370192/playlist_837420_417767_370192";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio370192_track_files,
						R.array.Audio370192_track_titles, R.array.Audio370192_track_descriptions, R.array.Audio370192_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();				
			}
		}
		else {
			// Only a fresh start computes these flags here; after recreation they came from the
			// saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio370192_track_types, R.array.Audio370192_track_files);
				refreshNeeded = playlistExpandable;
			}
			// Check to see if we are still expanding the playlist from a Service
			if (Audio370192_PlaylistManager.isExpanding(this)) {
				// Restores the refresh spinner while the manager is still expanding; if the menu
				// does not exist yet, refreshSpinning carries the request over.
				startRefreshAnimation();
			}
		}

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation.
		Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null) rotation = disp.getRotation();

		// -1 means no swatch color yet, so applyThemeColors takes the colors from the toolbar
		// theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int selectedColor, int primaryDarkColor) {
		// -1 means the swatch has no color, so the controls keep their background; the theme
		// colors are still applied from primaryDarkColor.
		if (selectedColor != -1) {
	        toolbarColor = selectedColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(primaryDarkColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/*
	 * Overridden methods from AndromoActivity
	 */

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio370192_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, a granted permission resumes the pending
		// request through setSoundWithPermission, which then checks the storage permission as
		// well. A refusal drops the pending request.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					setSoundWithPermission(pendingRequestCode, pendingRequestArg);
				}
			}
			else {
				pendingRequestCode = pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();
		// Play hands this activity's playlist to the service and asks it to play the playlist's
		// current index, or 0 without a playlist. Commands reach the service as startService
		// intents even while it is bound.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;									
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());										
				intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);
				startService(intent); 						
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// Previous and next go to the service only when it is playing this same playlist.
			// Otherwise they move only the playlist's own cursor and redraw the list, so the
			// highlighted row changes without starting playback.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();				
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();								
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}		
		else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes, and the repeat button cycles OFF,
			// then ONE_TRACK, then ALL_TRACKS, then back to OFF. Each change is shown in a toast
			// and saved to preferences.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each context-menu item carries the track position as its item id and an action as its
		// group id. onCreateItemContextMenu adds groups 1 to 4 and 6; the other groups come from
		// TrackListAdapter constants.
		int position = item.getItemId();
		if (position == RecyclerView.NO_POSITION) return super.onContextItemSelected(item);

		Intent intent;
		int groupId = item.getGroupId();
		switch (groupId) {
		// Setting a ringtone, notification or alarm sound first needs the system write-settings
		// permission. Without it the user is asked through requestWriteSettings, and
		// onActivityResult resumes the request.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_SET_RINGTONE, position);					
				}
				else {
					requestWriteSettings(REQUEST_SET_RINGTONE, position);
				}
			}
			return true;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
				}
				else {
					requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, position);
				}
			}
			return true;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQUEST_SET_ALARM_SOUND, position);
				}
				else {
					requestWriteSettings(REQUEST_SET_ALARM_SOUND, position);
				}
			}
			return true;
		// Share sends plain text through ACTION_SEND. If describeTrack yields an empty string, the
		// text falls back to listening_to with the app's label.
		case 4:
			if (shareEnabled) {
				intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String content = describeTrack(audioItem);
						if (content.length() == 0) {
							String appName = getString(appNameRes);
							content = getString(R.string.listening_to, appName);
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, content);
					}
					else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;
		// Records the item and opens the progress dialog; onPrepareDialog for that dialog then
		// starts the actual fetch for trackInfoItem.
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.trackType.isLiveStream();
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		// Download-and-play builds an AudioService play intent for this track and wraps it in a
		// PendingIntent, which the cache service fires after the download. The intent also carries
		// the playlist id, the manager prefix and a PendingIntent that reloads the saved playlist
		// file.
		case TrackListAdapter.GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from PendingRequestCodes, so it
					// does not match an earlier PendingIntent whose intent is equal.
					int requestCode = PendingRequestCodes.next();
					PendingIntent resultPendingIntent = null;

					Playlist pl = playlist;
					String title = audioItem.title;

					intent = new Intent("com.NortaRa.SongsAsianGames2018Offline.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TRACK_INDEX", position);
					intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);
					if (pl != null) intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYLIST_ID", pl.id);
					intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYLIST_MANAGER_PREFIX", Audio370192_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TITLE", title);
					}

					Intent loadIntent = Audio370192_PlaylistManager.createLoadIntent(this, "Audio370192_playlist.json");
					intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingRequestCodes.next(), loadIntent, 0));
									
					resultPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
					
					// With a bound cache service the download is requested directly; otherwise the
					// same request goes out as a DOWNLOAD intent with the autoplay intent
					// attached. The break leads to the analytics calls at the end of the method.
					if (resultPendingIntent != null) {
						if (cacheService != null) {
							cacheService.downloadItem(audioItem.uri, false, true, resultPendingIntent);
						}
						else {
							intent = new Intent("com.NortaRa.SongsAsianGames2018Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.AUTOPLAY", true);					
							intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.AUTOPLAY_INTENT", resultPendingIntent);
							startService(intent);
						}
						break;
					}
					// Reached only when getService returned null.
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			return true;
		// Queues the file without autoplay. Live streams and items that are not cacheable are
		// skipped without any message.
		case TrackListAdapter.GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
					if (cacheService != null) {
						cacheService.enqueueDownload(audioItem.uri);
					}
					else {
						intent = new Intent("com.NortaRa.SongsAsianGames2018Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			return true;
		// Cancelling needs a bound cache service; without one nothing happens.
		case TrackListAdapter.GROUP_CANCEL_DOWNLOAD:
			if ((playlist != null) && (cacheService != null)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
			}
			return true;
		// Play and stream both go through playTrackAt and then fall through to the end of the
		// method.
		case TrackListAdapter.GROUP_PLAY:
		case TrackListAdapter.GROUP_STREAM:
			playTrackAt(position);
			break;
		case TrackListAdapter.GROUP_PAUSE:
			// Pause and stop act only when the service is on this playlist and the chosen row is
			// its current track, so choosing them on another row does nothing.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.setPlayOnReady(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);						
			}
			return true;
		case TrackListAdapter.GROUP_STOP:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.setPlayOnReady(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);						
			}	
			return true;
		case TrackListAdapter.GROUP_RESET_PROGRESS:
			// On the playing track the service seeks to 0. With a cache service, the stored value
			// for the item's URI is set to 0 and the list is redrawn, so the row shows its
			// progress reset.
			if (audioService != null && playlist != null) {
				boolean modified = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setPlayOnReady(false);
					audioService.seekTo(0);
					if (cacheService != null) cacheService.setItemValue(playlist.getUri(position), 0);
					modified = true;
				}
				else if (cacheService != null) {
					cacheService.setItemValue(playlist.getUri(position), 0);
					modified = true;
				}
				if (modified) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			return true;
		case TrackListAdapter.GROUP_DELETE:
			// Delete asks the cache service to remove the item, directly when bound or through a
			// DELETE intent started on AudioCacheService otherwise.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteItem(audioItem.uri);
					}
					else {
						intent = new Intent("com.NortaRa.SongsAsianGames2018Offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// The info dialog is built once and reused, and onPrepareDialog fills it each time it is
		// shown. OK and cancel both clear showingTrackInfo, so a recreation does not reopen it.
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
		case DIALOG_GETTING_TRACK_INFO:
		{
			// Cancelling the progress dialog cancels the fetch, forgets the item and removes the
			// dialog, so the next request builds it again.
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progress;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is on, the share item always appears as a toolbar action with the share
		// icon; otherwise it is removed from the menu.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);

		// The refresh item is kept only when the playlist can be refreshed. A spin requested
		// before the menu existed (refreshSpinning) starts as soon as the item is found.
		if (refreshNeeded) { 
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) startRefreshAnimation();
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
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The pending fetch is cancelled and its item dropped; the service reference is cleared as
		// the activity goes away.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;						
		}
		trackInfoItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
	    switch (item.getItemId()) {
	    case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());								
				startService(intent);
			}	        
			handled = true;
			break;
	    case R.id.refresh:
	    {
	    	// Refresh stores the list position first and then expands the playlist from resources
	    	// again. The new list arrives with PLAYLIST_EXPANDED, and refreshPlaylistView scrolls
	    	// back to the stored position.
	    	savePlaybackPosition();
    		expandPlaylist();
    		getEventName();
    		getActivityTitleForAnalytics();
			handled = true;
			break;
	    }
	    case R.id.share:
	    {
			// Share prefers the service's now-playing text and adds the URI for a remote item.
			// Without a track in the service, it describes the playlist's current item. Example:
			// now-playing "Song A" on a remote item gives listening_to("Song A") followed by a
			// space and the URI.
			String songTitle = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					songTitle = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (songTitle.length() > 0) songTitle += " ";
					songTitle += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
				songTitle = describeTrack(playlist.getCurrentItem());
			}
			String text = songTitle;
			if (text.length() == 0) {
				String appName = getString(appNameRes);
				text = getString(R.string.listening_to, appName);
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
	    	break;
	    }
	    case R.id.goto_current_track:
	    {
	    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
	    	break;
	    }
	    // The shuffle items leave handled false, so the superclass also sees them; the repeat
	    // items count as handled only when a playlist exists.
	    case R.id.shuffle_mode_off:
	    	applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    	break;
	    case R.id.shuffle_mode_on:
	    	applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	    	break;
	    case R.id.repeat_mode_off:
	    	if (playlist != null) {
		    	applyRepeatMode(Playlist.RepeatMode.OFF, null);
		    	handled = true;
	    	}
	    	break;
	    case R.id.repeat_mode_single:
	    	if (playlist != null) {
		    	applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		    	handled = true;
	    	}
	    	break;
	    case R.id.repeat_mode_all:
	    	if (playlist != null) {
		    	applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		    	handled = true;
	    	}
	    	break;	    
	    default:
			break;
        }	    

    	// Unhandled ids go to the superclass, and the method returns false only when the
    	// superclass also declines.
    	if (!handled) {
    		if (!super.onOptionsItemSelected(item)) {
    			return false;
    		}
    	}
	    return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the list position, player state and current track in
		// preferences.
		savePlaybackPosition();
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView tv;
		View v1, v2;
		
		if (id == DIALOG_TRACK_INFO) {
			// Each section (artist, album, year, stream status, description) shows its heading,
			// divider and text only when its value is non-empty. The title always shows and falls
			// back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				v1 = trackInfoView.findViewById(R.id.artist_heading);
				v2 = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v1 != null) v1.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v1 != null) v1.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				v1 = trackInfoView.findViewById(R.id.album_heading);
				v2 = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (v1 != null) v1.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v1 != null) v1.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				v1 = trackInfoView.findViewById(R.id.year_heading);
				v2 = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (v1 != null) v1.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v1 != null) v1.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
				v2 = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (v1 != null) v1.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v1 != null) v1.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				v1 = trackInfoView.findViewById(R.id.description_heading);
				v2 = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (v1 != null) v1.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Delayed scroll of scrollview, which will not happen if it occurs right
						// after changes to the layout occur
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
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
					if (v1 != null) v1.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Live streams fetch remote info only when hasNewHtml says the URI differs from
			// lastHtml; otherwise the info dialog opens with empty metrics, showing the title and
			// description only.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					
					// Only request the remote metadata when it isn't already known
					if (hasNewHtml(item.uri)) {
						trackInfoItem = item;
						TrackItemCallback infoCallback = new TrackItemCallback(this, item);
						RemoteInfoTask task = new RemoteInfoTask(infoCallback);
						infoTask = task;
						task.execute(new String[] {item.uri});
						return;
					}
					showTrackInfoAsync(item, ItemResult.empty()); 
					return;
				}

				// Files read their metadata either from an asset file descriptor or by fetching
				// the URI. An asset path gets the playlist folder as a prefix: folder "music" and
				// URI "a.mp3" open "music/a.mp3".
				trackInfoItem = item;
				TrackInfoCallback infoCallback = new TrackInfoCallback(this, item);
				
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(infoCallback);
					infoTask = task;
					try {
						String path = item.uri;
						String folder = playlist.folder;
						if (folder != null && !"".equals(folder)) path = folder + "/" + path;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
					}
					catch (IOException ex) {
						ex.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									Toast.makeText(Audio370192.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}

							});
						}
					}
					return;
				}
				MetadataFetchTask task = new MetadataFetchTask(infoCallback);
				infoTask = task;
				task.execute(new String[] {item.uri});
				return;
			}
			// With no item to fetch, the progress dialog is dismissed the same way and an error
			// toast is shown.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Audio370192.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item, sub;
	    
	    // Checks the submenu entry that matches the stored shuffle mode, then the one for the
	    // stored repeat mode, which defaults to repeat_mode_off.
	    item = menu.findItem(R.id.shuffle_mode);
	    if (item != null) {
	    	SubMenu menuSub = item.getSubMenu();
	    	if (menuSub != null) {
	    		Playlist.ShuffleMode mode = getShuffleMode();
	    		if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
	    			sub = menuSub.findItem(R.id.shuffle_mode_off);
	    		}
	    		else {
	    			sub = menuSub.findItem(R.id.shuffle_mode_on);
	    		}
	    		if (sub != null) sub.setChecked(true);
	    	}
	    }
	    
	    item = menu.findItem(R.id.repeat_mode);
	    if (item != null) {
	    	SubMenu menuSub = item.getSubMenu();
	    	if (menuSub != null) {
	    		Playlist.RepeatMode mode = getRepeatMode();
	    		int id = R.id.repeat_mode_off;
	    		switch (mode) {
	    		case ONE_TRACK:
	    			id = R.id.repeat_mode_single;
	    			break;
	    		case ALL_TRACKS:
	    			id = R.id.repeat_mode_all;
	    			break;
    			default:
    				break;
	    		}
    			sub = menuSub.findItem(id);
	    		if (sub != null) sub.setChecked(true);
	    	}
	    }
	    
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the one passed to requestPermissions, that is, the pending sound
		// type. On grant, the stored position is set as that sound. The pending state is cleared
		// for every code, including those passed to super.
		switch (requestCode) {
		case REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestArg, SOUND_TYPE_RINGTONE);
			}
			break;
		case REQUEST_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestArg, SOUND_TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_SET_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestArg, SOUND_TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = pendingRequestArg = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// When a stopped screen returns, an expandable playlist is synced from the manager's last
		// status: after EXPANDED the resources are expanded again, and after SAVED the file is
		// reloaded with up to one day of age accepted.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio370192_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(24*60*60*1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the instance as going through a configuration change; onPause resets the flag.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Everything read back in onCreate is written here. The dialog's scroll offset is read
		// from the live view only while the dialog shows; otherwise the last stored value is
		// written.
		if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastHtml);
		
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
        	View v = trackInfoView.findViewById(R.id.scrollview);
        	if (v != null) {
        		trackInfoScrollY = v.getScrollY();
        		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum); 
        outState.putString("TrackInfoArtist", trackInfoArtist); 
        outState.putString("TrackInfoYear", trackInfoYear); 
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read again from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// BIND_AUTO_CREATE creates the service if needed. serviceStarted marks the bind as issued,
		// so a second onStart before the connection arrives does not bind again.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.NortaRa.SongsAsianGames2018Offline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The cache service is bound while the screen is started, as the audio service is.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created only when null and dropped in onStop, so it is registered once
		// per start/stop cycle. LocalBroadcastManager delivers only broadcasts sent within this
		// process.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.NortaRa.SongsAsianGames2018Offline.broadcast.STATE_CHANGED");
			filter.addAction("com.NortaRa.SongsAsianGames2018Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.NortaRa.SongsAsianGames2018Offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.NortaRa.SongsAsianGames2018Offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.NortaRa.SongsAsianGames2018Offline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}		
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.NortaRa.SongsAsianGames2018Offline.Audio370192.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370192.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370192.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Before the service connects, this shows the idle state; onServiceConnected runs it again
		// with the real state.
		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved only when the manager is not already saving or
		// expanding.
		if (playlistExpandable && (!Audio370192_PlaylistManager.isSavingOrExpanding(this)))  {
			savePlaylist();
		}
		
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;				
		}
		
		// Unbinds only when a bind was issued, and resets both flags so the next onStart binds
		// again.
		if (serviceBound || serviceStarted) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		// onStart always binds the cache service, so it is unbound here even before it connects.
		unbindService(cacheConnection);
		cacheBound = false;
		
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The cached views are dropped here; setTrackTitle and updateControls look them up again.
		// With seekBar null, progressTicker stops posting itself.
		trackTitleView = null;		
		seekBar = null;
		
		// Clears the spinner and refreshSpinning, so a restart does not resume a spin left over
		// from before.
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/*
	 * Functional subclasses
	 */
	
	final class CacheSyncTask extends AsyncTask {

		/**
		 * The activity whose playlist, cache service and audio service the task reads; it must be
		 * set before the task runs.
		 */
		Audio370192 owner;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			// Reconciles cache records with files on disk and with the service's playback state.
			// The task returns whether any record changed, so onPostExecute knows to redraw the
			// list.
			boolean changed = false;
			
			if (owner.playlist != null && owner.cacheService != null) {
				// cacheAllowed decides whether a cached file may count as present, and
				// downloadAllowed decides whether queued downloads are started again.
				final boolean cacheAllowed = NetworkPolicy.isCacheAllowed();
				final boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();			
			
				String uri;
				boolean current;
				
				if (owner.audioService != null) {			
					// When the service plays another playlist, every row is compared against an
					// empty item, so no row counts as current.
					boolean playlistActive = owner.playlist.isSameAs(owner.audioService.getPlaylist());
							
					AudioItem serviceItem;
					if (playlistActive) serviceItem = owner.audioService.getCurrentItem();
					else serviceItem = AudioItem.empty();
					
					int i, j;
					for (i = 0, j = owner.playlist.size(); i < j; i++) {
						if (isCancelled()) break;
						AudioItem listItem = owner.playlist.getItem(i);
						if (listItem == null) continue;						
						uri = listItem.uri;
						
						current = listItem.matches(serviceItem);
												
						// Check to see if cached file is in place
						if (owner.cacheService.hasItem(uri)) {
							CacheItem item = owner.cacheService.getItem(uri);
							if (item.cached) {
								if (!(cacheAllowed && owner.cachedFileExists(item.fileName))) {
									owner.cacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheAllowed && owner.cachedFileExists(item.fileName)) {
									owner.cacheService.setItemFlag(uri, true);
								}
								else {
									owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);									
								}
								changed = true;
							}						

							CacheItem.CacheState state = item.state;
							// Queued items are enqueued again when downloads are allowed. A
							// PLAYING or STREAMING record that is not the service's current item
							// on this playlist becomes STOPPED.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
								if (listItem.isCacheable() && !listItem.trackType.isLiveStream()) {
									owner.cacheService.enqueueDownload(listItem.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// Check to see if current track is still playing - if not, we have stopped!
								if (!playlistActive || !current) {
									owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						
						// Only the service's current item on this playlist gets a live state:
						// STREAMING or PLAYING while playing, and PAUSED while paused.
						if (!playlistActive || !current) continue;
						
						if (owner.audioService.isPlaying()) {
							if (owner.audioService.isStreaming()) owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
							else owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
							changed = true;
						}
						else if (owner.audioService.isPaused()) {
							owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
				else {
					// Service isn't running yet, so we must determine state of items in other ways
					
					int i, j;
					// Without a service only the file checks run, and playback states are left as
					// they are.
					for (i = 0, j = owner.playlist.size(); i < j; i++) {
						if (isCancelled()) break;
						AudioItem listItem = owner.playlist.getItem(i);
						if (listItem == null) continue;						
						uri = listItem.uri;
						
						// Check to see if cached file is in place
						if (owner.cacheService.hasItem(uri)) {
							CacheItem item = owner.cacheService.getItem(uri);
							if (item.cached) {
								if (cacheAllowed && owner.cachedFileExists(item.fileName)) continue;
								owner.cacheService.setItemFlag(uri, false);
							}
							else {
								if (item.state != CacheItem.CacheState.DOWNLOADED) continue;
								if (cacheAllowed && owner.cachedFileExists(item.fileName)) {
									owner.cacheService.setItemFlag(uri, true);
								}
								else {
									owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);									
								}
							}
							changed = true;
						}
					}
				}
			}
			else if (owner.playlist != null) {
				AudioCacheService svc = owner.cacheService;
			}
				
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// The list is redrawn only when the task finished without cancellation and a record
			// changed.
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
		
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored, so this screen shows only its own
			// playlist's playback.
			if (!isPlayingThisPlaylist()) return;
	
			if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.STATE_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.extra.STATE");
				intent.getIntExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);
	
				// The state extra must name an AudioService.PlayerState constant, because valueOf
				// rejects any other string.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(message);
	
				// Preparing shows the title and the pause button and resets the time. Stopped
				// resets the time, shows play and clears a real title. Playing refreshes every
				// control, which restarts the ticker. Paused shows play and makes the time blink.
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					stopBlinking();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Stopped:
					// After onStop seekBar is null, so it is looked up again before being reset.
					if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayButtons(false);
					stopBlinking();
					
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					
					break;
				case Playing:
					updateControls();
					updatePlayButtons(true);
					stopBlinking();

					break;
				case Paused:
					updatePlayButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				
				// Every state change redraws the list, so the row icons follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while no seek bar is cached.
				if (seekBar != null) {				
					int position = intent.getIntExtra("com.NortaRa.SongsAsianGames2018Offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Missing or empty text shows no_track. Text that arrives while the player is
				// stopped and a real title is shown clears the title instead.
				String nowPlaying = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0) {					
					// Text arriving while the player is stopped clears the title
					if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped 
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.extra.ERROR_MESSAGE");
				if (msg != null) setTrackTitle(msg);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED replaces the playlist with the manager's current one but keeps the stored
			// shuffle and repeat modes. replacingInService is computed first, against the old
			// playlist: the service adopts the new list only if it had none or its list matched
			// the old one.
			if ("com.NortaRa.SongsAsianGames2018Offline.Audio370192.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				boolean replacingInService = false;
				if (audioService != null) {
					// If the current service isn't playing a playlist yet or if the current service's playlist
					// matches the current one in the Activity, then we should assign the new playlist to the
					// service as well - otherwise not
					if (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
						// The service keeps its own playlist
					}
					else {
						replacingInService = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio370192_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					assignPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// The loaded list is written back to the file through the manager.
					savePlaylist();
					
					if (replacingInService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updateControls();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							startBlinking();
						}
					}					
				}
			}
			else if ("com.NortaRa.SongsAsianGames2018Offline.Audio370192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no usable file exists, the playlist is expanded from resources, and the
				// manager saves the file once expansion is done.
				expandPlaylist();
			}
			else if ("com.NortaRa.SongsAsianGames2018Offline.Audio370192.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replacingInService = false;
				if (audioService != null) {
					// If the current service isn't playing a playlist yet or if the current service's playlist
					// matches the current one in the Activity, then we should assign the new playlist to the
					// service as well - otherwise not
					if (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
						// The service keeps its own playlist
					}
					else {
						replacingInService = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();				
				Playlist pl = Audio370192_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					assignPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());	
					if (replacingInService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops whether or not a playlist arrived.
				stopRefreshAnimation();
			}
			else if ("com.NortaRa.SongsAsianGames2018Offline.Audio370192.PlaylistManager.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.STATUS");
				if (msg != null) {
					// The status extra must name a PlaylistStatus constant; only an expansion
					// error changes the screen, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(msg);
					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/*
	 * Constants, static values, data types
	 */
	
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog ids used with showDialog, removeDialog and the dialog callbacks.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/*
	 * Service connection handlers
	 */

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service object comes from the binder's serviceRef; the cast requires that the
			// binder is a ServiceBinder.
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceBound = true;
			
			updateControls();
			
			// A paused service on this playlist makes the elapsed time blink at once.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					startBlinking();
				}
			}

			// If the service already holds a non-empty list equal to this one, the activity adopts
			// the service's instance, so both share one list and current index. If the service has
			// no tracks, it gets this playlist. A different list leaves both unchanged.
			if (playlist != null && audioService != null) {
				Playlist pl = audioService.getPlaylist();
				if (pl != null && pl.size() != 0) {
					if (playlist.isSameAs(pl)) {
						playlist = pl;
						audioService.startIndex = 0;
						audioService.setPlayOnReady(false);
						
						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(pl);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnReady(false);
				}
				// A track index from the launch intent takes precedence over startPlayback, which
				// plays track 0. Both are consumed here, so a later reconnect does not start
				// playback again. As in refreshPlaylistView, playback starts only when the service
				// is stopped, or paused on another playlist.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayIndex >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayIndex);
					}
					autoPlayIndex = -1;
					startPlayback = false;
				}
				else if (startPlayback) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					startPlayback = false;
				}
			}
			
			// The mode icons are refreshed from the stored preferences after every connection.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
        }
        
    };

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			AudioCacheService svc = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheService = svc;		
			cacheBound = true;
			// openCache must come first: this screen's cache file is then merged into the opened
			// shared cache.
			cacheService.openCache("audio_cache.dat");
			cacheService.mergeCacheFile("Audio370192_cache.dat");
		}

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;        	
			// Clears only the flag and cacheHolder; cacheService keeps its last reference.
			cacheHolder = null;
        }
        
    };

	/*
	 * Private methods
	 */
	
    private static String getEventName() {
    	// Lower-cases the type name, giving "audio_event".
    	String eventName = "Audio";
    	return eventName.toLowerCase() + "_event";
    }
    
    private void applyShuffleMode(Playlist.ShuffleMode mode, String msg) {
		Playlist pl;
		// The mode goes on the activity's playlist first, which is shuffled when shuffle turns on.
		// The service's list is shuffled only if its order differs from this one, so a list both
		// sides share is not shuffled twice. The icon and the stored preference follow.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			recyclerView.getAdapter().notifyDataSetChanged();
		}
		pl = null;
		if (audioService != null) pl = audioService.getPlaylist();
		if (pl != null) {
			pl.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !pl.hasSameOrder(playlist) : true) {
					pl.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}			
		}
		if (msg != null && msg.length() > 0) showToast(msg);
    }
    
    private void applyRepeatMode(Playlist.RepeatMode mode, String msg) {
    	// The service, the playlist, the icon and the stored preference all receive the same mode,
    	// so a later build with getRepeatMode stays consistent.
    	if (audioService != null) audioService.setRepeatMode(mode);
    	if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT, mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) showToast(msg);
    }

	/**
	 * Hands the given playlist to the service, carrying over the service's current track
	 * when both playlists have the same identifier.
	 */
	private void assignPlaylistToService(Playlist pl) {
		if (audioService != null && pl != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service's list differs from the activity's but has pl's identity, the
				// service's track is located in pl. The service list's current index is used if it
				// still names the service's item; otherwise pl.indexOf of that item, then its URI.
				// Example: the service at index 3 on that item selects 3 in pl.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(pl)) return;
					int selected = servicePlaylist.getCurrentIndex();
					if (selected == RecyclerView.NO_POSITION
							|| !AudioItem.areSame(servicePlaylist.getItem(selected), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							selected = pl.indexOf(item);
							if (selected == RecyclerView.NO_POSITION) {
								selected = pl.indexOfUri(item.uri);
							}
						}
						else selected = RecyclerView.NO_POSITION;
					}
					if (pl.isValidIndex(selected)) pl.setCurrentIndex(selected);
				}
				// pl takes over the service's player state before the service is handed pl.
				pl.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(pl);
			audioService.startIndex = 0;
		}
	}
    
	private boolean isPlayingThisPlaylist() {
		// True only with a service and a playlist whose identity (isSameAs) matches the service's
		// playlist; the list contents are not compared.
		return audioService != null && playlist != null 
				&& playlist.isSameAs(audioService.getPlaylist());		
	}
	
	private boolean canWriteSettings() {
		// Writing system settings needs a runtime grant only from API 23; older versions always
		// allow it.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	private boolean hasNewHtml(String fromUri) {
		// A null URI never counts as new.
		return fromUri != null && (!fromUri.equals(lastHtml));		
	}

	private boolean cachedFileExists(String fileName) {
		// True only with a bound cache service, a non-empty file name and an existing file at the
		// service's path for it.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}
	
	private boolean hasTelephony() {
        // Without a TelephonyManager the device is treated as having telephony; only
        // PHONE_TYPE_NONE counts as none, which hides the ringtone choice.
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private String describeTrack(AudioItem item) {
		// Example: title "T", album "A" and year "Y" give "T (A, Y)". A remote item appends a
		// space and its URI, and an item without a title uses its URI alone. The result is always
		// wrapped in listening_to.
		String content = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {						
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) details += ", " + artist;
						if (hasYear) details += ", " + year;
					}
					else if (hasArtist) {
						details += artist;
						if (hasYear) details += ", " + year; 
					}
					else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				if (item.isRemote()) {
					content = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else content = title;
			}
			else if (item.uri != null && item.uri.length() > 0) {
				content = item.uri;
			}
		}
		return getString(R.string.listening_to, content);
	}
	
	private void showTrackInfo(AudioItem item, ItemResult metrics) {
		// Without metrics (null or the identical empty() instance), the title is shown alone. With
		// metrics, the stream's song title follows after a blank line, and a five-line status
		// block lists online state, listeners, peak, maximum and bitrate.
		if (metrics == null || metrics == ItemResult.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else {
			String newLine = System.getProperty("line.separator");
			trackInfoTitle = metrics.getSongTitle().length() > 0 ? item.title + newLine + newLine + metrics.getSongTitle() : item.title;
			trackInfoShoutcast = getString(metrics.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
					getString(R.string.metadata_current_listeners, metrics.currentListeners, metrics.uniqueListeners) + newLine +
					getString(R.string.metadata_peak_listeners, metrics.peakListeners) + newLine + 
					getString(R.string.metadata_max_listeners, metrics.maxListeners) + newLine +
					getString(R.string.metadata_bitrate, metrics.bitrate);
		}
		trackInfoArtist = ""; 
		trackInfoAlbum = ""; 
		trackInfoYear = "";
		trackInfoDescription = item.description; 
	}
	
	void showTrackInfoAsync(final AudioItem item, final ItemResult metrics) {
		// The fetch state is cleared at once. The handler then swaps the progress dialog for the
		// info dialog on the main thread, scrolled to the top.
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					showTrackInfo(item, metrics);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The track-info helpers call this before they fill the fields: the fetch has ended, so the
	 * task and its item are dropped.
	 */
	void clearTrackInfo() {
		infoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Called once the fields are filled: new info always opens scrolled to the top.
	 */
	void populateTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * Discards an info dialog built for an earlier track, so DIALOG_TRACK_INFO is built afresh.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}
	
	private void loadPlaylistFile(long maxAgeMillis) {
		// The manager loads the saved JSON file only if it is younger than maxAgeMillis, and
		// answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.NortaRa.SongsAsianGames2018Offline.Audio370192.PlaylistManager.action.LOAD",
				null, this, Audio370192_PlaylistManager.class);
		intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME", "Audio370192_playlist.json");			
			
		// Maximum age of the saved playlist file
		intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(intent);
	}
	
	private void expandPlaylist() {
		Intent intent = new Intent("com.NortaRa.SongsAsianGames2018Offline.Audio370192.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio370192_PlaylistManager.class);

		// The list set as the manager's current one here carries only the key and the modes; the
		// manager reads the tracks through the array resource ids in the extras and saves the file
		// once it is done.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio370192/playlist_837420_417767_370192";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio370192_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio370192_track_files);
		intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio370192_track_titles);
		intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio370192_track_descriptions);
		intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio370192_track_types);
		intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME", "Audio370192_playlist.json");
		intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		// The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
		startRefreshAnimation();
	}	
	
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		
		// The adapter is created once and then only gets the new playlist, so the list keeps its
		// listeners.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio370192));
		}
		else {
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Scroll the item list to the last known view position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the first fully visible row stored by savePlaybackPosition, or to row 0.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
		
		// Auto-play starts only when the service is stopped, or paused on another playlist.
		// Example: paused on this same list means no change. Nothing pending returns early and
		// leaves startPlayback set for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				// If the service is playing a playlist and the playlist managed in the service
				// and the activity match, then we don't need to reset the playlist in AudioService
				final boolean matchedPlaylists = playlist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !matchedPlaylists)) {
					playTrackAt(autoPlayIndex);
				}
				autoPlayIndex = -1;
				
			}
			else if (startPlayback) {
				
				// If the service is playing a playlist and the playlist managed in the service
				// and the activity match, then we don't need to reset the playlist in AudioService
				final boolean matchedPlaylists = playlist.isSameAs(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !matchedPlaylists)) {
					playTrackAt(0);
				}
			}
			else {
				return;
			}
			startPlayback = false;
		}
	}

	private void applyThemeColors(int primaryDarkColor) {
		int color;
		
		// -1 means no swatch: the active color comes from the toolbar theme, and if the theme
		// attribute does not resolve, activeColor keeps its earlier value. The inactive color is
		// derived from the same theme and the active color.
		if (primaryDarkColor == -1) {
			int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, resId));
				activeColor = color;					
			}
		}
		else {
			activeColor = primaryDarkColor;
		}
		inactiveColor = activeColor;
		
		// Derive the inactive color from the toolbar theme
		int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, resId), activeColor);
		}
		
		// Buttons and texts take the active color; shuffle and repeat start inactive until
		// updateShuffleIcon and updateRepeatIcon tint them by mode.
		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) tv.setTextColor(activeColor);
		
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(activeColor);
		
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) tv.setTextColor(activeColor);
	}
	
	private void playTrackAt(final int position) {
		// The current index is set first, so the list highlights the row even without a service;
		// playback needs both an item at that position and a service.
		if (playlist != null) playlist.setCurrentIndex(position);
		
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) item = adapter.getItem(position);
				
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnReady(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());										
			intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TRACK_INDEX", position);
			
			startService(intent);						
			
			// Dropping the title view makes the next setTrackTitle look it up again.
			trackTitleView = null;

			// If the service is not bound, the play intent is also used to bind it, and
			// updateControls then runs from onServiceConnected.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateControls();
			}
		}
	}
	
	private void startRefreshAnimation() {
		// Without a menu item yet, the request is kept in refreshSpinning for onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshSpinning = false;
		}
		else refreshSpinning = true;
	}
	
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		refreshSpinning = false;
	}
	
	private void savePlaylist() {
    	Intent intent = new Intent("com.NortaRa.SongsAsianGames2018Offline.Audio370192.PlaylistManager.action.SAVE", null, 
    			this, Audio370192_PlaylistManager.class);
		intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME", 
				"Audio370192_playlist.json");
		// The manager takes the list through this static before it receives the SAVE intent.
		Audio370192_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
	}
	
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 if none, together with the playlist's
			// player state and current index.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}					
			}
		}
	}
	
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(PREF_NAME, MODE_PRIVATE);
	}
	
    private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getAppPreferences();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			// Parses the stored mode name, defaulting to SEQUENTIAL when nothing has been stored.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) mode = playlist.shuffleMode;
			else if (audioService != null) mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
    }
    
    private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode mode;
		SharedPreferences prefs = getAppPreferences();
		mode = null;
		if (prefs != null) {
			// Parses the stored repeat mode name, defaulting to OFF when nothing has been stored.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) mode = playlist.repeatMode;
			else if (audioService != null) mode = audioService.getRepeatMode();
			else mode = Playlist.RepeatMode.OFF;
		}
		return mode;    	
    }

	private void setSoundWithPermission(int type, int position) {
		// Records the request, then checks the storage write permission. Missing permission shows
		// a rationale first when Android asks for one; the request then uses the sound type as its
		// code, and onRequestPermissionsResult finishes it. With permission granted, the sound is
		// set at once and the pending request cleared.
		pendingRequestCode = type;
		pendingRequestArg = position;

		String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, writePermission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, writePermission)) {
				String message = getString(R.string.file_save_permission_request);
				showChoiceDialog(
					message,
					new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio370192.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = pendingRequestArg = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
	
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = pendingRequestArg = -1;
						}
						
					}
				);				
			}
			else {
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);	
			}
		}
		else {
			switch (type) {
			case REQUEST_SET_RINGTONE:
				setAsSound(position, SOUND_TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				setAsSound(position, SOUND_TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM_SOUND:
				setAsSound(position, SOUND_TYPE_ALARM);
				break;
			}
			pendingRequestCode = pendingRequestArg = -1;
		}
	}

	private void requestWriteSettings(final int type, final int position) {
		pendingRequestCode = type;
		pendingRequestArg = position;

		// OK opens the system manage-write-settings page for this app's package; the result
		// returns to onActivityResult with REQUEST_WRITE_SETTINGS. Cancel or back drops the
		// pending request.
		String message = getString(R.string.write_settings_permission_request);
		showChoiceDialog(
			message,
			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				        intent.setData(Uri.parse("package:com.NortaRa.SongsAsianGames2018Offline"));
				        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = pendingRequestArg = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = pendingRequestArg = -1;
				}

			});
	}

	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons use one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
		case SOUND_TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case SOUND_TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case SOUND_TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
	
	private void setAsSound(int position, int type) {
		// Needs mounted external storage, a playlist and a valid position. Live streams are
		// refused, and so is a ringtone on a device without telephony. Otherwise
		// SetRingtoneService receives the item, the playlist folder and the sound type.
		boolean sdCardOK = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (sdCardOK) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();													
					}
					else if (!hasTelephony() && type == SOUND_TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();						
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else Toast.makeText(this, 
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
	}        

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Stops only once the time view is known, and leaves the time visible.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Displays the given message in a reused popup toast.
	 * @param message The phrase to be shown.
	 */
	private void showToast(String message) {
	    if (message != null && message.length() > 0) {
	        // One toast is reused, so quick mode changes replace its text instead of queueing new
	        // toasts.
	        if (toast == null) {
	            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        if (toast != null) {
	            toast.setText(message);
	            toast.show();
	        }
	    }
	}
			
	
	/*
	 * Public methods
	 */

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Positions outside the playlist get no menu. The group id encodes the action and the item
		// id the position, both read back in onContextItemSelected; the ringtone entry also needs
		// telephony.
		if (playlist == null || !playlist.isValidIndex(position)) return;
		
		AudioItem item = playlist.getItem(position);
		
		if (item != null) {
			menu.setHeaderTitle(item.title);			
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (ringtoneEnabled && hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);			
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/*
	 * UI manipulation
	 */
	
	private TextView currentTimeView;
	/**
	 * Views looked up lazily and cached; onStop and playTrackAt drop some of them so they are
	 * found again.
	 */
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	private void setCurrentTime(String time) {
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(time);
	}
	
	private void setTotalTime(String time) {
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(time);		
	}
	
	private void setTrackTitle(String title) {
		// statusText records the last title even without a view; it is saved with the state and
		// compared against no_track to decide whether a title may be replaced.
		statusText = title;

		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {		
		ImageView iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv == null) return;
		
		// Shuffle on changes only the tint; shuffle off also resets the drawable.
		if (mode == Playlist.ShuffleMode.SHUFFLE) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		else {
			iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv == null) return;
		
		// ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF share the repeat icon and differ
		// only in tint.
		switch (mode) {
		case ONE_TRACK:
			iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
			iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		case OFF:
		default:
			iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	private void updatePlayButtons(boolean playing) {
		// Show "pause" only while this activity's playlist is the one playing
		boolean forAudio = playing && isPlayingThisPlaylist();
		
		// Exactly one of play and pause is visible at a time.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setVisibility(forAudio ? View.GONE : View.VISIBLE);
		}			

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {			
			pauseButton.setVisibility(forAudio ? View.VISIBLE : View.GONE);
		}					
	}
	
	private void updateControls() {
		// The seek bar is looked up on every call, which also restores it after onStop cleared it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a service on this playlist, the controls show an idle state: bar disabled at
			// 0, times at 0:00 and the title set to no_track.
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no real title is shown, so newer text from a
					// NOW_PLAYING broadcast is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
					
					// Starts the one-second ticker only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new listener is set on each call. A user drag seeks only when this playlist is
				// the one playing, while the time text follows the drag in every case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBarIn, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) audioService.seekTo(progress);
							setCurrentTime(TimeFormat.format(progress));
						}
					}
	
					@Override public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override public void onStopTrackingTouch(SeekBar seekBar) {}				
				});
				
				updatePlayButtons(audioService.isPlaying());

			}
		}
	}	

}
