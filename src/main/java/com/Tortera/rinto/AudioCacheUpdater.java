/*
 * Marks one finished download in a cache index on a worker thread, under the foreground
 * notification it shares with AudioCacheSaver. onHandleIntent picks the map, updates the entry for
 * KEY and writes it back. It then echoes the request in a broadcast.
 */
package com.Tortera.rinto;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a download that finished for another cache file than AudioCacheService's current one:
 * in the index AUDIO_CACHE_FILENAME (the map registered under that name, else the file's, else a
 * new one) KEY gets the file PATH, kept and DOWNLOADED, and the index is written. Reports SAVED or
 * ERROR by local broadcast, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Intents with another action, or none, are dropped and no broadcast is sent.
        if (request == null ||
                !"com.Tortera.rinto.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction()))
            return;
        String filename = request.getStringExtra("com.Tortera.rinto.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.Tortera.rinto.extra.KEY");
        String result;
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            // A map registered under the name is used first, so changes held in memory go into the
            // write. Otherwise the saved file is read, and a missing file starts an empty index.
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(null);
                }
            }
            cacheMap.setPath(key, request.getStringExtra("com.Tortera.rinto.extra.PATH"));
            cacheMap.setFlag(key, true);
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.write(this, filename);
            result = "SAVED";
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.Tortera.rinto.AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, KEY and PATH among them, are copied so a listener can match the
        // result to its own request.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
