/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each result goes out as a local broadcast, and each step is recorded as a PlaylistStatus, both
 * in a field and in private SharedPreferences, so static helpers can read it from any context. A
 * LOAD stores the loaded playlist in the static lastPlaylist, and EXPAND and SAVE both work on
 * that stored playlist, so a successful LOAD must come first. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the running loader or builder through volatile
 * fields shared with the worker thread.
 */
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

public class Audio486241_PlaylistManager extends 
		IntentService {
	
	private LocalBroadcastManager broadcastManager;

	private final static String ACTION_PREFIX = 
			"com.Tortera.rinto.Audio486241.PlaylistManager.";

	private final static String ARG_PREFIX = 
			"com.Tortera.rinto.PlaylistManager.";
	
	/* Broadcasts */
	
	public static final String ACTION_PLAYLIST_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	
	public static final String ACTION_PLAYLIST_NOT_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		

	public static final String ACTION_PLAYLIST_EXPANDED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String ACTION_PLAYLIST_SAVED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	

	public static final String ACTION_ERROR = 
			ACTION_PREFIX + "broadcast.ERROR";
	


	public static final String EXTRA_STATUS = 
			ARG_PREFIX + "extra.STATUS";
	
	public static final String EXTRA_FILENAME = 
			ARG_PREFIX + "extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			ARG_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_TITLES_RES_ID = 
			ARG_PREFIX + "extra.TITLES_RES_ID";

	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			ARG_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	

	private static final String EXTRA_FILES_RES_ID = 
			ARG_PREFIX + "extra.FILES_RES_ID";
	

	private static final String EXTRA_TRACK_TYPES_RES_ID =
			ARG_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_PLAYLIST_ID = 
			ARG_PREFIX + "extra.PLAYLIST_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			ARG_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	

	private static final String ACTION_LOAD = 
			ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = 
			ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = 
			ACTION_PREFIX + "action.SAVE";

	
	private static final String ACTION_CANCEL = 
			ACTION_PREFIX + "action.CANCEL";
	
	private static final String PREFS_FILE = 
			"com.Tortera.rinto.Audio486241.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	
	/**
	 * Set only by a CANCEL request and never cleared, so every later LOAD or EXPAND handled by
	 * this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader for the current load or save; onStartCommand and onDestroy read and flag it from the
	 * main thread while onHandleIntent uses it.
	 */
	private volatile Playlist.PlaylistLoader worker;
	private volatile Playlist.PlaylistBuilder expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	/**
	 * Static, so it outlives a single service instance and other classes can reach it through
	 * getLastPlaylist.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, so a load started through
	 * this intent is never reported as STALE; an intent without the extra gets one day instead.
	 */
	static Intent createLoadIntent(final Context context, 
			final String filename) {
		
		final Intent intent = 
				new Intent(ACTION_LOAD, null, context, 
						Audio486241_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}



	/**
	 * Returns the playlist only when the load is not cancelled or failed and the playlist is fresh
	 * enough; the other null returns leave NOT_FOUND, ERROR_LOADING or STALE in status.
	 */
	private Playlist loadPlaylist(final String filename, 
			final long maxAgeMilliSecs) {

		Playlist playlist = null;

		worker = new Playlist.PlaylistLoader();

		if (worker != null) {
			try {
				final long loadStartTimeMilliSecs =
						System.currentTimeMillis();

				worker.load(this, filename);

				// Returns null. A failed load that threw no exception sets ERROR_LOADING; a
				// cancelled one leaves the status untouched.
				if (worker.isCancelled() || worker.isFailed()) {
					/*
					 * The cancelled state is set by onDestroy() or by a
					 * cancel request in onStartCommand().
					 */
					if (worker.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// Age is measured from when loading began, not from when it ended. With a one-day
				// max of 86,400,000 ms and a timestamp 90,000,000 ms before the start, the age
				// exceeds the max and the result is STALE; a timestamp after the start gives a
				// negative age, which is also STALE.
				final long playlistAgeMilliSecs = loadStartTimeMilliSecs -
						worker.timestamp;

				if (maxAgeMilliSecs > 0L &&
						(playlistAgeMilliSecs < 0L ||
						playlistAgeMilliSecs > maxAgeMilliSecs)) {

					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = worker.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService is told before onHandleIntent sends the LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);

			}
			catch (final FileNotFoundException e) {
				// FileNotFoundException is an IOException, so this catch must stay before the
				// general IOException one.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * Reads the persisted status rather than a field, so it works without a service instance; a
	 * missing key gives UNKNOWN. valueOf throws IllegalArgumentException for a stored string that
	 * names no constant, and setStatus writes only name() values.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = 
				context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREF_STATUS)) {

			readStatus = 
					PlaylistStatus.valueOf(
							prefs.getString(PREF_STATUS, 
									PlaylistStatus.UNKNOWN.name()));
		}

		return readStatus;		
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	static void setLastPlaylist(Playlist lastPlaylist) {
		Audio486241_PlaylistManager.lastPlaylist = lastPlaylist;
	}


	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast
	 * before touching storage.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		if (playlist == null || filename == null || 
				"".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves the worker alone so the file can be
		// written.
		setStatus(PlaylistStatus.SAVING);

		// The loader is used as a saver here and replaces any worker left from an earlier load.
		worker = new Playlist.PlaylistLoader(playlist);

		if (worker != null) {
			try {
				worker.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				final Intent broadcast = new Intent();

				if (broadcast != null) {
					broadcast.setAction(ACTION_PLAYLIST_SAVED);

					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					broadcast.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcast);
				}
			}
			catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}


	/**
	 * Updates the field for this instance and persists the name with commit, which writes before
	 * returning, so readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {

		this.status = status;
		SharedPreferences prefs = 
				getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
			
		}
	}

	/**
	 * The status extra is taken from the current field, so callers set the failure status first;
	 * filename and playlist id are added only when not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		
		Intent broadcast = new Intent();

		if (broadcast != null) {
			broadcast.setAction(ACTION_ERROR);

			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			broadcast.putExtra(EXTRA_STATUS, status.name());
			
			if (filename != null) {
				broadcast.putExtra(EXTRA_FILENAME, filename);
			}
			
			if (playlistId != null) {
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			
			broadcastManager.sendBroadcast(broadcast);
		}
	}


	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}


	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		
		final PlaylistStatus currentStatus = readStatus(context);
		
		return currentStatus == PlaylistStatus.LOADING || 
				currentStatus == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(final ContextWrapper context) {
		
		final PlaylistStatus currentStatus = readStatus(context);
		
		return currentStatus == PlaylistStatus.SAVING || 
				currentStatus == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * IntentService uses the name it is given for its worker thread.
	 */
	public Audio486241_PlaylistManager() {
		super(Audio486241_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts reach only receivers registered in this app's process; every send path relies
		// on this being set here.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save in progress is left to finish. A running or pending load is marked cancelled, and
		// the worker sees that through the volatile field.
		if (status != PlaylistStatus.SAVING && worker != null &&
				(worker.isRunning() || worker.isPending())) {

			worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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

				// LOADING is written before validation so isLoadingOrExpanding reports true while
				// this intent runs.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMilliSecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								86400000L);

				if (filename == null || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = 
						loadPlaylist(filename, maxAgeMilliSecs);

				// The expander check also catches a builder cancelled during an earlier EXPAND in
				// this instance.
				if (cancelled || 
						(worker != null && worker.isCancelled()) ||
						(expander != null && expander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);
					return;
				}

				// EXTRA_STATUS tells receivers why nothing loaded, for example STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (playlist == null) {

					final Intent broadcast = new Intent();

					if (broadcast != null) {
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);

						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						broadcast.putExtra(EXTRA_STATUS, status.name());

						broadcast.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcast);
					}

				}
				else {

					if (playlist != null) {

						final Intent broadcast = new Intent();

						if (broadcast != null) {
							broadcast.setAction(ACTION_PLAYLIST_LOADED);

							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast so a receiver calling getLastPlaylist
							// gets this playlist.
							setLastPlaylist(playlist);

							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, 
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}

			}

			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Resources resources = null;
				final Playlist lastPlaylist = getLastPlaylist();

				// EXPAND builds on the playlist stored by a previous LOAD or EXPAND; without one
				// it fails with neither filename nor id in the broadcast.
				if (lastPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
					return;
				}

				final String lastPlaylistId = lastPlaylist.id;

				// Each id must name a string-array resource; a missing extra leaves 0, which names
				// none.
				final int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

				final int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

				final int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

				final int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String saveToFilename = 
						intent.getStringExtra(EXTRA_FILENAME);

				// A null filename passes the empty check, so doSave follows the boolean extra
				// alone, and savePlaylist then rejects the null with ERROR_SAVING.
				final boolean doSave = ! "".equals(saveToFilename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
								false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, lastPlaylist.id);
					playlist = null;
					return;

				}

				else if (lastPlaylist != null && 
						(resources = getResources()) != null) {

					// The builder keeps the last playlist's id and name and copies its other
					// metadata, then adds tracks from the four resource arrays.
					expander = new Playlist.PlaylistBuilder(lastPlaylist.id, 
							lastPlaylist.name);

					if (expander != null) {
						final String[] files = 
								resources.getStringArray(filesResId);

						final String[] titles = 
								resources.getStringArray(titlesResId);

						final String[] descriptions = 
								resources.getStringArray(descriptionsResId);

						final String[] trackTypes = 
								resources.getStringArray(trackTypesResId);

						expander.title = lastPlaylist.title;
						expander.author = lastPlaylist.author;
						expander.ownerClass = lastPlaylist.ownerClass;
						expander.description = lastPlaylist.description;
						expander.copyright = lastPlaylist.copyright;

						playlist = expander.addTracks(files, titles, 
								descriptions, trackTypes).build();
					}

				}

				// Checked after building because onStartCommand or onDestroy can cancel the
				// builder while this thread uses it.
				if (expander != null && expander.isCancelled()) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, lastPlaylistId);
					return;

				}
				else if (playlist != null) {

					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {

						final Intent broadcast = new Intent();

						if (broadcast != null) {
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);

							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Replacing the stored playlist makes a later SAVE or EXPAND use the
							// expanded one.
							setLastPlaylist(playlist);

							broadcast.putExtra(EXTRA_PLAYLIST_ID, 
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}

					// Saving changes the status again, to SAVED or ERROR_SAVING, after the
					// EXPANDED broadcast has gone out.
					if (doSave) {
						savePlaylist(playlist, saveToFilename);
					}

				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, lastPlaylistId);
				}

			}

			else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist the last LOAD or EXPAND stored; if there is none,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(getLastPlaylist(), 
						intent.getStringExtra(EXTRA_FILENAME));

			}

			else if (ACTION_CANCEL.equals(action)) {
				/* Cancellation is handled in onStartCommand(). */
			}

		}

	}

	

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a load or expansion
	 * already running in onHandleIntent. super still queues the CANCEL intent, and onHandleIntent
	 * ignores it; stopSelf then leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {

				cancelled = true;

				if (worker != null) {

					worker.state = 
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
