/*
 * Runs on the IntentService worker thread and handles one request at a time. Each request loads
 * one cache index and reports the outcome only through a local broadcast, never by return value.
 */
package com.Tortera.rinto;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache index file FILENAME from the app's files and registers its map with
 * AudioCacheService.putCacheMap under that name. Reports LOADED, FILE_NOT_FOUND or ERROR by local
 * broadcast, with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // A null request ends here, so no broadcast is sent for it.
        if (request == null)
            return;
        String filename = request.getStringExtra("com.Tortera.rinto.extra.FILENAME");
        String result;
        try {
            // If read throws, putCacheMap is never called, so no map is registered under that
            // filename.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        // The result word ends the action name. For example, a missing file gives the action
        // ending in broadcast.FILE_NOT_FOUND.
        Intent intent = new Intent("com.Tortera.rinto.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can tell from the copied extras which request the result answers.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
