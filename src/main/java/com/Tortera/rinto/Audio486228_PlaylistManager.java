/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and records
 * each step's status in shared preferences so other components can poll it through the static
 * queries. LOAD reads a saved playlist and checks its age, EXPAND rebuilds the current playlist
 * from four string-array resources and can then save it, and SAVE writes the current playlist to a
 * file. Each request announces its result through local broadcasts: a success action carrying the
 * file name or playlist id, or an error action carrying the status name. The static
 * currentPlaylist is shared with other components and is replaced after each successful load or
 * expand. CANCEL is handled as soon as it arrives, by flagging the service and cancelling whatever
 * loader or builder is in use.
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

public class Audio486228_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and callers. The static setter and any successful LOAD or EXPAND
     * replace it, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker. Nothing in this class
     * resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the builder of the most recent EXPAND so that onStartCommand and onDestroy, which run
     * on the main thread while the worker writes this field, can cancel it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the last value passed to setStatus. Instance code reads this field, while the static
     * queries read the copy kept in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the reader of the latest LOAD or the writer of the latest save, whichever came last.
     */
    private volatile Playlist.PlaylistLoader loader;

    public Audio486228_PlaylistManager() {
        super("Audio486228_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        // A maximum age of 0 turns off the freshness check in loadPlaylist, so a load started from
        // this intent accepts a saved copy of any age.
        Intent intent = new Intent("com.Tortera.rinto.Audio486228.PlaylistManager.action.LOAD", null, context, Audio486228_PlaylistManager.class);
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.Tortera.rinto.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored value is written by setStatus
     * as an enum name, which is why valueOf can map it back.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.Tortera.rinto.Audio486228.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * The prefix matches both the action names and the broadcast names used here, but not the
     * extra keys, which start with a different prefix.
     */
    public static String getActionPrefix() {
        return "com.Tortera.rinto.Audio486228.PlaylistManager.";
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus current = getStatus(wrapper);
        // EXPANDING makes both isLoading and isSaving return true.
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus current = getStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every result path sends its broadcast
        // through this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a load that is still pending or running is
        // marked cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            Playlist.PlaylistLoader currentLoader = this.loader;
            if (currentLoader != null) {
                if (currentLoader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Unlike the loader, a pending or running builder is cancelled whatever the current status
        // is.
        Playlist.PlaylistBuilder currentExpander = this.expander;
        if (currentExpander != null && (currentExpander.isPending() || this.expander.isRunning())) {
            currentExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        Intent broadcast;
        if ("com.Tortera.rinto.Audio486228.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME");
            // Defaults to one day
            long maxAgeMillis = intent.getLongExtra("com.Tortera.rinto.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A missing or empty file name goes straight to ERROR_LOADING without creating a
            // loader.
            if (fileName != null && !"".equals(fileName)) {
                Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                // Any of three signals counts as cancellation: the service flag, the loader state,
                // or the builder left in the expander field by the last EXPAND in this instance.
                if (!this.cancelled) {
                    Playlist.PlaylistLoader currentLoader = this.loader;
                    if (currentLoader == null || !currentLoader.isCancelled()) {
                        Playlist.PlaylistBuilder currentExpander = this.expander;
                        if (currentExpander == null || !currentExpander.isCancelled()) {
                            // A non-null result means loadPlaylist has already set FRESH and
                            // notified AudioService. Here the playlist becomes currentPlaylist and
                            // PLAYLIST_LOADED is sent.
                            if (playlist != null) {
                                if (playlist != null) {
                                    broadcast = new Intent();
                                    broadcast.setAction("com.Tortera.rinto.Audio486228.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                    broadcast.addCategory("android.intent.category.DEFAULT");
                                    currentPlaylist = playlist;
                                    broadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", fileName);
                                    broadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                    this.broadcastManager.sendBroadcast(broadcast);
                                }
                                return;
                            }

                            // A null result that was not cancelled sends PLAYLIST_NOT_LOADED with
                            // the reason that loadPlaylist stored, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast = new Intent();
                            broadcast.setAction("com.Tortera.rinto.Audio486228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            broadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.STATUS", this.status.name());
                            broadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", fileName);
                            this.broadcastManager.sendBroadcast(broadcast);
                            return;
                        }
                    }
                }

                // Reached whenever any cancellation signal was seen, even if a playlist had
                // already been read.
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
                return;
            }

            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(fileName, null);
            return;
        }

        if ("com.Tortera.rinto.Audio486228.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever playlist is current. With none, it fails at once with
            // ERROR_EXPANDING and an error broadcast that has neither a file name nor an id.
            Playlist source = currentPlaylist;
            if (source != null) {
                String sourceId = source.id;
                // Each of the four ids must name a string-array resource. A missing extra reads as
                // 0, which is not a valid resource id.
                int filesResId = intent.getIntExtra("com.Tortera.rinto.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.Tortera.rinto.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.Tortera.rinto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.Tortera.rinto.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME");
                // Saving happens only when the flag is set and the name is not empty. A null name
                // still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.Tortera.rinto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded = null;
                // A cancel that arrived before this point stops the expand before any resources
                // are read.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(source.id, source.name);
                        // Stored before the arrays are read so that a CANCEL arriving during the
                        // build can reach this builder.
                        this.expander = builder;
                        if (builder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            builder = this.expander;
                            // The expanded playlist takes its id, its name and these header fields
                            // from the source, while its tracks come from the four arrays.
                            builder.creator = source.creator;
                            builder.ownerClass = source.ownerClass;
                            builder.category = source.category;
                            builder.genre = source.genre;
                            builder.version = source.version;
                            expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during the build is checked only after the build returns, so a finished
                // result is still discarded as CANCELLED_EXPANDING.
                Playlist.PlaylistBuilder currentExpander = this.expander;
                if (currentExpander != null && currentExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, sourceId);
                    return;
                }

                // On success the status becomes EXPANDED before AudioService is told. The
                // broadcast goes out next, and only after that does the optional save move the
                // status on to SAVING and then SAVED or ERROR_SAVING.
                if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the expanded playlist, which currentPlaylist becomes.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        broadcast = new Intent();
                        broadcast.setAction("com.Tortera.rinto.Audio486228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        broadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }

                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, fileName);
                    }
                } else {
                    // A null result without cancellation, such as when resources were unavailable,
                    // reports ERROR_EXPANDING with the source id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, sourceId);
                }

                return;
            }

            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
        } else if ("com.Tortera.rinto.Audio486228.PlaylistManager.action.SAVE".equals(action)) {
            // The status is set here and again inside savePlaylist. A missing current playlist or
            // file name ends in ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME"));
        } else {
            "com.Tortera.rinto.Audio486228.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    /**
     * Reads the header first and reads the tracks only when the saved copy is young enough. It
     * returns null when the load is cancelled, fails, is stale or is missing. A cancelled header
     * leaves the status unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        Playlist.PlaylistLoader newLoader = new Playlist.PlaylistLoader();
        this.loader = newLoader;
        if (newLoader != null) {
            try {
                // The clock is read before the load, so the age is measured from the start of the
                // read.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    long age = now - this.loader.timestamp;
                    // A zero or negative limit accepts any age, and a negative age, from a
                    // timestamp later than now, counts as stale. For example, with the one-day
                    // default and a file stamped six hours before now, the age is 21600000, which
                    // is under 86400000, so the tracks are read.
                    if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller publishes the playlist as
                        // current.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    return playlist;
                }
                if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            } catch (FileNotFoundException notFound) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty name, skips writing and reports ERROR_SAVING with
        // that name.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(playlist);
            // The writer is kept in the loader field. onDestroy leaves it alone while the status
            // is SAVING, but a CANCEL in onStartCommand still marks it cancelled.
            this.loader = writer;
            if (writer == null) {
                return;
            }

            try {
                writer.save(this, fileName);
                // SAVED and PLAYLIST_SAVED follow only a save call that returned without throwing.
                this.setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.Tortera.rinto.Audio486228.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }

        // Reached both for rejected input and for an IOException from save.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is written first, then the preference. Because commit writes synchronously, a
        // static getStatus from another component sees the new value once this method returns.
        this.status = newStatus;
        SharedPreferences preferences = this.getSharedPreferences("com.Tortera.rinto.Audio486228.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Every failure path uses this single ERROR action. Receivers tell the cause from the STATUS
     * extra, and they get a file name or playlist id only when the caller passed one.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Tortera.rinto.Audio486228.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            broadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            broadcast.putExtra("com.Tortera.rinto.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, on the main thread, because onHandleIntent runs requests one
        // after another on the worker and would reach the cancel only after the current request
        // finished.
        if (intent != null && "com.Tortera.rinto.Audio486228.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            Playlist.PlaylistLoader currentLoader = this.loader;
            if (currentLoader != null) {
                currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            Playlist.PlaylistBuilder currentExpander = this.expander;
            if (currentExpander != null) {
                currentExpander.cancel();
            }

            // stopSelf leads to onDestroy, which repeats the cancellation for any loader or
            // builder that is still pending or running.
            this.stopSelf();
        }

        // The CANCEL intent still goes on to the queue. When the worker reaches it, no branch of
        // onHandleIntent acts on it.
        return super.onStartCommand(intent, flags, startId);
    }
}
