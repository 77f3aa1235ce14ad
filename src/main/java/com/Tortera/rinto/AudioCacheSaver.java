/*
 * Saves one audio cache index on a worker thread while the service sits in the foreground, then
 * reports how it went. onCreate enters the foreground before any request is handled.
 * onHandleIntent writes the map and answers with a broadcast whose action ends in the result word.
 * The enterForeground helper is shared with AudioCacheUpdater.
 */
package com.Tortera.rinto;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that cache index file in the
 * app's files. Reports SAVED or ERROR by local broadcast, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService has to enter the foreground at once; it uses
     * AudioCacheService's notification channel.
     */
    static void enterForeground(Service service) {
        // Saver and updater both post under this id and the "audio_cache" channel, so they share
        // one notification.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOngoing(true)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs in onCreate, before the first intent reaches the worker thread, so the service
        // is in the foreground even while a write waits in the queue.
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null)
            return;
        String filename = request.getStringExtra("com.Tortera.rinto.extra.FILENAME");
        String result;
        try {
            // Any failure ends in ERROR instead of stopping the service. That includes a null map
            // for filename, which throws here, and an error thrown by write.
            AudioCacheService.getCacheMap(filename).write(this, filename);
            result = "SAVED";
        } catch (Exception e) {
            result = "ERROR";
        }
        // Listeners tell results apart by the action's suffix, as in ...broadcast.SAVED, and by
        // the filename extra, which says which index it was.
        Intent intent = new Intent("com.Tortera.rinto.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Tortera.rinto.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
