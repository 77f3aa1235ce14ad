/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. Every state change is also written to shared preferences, so the
 * static getters can tell other components the last status even when no instance is running. A
 * load reads a file through a PlaylistLoader, checks its age and stores the result in the static
 * currentPlaylist. An expand builds a new playlist from that playlist's metadata and four resource
 * string arrays, then may save it. A save writes currentPlaylist to a file, and a cancel is
 * handled in onStartCommand on the main thread.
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

public class Audio486233_PlaylistManager extends IntentService {
	/**
	 * Only the first three actions do work in onHandleIntent; the cancel action takes effect in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.Tortera.rinto.Audio486233.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.Tortera.rinto.Audio486233.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.Tortera.rinto.Audio486233.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_LOAD_OR_EXPAND = "com.Tortera.rinto.Audio486233.PlaylistManager.action.CANCEL";

	/**
	 * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT; error and not-loaded
	 * broadcasts carry the current status name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_ERROR = "com.Tortera.rinto.Audio486233.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.Tortera.rinto.Audio486233.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Tortera.rinto.Audio486233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Tortera.rinto.Audio486233.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.Tortera.rinto.Audio486233.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = "com.Tortera.rinto.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.Tortera.rinto.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.Tortera.rinto.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.Tortera.rinto.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Tortera.rinto.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Tortera.rinto.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Tortera.rinto.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.Tortera.rinto.PlaylistManager.extra.STATUS";
	/**
	 * A value of 0 turns off the age check; when the extra is absent, onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Tortera.rinto.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The status is kept here by name so that the static getters can read it without a service
	 * instance.
	 */
	private static final String SHARED_PREFERENCES_NAME = "com.Tortera.rinto.Audio486233.PlaylistManager";
	private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by all instances: a load or expand replaces it, and the expand and save actions read
	 * it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only a cancel intent sets this, and nothing resets it afterwards, so it stays true for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Everything before "action" in the action strings, i.e.
	 * "com.Tortera.rinto.Audio486233.PlaylistManager.". The extra keys use a different prefix
	 * and do not start with it.
	 */
	public static String getPrefix() {
		return ACTION_LOAD_PLAYLIST.substring(0, ACTION_LOAD_PLAYLIST.indexOf("action"));
	}

	/**
	 * The max age is 0, so a file opened from this intent is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio486233_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when cancelled, stale, missing or unreadable. All but a cancel set a status
	 * here; a cancel leaves LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// The loader is kept in the field so that a cancel arriving on the main thread can mark it
		// cancelled during load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before loading, so the time spent reading the file does not
				// count toward its age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Example: with a maximum age of 3600000 and a timestamp two hours old, the age is
				// 7200000, which is too old, so the result is STALE. A timestamp in the future
				// gives a negative age, which is also STALE.
				long ageMillisecs = now - loader.timestamp;
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The audio service is told first, and the loaded broadcast follows in
				// onHandleIntent.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The result is the last status committed by any instance. It is UNKNOWN if no status has
		// ever been written.
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFERENCES_KEY_STATUS)) {
			// The stored text must name a PlaylistStatus constant, or valueOf throws
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * If the playlist is null or the filename is null or empty, nothing is written, and the result
	 * is ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean fileSaved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader here means onDestroy sees a loader whose save it must not
			// cancel; it checks the SAVING status for that.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				fileSaved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (fileSaved) {
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the stored status is up to date before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFERENCES_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status sent is whatever the field holds now, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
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

	public Audio486233_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio486233_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default is one day: 24 × 60 × 60 × 1000 = 86400000
				// ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked only after loading returns. The expander check also
				// covers an expand that was cancelled earlier in this instance.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers can fetch it
						// through getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// Here the playlist is null without a cancel, so loadPlaylist has already set
					// STALE, NOT_FOUND or ERROR_LOADING, and that status goes out in the extras.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				// The static field is read once, so a concurrent setCurrentPlaylist cannot change
				// the source partway through.
				Playlist playlist2expand = currentPlaylist;
				if (playlist2expand != null) {
					playlistId = playlist2expand.id;
					// Each of the four resource IDs falls back to 0 when absent, and
					// getStringArray throws Resources.NotFoundException for an ID that does not
					// exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = true;
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					}
					// Example: with the flag true and filename "a.pls", the playlist is saved;
					// with an empty filename it is not. A null filename passes this check, but
					// savePlaylist then rejects it.
					saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist2expand.id);
						return;
					} else if (playlist2expand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is kept in the field so that a cancel can reach it; it
							// takes the id, name and the metadata copied below from the source
							// playlist.
							expander = new Playlist.PlaylistBuilder(playlist2expand.id, playlist2expand.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.source = playlist2expand.source;
								expander.ownerClass = playlist2expand.ownerClass;
								expander.category = playlist2expand.category;
								expander.genre = playlist2expand.genre;
								expander.language = playlist2expand.language;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// The builder may have been cancelled while addTracks or build was running.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// Saving comes after the EXPANDED broadcast, so receivers see EXPANDED
							// before SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_LOAD_OR_EXPAND.equals(action)) {
				// All cancel work has already happened in onStartCommand; this queued intent only
				// passes through the queue.
				; // NOP
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it reaches a loader or
		// expander that is running now instead of waiting behind it. stopSelf then leads to
		// onDestroy, and the intent is still passed on to the queue.
		if (intent != null && ACTION_CANCEL_LOAD_OR_EXPAND.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled during a save, so the file can finish writing; any pending or
		// running builder is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
