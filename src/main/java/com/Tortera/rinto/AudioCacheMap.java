/*
 * Holds cache entries in a ConcurrentHashMap keyed by track URI. Writes create an entry on first
 * use through item(), while reads return CacheItem.empty() for unknown keys and never add entries.
 * setPath also deletes the file an entry used before, and setStatus reports only real changes.
 * read and write turn the entries into a JSON index file and back, and AudioCacheLoader uses read.
 */
package com.Tortera.rinto;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache index file: a CacheItem per key (a track's URI). The cached files lie
 * in one directory, "audio_cache" in the temporary folder, which Android sets to the app's cache
 * folder. A status change is told to statusListener; a file that an entry no longer uses is
 * deleted and told to deleteCallback.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * EMPTY has no delete callback, so a file replaced through it is deleted without notice.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners may stay null, and each use checks for null first.
     */
    DeleteCallback deleteCallback;
    AudioCacheManager.StatusListener statusListener;
    /**
     * ConcurrentHashMap rejects null keys, so the readers test the key for null while the setters
     * throw NullPointerException on one.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public String getDirectory() {
        // java.io.tmpdir is read on every call, and the directory is not created here.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** A path in the directory, named after the key's last segment, that no file or entry uses. */
    public String createUniquePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // Every character other than letters, digits, dot, underscore and dash becomes an
        // underscore, and a key with no path segment is named audio.
        name = name == null ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base, so .hidden has no extension and its next try is
        // .hidden_1.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // A name counts as taken if a file exists or any entry holds it. For example, the name
        // My_Song.mp3 tries My_Song_1.mp3, then My_Song_2.mp3.
        for (int i = 1; file.exists() || isUsed(file.getName()); i++)
            file = new File(getDirectory(), base + "_" + i + extension);
        return file.getPath();
    }

    /**
     * This is a linear scan over all entries, so each probe in createUniquePath walks the whole
     * map.
     */
    private boolean isUsed(String fileName) {
        for (CacheItem item : items.values())
            if (fileName.equals(item.fileName))
                return true;
        return false;
    }

    /**
     * Because of putIfAbsent, two threads adding the same key get one shared CacheItem, and the
     * losing thread drops its own object.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            CacheItem created = new CacheItem();
            item = items.putIfAbsent(key, created);
            if (item == null)
                item = created;
        }
        return item;
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /** The path of the key's file, or, for a name that is no key, of that file in the directory. */
    public String getPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A key with no entry is treated as a bare file name, so getPath("a.mp3") gives a.mp3
        // inside audio_cache. A null or empty name gives the empty string.
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0)
            return "";
        return new File(getDirectory(), name).getPath();
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public boolean isCached(String key) {
        return getItem(key).flagged;
    }

    public boolean isDownloaded(String key) {
        // Unlike isCached, this only asks whether an entry exists, whatever its state or flag.
        return key != null && items.containsKey(key);
    }

    /** Takes in the other map's entries; where both hold a key, the other's entry wins. */
    public void merge(AudioCacheMap other) {
        // The other map's CacheItem objects are shared, not copied, so later changes through
        // either map show in both.
        items.putAll(other.items);
    }

    public void setFlag(String key, boolean flagged) {
        item(key).flagged = flagged;
    }

    /** A file the key used before, if it exists, is deleted. */
    public void setPath(final String key, String path) {
        CacheItem item = item(key);
        // oldPath is read before fileName changes, so it names the file the entry used until now.
        final String oldPath = getPath(key);
        // Only the last name is kept. The directory part of path is dropped, and lookups always
        // use getDirectory().
        item.fileName = new File(path).getName();
        // Deletion runs only if the new name is non-empty, the path changed and the old file
        // exists. For example, switching from a.mp3 to a_1.mp3 deletes a.mp3.
        if (item.fileName.length() > 0 && !oldPath.equals(getPath(key)) && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                @Override
                public void onResult(boolean success) {
                    // deleteCallback is read when the result arrives, not when the task starts.
                    if (deleteCallback != null)
                        deleteCallback.onDelete(key, oldPath, success);
                }
            }).execute(oldPath);
        }
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = item(key);
        // Setting the same state again does nothing, so the listener hears only real changes.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null)
                statusListener.onStatusChanged(key, state);
        }
    }

    public void setValue(String key, int value) {
        item(key).value = value;
    }

    /** Reads an index file written by write from the app's files. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A missing file throws FileNotFoundException, which AudioCacheLoader reports as
        // FILE_NOT_FOUND.
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
        }
        // Text that is not a JSON object throws JSONException.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Missing fields take defaults: an empty fileName, state NONE, false and 0. An unknown
            // state name makes valueOf throw IllegalArgumentException and fails the whole read.
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.fileName = entry.optString("fileName");
            item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
            item.flagged = entry.optBoolean("flagged");
            item.value = entry.optInt("value");
            // Entries go straight into items and skip the setters, so no listener or deletion runs
            // while loading.
            map.items.put(key, item);
        }
        return map;
    }

    /** Writes the entries as JSON, {key: {fileName, state, flagged, value}}, to the app's files. */
    void write(Context context, String filename) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // Iteration over a ConcurrentHashMap is weakly consistent, so an entry changed during
        // write may or may not be saved.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // JSONObject.put drops a key whose value is null, so a null fileName is not written
            // and reads back as the empty string.
            json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName)
                    .put("state", item.state.name()).put("flagged", item.flagged)
                    .put("value", item.value));
        }
        // MODE_PRIVATE replaces any earlier file with the same name.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
