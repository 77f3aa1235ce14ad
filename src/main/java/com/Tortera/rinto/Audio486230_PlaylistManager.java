/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action. A
 * load goes through loadPlaylist, an expand builds a new playlist from the current one plus
 * string-array resources, and a save goes through savePlaylist, which an expand may also call.
 * Each step records a PlaylistStatus both in the status field and in private SharedPreferences, so
 * the static query methods can read progress without a service instance. Cancel requests are acted
 * on in onStartCommand, which sets volatile flags that the worker checks.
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

public class Audio486230_PlaylistManager extends IntentService {

    /**
     * Action names, broadcast names and the preference file use PREFIX, while extra keys use
     * EXTRA_PREFIX, which lacks the Audio486230 segment, so extra keys cannot be built from
     * getActionPrefix.
     */
    private static final String PREFIX = "com.Tortera.rinto.Audio486230.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.Tortera.rinto.PlaylistManager";
    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_INTERNAL_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String PREF_NAME = PREFIX;
    private static final String KEY_STATUS = "STATUS";

    /**
     * Results go out under PREFIX + ".broadcast.", and depending on the outcome their extras carry
     * the filename, the playlist id or the status name.
     */
    private static final String ACTION_NOTIFY_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOTIFY_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_NOTIFY_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_NOTIFY_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_NOTIFY_ERROR = PREFIX + ".broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written by setStatus; the static queries read the stored preference
     * instead, while broadcasts copy this field's name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are written on the worker thread and read or changed by onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives one service instance; it is set after a successful load or expand and
     * through setCurrentPlaylist, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    public Audio486230_PlaylistManager() {
        super("Audio486230_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
     * extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio486230_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or the file is not found. Every
     * case except cancel also records a status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Kept in a field so that onStartCommand and onDestroy can mark it cancelled while the
        // load runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Captured before the load, so time spent loading counts toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without setting a status, leaving LOADING stored;
                // onHandleIntent then detects the cancel and records CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long age = now - loader.timestamp;
                // Example: with maxAgeMillis 86400000 and a loader timestamp 90000000 ms before
                // now, age exceeds the limit and the result is STALE; a timestamp later than now
                // gives a negative age, which is also STALE.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException error) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException error) {
                error.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component holding a ContextWrapper can call
     * it; with nothing stored it returns UNKNOWN, and valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return PREFIX + ".";
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the field first and then persists the name; commit writes synchronously, so the
     * stored value is in place before the broadcast that usually follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reports the current status field, so each caller sets the failure status before calling; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String internalPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_NOTIFY_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (internalPlaylistId != null) {
            intent.putExtra(EXTRA_INTERNAL_PLAYLIST_ID, internalPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Because these read the stored status, which onDestroy does not reset, a service stopped
     * mid-load or mid-expand still reads as LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so every later onHandleIntent and savePlaylist call has it; its broadcasts
        // stay within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while SAVING because savePlaylist reuses the loader field for
        // writing, so only a load in progress is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding is true
            // for the whole request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // This is checked before the null test because a cancelled load also returns null;
                // any of the three flags counts, including an expander left from an earlier EXPAND
                // in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent intentNotifyPlaylistNotLoaded = new Intent();
                    intentNotifyPlaylistNotLoaded.setAction(ACTION_NOTIFY_PLAYLIST_NOT_LOADED);
                    intentNotifyPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    intentNotifyPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    intentNotifyPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentNotifyPlaylistNotLoaded);
                } else {
                    if (playlist != null) {
                        Intent intentNotifyPlaylistLoaded = new Intent();
                        intentNotifyPlaylistLoaded.setAction(ACTION_NOTIFY_PLAYLIST_LOADED);
                        intentNotifyPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers can
                        // read it through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        intentNotifyPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                        intentNotifyPlaylistLoaded.putExtra(EXTRA_INTERNAL_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intentNotifyPlaylistLoaded);
                    }
                }
            } else {
                // A null or empty filename is reported as an error, not as a not-loaded result.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist outputPlaylist = null;
            Resources resources = null;
            // This local shadows the static field; an expand always starts from the last loaded,
            // expanded or set playlist.
            Playlist currentPlaylist = Audio486230_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String internalPlaylistId = currentPlaylist != null ? currentPlaylist.id : null;
            // Each ID defaults to 0 when absent, and getStringArray throws
            // Resources.NotFoundException for an ID that names no array, so callers pass all four.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off saving but a null one does not; savePlaylist then ends
            // in ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // A cancel already received by this instance stops the expand before any resources are
            // read; the flag is never cleared within the instance.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else if (currentPlaylist != null && (resources = this.getResources()) != null) {
                // The builder keeps the source playlist's id and name and copies its metadata, so
                // the result replaces the source under the same id.
                expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                if (expander != null) {
                    String[] fileNameStrings = resources.getStringArray(filesResId);
                    String[] titleStrings = resources.getStringArray(titlesResId);
                    String[] descriptionStrings = resources.getStringArray(descriptionsResId);
                    String[] typeStrings = resources.getStringArray(typesResId);
                    expander.description = currentPlaylist.description;
                    expander.folder = currentPlaylist.folder;
                    expander.ownerClass = currentPlaylist.ownerClass;
                    expander.author = currentPlaylist.author;
                    expander.timestamp = currentPlaylist.timestamp;
                    outputPlaylist = expander
                            .addTracks(fileNameStrings, titleStrings, descriptionStrings, typeStrings)
                            .build();
                }
            }
            // A cancel during the build takes precedence over a built result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, internalPlaylistId);
            } else if (outputPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, which replaces the static reference
                // just below.
                AudioService.onPlaylistExpanded(outputPlaylist);
                if (outputPlaylist != null) {
                    Intent intentNotifyPlaylistExpanded = new Intent();
                    intentNotifyPlaylistExpanded.setAction(ACTION_NOTIFY_PLAYLIST_EXPANDED);
                    intentNotifyPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio486230_PlaylistManager.currentPlaylist = outputPlaylist;
                    intentNotifyPlaylistExpanded.putExtra(EXTRA_INTERNAL_PLAYLIST_ID, outputPlaylist.id);
                    broadcastManager.sendBroadcast(intentNotifyPlaylistExpanded);
                }
                // Saving runs after the EXPANDED broadcast, so the stored status ends as SAVED or
                // ERROR_SAVING rather than EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(outputPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, internalPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist sets SAVING again; a null current playlist or a missing filename ends
            // in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }

    }

    /**
     * Writes through a new loader built from the playlist. Only the success path returns early, so
     * rejected input or an IOException falls through to ERROR_SAVING and an error broadcast with
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intentPlaylistSaved = new Intent();
                    intentPlaylistSaved.setAction(ACTION_NOTIFY_PLAYLIST_SAVED);
                    intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    intentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentPlaylistSaved);
                    return;
                }
                catch (IOException error) {
                    error.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand already running on the worker instead of waiting behind it. The intent still goes
        // to super and later reaches onHandleIntent, which does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service, and onDestroy then cancels any loader or expander that is
            // still running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
