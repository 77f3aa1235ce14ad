/*
 * Keeps the audio cache map for one named cache file and coordinates the services that download
 * tracks and that load, save and update cache files. Requests arrive as start commands or direct
 * calls such as startDownload, setCurrentFile and preload. The service hands the work to
 * FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater by intent and learns each
 * outcome through four local broadcast receivers, which update the map and re-broadcast AudioCache
 * events. While downloads are active, a counter and a set of pending keys keep the service in the
 * foreground with a progress notification. When the last one ends, the map is saved if it changed.
 * Maps reach the loader and saver through a static registry keyed by cache file name, and
 * savingFileName and loadingFileName refuse a repeat save or load of a name already in progress.
 */
package com.Tortera.rinto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {


    /**
     * Reacts to the five FileDownloader broadcasts. An event touches the current map only when its
     * download was started for the current cache file or the map already reports the key as
     * downloaded. Each end event (downloaded, cancelled, error) for a counted download lowers
     * activeDownloads, and the last one leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.Tortera.rinto.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started while this same cache file was current,
            // because startDownload stamps currentFileName into this extra. A download started
            // before setCurrentFile switched files arrives with the old name and is false here.
            boolean isCurrentCache= (cacheFile != null && cacheFile.equals(AudioCacheService.this.currentFileName));

            if ("com.Tortera.rinto.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key= intent.getStringExtra("com.Tortera.rinto.extra.FROM_URI");
                // For a key the current map tracks, the status moves to DOWNLOADING and the key
                // joins pendingDownloads, so a later startDownload for it returns early instead of
                // starting a second download; the counter is not raised here.
                if (key != null && key.length() > 0 &&
                        (isCurrentCache || AudioCacheService.this.cacheMap.isDownloaded(key))) {
                    String path = intent.getStringExtra("com.Tortera.rinto.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(
                            key, CacheItem.CacheState.DOWNLOADING);

                    AudioCacheService.this.addPendingDownload(key);

                    AudioCacheService.this.broadcastDownloading(key, path);
                }
            }

            if ("com.Tortera.rinto.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key= intent.getStringExtra("com.Tortera.rinto.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if((isCurrentCache || AudioCacheService.this.cacheMap.isDownloaded(key))) {
                        String path = intent.getStringExtra("com.Tortera.rinto.extra.TO_PATH");
                        // Marks the item as downloaded in the current map and moves its status to
                        // DOWNLOADED, using the target path the downloader reports back.
                        AudioCacheService.this.cacheMap.setFlag(key, true);
                        AudioCacheService.this.cacheMap.setStatus(key,
                                CacheItem.CacheState.DOWNLOADED);

                        // The autoplay intent fires only when both the AUTOPLAY flag and the
                        // PendingIntent extra are present. A cancelled PendingIntent is swallowed,
                        // and the rest of the bookkeeping still runs.
                        boolean autoplay = intent.getBooleanExtra("com.Tortera.rinto.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.Tortera.rinto.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // wasPending must be read before the key is removed below, because
                        // isPendingDownload looks at the same set. Read afterwards, it would be
                        // false for this key and the counter would not drop for downloads of other
                        // cache files.
                        boolean wasPending = isCurrentCache || AudioCacheService.this.isPendingDownload(key);

                        // The key is removed from the pending downloads in any case
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                // The set is set back to null when it empties, so every reader
                                // null-checks it, as isPendingDownload and addPendingDownload do.
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);

                        // Only downloads this service counted may lower activeDownloads. Example:
                        // two downloads in flight give a counter of 2. The first DOWNLOADED leaves
                        // 1 and keeps the foreground; the second reaches 0, calls saveIfChanged
                        // and removes the notification. The clamp keeps a surplus end event from
                        // pushing the counter below zero.
                        if (wasPending) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download started under another cache file is forwarded to
                    // AudioCacheUpdater as SET_DOWNLOADED, carrying every original extra plus the
                    // cache file name, key and path, so that file's map can be marked. This also
                    // runs when the current map tracks the same key, so both files get updated.
                    if (!isCurrentCache) {
                        // The download belongs to another cache file, so that file is updated
                        String path = intent.getStringExtra("com.Tortera.rinto.extra.TO_PATH");
                        // Nothing is forwarded unless cache file, key and path are all non-empty,
                        // so a broadcast without AUDIO_CACHE_FILENAME only affects the current
                        // map.
                        if (cacheFile != null && cacheFile.length() > 0 &&
                                key != null && key.length() > 0 &&
                                path != null && path.length() > 0) {
                            Intent downloadedIntent = new Intent(
                                    "com.Tortera.rinto.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                downloadedIntent.putExtras(intent.getExtras());
                            }
                            downloadedIntent.putExtra("com.Tortera.rinto.extra.AUDIO_CACHE_FILENAME",
                                    cacheFile);
                            downloadedIntent.putExtra("com.Tortera.rinto.extra.KEY", key);
                            downloadedIntent.putExtra("com.Tortera.rinto.extra.PATH", path);
                            // ContextCompat calls startForegroundService on Android O and later
                            // and plain startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
                        }
                    }
                }
            }
            // Progress only redraws the shared foreground notification; it changes neither the map
            // nor the counters.
            if ("com.Tortera.rinto.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key= intent.getStringExtra("com.Tortera.rinto.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (isCurrentCache || AudioCacheService.this.cacheMap.isDownloaded(key))) {
                    long progress = intent.getLongExtra("com.Tortera.rinto.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.Tortera.rinto.extra.TOTAL_BYTES",0);
                    String path = intent.getStringExtra("com.Tortera.rinto.extra.TO_PATH");
                    // The text shown is the last path segment, split on '/' or, when the path has
                    // none, on '\'. Example: "/data/cache/a1b2.mp3" shows "a1b2.mp3", and a null
                    // path shows an empty text.
                    String filename = "";
                    if (path != null) {
                        filename = path;
                        int slashIndex = path.lastIndexOf('/');
                        if (slashIndex < 0)
                            slashIndex = path.lastIndexOf('\\');
                        if (slashIndex >= 0)
                            filename = path.substring(slashIndex+1);
                    }

                    // Byte counts are narrowed to int for setProgress with total as the maximum;
                    // e.g. 1,000,000 of 4,000,000 bytes draws a quarter-full bar. The builder is
                    // shared with startDownload, so content text set by either stays on it.
                    Notification notification =
                                AudioCacheService.this.getNotificationBuilder()
                                        .setContentText(filename)
                                        .setProgress((int) total, (int) progress, false)
                                        .build();
                    // Posting under the same id passed to startForeground replaces the foreground
                    // notification in place instead of adding a second one.
                    AudioCacheService.this.notificationManager.notify(
                                        R.id.audio_download_notification, notification);
                }
            }
            // A cancelled download gets the CANCELLED status. If it was counted (current cache
            // file or still pending), it leaves the pending set and lowers the counter just as a
            // completed one does, but no DOWNLOADED event is re-broadcast.
            if ("com.Tortera.rinto.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key= intent.getStringExtra("com.Tortera.rinto.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (isCurrentCache || AudioCacheService.this.cacheMap.isDownloaded(key))) {
                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                    // Unlike the DOWNLOADED branch, the pending set is cleared here only when the
                    // key was counted.
                    if (isCurrentCache || AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            // An error sets ERROR and re-broadcasts AudioCache ERROR: with the downloader's
            // message in the FILE extra when one is given, and through broadcastError otherwise.
            // Pending cleanup and counting follow the same rule as cancellation.
            if ("com.Tortera.rinto.FileDownloader.broadcast.ERROR".equals(action)) {
                String key= intent.getStringExtra("com.Tortera.rinto.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (isCurrentCache || AudioCacheService.this.cacheMap.isDownloaded(key))) {
                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.Tortera.rinto.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        android.content.Intent errorIntent= new android.content.Intent();
                        errorIntent.setAction("com.Tortera.rinto.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.Tortera.rinto.extra.FILE", errorMessage);
                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        AudioCacheService.this.broadcastError();
                    if (isCurrentCache || AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Listens for the outcome of a save started by startSaver, acting only on a broadcast naming
     * the file in savingFileName. Every outcome clears savingFileName, so a later startSaver for
     * that name is no longer refused, and then starts the load waiting in pendingFileName, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Tortera.rinto.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Tortera.rinto.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    // lastSaveTime is taken when SAVED arrives, so hasChangedSinceSave reports
                    // false until a status change stamps lastChangeTime again.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaveComplete(filename);
                    AudioCacheService.this.savingFileName = "";
                    // The waiting load starts only after the save has ended. startLoader clears
                    // pendingFileName itself when it starts; the reset here also covers a name
                    // startLoader refused because it was already loading.
                    if (AudioCacheService.this.pendingFileName != null &&
                                AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(
                                    AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }

            // A cancelled save re-broadcasts CANCELLED without touching lastSaveTime, so the map
            // still counts as changed and the next saveIfChanged tries again.
            if ("com.Tortera.rinto.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Tortera.rinto.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null &&
                                AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(
                                    AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }

            // A failed save is reported with the generic error broadcast. As with cancellation,
            // lastSaveTime is left alone, so the changes still count as unsaved.
            if ("com.Tortera.rinto.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Tortera.rinto.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null &&
                                AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(
                                    AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader outcomes. Broadcasts flagged MERGE_AND_DELETE, which preload sets,
     * fold another cache file into the current map. The others complete a load started by
     * startLoader for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Tortera.rinto.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Tortera.rinto.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.Tortera.rinto.extra.MERGE_AND_DELETE", false)) {
                        boolean aggregated= false;

                        // No merge happens when the loaded file is the current one, since the
                        // current map already stands for it.
                        if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFileName)) {
                            // The loaded map is looked up in the static registry under its file
                            // name. If none is registered, the broadcast changes nothing and no
                            // LOADED is re-sent.
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.deleteCallback = AudioCacheService.this.deleteCallback;
                                    cacheMap.statusListener = AudioCacheService.this.cacheStatusListener;
                                    // The loaded map absorbs the current map's items and then
                                    // becomes the current map, registered under currentFileName;
                                    // the identity check keeps a map from merging into itself. The
                                    // other file's entries thus move under the current file name.
                                    if (cacheMap != AudioCacheService.this.cacheMap &&
                                            AudioCacheService.this.cacheMap != null) {
                                        cacheMap.merge(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = cacheMap;
                                    AudioCacheService.putCacheMap(
                                            AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                                }
                                // The merged-in file is deleted in the background and marked as
                                // not found in preferences, so preload skips it afterwards; the
                                // result of the deletion is ignored.
                                File cacheFile = AudioCacheService.this.getFileStreamPath(filename);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.ResultCallback() {
                                                @Override
                                                public void onResult(boolean success) {
                                                    // The result of the deletion is ignored
                                                }
                                            }
                                    );
                                    deleteTask.execute(cacheFilePath);
                                }

                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                // Only the registry entry under the old name is dropped; the same
                                // map object stays reachable under currentFileName.
                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);

                                aggregated= true;
                            }
                        }

                        // Stamping lastChangeTime makes hasChangedSinceSave true, so the next
                        // saveIfChanged writes the merged map to the current file.
                        if (aggregated) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFileName)){

                        // switchCache with save=true merges the map now in memory into the one
                        // registered for this name, unless they are the same object, and makes it
                        // current. This keeps entries added while the load ran. With no registered
                        // map, a fresh map is made and another load is started.
                        AudioCacheService.this.switchCache(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingFileName))
                            AudioCacheService.this.pendingFileName = "";
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // loadingFileName is cleared last, so a new startLoader for this name
                        // stays refused until the load has been applied.
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
            // Cancellation and errors count only for the load named in loadingFileName. preload
            // does not set that field, so its merge loads are told apart by the MERGE_AND_DELETE
            // flag instead.
            if ("com.Tortera.rinto.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Tortera.rinto.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            // A file missing during a preload merge is recorded in preferences, so preload skips
            // that name from then on. A missing current file becomes an error broadcast instead.
            if ("com.Tortera.rinto.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Tortera.rinto.extra.FILENAME");
                boolean aggregate= intent.getBooleanExtra("com.Tortera.rinto.extra.MERGE_AND_DELETE", false);
                if (aggregate) {
                    // Means that the file was first loaded for aggregation but it was not found, so remember not to try that in the future
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            if ("com.Tortera.rinto.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Tortera.rinto.extra.FILENAME");
                boolean aggregate= intent.getBooleanExtra("com.Tortera.rinto.extra.MERGE_AND_DELETE", false);
                // Errors during a preload merge are dropped and, unlike a missing file, not
                // recorded, so a later preload of that name tries again.
                if (!aggregate && filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater broadcasts, which follow a finished download being forwarded to
     * another cache file. A key still in pendingDownloads is removed and the counter lowered, as
     * in FileDownloaderReceiver.
     */
    public class  AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // On SAVED the autoplay intent fires and DOWNLOADED is re-broadcast whether or not the
            // key was pending; only a pending key lowers activeDownloads.
            if ("com.Tortera.rinto.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key= intent.getStringExtra("com.Tortera.rinto.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.Tortera.rinto.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.Tortera.rinto.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.Tortera.rinto.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }


                    boolean wasPending = AudioCacheService.this.isPendingDownload(key);

                    if (wasPending) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else
                        AudioCacheService.this.broadcastDownloaded(key, path);
                }
            } else if ("com.Tortera.rinto.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key= intent.getStringExtra("com.Tortera.rinto.extra.KEY");
                // Cancel and error replies only clean up a pending key; nothing is re-broadcast
                // for them.
                if (key != null && key.length() > 0 &&
                        AudioCacheService.this.isPendingDownload(key)) {

                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }

            } else if ("com.Tortera.rinto.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key= intent.getStringExtra("com.Tortera.rinto.extra.KEY");

                if (key != null && key.length() > 0 &&
                        AudioCacheService.this.isPendingDownload(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }


    /**
     * Optional outside listener that cacheStatusListener passes each status change to, after
     * broadcasting it.
     */
    private AudioCacheManager.StatusListener statusListener;
    /**
     * Name of the cache file the current map belongs to, empty until setCurrentFile gives one. It
     * is stamped on each download so end events can be matched against it.
     */
    private String currentFileName= "";
    /**
     * Name of the save in progress. startSaver refuses a second save of this name until a saver
     * broadcast clears it. It is null until onCreate registers the saver receiver and sets it to
     * empty.
     */
    private String savingFileName;
    /**
     * Name of the load in progress, guarding startLoader in the same way; preload merges do not
     * set it.
     */
    private String loadingFileName;
    /**
     * A cache file waiting to be loaded once the running save ends; empty means none.
     */
    private String pendingFileName= "";
    /**
     * lastChangeTime and lastSaveTime hold wall-clock milliseconds, and the map counts as unsaved
     * while the change time is later. Both start at 0, and 0 > 0 is false, so a fresh service
     * reports no change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused for every update, so text and progress set on it persist between
     * builds.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys handed to FileDownloader whose end has not been seen. The set is null rather than empty
     * when it holds nothing.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads counted by startDownload and not yet ended; while above zero the service stays in
     * the foreground. The end handlers clamp it at zero.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Package-private so the inner receivers and the broadcast helpers share the one
     * LocalBroadcastManager obtained in onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Given to each map this service uses. A map reports a deletion's result here, and the service
     * re-broadcasts it as DELETED or as an error naming the path. It must stay declared above the
     * cacheMap field: instance fields initialize in text order, and that field's initializer
     * passes this callback.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(final String key, String path, boolean success) {
            if (success)
                AudioCacheService.this.broadcastDeleted(key, path);
            else
                AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Registry of cache maps keyed by cache file name, reached through putCacheMap and
     * getCacheMap. Being static, it outlives any one service instance; it is created on the first
     * put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /** The instance that is running, for the playlist rows that show their tracks' cache state. */
    private static AudioCacheService running;

    /**
     * Returns the live service, or null before onCreate and after onDestroy, exposed only through
     * the AudioCacheManager interface.
     */
    static AudioCacheManager running() {
        return running;
    }

    /**
     * Registers a map under a cache file name, or removes the entry when the map is null, since
     * ConcurrentHashMap accepts no null values. A null or empty name is ignored.
     */
    public static void putCacheMap(final String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (AudioCacheService.cacheMaps == null)
                AudioCacheService.cacheMaps= new ConcurrentHashMap<>();
            if (AudioCacheService.cacheMaps != null) {
                if (cacheMap != null)
                    AudioCacheService.cacheMaps.put(key, cacheMap);
                else
                    AudioCacheService.cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name with no entry, and before the first put.
     */
    public static AudioCacheMap getCacheMap(final String key) {
        AudioCacheMap cacheMap= null;
        if (key != null && key.length() > 0 && AudioCacheService.cacheMaps != null) {
            cacheMap = AudioCacheService.cacheMaps.get(key);
        }
        return cacheMap;
    }

    /**
     * The map for currentFileName. switchCache and a preload merge replace it, and onDestroy sets
     * it to null, so its users null-check first. Its status listener is attached in onCreate,
     * because cacheStatusListener is declared further down and is still null when this initializer
     * runs.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Starts a save of the current map under currentFileName only when a status change came after
     * the last completed save.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * Records "notfound_" plus the file name as true in the service's private preferences; preload
     * reads the same file and key. apply writes in the background.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Attached to the current map. Each status change stamps lastChangeTime, which is what lets
     * saveIfChanged write the map; the change is then broadcast and passed to the outside
     * listener.
     */
    private AudioCacheManager.StatusListener cacheStatusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(key, state);
            if (AudioCacheService.this.statusListener != null)
                AudioCacheService.this.statusListener.onStatusChanged(key, state);
        }
    };

    /**
     * Hands a map to AudioCacheSaver by registering it under the file name and putting only that
     * name in the intent. An empty name, a null map, or the name already being saved leaves
     * everything unchanged.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null &&
                !filename.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            AudioCacheService.putCacheMap(filename, cacheMap);

            intent.putExtra("com.Tortera.rinto.extra.FILENAME", filename);
            // savingFileName is set before the saver starts, so its reply can be matched and
            // repeat calls are refused until then.
            this.savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the map registered for newFileName current and gives it this service's callbacks. If
     * none is registered, a fresh empty map is registered and a load started, so the current map
     * stays empty until LOADED arrives. With save true, the old map's items are merged into the
     * registered one first.
     */
    private void switchCache(final String newFileName, boolean save) {
        AudioCacheMap newCacheMap = AudioCacheService.getCacheMap(newFileName);
        if (newCacheMap == null) {
            this.cacheMap= new AudioCacheMap(this.deleteCallback);
            this.cacheMap.statusListener= this.cacheStatusListener;
            AudioCacheService.putCacheMap(newFileName, this.cacheMap);
            startLoader(newFileName);
        } else {
            newCacheMap.deleteCallback= this.deleteCallback;
            newCacheMap.statusListener= this.cacheStatusListener;
            if (save) {
                // Merge the two cache maps
                if (this.cacheMap != null && newCacheMap != this.cacheMap)
                    newCacheMap.merge(this.cacheMap);
            }
            this.cacheMap = newCacheMap;
        }
        this.currentFileName = newFileName;
    }

    private boolean hasChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * The builder targets the "audio_cache" channel created in onCreate on Android O and later. It
     * is ongoing and alerts only once, so later progress updates redraw without sound.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(
                    this.getApplicationContext(),
                    "audio_cache"
            )
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Null-safe membership test, needed because pendingDownloads is null whenever it is empty.
     */
    final boolean isPendingDownload(String key) {
        return (this.pendingDownloads != null && key != null &&
                this.pendingDownloads.contains(key));
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // running is published first, so the service can be reached as soon as it exists;
        // onDestroy clears it only if it still points here.
        running = this;

        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager) this.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the id matches the one the builder
        // uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // A missing map or the shared EMPTY placeholder is swapped for a fresh one, and the status
        // listener is attached here in either case.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY)
            this.cacheMap= new AudioCacheMap(this.deleteCallback);
        this.cacheMap.statusListener = this.cacheStatusListener;

        // Receivers are created and registered only while their field is null; onDestroy
        // unregisters them and nulls the fields.
        if (this.downloaderReceiver == null) {
            android.content.IntentFilter filter = new android.content.IntentFilter(
                    "com.Tortera.rinto.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Tortera.rinto.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Tortera.rinto.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Tortera.rinto.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Tortera.rinto.FileDownloader.broadcast.ERROR");

            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();

            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            android.content.IntentFilter filter = new android.content.IntentFilter(
                    "com.Tortera.rinto.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Tortera.rinto.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Tortera.rinto.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();

            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.saverReceiver, filter);
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            android.content.IntentFilter filter = new android.content.IntentFilter(
                    "com.Tortera.rinto.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Tortera.rinto.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Tortera.rinto.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Tortera.rinto.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();

            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.loaderReceiver, filter);
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            android.content.IntentFilter filter = new android.content.IntentFilter(
                    "com.Tortera.rinto.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Tortera.rinto.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Tortera.rinto.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.updaterReceiver, filter);
            }

        }
    }

    /**
     * Receivers are unregistered first, so no broadcast arrives after the map is detached below.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(
                    this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(
                    this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(
                    this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(
                    this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // A final save starts if the map changed. startSaver puts the map in the static registry
        // under its name before cacheMap is cleared, so the map stays reachable there.
        this.saveIfChanged();

        // The map's callbacks are detached, so a map left in the registry no longer calls into
        // this destroyed service.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteCallback = null;
        }

        // With cacheMap null, the accessors return their empty results, the item setters do
        // nothing, and a late delete callback returns early.
        this.cacheMap = null;
        if (running == this)
            running = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches start commands by action. START only brings the service up. SAVE_CACHE and
     * LOAD_CACHE fall back to currentFileName when no file name is given. DOWNLOAD and DELETE take
     * the key from FROM_URI. SET_ITEM and unknown actions do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.Tortera.rinto.AudioCache.action.START")) {
            // Starting the service is all there is to do
        } else if (action.equals("com.Tortera.rinto.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Tortera.rinto.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                        this.currentFileName != null && this.currentFileName.length() > 0)
                    filename = this.currentFileName;
            // With ONLY_IF_CHANGED the save is skipped unless a status change followed the last
            // completed save. Without it, the save starts unless startSaver refuses the name.
            boolean onlyIfChanged= intent.getBooleanExtra("com.Tortera.rinto.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.hasChangedSinceSave())
                this.saveCache(filename);
        } else if (action.equals("com.Tortera.rinto.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Tortera.rinto.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    this.currentFileName != null && this.currentFileName.length() > 0)
                filename = this.currentFileName;

            this.startLoader(filename);
        } else if (action.equals("com.Tortera.rinto.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.Tortera.rinto.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.Tortera.rinto.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Tortera.rinto.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Tortera.rinto.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Tortera.rinto.extra.AUTOPLAY_INTENT");

            this.startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.Tortera.rinto.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.Tortera.rinto.extra.FROM_URI");
            this.deleteCache(key);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Switches to another cache file. With no current name, the target is switched to with
     * save=true, so items gathered before a name existed merge into it. From a named file, the
     * current map is registered and saved under its own name first, then switched away with
     * save=false, so the two files stay separate. The current name or an empty one changes
     * nothing.
     */
    public final void setCurrentFile(final String file) {
        if (file.length() > 0) {
            if (this.cacheMap != null) {
                if (file.equals(this.currentFileName))
                    return;
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    this.switchCache(file, true);
                    return;
                }
                AudioCacheService.putCacheMap(this.currentFileName, this.cacheMap);
                this.saveCache(this.currentFileName);
            }
            this.switchCache(file, false);
        }
    }

    /**
     * Saves the current map under filename without checking for changes.
     */
    private void saveCache(String filename) {
        startSaver(filename, this.cacheMap);
    }

    /**
     * Creates the set on first use, since it is nulled whenever it empties.
     */
    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null)
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        this.pendingDownloads.add(key);
    }

    /**
     * Queues a plain download with no overwrite and no autoplay; the return value is
     * startDownload's.
     */
    public final boolean queueDownload(String key) {
        return this.startDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or
     * handed to FileDownloader. Returns false when the map is gone, the key is empty, or a needed
     * download finds no network.
     */
    public final boolean startDownload(String key, boolean overwriteCache, boolean autoplay,
                                 PendingIntent autoplayIntent) {
        if (this.isPendingDownload(key)) {
            // The file is already in the download queue
            return true;
        }
        // Make sure we're in the foreground immediately while downloading
        Notification notification = this.getNotificationBuilder()
                .setContentText("")
                .build();
        // For every request that gets past the pending check, the counter is raised and the
        // foreground entered before the cache and network checks. A request that hands nothing
        // to the downloader lowers the counter again before it returns.
        this.activeDownloads++;
        // Progress updates later reuse this same notification id and redraw it.
        this.startForeground(R.id.audio_download_notification, notification);

        boolean ret= false;
        if (this.cacheMap != null && key != null && key.length() > 0) {
            boolean needsDownload = true;
            // A cached key counts only while its file still exists; an entry whose file was
            // removed falls through to a fresh download. overwriteCache skips this check entirely.
            if (!overwriteCache && this.cacheMap.isCached(key)) {
                // We already have it?
                String path = this.cacheMap.getPath(key);
                if (new File(path).exists()) {
                    needsDownload = false;
                    this.cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    this.broadcastAlreadyInCache(key, path);
                    ret= true;
                }
            }
            // Without a network, a needed download is not started, and the request ends below with
            // false.
            if (needsDownload && NetworkUtils.isAvailable(this)) {
                this.cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                // Need to make sure all the folders exist!
                (new File(this.cacheMap.getDirectory())).mkdirs();

                // Create a unique filename
                String path = this.cacheMap.createUniquePath(key);
                // Put it in the map now
                this.cacheMap.setPath(key, path);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.Tortera.rinto.extra.FROM_URI", key);
                downloadIntent.putExtra("com.Tortera.rinto.extra.TO_PATH",
                        this.cacheMap.getPath(key));
                downloadIntent.putExtra("com.Tortera.rinto.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.Tortera.rinto.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.Tortera.rinto.extra.AUDIO_CACHE_FILENAME",
                        this.currentFileName);
                downloadIntent.putExtra("com.Tortera.rinto.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.Tortera.rinto.extra.AUTOPLAY_INTENT",
                        autoplayIntent);
                // The OVERWRITE extra sent is always false: overwriteCache only decides whether
                // the cache check above is skipped, and a new unique path is made either way.
                downloadIntent.putExtra("com.Tortera.rinto.extra.OVERWRITE", false);
                ArrayList<String> list= new ArrayList<>();
                list.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.Tortera.rinto.extra.UNACCEPTABLE_MIME_TYPES",
                        list);
                this.startService(downloadIntent);
                // The key becomes pending only once the downloader has been started. This return
                // leaves activeDownloads raised; the matching decrement comes with the DOWNLOADED,
                // CANCELLED or ERROR broadcast.
                this.addPendingDownload(key);
                return true;
            }

        }

        // No end event will come for this request, so the counter is lowered here
        this.activeDownloads--;
        // Example: with no other downloads, a request for a cached file raises the counter to 1
        // and brings it back to 0 here. That saves the map if it changed and drops the foreground
        // just entered.
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.saveIfChanged();
            this.stopForeground(true);
        }
        return ret;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The request goes to FileDownloader, and the
     * counter drops later, when its CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if (this.cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = this.cacheMap.getStatus(key);
            if (status == CacheItem.CacheState.QUEUED ||
                        status == CacheItem.CacheState.DOWNLOADING) {

                Intent intent = new Intent("com.Tortera.rinto.FileDownloader.action.CANCEL",
                        null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.Tortera.rinto.extra.FROM_URI", key);
                intent.putExtra("com.Tortera.rinto.extra.TIMESTAMP",
                        System.currentTimeMillis());
                intent.putExtra("com.Tortera.rinto.extra.AUDIO_CACHE_FILENAME",
                        this.currentFileName);
                this.startService(intent);
            }
        }
    }public final boolean deleteCache(final String key) {
        // Returns false without changing anything when the map is gone, the key is empty or the
        // network check fails. Otherwise it returns true exactly when the key is cached, even if
        // no path is recorded.
        if (this.cacheMap == null || key == null || key.length() == 0 ||
                !NetworkUtils.isAvailable(this))
            return false;
        boolean ret= false;
        if (this.cacheMap.isCached(key)) {
            ret= true;
            final String path = this.cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // FileDeleteTask removes the file; its callback resets the entry or reports
                    // the failure.
                    FileDeleteTask deleteTask = new FileDeleteTask(
                            new FileDeleteTask.ResultCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    // After onDestroy the map is gone and the service reports
                                    // nothing.
                                    if (AudioCacheService.this.cacheMap == null)
                                        return;
                                    // On success the downloaded flag is cleared and the status
                                    // goes back to READY before DELETED is broadcast.
                                    if (success) {
                                        AudioCacheService.this.cacheMap.setFlag(key, false);
                                        AudioCacheService.this.cacheMap.setStatus(key,
                                                CacheItem.CacheState.READY);
                                        AudioCacheService.this.broadcastDeleted(key, path);
                                    } else {
                                        AudioCacheService.this.broadcastErrorMessage(
                                                key,
                                                getString(R.string.unable_to_delete_file, path)
                                        );
                                    }
                                }
                            }
                    );
                    deleteTask.execute(path);
                }
                else {
                    // A file already missing counts as deleted: the entry is reset at once, and no
                    // DELETED broadcast is sent.
                    this.cacheMap.setFlag(key, false);
                    this.cacheMap.setStatus(key,
                            CacheItem.CacheState.READY);
                }
            }
        }
        return ret;
    }
    /**
     * Starts AudioCacheLoader unless that name is already loading. loadingFileName is set first,
     * so the loader's replies can be matched. A matching pendingFileName is cleared because its
     * load is now under way.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Tortera.rinto.extra.FILENAME", filename);
            this.loadingFileName = filename;
            this.startService(intent);
            if (filename.equals(this.pendingFileName))
                this.pendingFileName = "";
        }
    }
    /**
     * Asks the loader to load another cache file and merge it into the current map
     * (MERGE_AND_DELETE), unless that file is current or was recorded as not found. No
     * loadingFileName guard applies, so each call starts the loader again.
     */
    public final void preload(String key) {
        if (key.length() > 0) {
            boolean notFound = false;
            if (key.length() > 0) {
                SharedPreferences preferences = this.getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + key, false);
                }
            }
            if (!notFound && !key.equals(this.currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.Tortera.rinto.extra.FILENAME", key);
                intent.putExtra("com.Tortera.rinto.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }public final void setItemValue(String key, int value) {
        // These three setters do nothing once onDestroy has cleared the map.
        if (this.cacheMap != null)
            this.cacheMap.setValue(key, value);
    }public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (this.cacheMap != null)
            cacheMap.setStatus(key, status);
    }public final void setItemFlag(String key, boolean value) {
        if (this.cacheMap != null)
            this.cacheMap.setFlag(key, value);
    }

    /**
     * The broadcast helpers from here on go through the in-process LocalBroadcastManager with
     * CATEGORY_DEFAULT. This one sends an empty FILE extra, for failures that carry neither
     * message nor key.
     */
    final void broadcastError() {
        android.content.Intent intent= new android.content.Intent();
        intent.setAction("com.Tortera.rinto.AudioCache.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Tortera.rinto.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, e.g. "DOWNLOADED", which a receiver can turn back with
     * CacheItem.CacheState.valueOf.
     */
    void broadcastStatusChange(String key, CacheItem.CacheState status) {
        android.content.Intent intent= new android.content.Intent();
        intent.setAction("com.Tortera.rinto.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Tortera.rinto.extra.STATUS", status.name());
        intent.putExtra("com.Tortera.rinto.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        android.content.Intent intent= new android.content.Intent();
        intent.setAction("com.Tortera.rinto.AudioCache.broadcast.LOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Tortera.rinto.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaveComplete(String filename) {
        android.content.Intent intent= new android.content.Intent();
        intent.setAction("com.Tortera.rinto.AudioCache.broadcast.SAVED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Tortera.rinto.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        android.content.Intent intent= new android.content.Intent();
        intent.setAction("com.Tortera.rinto.AudioCache.broadcast.CANCELLED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Tortera.rinto.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this carries the message under ERROR_MESSAGE and the key under FILE.
     */
    final void broadcastErrorMessage(String key, String message) {
        android.content.Intent intent= new android.content.Intent();
        intent.setAction("com.Tortera.rinto.AudioCache.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Tortera.rinto.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.Tortera.rinto.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        android.content.Intent intent= new android.content.Intent();
        intent.setAction("com.Tortera.rinto.AudioCache.broadcast.DELETED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Tortera.rinto.extra.FROM_URI", key);
        intent.putExtra("com.Tortera.rinto.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String key, String path) {
        android.content.Intent intent= new android.content.Intent();
        intent.setAction("com.Tortera.rinto.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Tortera.rinto.extra.FROM_URI", key);
        intent.putExtra("com.Tortera.rinto.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload in place of DOWNLOADING and DOWNLOADED when the file is already
     * cached, with its stored path.
     */
    void broadcastAlreadyInCache(String key, String path) {
        android.content.Intent intent= new android.content.Intent();
        intent.setAction("com.Tortera.rinto.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Tortera.rinto.extra.FROM_URI", key);
        intent.putExtra("com.Tortera.rinto.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        android.content.Intent intent= new android.content.Intent();
        intent.setAction("com.Tortera.rinto.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Tortera.rinto.extra.FROM_URI", key);
        intent.putExtra("com.Tortera.rinto.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns an empty string once the map is gone; otherwise whatever the map records for the
     * key.
     */
    @Override
    public final String getCachePath(String key) {
        String path= "";
        if (this.cacheMap != null)
            path = this.cacheMap.getPath(key);
        return path;
    }

    /**
     * Reports false once onDestroy has cleared the map, as isDownloaded does.
     */
    @Override
    public final boolean isCached(String key) {
        boolean isCached= false;
        if (this.cacheMap != null)
            isCached = this.cacheMap.isCached(key);
        return isCached;
    }

    @Override
    public final boolean isDownloaded(String key) {
        boolean isCached= false;
        if (this.cacheMap != null)
            isCached = this.cacheMap.isDownloaded(key);
        return isCached;
    }

    /**
     * Falls back to CacheItem.empty() when the map is gone, so callers get an item rather than
     * null.
     */
    @Override
    public final CacheItem getItem(String key) {
        CacheItem item;
        if (this.cacheMap != null)
            item = this.cacheMap.getItem(key);
        else
            item = CacheItem.empty();
        return item;
    }
}
