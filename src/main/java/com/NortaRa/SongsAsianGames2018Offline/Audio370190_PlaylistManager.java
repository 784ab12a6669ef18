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

/**
 * A service that is responsible for managing the following:
 * 
 * <ul>
 * <li>Loading playlists from files</li>
 * <li>Expanding playlists from resources</li>
 * <li>Saving playlists to files</li>
 * </ul>
 * 
 */
public class Audio370190_PlaylistManager extends IntentService
{
	/**
	 * Broadcast when a playlist has been loaded.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.NortaRa.SongsAsianGames2018Offline.Audio370190.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast when a playlist could not be loaded. This might be because the file was not found, was too old or some other error
	 * occurred.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.NortaRa.SongsAsianGames2018Offline.Audio370190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast when a playlist has been expanded.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = "com.NortaRa.SongsAsianGames2018Offline.Audio370190.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast when a playlist has been saved.
	 */
	public static final String ACTION_PLAYLIST_SAVED = "com.NortaRa.SongsAsianGames2018Offline.Audio370190.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast when an error has occurred.
	 */
	public static final String ACTION_ERROR = "com.NortaRa.SongsAsianGames2018Offline.Audio370190.PlaylistManager.broadcast.ERROR";

	/**
	 * Load a saved playlist from a file with a specified filename.
	 * <p>
	 * If the playlist could not be loaded from the file, an {@link #ACTION_PLAYLIST_NOT_LOADED} broadcast occurs.
	 * </p>
	 */
	public static final String ACTION_LOAD = "com.NortaRa.SongsAsianGames2018Offline.Audio370190.PlaylistManager.action.LOAD";
	/**
	 * Take the current playlist and expand it with the files, titles, descriptions and track types found in string array
	 * resources.
	 * <p>
	 * If there is no current playlist, an error broadcast occurs.
	 * </p>
	 * When the expansion is complete and successful, a {@link #ACTION_PLAYLIST_EXPANDED} broadcast occurs. Otherwise an error
	 * broadcast occurs.
	 */
	public static final String ACTION_EXPAND = "com.NortaRa.SongsAsianGames2018Offline.Audio370190.PlaylistManager.action.EXPAND";
	/**
	 * Save the playlist that is already in memory to a file.
	 * <p>
	 * If there is no playlist or no filename, an error broadcast occurs.
	 * </p>
	 * When the playlist has been saved, a save broadcast occurs. If an error occurs during the save an error broadcast occurs.
	 */
	public static final String ACTION_SAVE = "com.NortaRa.SongsAsianGames2018Offline.Audio370190.PlaylistManager.action.SAVE";
	/**
	 * Cancel any ongoing expanding or loading operation.
	 * <p>
	 * When an operation is successfully cancelled, an error broadcast occurs.
	 * </p>
	 */
	public static final String ACTION_CANCEL = "com.NortaRa.SongsAsianGames2018Offline.Audio370190.PlaylistManager.action.CANCEL";

