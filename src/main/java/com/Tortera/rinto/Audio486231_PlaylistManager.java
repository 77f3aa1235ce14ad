package com.Tortera.rinto;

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
 * Requests run one at a time on the IntentService worker thread. CANCEL is acted on in
 * onStartCommand on the main thread, so fields shared with it are volatile.
 */
public class Audio486231_PlaylistManager extends IntentService {

	// Message Actions/Filters
	private static final String ACTION_PREFIX = "com.Tortera.rinto.Audio486231.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	// Message Extras
	private static final String EXTRA_PREFIX = "com.Tortera.rinto.PlaylistManager.";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written on the worker thread and read by onStartCommand/onDestroy on the main thread;
	 * volatile lets the cancel path see the latest instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so after a CANCEL every later LOAD handled by this instance reports
	 * cancelled, and EXPAND broadcasts CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	// The one, true and unique current Playlist for the application
	private static Playlist currentPlaylist;

	// Prefs file for storing statuses
	private static final String PREFS = "com.Tortera.rinto.Audio486231.PlaylistManager";
	/**
	 * Holds a PlaylistStatus name() that getStatus parses back with valueOf, so renaming a
	 * constant makes an older stored value throw IllegalArgumentException.
	 */
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Static factory method for creating a Intent to load a Playlist from disk.
	 * Intent needs to be passed to <code>Context.startService(Intent)</code> in
	 * order to actually perform this load operation. The Intent places no age
	 * limit on the Playlist being loaded.
	 * 
	 * @param context
	 *            The Context used to address this Service;
	 * @param filename
	 *            The filename for the Playlist to be loaded;
	 * @return An Intent object to be passed to
	 *         <code>Context.startService(Intent)</code> in order to perform the
	 *         requested Playlist load operation.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio486231_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist, so any age is accepted; an intent without
		// this extra gets the one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Constructor. Must be present.
	 */
	public Audio486231_PlaylistManager() {
		super("Audio486231_PlaylistManager");
	}

