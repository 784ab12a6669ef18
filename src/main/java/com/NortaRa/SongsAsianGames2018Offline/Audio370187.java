/*
 * Runs a music player screen: a track list with play, pause, previous, next, shuffle and repeat
 * controls, backed by a bound AudioService for playback and a bound AudioCacheService for
 * downloaded copies. The playlist is either built straight from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by the Audio370187_PlaylistManager
 * service, which answers with local broadcasts. Both services are bound in onStart and unbound in
 * onStop, and three local broadcast receivers are registered and removed on the same schedule,
 * keeping the seek bar, title, buttons and list rows in step with the service. A long press opens
 * a context menu that can set a track as ringtone, notification or alarm sound after the write
 * settings and storage permissions are granted, share a text, manage downloads, or show a track
 * info dialog filled by a background task. Shuffle and repeat modes and the list scroll position
 * are kept in shared preferences across launches.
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
 * The track list adapter reports taps through onItemClick and long presses through
 * onCreateItemContextMenu, while the player control buttons all route to onClick.
 */
public class Audio370187 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.ItemClickListener,
		TrackListAdapter.ContextMenuListener
{
	// Request codes for the permission and settings requests.
	private static final int REQUESTCODE_RINGTONE = 1;
	/**
	 * Values 1 to 3 double as permission request codes and as the pendingRequestCode that says
	 * which sound type to set once permission arrives.
	 */
	private static final int REQUESTCODE_NOTIFICATION_SOUND = 2;
	private static final int REQUESTCODE_ALARM_SOUND = 3;
	/**
	 * Used only with startActivityForResult for the system write settings screen; onActivityResult
	 * tells it apart from the permission codes by this value.
	 */
	private static final int REQUESTCODE_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids for showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it or
	 * starts the fetch on every show.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups.
	private static final int CONTEXTMENUITEMS_RINGTONEGROUP = 1;
	/**
	 * Each context menu item carries its action in the group id and the track index in the item
	 * id; these values share one switch with the TrackListAdapter group constants, so a collision
	 * would not compile.
	 */
	private static final int CONTEXTMENUITEMS_NOTIFICATIONSOUNDGROUP = 2;
	private static final int CONTEXTMENUITEMS_ALARMSOUNDGROUP = 3;
	private static final int CONTEXTMENUITEMS_SHAREGROUP = 4;
	private static final int CONTEXTMENUITEMS_TRACKINFOGROUP = 6;

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000, one day, sent to the playlist manager in the extra named
	 * for milliseconds.
	 */
	private static final long PLAYLIST_CACHE_ITEM_MAX_AGE = 86400000L;

	static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

	private static boolean launched = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable
	 * consults it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Holds the toolbar background from onToolbarSwatchReady, which also paints the music controls
	 * with it; unset while no swatch has arrived.
	 */
	int toolbarColor;

	// The last track title shown, restored after recreation.
	private String statusText;

	/**
	 * Null until onServiceConnected runs and again after onDestroy, so every use below checks it
	 * first.
	 */
	private AudioService audioService;
	/**
	 * Registered with the local broadcast manager in onStart and removed in onStop; null means not
	 * registered, which is what onStart tests.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * onStart binds the cache service only while this is false; it turns true on connect and false
	 * on disconnect or in onStop.
	 */
	private boolean cacheBound;
	/**
	 * Non-null while the cache connection is up; download, delete, reset and file checks go
	 * straight to it when set and fall back to starting the cache service with an intent when not.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop; the task reads this activity's fields from a background
	 * thread.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated once per dialog build in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Restored from the bundle, applied by a posted scrollTo in onPrepareDialog, and reset to 0
	 * whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * These texts outlive recreation through the saved bundle; onPrepareDialog hides any section
	 * whose text is null or empty, and fillTrackInfo always blanks artist, album and year.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track info fetch is pending; it is saved as a parcelable, so after
	 * recreation onCreate treats the fetch as still running and onPrepareDialog restarts it.
	 */
	AudioItem infoItem;
	/**
	 * The running metadata task; the progress dialog's cancel and onDestroy cancel it with
	 * interruption.
	 */
	AsyncTask loadTask;
	/**
	 * A live-stream URI equal to this value is not fetched again; its info dialog opens with an
	 * empty result instead. It is volatile so a write from another thread is seen here, and it is
	 * saved under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * When true the playlist goes through the manager service: loaded on create and restart, saved
	 * on stop, and the refresh menu item is kept.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from the notification; cleared once the first
	 * track has been considered for auto-play.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set just before a configuration change keeps a retained object and cleared again in onPause.
	 */
	private boolean retaining;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Found in onCreateOptionsMenu only when needRefreshAction is true; null otherwise, and then
	 * start requests wait in refreshAnimating.
	 */
	private MenuItem refreshItem;
	/**
	 * A spinner request made before the menu existed; onCreateOptionsMenu honours it and it
	 * survives recreation in the bundle.
	 */
	private boolean refreshAnimating;
	private boolean needRefreshAction;
	/**
	 * True while the info dialog should show its content; onPrepareDialog fills the view only when
	 * it is set, and OK or cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The list this screen shows; onServiceConnected may swap it for the service's own instance
	 * when both describe the same playlist.
	 */
	private Playlist playlist;
	private AudioCacheControl cacheListener;
	/**
	 * These view references are looked up lazily; onStop nulls titleView and seekBar, and
	 * playTrack nulls titleView, so later calls look them up afresh.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 until onCreate resolves the app label.
	 */
	int appNameRes = -1;

	/**
	 * Both stay at -1 when nothing is pending, and every completion, denial or cancel path puts
	 * both back to -1.
	 */
	private int pendingRequestCode = -1;				// Request code waiting for permission to be granted.
	private int pendingIndex = -1;						// Track index waiting for permission to be granted.

	/**
	 * Refreshed from PodcastPreferences at each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Reused so a new message replaces the text of the one already showing instead of queueing
	 * another toast.
	 */
	private Toast toast = null;							// Toast for displaying transient messages.

	/**
	 * Replaced by applyColors; the active color tints the play controls and texts, and the
	 * inactive one tints the shuffle and repeat indicators when their mode is off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
	 * that was requested but never connected is still undone.
	 */
	private boolean serviceBound = false;				// Set to true when service is bound, and false when unbound.
	private boolean serviceBindRequested = false;		// Set to true during service bind operation.

	/**
	 * All start true; each gates its context menu entry and the matching case in
	 * onContextItemSelected, and the ringtone entry also needs telephony.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;

	/**
	 * Flipped on each blinker tick so the current time alternates between shown and hidden while
	 * paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the thread that constructs the activity, the main thread, so posted runnables
	 * run where views may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Read once from the default display in onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * Taken from the AutoPlayTrack intent extra only on a fresh creation, so recreation after
	 * rotation does not start the track again.
	 */
	private int autoPlayTrack = -1;							// Desired track to auto-play after service binds.

	/**
	 * Connection for the audio service bind made in onStart or playTrack; on connect it adopts or
	 * shares the playlist, restores the paused blink and runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder holds a reference to the service object; the result may still be null,
			// which is why later steps check audioService.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

			// The flag is set before updateControls, whose later calls depend on the bound state.
			serviceBound = true;
			updateControls();

			// Restart any animation that needs to be restored.
			if (shouldSkipUpdate() == false)
			{
				// A track paused on this playlist gets the blinking time back, as the blinker does
				// not survive recreation.
				if ((audioService != null) && (isServiceOnPlaylist() == true) &&
					(audioService.getPlayerState() == AudioService.PlayerState.Paused))
				{
					startBlinking();
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist savedPlaylist = audioService.getPlaylist();
				if ((savedPlaylist == null) || (savedPlaylist.size() == 0))
				{
					// No saved playlist, so store a reference to the current playlist.
					audioService.setPlaylist(playlist);
					// shouldSkipRefresh returns false, so the service starts from index 0 and is
					// told not to play as soon as it is ready.
					audioService.startIndex = 0;
					audioService.setPlayOnReady(shouldSkipRefresh());
				}
				else
				{
					// If the saved playlist from the service matches the one we use here,
					// use the service's playlist instance rather than the one created here.
					if (playlist.isSameAs(savedPlaylist) == true)
					{
						// From here on both sides share one Playlist object, so index and state
						// changes made by the service appear in this screen's list.
						playlist = savedPlaylist;
						audioService.startIndex = 0;
						audioService.setPlayOnReady(shouldSkipRefresh());
						shouldSkipRefresh();

						// Update the adapter to use the service's instance too.
						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(savedPlaylist);
					}
				}

				// shouldSkipRefresh returns false, so this block always runs once the service and
				// a playlist are both present.
				if (shouldSkipRefresh() == false)
				{
					// A track given in the launch intent wins over auto-playing the first track.
					// Both flags are cleared afterwards, so a later reconnect does not restart
					// playback. As in updateList, a list that is playing, or this list paused, is
					// not interrupted.
					boolean canAutoPlay = (audioService.isStopped() == true) || (audioService.isPreparing() == true)
							|| ((audioService.isPaused() == true) && (playlist.isSameAs(audioService.getPlaylist()) == false));
					// Example: launched with AutoPlayTrack 4 while the service is stopped plays
					// track 4; the same launch while the service plays another list only clears
					// the flags.
					if (autoPlayTrack >= 0)
					{
						// Switch to the desired track.
						if (canAutoPlay) playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayOnStart = false;
					}
					else
					{
						if (autoPlayOnStart == true)
						{
							// Switch to the first track.
							if (canAutoPlay) playTrack(0);
							autoPlayOnStart = false;
						}
					}
				}
			}

			// The indicators are redrawn after connecting because loadRepeatMode and
			// loadShuffleMode can fall back to the playlist or the service.
			applyModes();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared here; audioService keeps its last value.
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service bound in onStart; on connect it opens the shared cache and
	 * folds this screen's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// The shared cache file is opened first and this screen's file merged after, in that
			// order.
			audioCacheService.openCache("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audio370187_cache.dat");
			shouldSkipRefresh();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// The cache listener is dropped with the connection so nothing keeps reporting through
			// it.
			cacheListener = null;
			shouldSkipRefresh();
		}
	};

	// Toggles the visibility of the current time while paused.
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Example: blinkVisible false hides the time and sets the flag true, so the next
				// tick shows it again; one tick per half of the blink.
				if (blinkVisible == true)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and the current time once per second while playing; each run schedules
	 * the next one only if playback continues, so the chain ends when playback stops and
	 * updateControls starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// A position of -1 means the service has none yet; the label then shows 0:00.
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Posting through the seek bar keeps the callback on the UI thread and ties it
					// to that view.
					if (audioService.isPlaying() == true)
						seekBar.postDelayed(progressUpdater, 1000L);
					return;
				}
				shouldSkipUpdate();
			}
		}
	};

	/**
	 * Builds the share text for an item: title with artist, album and year in brackets, the URI
	 * appended for remote items, the bare URI when there is no title, and always wrapped in the
	 * listening_to string.
	 */
	private String buildTitleText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// Example: title Song, artist A, no album, year 1999 gives Song (A, 1999); album
				// Al with no artist gives Song (Al); only a year gives Song (1999).
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (hasAlbum == false)
					{
						if (hasYear)
							details = details + year;
					}
					else
					{
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}
					title = details + ")";
				}
				// Example: a remote item titled Song with URI u yields Song u; a local item keeps
				// just the title.
				text = item.isRemote() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
			}
			else
			{
				// With no title the URI alone is used; with neither, the text stays empty.
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
					text = item.uri;
			}
		}
		// The text is always passed through the listening_to format, even when it is empty.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Completes a storage permission request made by requestSetSound, using the track index saved
	 * in pendingIndex.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
			case REQUESTCODE_RINGTONE:
			{
				// An empty result array, as for an interrupted request, or a denial leaves the
				// sound unset without any message.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQUESTCODE_NOTIFICATION_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQUESTCODE_ALARM_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Pending values are cleared after every result, including codes handed to the superclass.
		pendingRequestCode = -1;
		pendingIndex = -1;
	}

	/**
	 * Asks for external storage write permission and then sets the track at index as the sound
	 * type named by requestCode; when permission is already held it acts at once.
	 */
	private void requestSetSound(int requestCode, int index)
	{
		// Saved first so the rationale dialog and onRequestPermissionsResult can find the request
		// again.
		this.pendingRequestCode = requestCode;
		this.pendingIndex = index;

		if (ContextCompat.checkSelfPermission(this, PERMISSION_WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// Check if we need to explain to the user why permission is needed.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION_WRITE_EXTERNAL_STORAGE))
			{
				// Shown when Android reports that a rationale is due; OK asks for permission, any
				// other button abandons the request.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Uses the saved code, so the answer in onRequestPermissionsResult
								// picks the same sound type.
								ActivityCompat.requestPermissions(Audio370187.this,
									new String[]{PERMISSION_WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								return;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// The negative button and any other button clear the pending
								// request.
								pendingRequestCode = -1;
								pendingIndex = -1;
								return;
							}
						}
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(
					message,
					listener,
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Back or a tap outside the dialog also drops the pending request.
							pendingRequestCode = -1;
							pendingIndex = -1;
						}
					}
				);
				// The permission answer is handled later in onRequestPermissionsResult, which does
				// the work and clears the pending values.
				return;
			}

			// No explanation needed, so request the permission.
			ActivityCompat.requestPermissions(this,
				new String[]{PERMISSION_WRITE_EXTERNAL_STORAGE}, requestCode);
			// onRequestPermissionsResult performs the action and clears the pending values.
			return;
		}

		// Permission is already granted, so perform the operation.
		switch (requestCode)
		{
			// Permission is already held, so the sound is set at once for the three known codes;
			// any other code does nothing.
			case REQUESTCODE_RINGTONE:
			{
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQUESTCODE_NOTIFICATION_SOUND:
			{
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQUESTCODE_ALARM_SOUND:
			{
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
		}

		// Cleared here because no callback will follow on this path.
		this.pendingRequestCode = -1;
		this.pendingIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON; the answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylistFromService(long maxCacheItemAge)
	{
		Intent intent = new Intent("com.NortaRa.SongsAsianGames2018Offline.Audio370187.PlaylistManager.action.LOAD",
			null, this, Audio370187_PlaylistManager.class);
		intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME",
			"Audio370187_playlist.json");
		intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheItemAge);
		// onCreate passes 0 here while the info dialog is showing or a fetch is pending, and the
		// one-day value otherwise.
		startService(intent);
	}

	/**
	 * Turns a stream metadata result into the dialog texts; a null or the empty result leaves only
	 * the item title and description.
	 */
	private void fillTrackInfo(AudioItem item, ItemResult result)
	{
		String shoutcastInfo;
		// The empty result is compared by identity with ItemResult.empty(), so only that instance
		// counts as no data.
		if ((result != null) && (result != ItemResult.empty()))
		{
			String sep = System.getProperty("line.separator");

			// Example: item Radio X with song title Tune gives a title of Radio X, two line
			// separators, then Tune.
			boolean hasDescription = (result.getSongTitle().length() > 0);
			trackInfoTitle = item.title;
			if (hasDescription == true)
				trackInfoTitle += (sep + sep + result.getSongTitle());

			// Five lines, joined by the platform line separator: online state, current and unique
			// listeners, peak listeners, maximum listeners and bitrate; online equal to 0 selects
			// the offline text.
			shoutcastInfo =
				getString(result.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + sep +
				getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep +
				getString(R.string.metadata_peak_listeners, result.peakListeners) + sep +
				getString(R.string.metadata_max_listeners, result.maxListeners) + sep +
				getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Delivers a finished fetch: drops the task references at once, then on the handler thread
	 * closes the progress dialog and opens the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final ItemResult result)
	{
		// Clear any references to the task when posting result.
		loadTask = null;
		infoItem = null;

		// The dialog work is posted to the handler created with the activity, so it runs on the UI
		// thread whatever thread calls this method.
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed first so only the info dialog remains.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					// Must be set before showDialog, since onPrepareDialog fills the view only
					// while showingTrackInfo is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the pending track info fetch: the task and the item it was fetching are dropped, so a
	 * state save no longer records the fetch as running.
	 */
	void clearTrackInfo()
	{
		loadTask = null;
		infoItem = null;
	}

	/**
	 * New track info always opens scrolled to the top.
	 */
	void populateTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Discards the info dialog built for an earlier track, so showDialog builds it afresh.
	 */
	void prepareTrackInfoDialog()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Shows the shuffle state: SEQUENTIAL gets the shuffle icon in the inactive color, SHUFFLE
	 * keeps the current icon in the active color, and any other value falls back to the inactive
	 * look.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
				case SHUFFLE:
				{
					color = activeColor;
					break;
				}
				default:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to both the local and the service playlists, redraws the list and
	 * indicator, persists the choice and shows the optional message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			// The local list is shuffled first, so the service check below can compare its order
			// with this one.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
			// recyclerView is assumed set, as onCreate assigns it before any mode change can
			// happen.
			recyclerView.getAdapter().notifyDataSetChanged();
		}
		// The service's list is changed only when it is non-null.
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// Shuffle the service's playlist unless it already has the same order as ours.
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
				((playlist != null) ? (servicePlaylist.hasSameOrder(playlist) == false) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Saved under PLAYLIST_MODE by enum name; loadShuffleMode reads it back with valueOf.
		SharedPreferences preferences = preferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// commit writes synchronously, so a loadShuffleMode right after sees the new
				// value.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Shows the repeat state: OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon
	 * active, ALL_TRACKS the repeat icon active; other values fall back to the inactive repeat
	 * icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
				case ONE_TRACK:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}
				case ALL_TRACKS:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				default:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a repeat mode to the service and the local playlist, redraws the indicator, saves it
	 * under REPEAT_MODE and shows the message only when one is given; the options menu passes
	 * null, so it shows none.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = preferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Shows exactly one of the play and pause buttons.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		// Playing counts only when the service works on this playlist, so playback of another list
		// shows the play button here.
		isPlaying = isPlaying && isServiceOnPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying == true)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying == true)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private static boolean isAutoPlayReady()
	{
		return true;
	}

	/**
	 * Static with the activity passed in so CacheSyncTask can call it with its owner; true only
	 * when the cache service is bound, the name is non-empty and the file it maps to exists on
	 * disk.
	 */
	static boolean isFileReady(Audio370187 activity, String filePath)
	{
		return (activity.audioCacheService != null) && (filePath != null) && (filePath.length() > 0) &&
			(new File(activity.audioCacheService.getItemPath(filePath)).exists());
	}

	/**
	 * Example: with lastBadHtml null, any non-null URI counts as new; a null URI never does.
	 */
	private boolean isNewHtml(String uri)
	{
		return (uri != null) && (uri.equals(lastBadHtml) == false);
	}

	/**
	 * Asks the user to allow writing system settings, which setting a sound needs from Android 6.0
	 * on; the pending code and index wait for onActivityResult.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		this.pendingRequestCode = requestCode;
		this.pendingIndex = index;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the system write settings page for this package; the answer
						// returns to onActivityResult under REQUESTCODE_WRITE_SETTINGS.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.NortaRa.SongsAsianGames2018Offline"));
						startActivityForResult(intent, REQUESTCODE_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
			listener,
			cancelListener
		);
	}

	// Hands the given playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist playlist)
	{
		// The parameter shadows the field; both callers pass the playlist they have just stored in
		// the field.
		if ((audioService != null) && (playlist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// When the service list does not match the field and is not the same playlist as
				// the one given, the service keeps its own list.
				if (servicePlaylist.matches(this.playlist) == false)
				{
					if (servicePlaylist.isSameAs(playlist) == false)
						return;

					// The current index is trusted only if it points at the item the service is
					// actually on; otherwise the item is searched by identity and then by URI.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || (AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// Example: the service plays item X, which sits at index 5 in the new
							// list, so index 5 becomes current here.
							index = playlist.indexOf(currentItem);
							if (index == -1)
								index = playlist.indexOfUri(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}
					// A search that finds nothing returns -1, which leaves the current index as it
					// was.
					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}
				// The player state is copied so list rows show the service's state.
				playlist.playerState = audioService.getPlayerState();
			}
			// Reached when the service has no list, or when its list matches or is the same
			// playlist; the given list then becomes the service's list, starting at index 0.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// The toast is made once with an empty text and then reused, so each call only swaps
			// its text and shows it.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static boolean shouldSkipUpdate()
	{
		return false;
	}

	/**
	 * A bodyTextColor of -1 means none was supplied; the active color then comes from the toolbar
	 * theme's primary color, if the theme resolves. The inactive color is derived from the active
	 * one by getInactiveColor, and equals it when no toolbar theme resolves.
	 */
	private void applyColors(int bodyTextColor)
	{
		if (bodyTextColor == -1)
		{
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				this.activeColor = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, themeId));
			}
		}
		else
		{
			this.activeColor = bodyTextColor;
		}

		// Starts equal to the active color; a resolvable toolbar theme then derives a separate
		// inactive color.
		this.inactiveColor = this.activeColor;

		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId), this.activeColor);
		}

		// The playback controls and time texts take the active color; the shuffle and repeat
		// indicators start inactive and are recolored per mode by the indicator updates.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(activeColor);

		TextView trackTime = (TextView)findViewById(R.id.time_current);
		if (trackTime != null)
			trackTime.setTextColor(activeColor);

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(activeColor);
	}

	/**
	 * Sets the track at index as the given sound type by handing the item and the playlist folder
	 * to SetRingtoneService; every failure is reported with a long toast.
	 */
	private void setRingtone(int index, int ringtoneType)
	{
		String sdCardState = Environment.getExternalStorageState();
		// External storage must be mounted first; otherwise the toast names the sound type that
		// could not be set.
		if (Environment.MEDIA_MOUNTED.equals(sdCardState) == true)
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				// An out-of-range index leaves the item null and leads to the could-not-get-item
				// toast.
				if (playlist.isValidIndex(index) == true)
				{
					audioItem = playlist.getItem(index);
				}

				if (audioItem != null)
				{
					// A live stream cannot be used as a sound.
					if (audioItem.trackType.isLiveStream() == true)
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}

					// Ringtones are refused on devices without telephony, while notification and
					// alarm sounds are still allowed there.
					if ((hasTelephony() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}

					// The service receives the item, the playlist folder and the ringtone type;
					// its outcome comes back as a broadcast to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}

				Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this,
				R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this,
			getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
			Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	private static boolean isNowPlayingEnabled()
	{
		return true;
	}

	/**
	 * Plays the track at position: marks it current, hands this playlist to the service and sends
	 * a play intent with the index, binding first when not yet bound.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		// The item is looked up through the adapter; a missing adapter or item means no play
		// intent is sent.
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
		if ((audioItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnReady(false);

			// The action and class come from the bound service object, so the intent reaches that
			// same service.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TRACK_INDEX", position);
			startService(playIntent);
			titleView = null;	// Update reference in updateControls.
			// When not bound, the same play intent is used to bind; onServiceConnected then calls
			// updateControls, so no call is made here.
			if (serviceBound == false)
			{
				serviceBindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	private static boolean shouldSkipRefresh()
	{
		return false;
	}

	private static String eventName()
	{
		// Produces audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display label; callers pass only TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getTypeLabel(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}

		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private void setTrackTitle(String trackTitle)
	{
		// The text is kept even when no view exists yet, so it can be saved in the bundle and
		// compared with the no-track text.
		statusText = trackTitle;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
			titleView.setText(trackTitle);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
	 * result, and starts the refresh spinner until PLAYLIST_EXPANDED or an expansion error
	 * arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.NortaRa.SongsAsianGames2018Offline.Audio370187.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio370187_PlaylistManager.class);

		// The builder carries the stored shuffle and repeat modes and the owner class name, so the
		// expanded list keeps the user's choices.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio370187/playlist_837420_417767_370187";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();

		// Handed over through the manager's static slot before startService, so it is in place
		// when the service handles the EXPAND intent.
		Audio370187_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio370187_track_files);
		intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio370187_track_titles);
		intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio370187_track_descriptions);
		intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio370187_track_types);
		intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME",
			"Audio370187_playlist.json");
		// The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
		// does not call savePlaylist.
		intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		startService(intent);

		// Show a spinner in the refresh icon.
		startRefreshAnimation();
	}

	/**
	 * Display the entries in the audio track list, if available.
	 */
	private void updateList()
	{
		// Shows the current playlist in the list, restores the saved scroll position and runs a
		// pending auto-play once the service is available.
		if (recyclerView == null) return;

		// The adapter is built once; later calls only hand it the new playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackListAdapter(this,
				this, this, playlist, R.layout.audio_list_row_audio370187));
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// Read from the activity's own preferences, where saveListPosition stored it; 0 when
			// nothing was saved.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Here a track starts only when the service is preparing, or paused on a different
				// playlist; a stopped or busy service is left alone.
				if ((audioService.isPreparing() == true) || ((audioService.isPaused() == true) && (isSamePlaylist == false)))
					playTrack(autoPlayTrack);

				// Cleared whether or not the track played, so it is used at most once.
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending start there is nothing to do, and the flag is already false.
				if (autoPlayOnStart == false)
					return;

				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isPreparing() == true) || ((audioService.isPaused() == true) && (isSamePlaylist == false)))
					playTrack(0);
			}
			autoPlayOnStart = false;
		}
	}

	private SharedPreferences preferences()
	{
		// A named preferences file shared by screens that use it, separate from getPreferences,
		// which keeps the list position.
		return getSharedPreferences("com.NortaRa.SongsAsianGames2018Offline.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Returns the stored repeat mode, OFF when none is stored; the playlist, then the service,
	 * then OFF are used only when no preferences are returned.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences preferences = preferences();
		Playlist.RepeatMode repeatMode;
		// Enum.valueOf throws on an unknown stored name, so the null fallback below is reached
		// only when preferences is null.
		if (preferences != null)
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		else
			repeatMode = null;

		if (repeatMode == null)
		{
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup for the shuffle mode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences preferences = preferences();
		Playlist.ShuffleMode shuffleMode;
		if (preferences != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		else
			shuffleMode = null;

		if (shuffleMode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, the player state and the current track in the activity's
	 * preferences, so updateList can scroll back there.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, as for an empty list, is saved as row 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION)
				index = 0;	// There is no visible position, so the view is blank.

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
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
	 * True only when the service is bound and isSameAs reports its playlist as ours. Most
	 * controls ignore the service otherwise.
	 */
	private boolean isServiceOnPlaylist()
	{
		return ((audioService != null) && (playlist != null) &&
			(playlist.isSameAs(audioService.getPlaylist())));
	}

	private boolean canWriteSettings()
	{
		// From Android 6.0 writing system settings needs the user's explicit grant; older versions
		// allow it through the manifest alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	// True unless the device has no telephony.
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A null manager counts as telephony present; only PHONE_TYPE_NONE reports none.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Starts the refresh animation, or marks it to start once the menu item exists.
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			// The refresh item shows the refresh_progress layout as its action view, and the
			// pending flag is cleared because the request is now met.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshAnimating = false;
		}
		else
		{
			refreshAnimating = true;
		}
	}

	/**
	 * Static with the activity passed in; AudioServiceReceiver calls it on a stop to return the
	 * seek bar and time to zero.
	 */
	static void resetProgress(Audio370187 activity)
	{
		if (activity.seekBar == null)
		{
			activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
		}
		if (activity.seekBar != null)
			activity.seekBar.setProgress(0);
		activity.setCurrentTime("0:00");
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		// The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu
		// does not restart the spinner.
		refreshAnimating = false;
	}

	/**
	 * Redraws the player controls from the service when it is on this playlist; otherwise disables
	 * seeking and shows the no-track state.
	 */
	private void updateControls()
	{
		// Always looked up again, since onStop drops the seek bar reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && (isServiceOnPlaylist() == true))
			{
				seekBar.setEnabled(true);
				// With a track loaded the seek bar's maximum is the track duration, so positions
				// map straight onto it.
				if (audioService.hasTrack() == true)
				{
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when none is shown or the no-track
					// text is shown, so a title set by a broadcast is kept.
					if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormat.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					// Starts the once-per-second progress chain while playing.
					if (audioService.isPlaying() == true)
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A fresh listener is set on each call; a user drag seeks only while the service
				// is on this playlist, but the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if ((fromUser == true) && (audioService != null))
						{
							if (isServiceOnPlaylist() == true)
								audioService.seekTo(progress);

							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayButtons(audioService.isPlaying());
				return;
			}

			// Reached when the service is absent or on another playlist; the list is redrawn so no
			// row shows as playing.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);

			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Hands the current playlist to the manager's static slot and asks it to write the JSON file;
	 * completion arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.NortaRa.SongsAsianGames2018Offline.Audio370187.PlaylistManager.action.SAVE",
			null, this, Audio370187_PlaylistManager.class);
		intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME",
			"Audio370187_playlist.json");
		Audio370187_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Stops only when the time view is known, and forces it visible so a blink never leaves the
	 * time hidden.
	 */
	private void stopBlinking()
	{
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Redraws both indicators from the stored modes.
	 */
	private void applyModes()
	{
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	// Called from adapter.
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;

		playTrack(position);

		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for row index; every entry stores the index as its item id and
	 * its action as its group, which onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if ((playlist == null) || (playlist.isValidIndex(index) == false)) return;

		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(CONTEXTMENUITEMS_TRACKINFOGROUP, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if ((allowRingtone == true) && (hasTelephony() == true))
			menu.add(CONTEXTMENUITEMS_RINGTONEGROUP, index, 0, R.string.audio_context_menu_ringtone);
		if (allowNotification == true)
			menu.add(CONTEXTMENUITEMS_NOTIFICATIONSOUNDGROUP, index, 0, R.string.audio_context_menu_notification_sound);
		if (allowAlarm == true)
			menu.add(CONTEXTMENUITEMS_ALARMSOUNDGROUP, index, 0, R.string.audio_context_menu_alarm_sound);
		if (allowShare == true)
			menu.add(CONTEXTMENUITEMS_SHAREGROUP, index, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio370187_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * The shared checker decides with the material style whether the parent screen can be reached.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Resumes a sound request after the write settings screen: with the grant and both pending
	 * values set it continues to requestSetSound, and without the grant the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUESTCODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingIndex != -1))
					requestSetSound(pendingRequestCode, pendingIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the player buttons: play, pause and stop send service actions, previous and next go
	 * to the service or move the local selection, and the two indicators change the shuffle and
	 * repeat modes.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int resourceId = view.getId();

			if (resourceId == R.id.play)
			{
				// Play hands this playlist to the service and starts at its current index, or
				// index 0 without a playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (resourceId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (resourceId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (resourceId == R.id.prev)
			{
				// When the service plays another list, previous only moves this list's selection
				// and redraws it.
				if (isServiceOnPlaylist() == true)
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (resourceId == R.id.next)
			{
				if (isServiceOnPlaylist() == true)
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (resourceId == R.id.indicator_shuffle)
			{
				// Toggles: SEQUENTIAL becomes SHUFFLE and any other stored mode becomes
				// SEQUENTIAL, each with its toast.
				String message = null;
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}

				setShuffleMode(shuffleMode, message);
			}
			else if (resourceId == R.id.indicator_repeat)
			{
				// Cycle to the next repeat state.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				switch (repeatMode)
				{
					case OFF:
					{
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Runs the context menu action chosen for a row; the item id is the row index and the group is
	 * the action, with -1 marking items this screen did not add.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int position = menuItem.getItemId(), group = menuItem.getGroupId();
		if (position == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		Intent intent = null;
		switch (group)
		{
			case CONTEXTMENUITEMS_TRACKINFOGROUP:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.trackType.isLiveStream();
						// Set before showDialog because onPrepareDialog reads infoItem to start
						// the fetch.
						infoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}
			case CONTEXTMENUITEMS_RINGTONEGROUP:
			{
				if (allowRingtone == true)
				{
					// The storage permission step runs only once system settings may be written;
					// otherwise the settings grant is asked for first and the request resumes in
					// onActivityResult.
					if (canWriteSettings())
						requestSetSound(REQUESTCODE_RINGTONE, position);
					else
						requestWriteSettingsPermission(REQUESTCODE_RINGTONE, position);
				}
				return true;
			}
			case CONTEXTMENUITEMS_NOTIFICATIONSOUNDGROUP:
			{
				if (allowNotification == true)
				{
					if (canWriteSettings())
						requestSetSound(REQUESTCODE_NOTIFICATION_SOUND, position);
					else
						requestWriteSettingsPermission(REQUESTCODE_NOTIFICATION_SOUND, position);
				}
				return true;
			}
			case CONTEXTMENUITEMS_ALARMSOUNDGROUP:
			{
				if (allowAlarm == true)
				{
					if (canWriteSettings())
						requestSetSound(REQUESTCODE_ALARM_SOUND, position);
					else
						requestWriteSettingsPermission(REQUESTCODE_ALARM_SOUND, position);
				}
				return true;
			}
			case CONTEXTMENUITEMS_SHAREGROUP:
			{
				if (allowShare == true)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String message = buildTitleText(audioItem);
							if (message.length() == 0)
								message = getString(R.string.listening_to, getString(appNameRes));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					if (intent != null)
						startActivity(intent);
				}
				return true;
			}
			case TrackListAdapter.GROUP_DOWNLOAD_AND_PLAY:
			{
				// Download the item and play it once the download completes.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && (audioItem.isCacheable() == true) && (audioItem.trackType.isLiveStream() == false))
					{
						// Two separate request codes keep the play and load PendingIntents
						// distinct from each other and from earlier ones.
						int downloadHandlerRequestCode = PendingRequestCodes.next();

						String title = audioItem.title;
						Intent playIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYLIST_ID",
								playlist.id);
						playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYLIST_MANAGER_PREFIX",
							Audio370187_PlaylistManager.getActionPrefix());
						if ((title != null) && (title.isEmpty() == false))
							playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.TITLE", title);

						// The play intent carries the playlist id, manager prefix and a load
						// PendingIntent, so the service can reload this playlist itself when the
						// download finishes.
						Intent loadIntent = Audio370187_PlaylistManager.createLoadIntent(this, "Audio370187_playlist.json");
						playIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, PendingRequestCodes.next(), loadIntent, 0));

						PendingIntent downloadHandler = PendingIntent.getService(this, downloadHandlerRequestCode, playIntent, 0);
						if (downloadHandler != null)
						{
							// A bound cache service downloads directly with the play handler;
							// otherwise the cache service is started with the handler as its
							// auto-play intent.
							if (audioCacheService != null)
							{
								audioCacheService.downloadItem(audioItem.uri, false, true, downloadHandler);
							}
							else
							{
								// Start the audio cache service and perform the download.
								Intent downloadIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.AUTOPLAY_INTENT", downloadHandler);
								startService(downloadIntent);
							}
							// break instead of return, so the shared step at the end of the method
							// runs.
							break;
						}

						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			}
			case TrackListAdapter.GROUP_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && (audioItem.isCacheable() == true) && (audioItem.trackType.isLiveStream() == false))
					{
						// A bound cache service queues the download directly; otherwise it is
						// started with AUTOPLAY false.
						if (audioCacheService != null)
						{
							audioCacheService.enqueueDownload(audioItem.uri);
							return true;
						}
						// Start the audio cache service and perform the download.
						Intent downloadIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;
			}
			case TrackListAdapter.GROUP_CANCEL_DOWNLOAD:
			{
				// Cancelling needs the bound cache service; without it the item is left alone.
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			}
			case TrackListAdapter.GROUP_PLAY:
			case TrackListAdapter.GROUP_STREAM:
			{
				// Play and stream both go through playTrack and then run the shared step at the
				// end.
				playTrack(position);
				break;
			}
			case TrackListAdapter.GROUP_PAUSE:
			{
				// Pause and stop act only on the current row of this playlist while the service
				// has it; other rows are consumed without effect.
				if ((audioService != null) && (playlist != null) &&
					(playlist.isSameAs(audioService.getPlaylist()) == true) &&
					(playlist.isCurrentIndex(position) == true))
				{
					audioService.startIndex = 0;
					audioService.setPlayOnReady(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				return true;
			}
			case TrackListAdapter.GROUP_STOP:
			{
				if ((audioService != null) && (playlist != null) &&
					(playlist.isSameAs(audioService.getPlaylist()) == true) &&
					(playlist.isCurrentIndex(position) == true))
				{
					audioService.startIndex = 0;
					audioService.setPlayOnReady(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				return true;
			}
			case TrackListAdapter.GROUP_RESET_PROGRESS:
			{
				// Reset the playback position of the item to the start.
				if ((audioService != null) && (playlist != null))
				{
					// For the service's current track the position goes back to 0 and its stored
					// value is zeroed; any other track only has its stored value zeroed, which
					// needs the cache service.
					boolean updateNeeded = false;
					if ((playlist.isSameAs(audioService.getPlaylist()) == true) &&
						(playlist.isCurrentIndex(position) == true))
					{
						audioService.startIndex = 0;
						audioService.setPlayOnReady(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemValue(playlist.getUri(position), 0);
						updateNeeded = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemValue(playlist.getUri(position), 0);
						updateNeeded = true;
					}

					if (updateNeeded == true)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			}
			case TrackListAdapter.GROUP_DELETE:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// A bound cache service deletes at once; otherwise the cache service is
						// started with the DELETE action.
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.uri);
							return true;
						}
						// Start the audio cache service and delete the cached item (if any).
						Intent deleteIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;
			}
			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}

		// Reached only through the break of the download-and-play and play or stream cases.
		eventName();
		getActivityTitleForAnalytics();

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Runs the base setup first; the views looked up below come from the layout it sets.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio370187_activity_title);

		// The controls stub is inflated before any button lookup, as the buttons live in the
		// inflated music_controls layout.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated view's own id rather than giving it the stub's inflated id.
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		// Get the RecyclerView and set its LayoutManager.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// recyclerView is assumed present in the layout; many methods later use it without checks.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1)
			appNameRes = getApplicationInfo().labelRes;

		boolean gettingTrackInfo;
		// A recreated screen takes back its dialog state, title, spinner flags and expandable
		// flag.
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means the fetch must be restarted, so it counts as getting
			// track info.
			infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (infoItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		boolean fromNotification;
		Intent intent = getIntent();
		if (intent != null)
		{
			// Only a fresh launch honours AutoPlayTrack, so rotation never replays.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
		{
			fromNotification = false;
		}

		// Example: opening the screen from the launcher gives true; opening it from the
		// notification or by recreation gives false.
		autoPlayOnStart = (savedInstanceState == null) && (fromNotification == false);

		// When the manager is idle, an expandable playlist is loaded through it and the result
		// arrives by broadcast; otherwise the playlist is built from resources here and shown at
		// once.
		if (Audio370187_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio370187_track_types, R.array.Audio370187_track_files);
			if (playlistExpandable == true)
			{
				needRefreshAction = true;
				// The spinner is not started here; it starts only if loading fails and expansion
				// follows.
				loadPlaylistFromService((showingTrackInfo == false) && (gettingTrackInfo == false) ? PLAYLIST_CACHE_ITEM_MAX_AGE : 0L);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio370187/playlist_837420_417767_370187";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
					R.array.Audio370187_track_files, R.array.Audio370187_track_titles,
					R.array.Audio370187_track_descriptions, R.array.Audio370187_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();

				playlist = resourceBuilder.build();
				updateList();
			}
		}
		else
		{
			// When the manager is already busy, a fresh start still needs to know whether the list
			// is expandable; a recreated one restored that flag from the bundle.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio370187_track_types, R.array.Audio370187_track_files);
			}
			// A running expansion keeps showing the spinner.
			if (Audio370187_PlaylistManager.isExpanding(this) == true)
				startRefreshAnimation();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 means no swatch color yet, so the theme decides until onToolbarSwatchReady supplies
		// one.
		applyColors(-1);
	}

	/**
	 * Builds the two dialogs; onPrepareDialog fills them on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Kept in trackInfoView, so onPrepareDialog and onSaveInstanceState work on this
				// same view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Both OK and cancel clear the flag, so a recreation does not show the
						// dialog again.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(
					new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}
				).create();
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				// An indeterminate spinner shown while the fetch runs; showTrackInfo removes it
				// when the result arrives.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Dismiss the loading task, and the "loading" dialog.
						if (loadTask != null)
						{
							loadTask.cancel(true);
							loadTask = null;
							infoItem = null;
							// Removed rather than dismissed, so the next showDialog builds a new
							// dialog.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Inflates the options menu; share is pinned to the toolbar or removed, and refresh is kept
	 * only when the playlist is expandable.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction == true)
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

		if (needRefreshAction == true)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed starts now that the item is known.
			if (refreshAnimating == true) startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			// Without the refresh item, start requests only set refreshAnimating.
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info task and drops references; the services were unbound already in
	 * onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}

		infoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Runs options menu actions; anything not handled here goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// Always answers with the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The list position is saved first so updateList can scroll back after the
				// expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
			{
				// Without a playlist, the repeat items stay unhandled and go on to the superclass.
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.share:
			{
				String text = "";
				// With a service track: the service title (unless it is empty or no_track), plus
				// the URI for remote items. Otherwise: the current item of our playlist. An empty
				// text falls back to the listening_to text with the app label.
				if ((audioService != null) && (audioService.hasTrack() == true))
				{
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && (trackTitle.equals(getString(R.string.no_track)) == false))
					{
						text = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && (audioItem.isRemote() == true))
					{
						if (text.length() > 0)
							text += " ";
						text += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					text = buildTitleText(playlist.getCurrentItem());
				}

				// Falls back to listening_to with the app label when nothing could be built.
				if (text.length() == 0)
					text = getString(R.string.listening_to, getString(appNameRes));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Both shuffle items report unhandled, so the superclass also receives them after
				// the mode is set.
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}

			default:
			{
				handled = false;
				break;
			}
		}

		return handled == true ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		// Saves the list position each time the screen leaves the foreground.
		super.onPause();

		saveListPosition();

		// Cleared here; onRetainCustomNonConfigurationInstance sets it again during a
		// configuration change.
		retaining = false;
	}

	/**
	 * Fills the track info dialog from the saved texts, or starts the metadata fetch for the
	 * progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Before the flag is set, the view keeps whatever it last showed.
				if ((showingTrackInfo == true) && (trackInfoView != null))
				{
					// Set the title of the dialog.
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					// An empty or missing title shows the track-has-no-title text.
					if (titleView != null)
						titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));

					// Set the artist and hide the UI if there is no text.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each of the five sections follows one rule: with text, its heading, divider
					// and text are shown; without, all three are hidden.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					// Set the album and hide the UI if there is no text.
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					// Set the year and hide the UI if there is no text.
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					// Set the Shoutcast info and hide the UI if there is no text.
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					// Set the description and hide the UI if there is no text.
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore the saved scroll position.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll applies after the view has been laid out
								// with its new text.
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
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				// Chooses the fetcher: live streams query the stream URI, assets read metadata
				// from a file descriptor, and other items fetch metadata from their URI.
				final AudioItem item = infoItem;
				if (item != null)
				{
					// A live stream whose URI matches lastBadHtml is not queried again; its info
					// shows at once with the empty result.
					if (item.trackType.isLiveStream() == true)
					{
						// Fetch only if the URI differs from the last bad one.
						if (isNewHtml(item.uri) == true)
						{
							infoItem = item;
							// The task is kept in loadTask so cancelling the progress dialog can
							// stop it.
							RemoteInfoTask task = new RemoteInfoTask(new Audio370187ItemListener(this, item));
							loadTask = task;
							task.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, ItemResult.empty());
						}
					}
					else
					{
						infoItem = item;
						InfoCallback listener = new Audio370187InfoCallback(this, item);

						if (item.isAsset() == true)
						{
							AssetMetadataTask task = new AssetMetadataTask(listener);
							loadTask = task;
							// Item URI is the base filename and playlist folder is the path.
							try
							{
								// Example: folder audio and URI a.mp3 give audio/a.mp3; an empty
								// or null folder leaves the bare URI.
								String assetPath = item.uri;
								String folder = playlist.folder;
								if ((folder != null) && ("".equals(folder) == false))
									assetPath = folder + "/" + item.uri;
								task.execute(getAssets().openFd(assetPath));
							}
							catch (IOException ex)
							{
								// A missing asset still closes the progress dialog, by posting the
								// item's title and description.
								ex.printStackTrace();
								loadTask = null;
								infoItem = null;
								if (handler != null)
								{
									handler.post(new Audio370187ShowInfoTask(this, item));
								}
							}
						}
						else
						{
							// Non-asset items fetch their metadata from the URI.
							MetadataFetchTask task = new MetadataFetchTask(listener);
							loadTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					// Remove the dialog after its creation has completed.
					if (handler != null)
					{
						// No item to fetch means the progress dialog cannot end by itself, so an
						// error task is posted to run after creation finishes.
						handler.post(new Audio370187ErrorToast(this));
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the radio item matching the stored shuffle mode each time the menu opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int itemId;
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					itemId = R.id.shuffle_mode_off;
				else
					itemId = R.id.shuffle_mode_on;

				MenuItem child = subMenu.findItem(itemId);
				if (child != null)
					child.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// Anything other than ONE_TRACK or ALL_TRACKS checks the off item.
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						itemId = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}

				MenuItem child = subMenu.findItem(itemId);
				if (child != null)
					child.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed on return: an EXPANDED status expands again, a
		// SAVED status reloads with the one-day age, and other statuses do nothing.
		if (playlistExpandable == true)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio370187_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylistFromService(PLAYLIST_CACHE_ITEM_MAX_AGE);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause clears it.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A pending fetch is saved so the recreated screen restarts it.
		if (infoItem != null)
			outState.putParcelable("GettingTrackInfo", infoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while the dialog shows; otherwise it
		// is not saved and onCreate uses 0.
		if ((showingTrackInfo == true) && (trackInfoView != null))
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// The spinner request, refresh item need and expandable flag are saved so a recreated menu
		// matches.
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Connects to both services, registers the three broadcast receivers and redraws the
		// controls; onStop undoes each step.
		playerType = PodcastPreferences.getPlayerType(this);
		// Connect to the audio service.
		if ((serviceBound == false) && (serviceBindRequested == false))
		{
			serviceBindRequested = true;

			// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
			// the service when needed.
			Intent startIntent = new Intent("com.NortaRa.SongsAsianGames2018Offline.audio.action.START", null, this,
				AudioService.class);
			startIntent.putExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// The cache service is bound while the screen is started, as the audio service is.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for broadcasts.
		if (audioServiceReceiver == null)
		{
			// Each receiver is registered only when its field is null, so a second onStart without
			// an onStop does not register it twice.
			IntentFilter filter = new IntentFilter("com.NortaRa.SongsAsianGames2018Offline.broadcast.STATE_CHANGED");
			filter.addAction("com.NortaRa.SongsAsianGames2018Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.NortaRa.SongsAsianGames2018Offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.NortaRa.SongsAsianGames2018Offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.NortaRa.SongsAsianGames2018Offline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.NortaRa.SongsAsianGames2018Offline.Audio370187.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370187.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.NortaRa.SongsAsianGames2018Offline.Audio370187.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// The service may not be connected yet, so this can first show the no-track state until
		// onServiceConnected redraws.
		updateControls();
	}

	@Override
	protected void onStop()
	{
		// Saves the playlist, cancels the cache sync, unbinds both services, unregisters the
		// receivers and drops cached views.
		super.onStop();

		// Save the state of the track listing.
		if ((playlistExpandable == true) && (Audio370187_PlaylistManager.isSavingOrExpanding(this) == false))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind that was requested but not yet connected is undone too.
		if ((serviceBound == true) || (serviceBindRequested == true))
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// onStart always binds the cache service, so it is unbound here even before it connects.
		unbindService(cacheConnection);
		cacheBound = false;

		// Each receiver field is nulled after unregistering so the next onStart registers it
		// again.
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

		// Dropped so the next updateControls and setTrackTitle look the views up again.
		titleView = null;
		seekBar = null;

		// Also clears any pending spinner request.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor)
	{
		// -1 means no background color was supplied; the control bar then keeps its layout color.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		// bodyTextColor -1 lets applyColors take the colors from the toolbar theme.
		applyColors(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.RINGTONE_SET".equals(action) == false)
				"com.NortaRa.SongsAsianGames2018Offline.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Reacts to the playlist manager's broadcasts: loaded or expanded lists become this screen's
	 * playlist, a failed load triggers expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.NortaRa.SongsAsianGames2018Offline.Audio370187.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the field changes, so it compares the service's list with the old
				// playlist: the new list goes to the service only if the service had none or had
				// the old one.
				boolean useServicePlaylist = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode newRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode newShuffleMode = loadShuffleMode();

				Playlist localPlaylist = Audio370187_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist != null)
				{
					// Stored modes override those in the loaded list, so the user's latest choice
					// wins.
					playlist = localPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;
					syncServicePlaylist(playlist);

					updateList();

					applyModes();

					// The loaded list, now carrying the stored modes, is written back to the
					// playlist file.
					savePlaylist();

					if (useServicePlaylist == true)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					isAutoPlayReady();

					updateControls();

					if (shouldSkipUpdate() == false)
					{
						// A track paused on this playlist gets its blink back.
						if ((audioService != null) && (isServiceOnPlaylist() == true) &&
							(audioService.getPlayerState() == AudioService.PlayerState.Paused))
							startBlinking();
					}

					shouldSkipRefresh();
				}
				return;
			}

			if ("com.NortaRa.SongsAsianGames2018Offline.Audio370187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the playlist if it could not be loaded.
				expandPlaylist();
				// A failed load is followed by a fresh expansion from the resource arrays.
				return;
			}

			if ("com.NortaRa.SongsAsianGames2018Offline.Audio370187.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as for a loaded list, computed before the field is replaced.
				boolean useServicePlaylist = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode newRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode newShuffleMode = loadShuffleMode();

				Playlist localPlaylist = Audio370187_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist != null)
				{
					playlist = localPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;
					syncServicePlaylist(playlist);

					updateList();

					applyModes();

					if (useServicePlaylist == true)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					shouldSkipRefresh();
				}

				// The spinner stops even when no playlist was delivered.
				stopRefreshAnimation();
				return;
			}

			if (("com.NortaRa.SongsAsianGames2018Offline.Audio370187.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == false) &&
				"com.NortaRa.SongsAsianGames2018Offline.Audio370187.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status extra is an enum name; only ERROR_EXPANDING triggers an action,
					// stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
						{
							// Stop the refresh spinner.
							stopRefreshAnimation();
							break;
						}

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
			shouldSkipRefresh();
		}
	}

	/**
	 * Follows playback broadcasts from the audio service and updates the buttons, seek bar, title
	 * and list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so this screen never shows a foreign
			// track's state.
			if (isServiceOnPlaylist() == false) return;

			if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.extra.STATE");
				intent.getIntExtra("com.NortaRa.SongsAsianGames2018Offline.extra.PLAYER_TYPE", 0);

				// The STATE extra holds an AudioService.PlayerState name.
				switch (AudioService.PlayerState.valueOf(state))
				{
					// Preparing already shows the pause button and restarts the time at 0:00.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}
					case Stopped:
					{
						resetProgress(Audio370187.this);
						updatePlayButtons(false);
						stopBlinking();
						// A stopped player clears the title unless it already shows the no-track
						// text.
						if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
							setTrackTitle("");
						break;
					}
					case Playing:
					{
						isAutoPlayReady();
						// updateControls refreshes the duration and starts the once-per-second
						// progress chain.
						updateControls();
						updatePlayButtons(true);
						stopBlinking();
						break;
					}
					// Paused shows the play button and blinks the time.
					case Paused:
					{
						updatePlayButtons(false);
						startBlinking();
						break;
					}
					default:
						break;
				}
				// Rows are redrawn after any state change so each shows the current state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}

			if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing seek position extra counts as 0.
					int position = intent.getIntExtra("com.NortaRa.SongsAsianGames2018Offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
					return;
				}
				shouldSkipUpdate();
				return;
			}

			if ("com.NortaRa.SongsAsianGames2018Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				if (isNowPlayingEnabled() == true)
				{
					String nowPlayingText = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.extra.NOW_PLAYING_TEXT");
					// Example: an empty text shows no-track; a non-empty text while stopped
					// becomes empty unless no-track is already shown.
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
						nowPlayingText = getString(R.string.no_track);
					else
					{
						// While stopped, clear the text unless "no track" is shown.
						if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped))
						{
							if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
								nowPlayingText = "";
						}
					}

					setTrackTitle(nowPlayingText);
				}
				return;
			}

			// TRACK_CHANGED is accepted by the filter but has no action here; ERROR shows its
			// message in the title area.
			if (("com.NortaRa.SongsAsianGames2018Offline.broadcast.TRACK_CHANGED".equals(action) == false) &&
				"com.NortaRa.SongsAsianGames2018Offline.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.NortaRa.SongsAsianGames2018Offline.extra.ERROR_MESSAGE");
				// Display the error in the track title area.
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		/**
		 * Must be set before execute; the background work reads the playlist and both services
		 * through it.
		 */
		Audio370187 owner;

		/**
		 * Runs off the UI thread and returns true when any cache entry was changed.
		 */
		@Override
		protected Boolean doInBackground(Object... params)
		{
			Playlist playlist = owner.playlist;
			boolean haveChange = false;
			if ((playlist != null) && (owner.audioCacheService != null))
			{
				// The network policy is read once per run, so one pass uses one consistent answer.
				boolean isCacheAllowed = NetworkPolicy.isCacheAllowed();
				boolean isQueueAllowed = NetworkPolicy.isDownloadAllowed();
				if (owner.audioService != null)
				{
					// The service's current item counts only when it plays this playlist;
					// otherwise AudioItem.empty() stands in.
					boolean isSamePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentItem = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					haveChange = false;
					// Each item is checked in turn, and a cancel stops the loop between items.
					for (int i = 0; (i < count) && (isCancelled() == false); i++)
					{
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.matches(currentItem);
							if (owner.audioCacheService.hasItem(uri) == true)
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.cached == true)
								{
									// A cached entry keeps its flag only while caching is allowed
									// and the file exists; otherwise the flag is cleared.
									if ((isCacheAllowed && isFileReady(owner, cacheItem.fileName)) == false)
									{
										owner.audioCacheService.setItemFlag(uri, false);
										haveChange = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded entry without the cached flag gets it when its
									// file is usable, or falls back to NONE.
									if (isCacheAllowed && isFileReady(owner, cacheItem.fileName))
										owner.audioCacheService.setItemFlag(uri, true);
									else
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									haveChange = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries are queued again when downloads are allowed and
								// the item is cacheable and not a live stream.
								if ((isQueueAllowed == true) && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if ((audioItem.isCacheable() == true) && (audioItem.trackType.isLiveStream() == false))
										owner.audioCacheService.enqueueDownload(audioItem.uri);
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING) ||
									(cacheState == CacheItem.CacheState.STREAMING)) &&
									((isSamePlaylist == false) || (isCurrent == false)))
								{
									// An entry marked PLAYING or STREAMING that is not the
									// service's current item on this playlist is reset to STOPPED.
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									haveChange = true;
								}
							}

							// The current item's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and left unchanged in any other
							// state.
							if ((isSamePlaylist == true) && (isCurrent == true))
							{
								CacheItem.CacheState newState;
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (owner.audioService.isPaused() == false)
										continue;
									newState = CacheItem.CacheState.PAUSED;
								}
								owner.audioCacheService.setItemStatus(uri, newState);
								haveChange = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only the file checks run; no playback states are
					// touched.
					int count = owner.playlist.size();
					haveChange = false;
					for (int i = 0; (i < count) && (isCancelled() == false); i++)
					{
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (owner.audioCacheService.hasItem(uri) == true)
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.cached == true)
								{
									if (isCacheAllowed && isFileReady(owner, cacheItem.fileName))
										continue;
									owner.audioCacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (isCacheAllowed && isFileReady(owner, cacheItem.fileName))
										owner.audioCacheService.setItemFlag(uri, true);
									else
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								haveChange = true;
							}
						}
					}
				}
			}

			// A false result means nothing changed, so the list is not redrawn.
			return haveChange;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Runs on the UI thread; the list is redrawn only after an uncancelled run that
			// changed something.
			if ((isCancelled() == false) && (result == true) && (owner.recyclerView != null))
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
