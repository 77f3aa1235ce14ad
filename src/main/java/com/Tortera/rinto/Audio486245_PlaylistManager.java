/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, records
 * each step's status in a private SharedPreferences file and reports results through local
 * broadcasts. onHandleIntent dispatches LOAD, EXPAND and SAVE. LOAD reads a file through a
 * PlaylistLoader. EXPAND rebuilds the current playlist with tracks taken from four resource string
 * arrays, using a PlaylistBuilder. SAVE writes the current playlist out. The static
 * currentPlaylist links the actions: LOAD and EXPAND replace it on success, and EXPAND and SAVE
 * read it, so each needs an earlier successful load or a call to setCurrentPlaylist. CANCEL is
 * caught in onStartCommand on the main thread, which flags the running loader and builder.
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

public class Audio486245_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy change this loader's state on the main thread
     * while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it is shared by every instance and outlives a destroyed service within the same
     * process.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL start command and never cleared here, so once it is set, later LOAD and
     * EXPAND intents handled by this instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last status passed to setStatus, starting at UNKNOWN; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist. Without this extra,
     * onHandleIntent would default to 86400000 ms, which is one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.Tortera.rinto.Audio486245.PlaylistManager.action.LOAD", null, context, Audio486245_PlaylistManager.class);
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only for a load that is neither cancelled, failed nor stale. Otherwise it
     * returns null and sets STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING in place when the
     * load was cancelled. For example, with maxAge 86400000 and a loader timestamp 90000000 ms
     * before now, age exceeds maxAge and the result is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader newLoader = this.loader;
        Playlist playlist = null;
        if (newLoader != null) {
            PlaylistStatus failureStatus;
            try {
                // Captured before load runs, so age is measured from the start of the load, not
                // its end.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled loader returns null without setting a status; a failed one sets
                // ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    long age = now - this.loader.timestamp;
                    // a positive maximum age rejects playlists that are too old or dated in the future
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist in
                    // currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Both catch paths end here and return null.
            this.setStatus(failureStatus);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // These must be the same preference file and key that setStatus writes.
        SharedPreferences preferences = context.getSharedPreferences("com.Tortera.rinto.Audio486245.PlaylistManager", Context.MODE_PRIVATE);
        return preferences != null && preferences.contains("STATUS")
                ? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }

    /**
     * The common prefix of the action and broadcast names used below.
     */
    public static String getActionPrefix() {
        return "com.Tortera.rinto.Audio486245.PlaylistManager.";
    }

    /**
     * Sets the playlist that later EXPAND and SAVE intents operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast, the
     * same as a failed write. Success broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field, where onDestroy can see it; onDestroy does not cancel
            // the loader while status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.Tortera.rinto.Audio486245.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for invalid input and for an IOException from save.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field and then persists the status with a synchronous commit. Because
     * of this, a getStatus call from another component sees the new value once this returns, at
     * the cost of blocking the worker thread on disk.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = this.getSharedPreferences("com.Tortera.rinto.Audio486245.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set status first, because the STATUS extra is read from the field at send time.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.Tortera.rinto.Audio486245.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so any component holding a ContextWrapper can ask
     * without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = getStatus(context);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = getStatus(context);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audio486245_PlaylistManager() {
        super("Audio486245_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so broadcastManager is set before the first
        // broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished loader as cancelled, but not while a save is in progress.
        if (status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A builder that is still running or pending is cancelled as well.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.Tortera.rinto.Audio486245.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME");
                // Falls back to one day when the intent carries no maximum age.
                long maxAge = intent.getLongExtra("com.Tortera.rinto.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // A cancel counts if it arrived through the flag, the loader or the builder;
                    // any of them turns the result into CANCELLED_LOADING.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
                            && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction("com.Tortera.rinto.Audio486245.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced only by a successful load; failures
                            // leave the previous playlist in place.
                            currentPlaylist = playlist;
                            loaded.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", filename);
                            loaded.putExtra("com.Tortera.rinto.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loaded);
                            return;
                        }
                        Intent notLoaded = new Intent();
                        notLoaded.setAction("com.Tortera.rinto.Audio486245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory("android.intent.category.DEFAULT");
                        // Here status is whatever loadPlaylist set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        notLoaded.putExtra("com.Tortera.rinto.PlaylistManager.extra.STATUS", this.status.name());
                        notLoaded.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoaded);
                        return;
                    }
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if ("com.Tortera.rinto.Audio486245.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a concurrent setCurrentPlaylist cannot change the
                // source partway through the expansion.
                final Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    boolean saveAfterExpanding = false;
                    // Each resource ID defaults to 0, which is not a valid resource;
                    // getStringArray throws Resources.NotFoundException for an ID that does not
                    // exist.
                    int filesResId = intent.getIntExtra("com.Tortera.rinto.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.Tortera.rinto.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.Tortera.rinto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.Tortera.rinto.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME");
                    // Saving is requested by the intent's flag. A null filename passes this check,
                    // but savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra("com.Tortera.rinto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                        return;
                    } else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder takes the source's id and name, and the lines below copy
                            // its remaining metadata so the expanded playlist keeps them.
                            this.expander = new Playlist.PlaylistBuilder(source.id, source.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder builder = this.expander;
                                builder.creator = source.creator;
                                builder.ownerClass = source.ownerClass;
                                builder.info = source.info;
                                builder.annotation = source.annotation;
                                builder.image = source.image;
                                playlist =
                                        builder
                                                .addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }
                    // Checked after building, so a CANCEL that arrives during addTracks or build
                    // discards the result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which replaces
                        // currentPlaylist just below.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent expanded = new Intent();
                        expanded.setAction("com.Tortera.rinto.Audio486245.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expanded.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        expanded.putExtra("com.Tortera.rinto.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(expanded);
                        // The save runs only after PLAYLIST_EXPANDED has been sent, so receivers
                        // learn of the expansion before the PLAYLIST_SAVED or error broadcast.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                            return;
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
                // No current playlist exists, so there is nothing to expand; the error carries no
                // playlist ID.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            if ("com.Tortera.rinto.Audio486245.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again for valid input. For a null playlist or an empty
                // filename it ends in ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(currentPlaylist, intent.getStringExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME"));
                return;
            }
            // CANCEL is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker thread, which is
        // why cancellation is flagged here and not queued.
        if (intent != null
                && "com.Tortera.rinto.Audio486245.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still handed to super and queued; onHandleIntent later ignores it
        // because no branch matches its action.
        return super.onStartCommand(intent, flags, startId);
    }
}
