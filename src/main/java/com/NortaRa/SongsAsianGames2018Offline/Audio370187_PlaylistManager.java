/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Expanding adds tracks taken from string-array resources. Every step
 * records a PlaylistStatus in a volatile field and also commits it to private SharedPreferences,
 * so the static query helpers can check progress from any Context. Error broadcasts carry that
 * status name. A static current playlist links the steps: a successful load or expand replaces it,
 * and expand and save read it. Cancellation comes through onStartCommand on the main thread, which
 * sets flags that the worker checks after each long step.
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
import java.util.concurrent.TimeUnit;

/**
 * Helper methods intended to be run in a background thread service rather than the UI thread
 */
public class Audio370187_PlaylistManager extends IntentService
{
	// 
	// Constants
	// 
	
	/**
	 * Common prefix used for all actions and broadcast actions
	 */
	private static final String PACKAGE_PREFIX = Audio370187_PlaylistManager.getActionPrefix ();
	
	/**
	 *  Broadcast actions for the results of loading, expanding and saving
	 */
	private static final String ACTION_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load ends without a playlist; its EXTRA_STATUS tells STALE, NOT_FOUND and
	 * ERROR_LOADING apart.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String ACTION_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Sent by broadcastError for every failure and cancellation; a filename or playlist id is
	 * added only when one is known.
	 */
	public static final String ACTION_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	
	/**
	 * Broadcast extras
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.STATUS";

	/**
	 * Actions this service handles
	 */
	public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	
	/**
	 * Parameters to control loading
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final long DEFAULT_PLAYLIST_MAX_AGE = TimeUnit.DAYS.toMillis (1);
		
	/**
	 * Parameters to control expanding
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preference keys
	 */
	public static final String PLAYLIST_MANAGER_PREFERENCES = "com.NortaRa.SongsAsianGames2018Offline.Audio370187.PlaylistManager";
	
	public static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it, and EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Current status of playlist loading/expanding
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Manager for sending broadcasts to UI activities
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set once a cancel request has been received
	 */
	private volatile boolean cancelled;
	
	/**
	 * File loader
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Expander builder
	 */
	private volatile Playlist.PlaylistExpander expander;

	public Audio370187_PlaylistManager ()
	{
		super ("Audio370187_PlaylistManager");
	}
	
