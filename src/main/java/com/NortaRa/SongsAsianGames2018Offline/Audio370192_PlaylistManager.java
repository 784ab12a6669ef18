/*
 * Runs playlist load, expand and save requests as an IntentService, so onHandleIntent handles one
 * queued intent at a time on a worker thread. Cancel requests are caught earlier, on the main
 * thread, in onStartCommand, which flips the volatile flags that the worker checks after each
 * step. Every status change is kept in a field and also written to SharedPreferences, so the
 * static readStatus helpers can query it from other components. Outcomes go out as local
 * broadcasts. The static currentPlaylist links the actions: a load sets it, an expand reads and
 * replaces it, and a save writes it, so expand and save need a prior load or a call to
 * setCurrentPlaylist.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio370192_PlaylistManager extends IntentService {
	
	/**
	 * The action and broadcast names start with this string, but the EXTRA keys use a different
	 * namespace, so they cannot be built from it.
	 */
	private final static String prefix = "com.NortaRa.SongsAsianGames2018Offline.Audio370192.PlaylistManager.";
	/**
	 * This preferences file holds the single "STATUS" key, written by setStatus and read by
	 * readStatus.
	 */
	private final static String PREFS_NAME = "com.NortaRa.SongsAsianGames2018Offline.Audio370192.PlaylistManager";
	public final static String ACTION_LOAD = "com.NortaRa.SongsAsianGames2018Offline.Audio370192.PlaylistManager.action.LOAD";
	public final static String ACTION_EXPAND = "com.NortaRa.SongsAsianGames2018Offline.Audio370192.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE = "com.NortaRa.SongsAsianGames2018Offline.Audio370192.PlaylistManager.action.SAVE";
	/**
	 * Only onStartCommand acts on this action; onHandleIntent ignores it.
	 */
	private final static String ACTION_CANCEL = "com.NortaRa.SongsAsianGames2018Offline.Audio370192.PlaylistManager.action.CANCEL";
	public final static String BROADCAST_PLAYLIST_LOADED = "com.NortaRa.SongsAsianGames2018Offline.Audio370192.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.NortaRa.SongsAsianGames2018Offline.Audio370192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.NortaRa.SongsAsianGames2018Offline.Audio370192.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.NortaRa.SongsAsianGames2018Offline.Audio370192.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = "com.NortaRa.SongsAsianGames2018Offline.Audio370192.PlaylistManager.broadcast.ERROR";
	public final static String EXTRA_FILENAME = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 turns the staleness test in loadPlaylist off; when the extra is missing,
	 * onHandleIntent uses 24 hours.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_STATUS = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_FILES_RES_ID = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Assigned in onCreate; every broadcast below depends on it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this, to true, and nothing here clears it, so it also affects
	 * intents that are already queued on this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Passing a max age of 0 makes loadPlaylist accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio370192_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the status ends as FRESH. Otherwise it returns null, leaving
	 * NOT_FOUND, STALE or ERROR_LOADING, or leaving the status unchanged after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	
		Playlist result = null;
		
		// Set up a loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before load, so the age is measured from when the read began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled open returns null without changing status; onHandleIntent then
				// reports CANCELLED_LOADING. A failed one is ERROR_LOADING.
				if (loader.isCancelled()) {
					return null;
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				} else {
					// Unless the dates are really messed up, now >= loader.timestamp.
					long diff = now - loader.timestamp;
					// With maxAgeMillis 86,400,000 and a timestamp 25 hours old, diff is
					// 90,000,000, which is over the limit, so the result is STALE. A timestamp in
					// the future gives a negative diff and is also treated as stale.
					if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends its
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	public static String getPrefix() {
		return prefix;
	}
	
	/**
	 * IntentService needs this no-argument constructor; the string names its worker thread.
	 */
	public Audio370192_PlaylistManager() {
		super("Audio370192_PlaylistManager");
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// error starts as true, so a null playlist or a null or empty filename goes straight to
		// ERROR_SAVING and an error broadcast.
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set before the loader is replaced, so onDestroy, which skips cancelling
			// while the status is SAVING, leaves this save running.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				error = false;
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				{
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					// The SAVED broadcast is sent only when save returns without throwing.
					broadcastManager.sendBroadcast(intent);
				}
			} catch (IOException e) {
				error = true;
				e.printStackTrace();
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms. createLoadIntent always
				// sends 0 instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					
					// If we were cancelled, then broadcast that we didn't load the playlist
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							
							if (loadedPlaylist != null) {
								{
									Intent resultIntent = new Intent();
									resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
									resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// currentPlaylist is replaced only on a successful,
									// uncancelled load.
									currentPlaylist = loadedPlaylist;
									resultIntent.putExtra(EXTRA_FILENAME, filename);
									resultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
									
									broadcastManager.sendBroadcast(resultIntent);
								}
							}
						} else {
							{
								Intent resultIntent = new Intent();
								resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The status name tells receivers why the load failed, for example
								// STALE or NOT_FOUND.
								resultIntent.putExtra(EXTRA_STATUS, status.name());
								resultIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastManager.sendBroadcast(resultIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the shared currentPlaylist. Without one, the request ends in
				// ERROR_EXPANDING with neither a filename nor an id.
				Playlist existingPlaylist = currentPlaylist, newPlaylist = null;
				if (existingPlaylist != null) {
					String playID = existingPlaylist.id;
					int fileResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int commentsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Auto-save needs both the flag and a filename that is not empty.
					boolean autoSave = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					} else {
						if (existingPlaylist != null) {
							
							Resources resources = getResources();
							if (resources != null) {
								// The expander copies the existing id, title, dates, position and
								// shuffle flag, so the built playlist keeps them.
								expander = new Playlist.PlaylistExpander(
										existingPlaylist.id, existingPlaylist.title);
								if (expander != null) {
									String files[] = resources.getStringArray(fileResID);
									String titles[] = resources.getStringArray(titleResID);
									String comments[] = resources.getStringArray(commentsResID);
									String trackTypes[] = resources.getStringArray(trackTypesResID);
									expander.dateCreated = existingPlaylist.dateCreated;
									expander.position = existingPlaylist.position;
									expander.lastModified = existingPlaylist.lastModified;
									expander.shuffle = existingPlaylist.shuffle;
									
									// The four resource arrays go to addTracks in this order:
									// files, titles, descriptions, track types.
									newPlaylist = expander.addTracks(files, titles, comments, trackTypes).build();
								}
							}
						}
					}
					// Checked after build, because a cancel may set the expander's state while
					// addTracks runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playID);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist from before expansion;
							// currentPlaylist is replaced only afterwards.
							AudioService.onPlaylistExpanded(existingPlaylist);
							if (newPlaylist != null) {
								Intent resultIntent = new Intent();
								resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(resultIntent);
							}
							// The save follows the EXPANDED broadcast, so receivers then see SAVED
							// or an error broadcast with ERROR_SAVING.
							if (autoSave) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// This marks SAVING even if savePlaylist then rejects its inputs and switches to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * The in-memory status feeds broadcastError and onDestroy; the persisted copy feeds
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so readStatus sees the new value as soon as this returns.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	/**
	 * These predicates read the persisted status, so callers need only a context and no reference
	 * to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy. The cancel intent is still passed to super, reaching the empty branch
	 * in onHandleIntent.
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The loader is cancelled by setting its state directly, whereas the expander
					// has its own cancel method.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is pending or running is cancelled, except during SAVING, so an
		// in-progress save is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Static, so the playlist outlives each service instance, which is destroyed once its queue
	 * empties. Other classes reach it through the accessors below.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The status extra comes from the field, so callers set the status before calling this.
	 * Filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
}
