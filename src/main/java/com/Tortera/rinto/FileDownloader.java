/*
 * Fetches one URL per request into a file and reports each stage as a local broadcast. Cancels are
 * shared state: onStartCommand records a cancel time per URL on the main thread, and the worker
 * checks it before starting and between reads. Bytes go to a ".part" file, which is renamed onto
 * the target only when reading ends without a cancel. The target therefore never holds a partial
 * download.
 */
package com.Tortera.rinto;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to the file TO_PATH, one request at a time on the worker thread, and reports
 * by local broadcast: DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED,
 * CANCELLED or ERROR (ERROR_MESSAGE). Each broadcast carries the request's extras. A CANCEL intent
 * is handled on the main thread: it stops the download of its FROM_URI that runs, and those
 * queued, whose TIMESTAMP is not later than its own.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.Tortera.rinto.FileDownloader.action.CANCEL";

    /**
     * Written on the main thread and read on the worker, which is why the map is concurrent. An
     * entry stays until a later cancel for the same URL overwrites it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is recorded here because the worker may be busy with the running download.
        // The intent is still queued, and onHandleIntent drops it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String key = intent.getStringExtra("com.Tortera.rinto.extra.FROM_URI");
            if (key != null)
                cancelTimes.put(key, intent.getLongExtra("com.Tortera.rinto.extra.TIMESTAMP",
                        System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String key, long timestamp) {
        Long cancelTime = cancelTimes.get(key);
        // Example: a request stamped 1000 is cancelled by a cancel at 1000 or 1500, but not by one
        // at 900.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private Intent event(Intent request, String name) {
        Intent intent = new Intent("com.Tortera.rinto.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction()))
            return;
        String key = request.getStringExtra("com.Tortera.rinto.extra.FROM_URI");
        String path = request.getStringExtra("com.Tortera.rinto.extra.TO_PATH");
        // A request without TIMESTAMP gets 0, so any recorded cancel for its URL stops it.
        long timestamp = request.getLongExtra("com.Tortera.rinto.extra.TIMESTAMP", 0);
        if (isCancelled(key, timestamp)) {
            broadcastManager.sendBroadcast(event(request, "CANCELLED"));
            return;
        }
        broadcastManager.sendBroadcast(event(request, "DOWNLOADING"));

        File file = new File(path);
        File partFile = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(key).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.Tortera.rinto.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status other than 200 ends in ERROR, with the code, the message and the URL in
            // ERROR_MESSAGE.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + key);
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(
                    "com.Tortera.rinto.extra.UNACCEPTABLE_MIME_TYPES");
            // This is a prefix match, so "text/" rejects "text/html; charset=utf-8". A response
            // with no type is never rejected.
            if (type != null && unacceptable != null)
                for (String unacceptableType : unacceptable)
                    if (type.startsWith(unacceptableType))
                        throw new IOException("Unacceptable content type " + type + ": " + key);

            // getContentLength returns -1 when the length is unknown, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long progress = 0;
            long lastReport = 0;
            boolean cancelled;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16384];
                int count;
                // The cancel is checked before each read, so it is noticed within one 16 KB
                // buffer. The loop ends when read returns -1 at end of stream.
                while (!(cancelled = isCancelled(key, timestamp)) && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progress += count;
                    long now = SystemClock.elapsedRealtime();
                    // The first chunk always reports; after that, reports come at most every 500
                    // ms of elapsedRealtime.
                    if (lastReport == 0 || now - lastReport >= 500) {
                        lastReport = now;
                        broadcastManager.sendBroadcast(event(request, "PROGRESS")
                                .putExtra("com.Tortera.rinto.extra.PROGRESS_BYTES", progress)
                                .putExtra("com.Tortera.rinto.extra.TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelled) {
                partFile.delete();
                broadcastManager.sendBroadcast(event(request, "CANCELLED"));
            } else if (partFile.renameTo(file)) {
                broadcastManager.sendBroadcast(event(request, "DOWNLOADED"));
            } else {
                throw new IOException("Unable to write " + path);
            }
        } catch (IOException | RuntimeException e) {
            // Every failure, a failed rename included, removes the part file. ERROR_MESSAGE is the
            // exception's message and can be null.
            partFile.delete();
            broadcastManager.sendBroadcast(event(request, "ERROR")
                    .putExtra("com.Tortera.rinto.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