	/**
	 * Attempts to load a Playlist from the given filename. This method is
	 * called from <code>onHandleIntent(Intent)</code> when handling a request
	 * to load a Playlist.
	 * 
	 * @param filename
	 *            The filename of the Playlist to be loaded
	 * @param maxAge
	 *            The maximum age (in milliseconds) of the saved Playlist for it
	 *            to be considered fresh enough to use; a value of zero or less
	 *            disables the age check
	 * @return the loaded Playlist, or <code>null</code> if no usable Playlist
	 *         was loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so time spent reading the file does not add to the age.
				final long now = System.currentTimeMillis();

				// Load up the PlaylistLoader
				loader.load(this, filename);

				// If the loader wasn't cancelled or failed on the way, get the
				// Playlist loaded up into memory
				if (!loader.isCancelled() && !loader.isFailed()) {
					// E.g. saved 90,000,000 ms ago with the 86,400,000 default gives STALE. A
					// negative age (saved time after now) is also stale unless maxAge <= 0.
					long age = now - loader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {

						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Notify AudioService of the loaded Playlist
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// The playlist stays null, so onHandleIntent broadcasts NOT_LOADED
						// carrying STALE.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to be
				// reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// If the loader was cancelled, null is returned and the status is left at LOADING.
		return playlist;
	}

	/**
	 * @return the current PlaylistStatus of this PlaylistManager.
	 * @see PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// Reads the persisted value rather than the instance field, so it works from any
			// ContextWrapper and still answers after the service has stopped.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * @return a constant String containing the Action prefix for all Actions
	 *         handled by this PlaylistManager.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * @return a reference to the application's current Playlist. May be a
	 *         <code>null</code> reference should a Playlist not currently be
	 *         loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param context
	 *            The ContextWrapper to use when checking the
	 *            PlaylistStatus.
	 * @return true if the PlaylistManager status indicates that it is expanding
	 *         the current Playlist.
	 * @see PlaylistStatus
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context
	 *            The ContextWrapper to use when checking the
	 *            PlaylistStatus.
	 * @return true if the PlaylistManager status indicates that it is loading a
	 *         Playlist (or expanding one just loaded).
	 * @see PlaylistStatus
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving, since an expand may follow a load and
		// precede a save.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context
	 *            The ContextWrapper to use when checking the
	 *            PlaylistStatus.
	 * @return true if the PlaylistManager status indicates that it is busy
	 *         saving the Playlist (or expanding it prior to saving).
	 * @see PlaylistStatus
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Replaces the application's current Playlist without needing to load it
	 * from disk.
	 * 
	 * @param playlist
	 *            The Playlist to be set as the current Playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If we're currently in the process of loading or expanding a Playlist
		// then we need to cancel that operation. Only skip the cancel of the
		// current PlaylistLoader if a SAVING operation is currently in-progress
		// (we don't want to leave a broken Playlist file around)
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before validation, so even a rejected request passes through LOADING
				// first.
				setStatus(PlaylistStatus.LOADING);

				// Extract the minimum information needed to be able to load
				// a Playlist/create a PlaylistLoader; default max age is one day
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// Null and empty names are both rejected; for null, broadcastError sends no
				// filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAge);

				// Check that the loading operation has finished and wasn't
				// cancelled - if so broadcast that a Playlist wasn't loaded
				// (and why)
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {

					// Runs after loadPlaylist and overrides whatever status it set, so a cancelled
					// load never broadcasts LOADED. A still-cancelled expander from an earlier
					// EXPAND in this instance also counts.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Check if we actually managed to load a Playlist and broadcast
				// the result as appropriate
				if (playlist != null) {

					if (playlist != null) {
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);

						//
						// Store the loaded Playlist as our current one
						//

						currentPlaylist = playlist;

						//
						// Create a Intent filled with information about the
						// Playlist just loaded
						//

						i.putExtra(EXTRA_FILENAME, filename);
						// Only the id is sent; the playlist itself is reachable through
						// getCurrentPlaylist, set just above.
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(i);
					}
				} else {
					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING or LOADING.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Check we can get a reference to a usable Playlist
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String currentPlaylistId = currentPlaylist.id;

				// Check we can get all of the resource references used to
				// expand the current Playlist
				Playlist expandedPlaylist = null;
				// 0 when the extra is absent; Resources.getStringArray(0) throws
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check; savePlaylist then rejects it with
				// ERROR_SAVING. Only an empty name or a missing/false flag skips the save.
				final boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				// Cancel if the loading operation was cancelled
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				// Retrieve all the project resources needed to expand the
				// Playlist, create the PlaylistBuilder and expand the loaded
				// Playlist
				else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistBuilder(
								currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							final String[] files = resources
									.getStringArray(filesResId);
							final String[] titles = resources
									.getStringArray(titlesResId);
							final String[] descriptions = resources
									.getStringArray(descriptionsResId);
							final String[] trackTypes = resources
									.getStringArray(trackTypesResId);

							// Copied so the expanded playlist keeps the current track, its owner,
							// shuffle, repeat and position.
							expander.currentTrack = currentPlaylist.currentTrack;
							expander.ownerClass = currentPlaylist.ownerClass;
							expander.shuffle = currentPlaylist.shuffle;
							expander.repeat = currentPlaylist.repeat;
							expander.position = currentPlaylist.position;

							// A null result from build() leads to ERROR_EXPANDING below.
							expandedPlaylist = expander.addTracks(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// Check if the expansion operation was cancelled and,
				// if it was, broadcast that it isn't usable
				if (expander != null && expander.isCancelled()) {
					// Checked before the result, so a cancelled build is neither reported nor
					// saved even if it returned a playlist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				} else if (expandedPlaylist != null) {
					// Only broadcast the expansion success if the Playlist
					// has actually been expanded
					setStatus(PlaylistStatus.EXPANDED);

					// Notify AudioService of the expanded Playlist
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						// Broadcast that the expanding operation has been
						// successful
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);

						// Writes the static field, so the expanded playlist replaces the one read
						// above for every caller.
						this.currentPlaylist = expandedPlaylist;

						i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}

					// Runs after EXPANDED was already stored and broadcast; status then moves to
					// SAVING and then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and reports a null playlist or a missing filename
				// as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				// Attempt to save this Playlist and broadcast the result
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL reaches an earlier
		// request still running on the worker. The CANCEL intent is still queued and later hits
		// the empty branch.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			// Let any of the components currently loading/expanding/saving
			// cancelled themselves
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// Queue up this Service to be destroyed - need to complete
			// outstanding requests (if any), then destroy would be okay
			stopSelf();
		}

		// Queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saves the given Playlist to the given file and broadcasts the result.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a later CANCEL targets this save's loader; onDestroy
			// skips it only while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED and its broadcast happen only if save returns without throwing.
					saved = true;
					setStatus(PlaylistStatus.SAVED);

					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Also reached for a null playlist or a null/empty filename, without touching any file.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Stores the given status in memory and in the shared preferences.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcasts and onDestroy; the prefs copy feeds the static getters.
		// commit() writes synchronously before returning.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error along with the current status.
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Sends the current field value, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

}