	/**
	 * Returns a pre-configured Intent for loading a playlist from the given file.
	 */
	static Intent createLoadIntent (final Context ctx, final String file)
	{
		// An explicit intent aimed at this service, carrying ACTION_LOAD and no data URI.
		final Intent intent = new Intent (ACTION_LOAD, null, ctx, Audio370187_PlaylistManager.class);
		
		intent.putExtra (EXTRA_FILENAME, file);
				
		// No maximum age: the loaded playlist is never treated as stale
		intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/**
	 * Loads playlist from the given file path if it isn't older than the given
	 * maximum age in milliseconds. Returns null if it could not be loaded.
	 */
	private Playlist loadPlaylist (final String file, final long maxAge)
	{
		Playlist newPlaylist = null;
		
		loader = new Playlist.PlaylistLoader ();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis ();

				// 
				// Load the playlist
				// 
				
				loader.load (this, file);
				
				// On cancel this returns null without touching the status, and onHandleIntent then
				// reports CANCELLED_LOADING. A loader error, such as a file that is not a saved
				// playlist, is ERROR_LOADING.
				if (loader.isFailed ())
				{
					setStatus (PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled () || loader.isFailed ())
				{
					return newPlaylist;
				}

				// 
				// Check whether the playlist can be used at its current age
				// 
				
				final long loadedAge = now - loader.timestamp;
				// With maxAge at one day (86,400,000) and a timestamp two days old, loadedAge is
				// 172,800,000 and the result is STALE; a timestamp in the future gives a negative
				// age and is also STALE, and a maxAge of 0 skips the check.
				if (maxAge > 0 && (loadedAge < 0 || loadedAge > maxAge))
				{
					setStatus (PlaylistStatus.STALE);
					return newPlaylist;
				}
				
				newPlaylist = loader.getPlaylist (this);
				setStatus (PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded (newPlaylist);
			}
			catch (final FileNotFoundException fnfe)
			{
				// A missing file gets NOT_FOUND rather than ERROR_LOADING because this catch comes
				// before the one for its superclass IOException.
				setStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioe)
			{
				ioe.printStackTrace ();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newPlaylist;
	}
	
	/**
	 * Reads the persisted status, not the instance field; with nothing stored it returns UNKNOWN,
	 * and a stored string that names no PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus (final ContextWrapper context)
	{
		PlaylistStatus plStatus = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences (PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains (PREF_STATUS))
		{
			plStatus = PlaylistStatus.valueOf (prefs.getString (PREF_STATUS, PlaylistStatus.UNKNOWN.name ()));
		}
		
		return plStatus;
	}
	
	/**
	 * Returns the common action Intent prefix for broadcasts sent during loading/expanding.
	 */
	public static String getActionPrefix ()
	{
		return "com.NortaRa.SongsAsianGames2018Offline.Audio370187.PlaylistManager.";
	}
	
	static void setCurrentPlaylist (final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips SAVING and goes straight to ERROR_SAVING
	 * with an error broadcast; an IOException from the loader ends the same way.
	 */
	private void savePlaylist (final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals (filename))
		{
			setStatus (PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader (playlist);

			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save (this, filename);
				
				setStatus (PlaylistStatus.SAVED);
				
				Intent reply = new Intent ();
				reply.setAction (ACTION_PLAYLIST_SAVED);
				reply.addCategory (Intent.CATEGORY_DEFAULT);
				reply.putExtra (EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast (reply);

				return;  // Skip setting ERROR_SAVING below
			}
			catch (final IOException ex)
			{
				ex.printStackTrace ();
			}
		}
		
		setStatus (PlaylistStatus.ERROR_SAVING);
		broadcastError (filename, null);
	}

	/**
	 * Sets the field first and then commits synchronously, so a broadcastError or a static status
	 * query made right afterwards sees the new value.
	 */
	private void setStatus (final PlaylistStatus status)
	{
		this.status = status;
		
		final SharedPreferences prefs = getSharedPreferences (PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit ();
			if (editor != null)
			{
				editor.putString (PREF_STATUS, status.name ());
				editor.commit ();
			}
		}
	}
	
	/**
	 * For playlist loading, expanding and saving
	 */
	private void broadcastError (final String filename, final String playlistId)
	{
		// The status comes from the field, so callers must call setStatus before this; a null
		// filename or playlist id is left out of the intent.
		Intent reply = new Intent ();
		reply.setAction (ACTION_ERROR);
		reply.addCategory (Intent.CATEGORY_DEFAULT);
		reply.putExtra (EXTRA_STATUS, status.name ());
		
		if (filename != null)
		{
			reply.putExtra (EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			reply.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast (reply);
	}
	
	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}
	
	/**
	 * These three helpers read the persisted status, which may have been written by a service
	 * instance that is no longer running.
	 */
	static boolean isExpanding (final ContextWrapper ctx)
	{
		final PlaylistStatus status = getStatus (ctx);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding (final ContextWrapper ctx)
	{
		final PlaylistStatus status = getStatus (ctx);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding (final ContextWrapper ctx)
	{
		final PlaylistStatus status = getStatus (ctx);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	// 
	// App callbacks
	// 
	
	@Override
    public void onCreate ()
    {
        super.onCreate ();
        
        // Every broadcast needs this; onCreate runs before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance (this);
    }
    
	@Override
	public void onDestroy ()
	{
		// Cancel loading that is still in progress; saving is left alone
		
		if (status == PlaylistStatus.SAVING)
		{
			// Saving is not interrupted here
		}
		else
		{
			// Only a loader that is pending or running is marked cancelled; a finished one keeps
			// its state.
			if (loader != null && (loader.isPending () || loader.isRunning ()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status, even while a save is running.
		if (expander != null)
		{
			if (expander.isPending () || expander.isRunning ())
			{
				expander.cancel ();
			}
		}
		
		super.onDestroy ();
	}
	
	@Override
	protected void onHandleIntent (Intent intent)
	{
		// Runs on the IntentService worker thread, handling one intent at a time in the order they
		// arrive.
		if (intent != null)
		{
			final String action = intent.getAction ();
			
			if (ACTION_LOAD.equals (action))
			{
				// LOADING is persisted first so that isLoadingOrExpanding returns true for the
				// whole load.
				setStatus (PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra (EXTRA_FILENAME);

				// Intents not built by createLoadIntent lack this extra, so they reject playlists
				// older than one day.
				final long maxAge = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);
				
				if (filename == null || "".equals (filename))
				{
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}
				else
				{
		    		Playlist playlist = loadPlaylist (filename, maxAge);  // may be null

					// Checked before the result is used, so a cancel wins even when a playlist was
					// loaded; an expander cancelled earlier in this instance also counts.
					if (cancelled || (loader != null && loader.isCancelled ()) || (expander != null && expander.isCancelled ()))
					{
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
						return;
					}

					// 
					// Report whether a playlist was loaded
					// 

					if (playlist != null)
					{
						Intent reply = new Intent ();
						reply.setAction (ACTION_PLAYLIST_LOADED);
						reply.addCategory (Intent.CATEGORY_DEFAULT);
						
						// Later EXPAND and SAVE intents work from this shared playlist.
						currentPlaylist = playlist;
						
						reply.putExtra (EXTRA_FILENAME, filename);
						reply.putExtra (EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast (reply);
					}
					else
					{
						Intent reply = new Intent ();
						reply.setAction (ACTION_PLAYLIST_NOT_LOADED);
						reply.addCategory (Intent.CATEGORY_DEFAULT);
						reply.putExtra (EXTRA_STATUS, status.name ());
						reply.putExtra (EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast (reply);
					}
					
					return;
				}
			}
			else if (ACTION_EXPAND.equals (action))
			{
				setStatus (PlaylistStatus.EXPANDING);

				Playlist playlistExpanded = null;
				
				// EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist; without
				// one it fails with ERROR_EXPANDING and sends neither a filename nor an id.
				final Playlist expandFrom = Audio370187_PlaylistManager.getCurrentPlaylist ();
				
				if (expandFrom == null)
				{
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
					return;
				}
				
				final String playlistId = expandFrom.id;
				
				// Each of the four ids must name a string-array resource; the default 0 is not a
				// valid resource id, so getStringArray would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = intent.getStringExtra (EXTRA_FILENAME);
				
				boolean saveAfterExpanding = false;
				if (!"".equals (filename))
				{
					saveAfterExpanding = intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);  // can only save with a filename
				}

				// 
				// Expand collected files with textual data
				// 
				
				if (cancelled)
				{
					setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError (null, expandFrom.id);
					return;
				}
				else if (expandFrom != null)
				{
					final Resources res = getResources ();
					if (res != null)
					{
						expander = new Playlist.PlaylistExpander (expandFrom.id, expandFrom.title);
						if (expander != null)
						{
							final String[] trackFileNames = res.getStringArray (filesResId);
							final String[] trackTitles = res.getStringArray (titlesResId);
							final String[] trackDescriptions = res.getStringArray (descriptionsResId);
							final String[] trackTypes = res.getStringArray (trackTypesResId);
							
							// Copying the dates, source and version keeps the source playlist's
							// metadata on the expanded one.
							expander.created = expandFrom.created;
							expander.modified = expandFrom.modified;
							expander.source = expandFrom.source;
							expander.version = expandFrom.version;
							
							playlistExpanded = expander.addTracks (trackFileNames, trackTitles, trackDescriptions, trackTypes).build ();
						}
					}
				}
				
				// 
				// Skip saving playlist if was cancelled
				// 
				
				if (expander != null && expander.isCancelled ())
				{
					setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError (null, playlistId);
					return;
				}
				
				// A null result, including the case where getResources returned null, reports
				// ERROR_EXPANDING.
				if (playlistExpanded != null)
				{
					setStatus (PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded (expandFrom);
					
					if (playlistExpanded != null)
					{
						Intent reply = new Intent ();
						reply.setAction (ACTION_PLAYLIST_EXPANDED);
						reply.addCategory (Intent.CATEGORY_DEFAULT);
						
						// The expanded playlist replaces the shared one, so a later SAVE writes
						// the expanded version.
						currentPlaylist = playlistExpanded;

						reply.putExtra (EXTRA_PLAYLIST_ID, playlistExpanded.id);
						
						broadcastManager.sendBroadcast (reply);
					}
					
					// 
					// Save playlist if wanted
					// 
					
					if (saveAfterExpanding)
					{
						// Runs synchronously on this thread, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING, and the saved broadcast
						// follows the expanded one.
						savePlaylist (playlistExpanded, filename);
					}
				}
				else
				{
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, playlistId);
				}
				
				return;
			}

			else if (ACTION_SAVE.equals (action))
			{
				setStatus (PlaylistStatus.SAVING);
				
				// Saves whatever playlist is currently shared; with none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = Audio370187_PlaylistManager.getCurrentPlaylist ();
				final String filename = intent.getStringExtra (EXTRA_FILENAME);
				
				this.savePlaylist (playlist, filename);
				return;
			}

			else if (ACTION_CANCEL.equals (action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand (final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread before the intent is queued, so it reaches a load or expand that
		// is still busy on the worker thread instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals (intent.getAction ()))
	    {
			cancelled = true;

			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel ();
			}
			
			// Stops the whole service, not just this start, so intents still waiting in the queue
			// may never be handled.
			this.stopSelf ();
	    }
		
		return super.onStartCommand (intent, flags, startId);
	}
}
