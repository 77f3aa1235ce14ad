/*
 * Runs playlist load, expand and save jobs in a background service and reports each outcome
 * through local broadcasts. Each job records its progress as a PlaylistStatus, kept both in a
 * field and in private shared preferences, so static helpers such as isExpanding can read it from
 * other components. A successful load or expand stores its result in a static field, which a later
 * expand or save reads as its input. An expand or save therefore only has a playlist to work on
 * after a load or a call to setLoadedPlaylist. Cancel intents are acted on as they arrive, before
 * they are queued, by setting a flag and cancelling the running loader or builder.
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

public class Audio486247_PlaylistManager extends IntentService {

    /**
     * Set in onCreate. Every result and error broadcast goes through it, so only receivers
     * registered in this app's process get them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Action names share the prefix returned by getActionPrefix, while the extras below use a
     * shorter prefix without the Audio486247 segment.
     */
    private static String ACTION_LOAD_PLAYLIST = "com.Tortera.rinto.Audio486247.PlaylistManager.action.LOAD";
    private static String ACTION_EXPAND_PLAYLIST = "com.Tortera.rinto.Audio486247.PlaylistManager.action.EXPAND";
    private static String ACTION_SAVE_PLAYLIST = "com.Tortera.rinto.Audio486247.PlaylistManager.action.SAVE";
    private static String ACTION_CANCEL = "com.Tortera.rinto.Audio486247.PlaylistManager.action.CANCEL";

    private static String EXTRA_FILENAME = "com.Tortera.rinto.PlaylistManager.extra.FILENAME";
    private static String EXTRA_MAX_AGE_MILLISECS = "com.Tortera.rinto.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static String EXTRA_FILES_RES_ID = "com.Tortera.rinto.PlaylistManager.extra.FILES_RES_ID";
    private static String EXTRA_TITLES_RES_ID = "com.Tortera.rinto.PlaylistManager.extra.TITLES_RES_ID";
    private static String EXTRA_DESCRIPTIONS_RES_ID = "com.Tortera.rinto.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static String EXTRA_TRACK_TYPES_RES_ID = "com.Tortera.rinto.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static String EXTRA_SAVE_AFTER_EXPANDING = "com.Tortera.rinto.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static String EXTRA_STATUS = "com.Tortera.rinto.PlaylistManager.extra.STATUS";
    private static String EXTRA_PLAYLIST_ID = "com.Tortera.rinto.PlaylistManager.extra.PLAYLIST_ID";

    private static String BROADCAST_PLAYLIST_LOADED = "com.Tortera.rinto.Audio486247.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static String BROADCAST_PLAYLIST_EXPANDED = "com.Tortera.rinto.Audio486247.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static String BROADCAST_PLAYLIST_SAVED = "com.Tortera.rinto.Audio486247.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static String BROADCAST_PLAYLIST_NOT_LOADED = "com.Tortera.rinto.Audio486247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static String BROADCAST_ERROR = "com.Tortera.rinto.Audio486247.PlaylistManager.broadcast.ERROR";

    /**
     * In-memory copy of the last status. setStatus also writes it to preferences, and
     * broadcastError reads this copy to report which failure happened.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives any one service instance. A successful load or expand and
     * setLoadedPlaylist write it, and expand and save read it as their input.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel, through
     * these references, whatever job the worker thread is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    public Audio486247_PlaylistManager() {
        super("Audio486247_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service. The zero max age turns off the freshness check
     * in loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio486247_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when it loaded and is fresh enough, and otherwise returns null
     * with the reason left in status. A loader that was cancelled without failing leaves status at
     * LOADING, and onHandleIntent reports the cancellation.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the load, so the time spent reading the file doesn't
                // count toward its age.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long fileAgeMillisecs = nowMillis - loader.timestamp;
                    // A max age of zero or less accepts any file. Otherwise the age must lie
                    // between 0 and the limit. With a limit of 86,400,000 ms, a file written
                    // 90,000,000 ms ago is STALE. A timestamp later than now gives a negative age,
                    // which is also STALE.
                    if ((maxAgeMillisecs <= 0L) || ((fileAgeMillisecs >= 0L) && (fileAgeMillisecs <= maxAgeMillisecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist here on the worker thread,
                        // before onHandleIntent stores it and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component with a context can poll it. With
     * no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences("com.Tortera.rinto.Audio486247.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Every action and broadcast name here begins with this string, so a receiver can match them
     * by prefix.
     */
    public static String getActionPrefix() {
        return "com.Tortera.rinto.Audio486247.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that expand and save work on, without a load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty name, ends in ERROR_SAVING with an error broadcast and
     * nothing written. Otherwise status goes to SAVING and then to SAVED, or to ERROR_SAVING if
     * the write throws.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the writer in loader lets a cancel in onStartCommand reach it, while
            // onDestroy leaves it alone as long as status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so the new status is stored before any following broadcast lets
     * other components query it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.Tortera.rinto.Audio486247.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation this
     * was. The file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they work from any component
     * without holding a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here, so every handler on the worker thread reuses the same instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish
        if (status != PlaylistStatus.SAVING) {
            // The loader is stopped by setting its state field directly to CANCELLED rather than
            // through a method call.
            if ((loader != null) &&
                    (loader.isRunning() ||
                     loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status, so an expand in progress is told to stop
        // when the service is destroyed.
        if ((expander != null) &&
                (expander.isPending() ||
                 expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the limit is one day, 24*60*60*1000 = 86,400,000 ms.
                // Intents from createLoadIntent always carry 0, which disables the check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((fileName != null) && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // A cancel sent during the load shows up in the flag or in the loader. An
                    // expander left over from an earlier expand in this instance is checked too.
                    // Any one of them turns the result into CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist == null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status says why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(resultIntent);
                        } else if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver reacting to it
                            // already sees the new playlist through getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, fileName);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                } else {
                    // A null or empty file name is reported as ERROR_LOADING without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local, so a change to the static field during the expand
                // doesn't affect this job.
                Playlist existingPlaylist = loadedPlaylist;
                if (existingPlaylist != null) {
                    String existingPlaylistId = existingPlaylist.id;
                    // The four extras are ids of string-array resources. Their arrays are passed
                    // to addTracks in this same order.
                    int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveToFileAfterExpanding = false;
                    // A missing file name is not the empty string, so the save flag is still read.
                    // savePlaylist then turns the null name into ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveToFileAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before this intent was handled ends the job here,
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else {
                        if (existingPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder is seeded only with the existing id and name plus
                                // the metadata copied below, so the expanded playlist keeps the
                                // same id.
                                expander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesArrayResId);
                                    String[] titles = resources.getStringArray(titlesArrayResId);
                                    String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                                    String[] types = resources.getStringArray(trackTypesArrayResId);
                                    expander.description = existingPlaylist.description;
                                    expander.source = existingPlaylist.source;
                                    expander.ownerClass = existingPlaylist.ownerClass;
                                    expander.location = existingPlaylist.location;
                                    expander.options = existingPlaylist.options;
                                    playlist = expander.addTracks(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // If the builder was cancelled by onStartCommand or onDestroy during the
                    // build, that cancellation takes precedence over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    } else {
                        if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, existingPlaylistId);
                        } else if (playlist != null) {
                            // The order is: status EXPANDED, AudioService told, static playlist
                            // replaced, broadcast sent, then the optional save. The save moves the
                            // status on to SAVING and then to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(playlist);

                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                            if (saveToFileAfterExpanding) {
                                savePlaylist(playlist, fileName);
                            }
                        }
                    }
                } else {
                    // Expanding needs a playlist from an earlier load or from setLoadedPlaylist.
                    // With none, the error broadcast carries neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever playlist is currently stored. If there is none, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Left empty, all cancellations in this class are handled in the onStartCommand() method
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives and before it is queued, so a cancel
        // reaches the loader or builder while the worker thread is still busy with an earlier job.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed to super, which queues it like any other intent.
        // onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
