/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts whose actions start with getActionPrefix(). LOAD
 * reads a file through Playlist.PlaylistLoader and makes it the static current playlist. EXPAND
 * builds a larger playlist from four string-array resources, seeded with the current playlist's
 * id, title and playback state, and can then save it. SAVE writes the current playlist. Every step
 * records a PlaylistStatus in a field and in private SharedPreferences, and a CANCEL intent flags
 * the running tasks from the main thread.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio370186_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and cancelled from the main thread in onStartCommand or
	 * onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared across instances and with other classes through the static accessors; LOAD and EXPAND
	 * replace it on success, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio370186_PlaylistManager() {
		super("Audio370186_PlaylistManager");
	}
	
	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so any readable file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			getActionPrefix() + "action.LOAD", null, 
			context, Audio370186_PlaylistManager.class);
		intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L);
		return intent;
	}
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. All but a
	 * cancel set a status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// Time is taken before loading, so a slow load does not add to the playlist's age.
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (loadTask.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loadTask.isCancelled() && !loadTask.isFailed()) {
					long playlistTime = loadTask.timestamp;
					long age = now - playlistTime;
					// Example: a max age of one day (86,400,000 ms) and a playlist written
					// 90,000,000 ms ago gives STALE; a future timestamp (negative age) is also
					// stale; a max age of 0 or less accepts any age.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException exception) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, so other components can see progress without a
	 * service instance; UNKNOWN until something is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
			"com.NortaRa.SongsAsianGames2018Offline.Audio370186.PlaylistManager", 
			Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
				preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.NortaRa.SongsAsianGames2018Offline.Audio370186.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio370186_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty name ends in ERROR_SAVING and an error broadcast before
	 * anything is written; on success the SAVED broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The writer is stored in loadTask, so onDestroy can see it; onDestroy leaves it alone
		// while status is SAVING.
		loadTask = new Playlist.PlaylistLoader(playlist);
		if (loadTask != null) {
			try { 
				loadTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast =
					new Intent()
						.setAction(
							getActionPrefix() + "broadcast.PLAYLIST_SAVED")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME", 
							filename);
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit is synchronous, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
			"com.NortaRa.SongsAsianGames2018Offline.Audio370186.PlaylistManager", 
			Context.MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}
		editor.putString("STATUS", status.name());
		editor.commit();
	}

	/**
	 * Sends the current status name; filename and playlist id are added only when non-null, so
	 * receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast =
			new Intent()
				.setAction(
					getActionPrefix() + "broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.STATUS", 
					status.name());
		if (filename != null) {
			broadcast.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME", 
					filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.PLAYLIST_ID", 
				playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (
			(status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * EXPANDING also counts as saving, as an expand may finish with savePlaylist.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (
			(status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before any onHandleIntent call; broadcasts stay inside this
		// app's process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish; any other pending or running load, and any expansion,
		// is cancelled when the service is torn down.
		if (status != PlaylistStatus.SAVING) {
			if ((loadTask != null) 
				&& (loadTask.isPending() || loadTask.isRunning())) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			} 
		}
		if ((expandTask != null)
			&& (expandTask.isPending() || expandTask.isRunning())) {
				expandTask.cancel();
		} 
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			// Status becomes LOADING before validation, so queries see the request even if it
			// fails at once.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(
				"com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME");
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// sets 0.
			long maxAgeMillis = intent.getLongExtra(
				"com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				1000L * 60L * 60L * 24L); // 1 day
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation wins over a result, so even a loaded playlist is dropped; a cancelled
			// expandTask left by an earlier EXPAND also leads here.
			if (cancelled 
				|| ((loadTask != null) && loadTask.isCancelled()) 
				|| ((expandTask != null) && expandTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// status holds the STALE, NOT_FOUND or ERROR_LOADING set by loadPlaylist, telling
			// receivers why nothing loaded.
			if (playlist == null) {
				Intent broadcast =
					new Intent()
						.setAction(
							getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.STATUS", 
							status.name())
						.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME", 
							filename);
				broadcastManager.sendBroadcast(broadcast);
			} else {
				if (playlist != null) {
					Intent broadcast =
						new Intent()
							.setAction(
								getActionPrefix() + "broadcast.PLAYLIST_LOADED")
							.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before broadcasting, so receivers calling getCurrentPlaylist see the new
					// playlist.
					currentPlaylist = playlist;
					broadcast.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME", 
						filename)
						.putExtra(
							"com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if ((getActionPrefix() + "action.EXPAND")
			.equals(action)) {		
			setStatus(PlaylistStatus.EXPANDING);
			Playlist newPlaylist = null;
			// Starts from the playlist published by an earlier LOAD, EXPAND or setCurrentPlaylist;
			// without one the request fails with ERROR_EXPANDING.
			Playlist trimmed = currentPlaylist;
			if (trimmed == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = trimmed.id;
			int filesResourceId = intent.getIntExtra(
				"com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResourceId = intent.getIntExtra(
				"com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResourceId = intent.getIntExtra(
				"com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResourceId = intent.getIntExtra(
				"com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra(
				"com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME");
			boolean save = false;
			// A null filename passes this test, so save can be true; savePlaylist then rejects it
			// with ERROR_SAVING.
			if ((!"".equals(filename)) 
				&& intent.getBooleanExtra(
					"com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
				save = true;
			}
			// Checked once before work starts; a cancel arriving during addTracks is seen only
			// through expandTask.isCancelled below.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, trimmed.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					expandTask = new Playlist.PlaylistExpander(
						trimmed.id, trimmed.title);
					if (expandTask != null) {
						String[] files = resources.getStringArray(
							filesResourceId);
						String[] titles = resources.getStringArray(
							titlesResourceId);
						String[] descriptions = resources.getStringArray(
							descriptionsResourceId);
						String[] trackTypes = resources.getStringArray(
							trackTypesResourceId);
						Playlist.PlaylistExpander expander = expandTask;
						// Selection, position, mode and options are copied so the expanded
						// playlist keeps the current playback state.
						expander.selection = trimmed.selection;
						expander.position = trimmed.position;
						expander.mode = trimmed.mode;
						expander.options = trimmed.options;
						newPlaylist = expander.addTracks(
							files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after build, so a finished playlist is discarded if the cancel came while it
			// was being built.
			if ((expandTask != null) && expandTask.isCancelled()) { // Cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} 
			if (newPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				// The service is notified with the playlist as it was before expanding;
				// currentPlaylist is replaced just after.
				AudioService.onPlaylistExpanded(trimmed);	
				if (newPlaylist != null) {
					Intent broadcast =
						new Intent()
							.setAction(
								getActionPrefix() 
									+ "broadcast.PLAYLIST_EXPANDED")
							.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					broadcast.putExtra("com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.PLAYLIST_ID", 
						newPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// The save follows the EXPANDED broadcast and moves status through SAVING to SAVED
				// or ERROR_SAVING.
				if (save) {
					savePlaylist(newPlaylist, filename);	
				} 
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(
			action)) {
			// A null current playlist makes savePlaylist end in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			savePlaylist(playlist, 
				intent.getStringExtra(
					"com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME"));
		} else if ((getActionPrefix() + "action.CANCEL")
			.equals(action)) {
			// Do nothing here. Work done in onStartCommand().			
		} 
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches tasks already busy
	 * on the worker; the CANCEL intent is still queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL")
				.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels pending or running tasks
				// again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