	/**
	 * This is sent in the ACTION_LOAD, ACTION_EXPAND, and ACTION_SAVE actions. It gives the name of the file to save to or load
	 * from.
	 */
	public static final String EXTRA_FILENAME = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILENAME";
	/**
	 * This is sent in the ACTION_EXPAND action. It gives the id of the resource that contains names of media resource files to
	 * expand.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * This is sent in the ACTION_EXPAND action. It gives the id of the resource that contains the titles of the media resource files
	 * to expand.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * This is sent in the ACTION_EXPAND action. It gives the id of the resource that contains the descriptions of the media resource
	 * files to expand.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * This is sent in the ACTION_EXPAND action. It gives the id of the resource that contains the track types of the media resource
	 * files to expand.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * This is sent in the error and ACTION_PLAYLIST_NOT_LOADED broadcasts. It gives the status that the playlist manager is in when
	 * the broadcast or error occurred.
	 */
	public static final String EXTRA_STATUS = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.STATUS";
	/**
	 * This is sent in the ACTION_LOAD action. It specifies the maximum age in milliseconds that the existing playlist info file can
	 * be before it is deemed to be too old and is not loaded.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * This is sent in the ACTION_EXPAND action. It specifies whether or not, after expanding, the results should be saved.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * This is sent in the ACTION_PLAYLIST_LOADED and ACTION_PLAYLIST_EXPANDED actions. It specifies the id of the playlist that was
	 * loaded or expanded.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.NortaRa.SongsAsianGames2018Offline.PlaylistManager.extra.PLAYLIST_ID";

	private static final String NAME = Audio370190_PlaylistManager.class.getSimpleName();
	private static final String PREFERENCES_NAME = "com.NortaRa.SongsAsianGames2018Offline.Audio370190.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Static, so the playlist outlives each service instance and is the one read by
	 * getCurrentPlaylist and replaced by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * write them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a cancel action sets this, and nothing in this class clears it, so it stays true for
	 * the rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audio370190_PlaylistManager()
	{
		super(NAME);
	}

	/**
	 * Helper method to create an Intent that can be used to load a playlist from disk.
	 * 
	 * @param context
	 *            <p>
	 *            The context to use in creating the Intent.
	 *            </p>
	 * @param filename
	 *            <p>
	 *            The filename that the playlist is to be loaded from.
	 *            </p>
	 * @return <p>
	 *         The Intent that can be used to load a playlist from disk.
	 *         </p>
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio370190_PlaylistManager.ACTION_LOAD, null, context, Audio370190_PlaylistManager.class);
		intent.putExtra(Audio370190_PlaylistManager.EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the age check, so the playlist is loaded no matter how old it is.
		intent.putExtra(Audio370190_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled or fails, or the file is stale, missing or
	 * unreadable; only a fresh load returns a playlist. A cancelled loader leaves the status as the
	 * caller set it, and a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before loading, so the time the load itself takes does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				if (loader.isCancelled() || loader.isFailed())
				{
					return playlist;
				}

				// Example: with a max age of 86400000 (one day) and a timestamp 90000000 ms old,
				// the file is STALE. A timestamp in the future gives a negative age, which is also
				// STALE.
				long ageInMillis = now - loader.timestamp;

				// 0 means no maximum age is specified and so the age is not checked.
				if (maxAgeInMilliSecs > 0L && (ageInMillis < 0L || ageInMillis > maxAgeInMilliSecs))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so callers outside the service
	 * see the last state even when no instance is running. A stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(Audio370190_PlaylistManager.PREFERENCES_NAME,
				Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(Audio370190_PlaylistManager.STATUS_KEY))
		{
			status = PlaylistStatus.valueOf(preferences.getString(Audio370190_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN
					.name()));
		}

		return status;
	}

	/**
	 * The manager's action prefix, with its trailing dot: each of its broadcasts is this prefix
	 * followed by "broadcast.".
	 */
	public static String getPreferencesName()
	{
		return "com.NortaRa.SongsAsianGames2018Offline.Audio370190.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio370190_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast carrying the filename. Success returns early to skip that path.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, filename);
				// Status is set before the broadcast so receivers that call readStatus already see
				// SAVED.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(Audio370190_PlaylistManager.ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio370190_PlaylistManager.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated first and commit writes synchronously, so readStatus on any thread sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(Audio370190_PlaylistManager.STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the current field, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(Audio370190_PlaylistManager.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio370190_PlaylistManager.EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(Audio370190_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(Audio370190_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return Audio370190_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus currentStatus = Audio370190_PlaylistManager.readStatus(context);

		// EXPANDING counts as loading here, and as saving in isSaving, since an expand may end in
		// a save.
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus currentStatus = Audio370190_PlaylistManager.readStatus(context);

		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is not cancelled on destroy while the status is SAVING, so a save in progress
		// runs on. A cancel action still cancels it.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * The IntentService onHandleIntent runs on a different non-UI thread so we don't need to worry about spawning background activities
	 * to deal with matters.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService handles one intent at a time in arrival order, so load, expand and save
		// never overlap. Only cancel bypasses the queue, through onStartCommand.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (Audio370190_PlaylistManager.ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio370190_PlaylistManager.EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeInMilliSecs = intent.getLongExtra(Audio370190_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);

					// Checked after the load because a cancel can arrive on the main thread while
					// the load runs. A cancel wins over any playlist the load returned.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								// We loaded a new one! Broadcast the good news.
								Intent newIntent = new Intent();
								newIntent.setAction(Audio370190_PlaylistManager.ACTION_PLAYLIST_LOADED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast so
								// receivers calling getCurrentPlaylist get the new one.
								Audio370190_PlaylistManager.currentPlaylist = playlist;
								newIntent.putExtra(Audio370190_PlaylistManager.EXTRA_FILENAME, filename);
								newIntent.putExtra(Audio370190_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(newIntent);
							}
						}
						else
						{
							// Must have failed to load a new one.
							Intent newIntent = new Intent();
							newIntent.setAction(Audio370190_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
							newIntent.putExtra(Audio370190_PlaylistManager.EXTRA_STATUS, status.name());
							newIntent.putExtra(Audio370190_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(newIntent);
						}
					}
				}
				else
				{
					// A null or empty filename is rejected without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (Audio370190_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = Audio370190_PlaylistManager.currentPlaylist;
				String sourcePlaylistId = null;

				if (sourcePlaylist != null)
				{
					// There is an existing playlist then we can do the expansion.
					sourcePlaylistId = sourcePlaylist.id;
					// A missing id reads as 0, and getStringArray(0) throws
					// Resources.NotFoundException, which nothing here catches.
					int filesResId = intent.getIntExtra(Audio370190_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio370190_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio370190_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audio370190_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio370190_PlaylistManager.EXTRA_FILENAME);
					// An empty filename turns saving off. A null one does not, and the later save
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
							Audio370190_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else
					{
						if (sourcePlaylist != null)
						{
							Resources resources = getResources();

							if (resources != null)
							{
								// The new playlist keeps the source's id and name and copies its
								// description, artwork, author and genre.
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

								if (expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = sourcePlaylist.description;
									expander.artwork = sourcePlaylist.artwork;
									expander.author = sourcePlaylist.author;
									expander.genre = sourcePlaylist.genre;
									newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Tested before newPlaylist, so a cancel during addTracks or build reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(sourcePlaylist);

						if (newPlaylist != null)
						{
							Intent newIntent = new Intent();
							newIntent.setAction(Audio370190_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							Audio370190_PlaylistManager.currentPlaylist = newPlaylist;
							newIntent.putExtra(Audio370190_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}

						// Saving runs after the expanded broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Audio370190_PlaylistManager.ACTION_SAVE.equals(action))
			{
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(Audio370190_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(Audio370190_PlaylistManager.currentPlaylist, filename);
			}
			else if (Audio370190_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// Do nothing. The onStartCommand will pick up this action and cancel.
			}
		}
	}

	/**
	 * This is overridden to make sure cancel actions are actioned first - the intent queue will be ignored and the action executed
	 * straight away.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (Audio370190_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				// stopSelf with no id asks to stop even with intents still queued. onDestroy then
				// cancels any pending or running loader or expander.
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
