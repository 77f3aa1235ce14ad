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
 * IntentService that loads, expands and saves the playlist.
 * 
 * It handles intents with the actions LOAD, EXPAND, SAVE and CANCEL
 * (prefixed by "...Audio486235.PlaylistManager.action."). LOAD and SAVE take
 * a FILENAME extra; LOAD may also take MAX_AGE_MILLISECS, a long in
 * milliseconds, which defaults to one day. EXPAND takes the resource IDs of
 * the files, titles, descriptions and track types arrays and may save the
 * expanded playlist to FILENAME afterwards.
 * 
 * Results are sent as local broadcasts with category DEFAULT and the actions
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or
 * ERROR, carrying STATUS, FILENAME and PLAYLIST_ID extras where they apply.
 * 
 * The current status is kept in shared preferences under the key "STATUS",
 * as the name of a PlaylistStatus.
 */
public class Audio486235_PlaylistManager extends IntentService {
	
	/** Playlist manager's current status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** The currently loaded playlist, which can be accessed by the service */
	private static Playlist loadedPlaylist = null;
	
	/** The playlist loader that does the heavy lifting of loading a playlist */
	private volatile Playlist.PlaylistLoader storage = null;
	
	/** The playlist builder that expands a basic playlist */
	private volatile Playlist.PlaylistBuilder expander = null;
	
	/** Local broadcast manager for sending private broadcasts. */
	private LocalBroadcastManager broadcaster;
	
	/** Flag to mark that the loading or expanding of a playlist should be cancelled */
	private volatile boolean cancelled = false;

	/**
	 * Playlist manager constructor: need a name string to identify it.
	 */
	public Audio486235_PlaylistManager() {
		// IntentService uses this name for its worker thread, where onHandleIntent runs one intent
		// at a time.
		super("Audio486235_PlaylistManager");
	}
	
	/**
	 * Returns an intent with filename and maxage extras to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.Tortera.rinto.Audio486235.PlaylistManager.action.LOAD", null,
				context, Audio486235_PlaylistManager.class);
		intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", filename);
		// 0 turns the age check in loadPlaylist off, since it only applies when the maximum is
		// above 0; without this extra the default is one day.
		intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0: no age check
		return intent;
	}
	
	/**
	 * Loads a playlist from a file.
	 * 
	 * Returns the result of a successful load; null if not loaded or expired.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// create loader and try to load the playlist
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {	
				// read playlist from file if possible; return null if failed
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				// A cancel leaves the status as the caller set it, and onHandleIntent then reports
				// it; a failure is recorded here.
				if (storage.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
				if (storage.isCancelled() || storage.isFailed()) return playlist;
				
				// check age of playlist: return null if too old
				long age = now - storage.timestamp;
				// A negative age (timestamp ahead of the clock) also counts as stale. With the
				// default 86,400,000 ms, a playlist saved 25 hours ago has age 90,000,000 and is
				// rejected.
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				// get the playlist and notify AudioService
				playlist = storage.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist here, before onHandleIntent stores it in
				// loadedPlaylist and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				// Must stay ahead of the IOException catch, as FileNotFoundException is a subclass
				// of it.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Return current status read from preferences as latest
	 * status might not be accessible from this instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		String status = PlaylistStatus.UNKNOWN.name();
		// Preference file name and key must match those in setStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.Tortera.rinto.Audio486235.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		}
		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
		// name.
		return PlaylistStatus.valueOf(status);
	}
	
	/**
	 * Return the prefix of this service's actions.
	 */
	public static String getActionPrefix() {
		return "com.Tortera.rinto.Audio486235.PlaylistManager.";
	}
	
	/**
	 * Set playlist without processing an intent.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Saves playlist to a file on the filesystem.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// Null playlist, null or empty filename: ERROR_SAVING and an error broadcast, with no file
		// written.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage == null) return;
		try {
			// save playlist to file, then broadcast a message for UI to update playlist version
			storage.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			Intent saveBroadcast = new Intent();
			saveBroadcast.setAction("com.Tortera.rinto.Audio486235.PlaylistManager.broadcast.PLAYLIST_SAVED");
			saveBroadcast.addCategory("android.intent.category.DEFAULT");
			saveBroadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(saveBroadcast);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * Set status and store the current status in a preference for retrieval from other instances.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// Same preference file and key that readStatus reads, so other instances can see this
		// status.
		SharedPreferences prefs = this.getSharedPreferences("com.Tortera.rinto.Audio486235.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", this.status.name());
				// commit() writes before returning, so the status is stored by the time the next
				// step runs.
				editor.commit();
			}
		}		
	}
	
	/**
	 * Send a broadcast with the current status, filename if given and ID if given.
	 */
	private void broadcastError(String filename, String id) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction("com.Tortera.rinto.Audio486235.PlaylistManager.broadcast.ERROR");
		errorBroadcast.addCategory("android.intent.category.DEFAULT");
		// Sends the status field as it is now, so callers set the status before calling this.
		errorBroadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorBroadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			errorBroadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcaster.sendBroadcast(errorBroadcast);
	}
	
	/**
	 * Return the currently loaded playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Is the playlist manager expanding the final playlist?
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Is the playlist manager loading or expanding the playlist?
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is the playlist manager saving or expanding the playlist?
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Called after service created, before onStartCommand or handleIntent.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so it is set whenever onHandleIntent broadcasts.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Called post-execution when service destroyed.
	 */
	@Override
	public void onDestroy() {
		// cancel loading and expansion in case they get interrupted, except SAVING which shouldn't
		if (this.status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Handles intents received to {load, save, expand} the playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			
			// load playlist onto audio service
			if ("com.Tortera.rinto.Audio486235.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME");
				// Default maximum age: 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAge = intent.getLongExtra("com.Tortera.rinto.PlaylistManager.extra.MAX_AGE_MILLISECS", 1L*24*60*60*1000);
				if (filename != null && !"".equals(filename)) {
					playlist = this.loadPlaylist(filename, maxAge);
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				// check whether loading was cancelled
				if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				
				// broadcast loaded playlist if non-null
				if (playlist != null) {
					if (playlist != null) {
						Intent loadBroadcast = new Intent();
						loadBroadcast.setAction("com.Tortera.rinto.Audio486235.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadBroadcast.addCategory("android.intent.category.DEFAULT");
						// loadedPlaylist is static and only replaced on a successful load, so a
						// failed load keeps the previous one.
						loadedPlaylist = playlist;
						loadBroadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", filename);
						loadBroadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(loadBroadcast);
					}
				}
				else {
					Intent failureBroadcast = new Intent();
					failureBroadcast.setAction("com.Tortera.rinto.Audio486235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					failureBroadcast.addCategory("android.intent.category.DEFAULT");
					failureBroadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.STATUS", status.name());
					failureBroadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(failureBroadcast);
				}
			}

			// expand playlist by reading in resources
			else if ("com.Tortera.rinto.Audio486235.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist already loaded; with none, it fails with
				// ERROR_EXPANDING.
				Playlist basicPlaylist = loadedPlaylist;
				if (basicPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}

				String id = basicPlaylist.id;
				// A missing resource ID extra gives 0, which getStringArray rejects with
				// Resources.NotFoundException, so all four are needed.
				int filesRes = intent.getIntExtra("com.Tortera.rinto.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesRes = intent.getIntExtra("com.Tortera.rinto.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsRes = intent.getIntExtra("com.Tortera.rinto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesRes = intent.getIntExtra("com.Tortera.rinto.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra("com.Tortera.rinto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				playlist = null;
				if (cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, basicPlaylist.id);
					return;
				}
				else if (basicPlaylist != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						// create a new builder to expand the playlist
						expander = new Playlist.PlaylistBuilder(basicPlaylist.id, basicPlaylist.name);
						if (expander != null) {
							// read playlist resources into arrays
							String[] files = resources.getStringArray(filesRes);
							String[] titles = resources.getStringArray(titlesRes);
							String[] descriptions = resources.getStringArray(descriptionsRes);
							String[] trackTypes = resources.getStringArray(trackTypesRes);
							expander.title = basicPlaylist.title;
							expander.source = basicPlaylist.source;
							expander.ownerClass = basicPlaylist.ownerClass;
							expander.description = basicPlaylist.description;
							expander.timestamp = basicPlaylist.timestamp;			
							// NB expanding can be cancelled while it is in this method
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancellation during addTracks overrides any built result.
				if (expander != null && expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, id);
					return;
				}
				
				// if expanded playlist non-null then send broadcast
				if (playlist != null) {
					this.setStatus(PlaylistStatus.EXPANDED); // NB before save and broadcast
					// AudioService is given the expanded playlist, before loadedPlaylist is replaced.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent expandBroadcast = new Intent();
						expandBroadcast.setAction("com.Tortera.rinto.Audio486235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandBroadcast.addCategory("android.intent.category.DEFAULT");
						// From here SAVE and EXPAND use the expanded playlist.
						loadedPlaylist = playlist;
						expandBroadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(expandBroadcast);
					}
					if (save) {
						this.savePlaylist(playlist, filename);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, id);
				}
			}
			
			// save an existing playlist (that is loaded)
			else if ("com.Tortera.rinto.Audio486235.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets the status again, to SAVED or ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds now; with none, ERROR_SAVING follows.
				this.savePlaylist(loadedPlaylist, intent.getStringExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME"));
			}
			
			// nothing to do here: cancellation is handled in onStartCommand
			else if ("com.Tortera.rinto.Audio486235.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	
	/**
	 * Called at start: a CANCEL intent marks running loading and expanding
	 * tasks as cancelled and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Tortera.rinto.Audio486235.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand runs on the main thread at once, so this reaches an intent still
				// in progress on the worker thread rather than waiting in the queue.
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels running work again.
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued here; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
