/*
 * Keeps an ordered list of AudioItems with a current index and a play order, and builds, compares,
 * saves and reloads it. PlaylistBuilder gathers items, fetching .m3u or .pls lists over HTTP and
 * adding their entries in their place; build() then copies its fields into a new Playlist.
 * advance, previous and hasSameItems all walk the array from playOrder(), which is either list
 * order or the cached shuffled order that shuffle() makes. PlaylistLoader writes every field to
 * JSON through a temporary file and a rename, and load followed by getPlaylist rebuilds a new
 * Playlist from it.
 */
package com.Tortera.rinto;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks with its current track, modes and play order.
 * <ul>
 * <li>Fields: {@code id} (e.g. "Audio486227/playlist_..."), {@code name}, {@code folder} (the
 * screen's assets folder: the part of id before '/'), {@code ownerClass} (the screen's class
 * name), {@code source}, {@code shuffleMode}, {@code repeatMode}, {@code playerState}; String
 * metadata ({@code title}, {@code description}, {@code author}, ...) that the managers copy and
 * the file keeps.</li>
 * <li>{@code static isExpandable(Context, typesArrayId, filesArrayId)}: a remote track is a
 * playlist link (.m3u or .pls), which a playlist manager expands into its entries.</li>
 * <li>Indices are list positions: {@code size()}, {@code getItem(int)}, {@code isValidIndex(int)},
 * {@code getCurrentIndex()} (-1 for none), {@code setCurrentIndex(int)}, {@code isCurrentIndex(int)},
 * {@code getCurrentItem()} (null for none), {@code getCacheKey(int)} (the item's uri),
 * {@code indexOf(AudioItem)}, {@code indexOfUri(String)} (-1 when absent).</li>
 * <li>Moving: {@code boolean advance(AdvanceReason)}, {@code previous()}, {@code shuffle()}; they
 * follow the play order, shuffled in SHUFFLE mode (see advance).</li>
 * <li>Comparing: {@code isSamePlaylist(Playlist)} same id; {@code equalsPlaylist(Object)} same id
 * and tracks in list order; {@code hasSameItems(Playlist)} same tracks in play order.</li>
 * <li>{@link PlaylistBuilder} makes playlists; {@link PlaylistLoader} reads and writes the JSON
 * playlist file in the app's files folder.</li>
 * </ul>
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: the user asked, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * One generator shared by every playlist's shuffle().
     */
    private static final Random RANDOM = new Random();
    /**
     * Matches a PLS key line: group 1 is File or Title in any case, group 2 the entry number,
     * group 3 the value, so "File2 = a.mp3" gives File, 2 and a.mp3. Nine digits at most keep
     * Integer.valueOf from overflowing.
     */
    private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d{1,9})\\s*=\\s*(.*)");

    public String id;
    public String name;
    public String folder;
    public String ownerClass;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** Descriptive metadata: copied into the builder when a manager expands, and saved. */
    public String title, description, author, creator, copyright, category, genre, language,
            version, info, annotation, image, location, timestamp, options, mode, flags, extras,
            currentTrack, shuffle, repeat, position;

    /**
     * Held as given, since the constructor does not copy the list; build() and getPlaylist each
     * pass a list of their own.
     */
    private final List<AudioItem> items;
    /**
     * -1 when the list is empty. setCurrentIndex stores any int unchecked, so readers such as
     * getCurrentItem and isCurrentIndex test the range themselves.
     */
    private int currentIndex;
    /** The shuffled play order (list positions), made by shuffle(). */
    private int[] order;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** A remote track of the arrays is a playlist link, to be expanded by a playlist manager. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        // Looks for at least one playlist link among the files. The types array may be shorter,
        // and at() then supplies "" as the type of the missing entries.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        for (int i = 0; i < files.length; i++) {
            if (isPlaylistLink(files[i], AudioItem.ItemType.of(at(types, i), files[i]))) {
                return true;
            }
        }
        return false;
    }

    static boolean isPlaylistLink(String file, AudioItem.ItemType type) {
        // Query and fragment are cut off and the case is folded before the suffix test, so
        // "list.PLS?x=1" counts as a .pls link. An item typed ASSET never counts, whatever its
        // name.
        String path = file.split("[?#]")[0].toLowerCase(Locale.US);
        return type != AudioItem.ItemType.ASSET && (path.endsWith(".m3u") || path.endsWith(".pls"));
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 and any out-of-range value are never current, even when stored.
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    /** The key of the item in the audio cache: its uri. */
    public String getCacheKey(int index) {
        // Unlike getCurrentItem, an index outside the list throws IndexOutOfBoundsException here.
        return items.get(index).uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by AudioItem.isSameAs, not by reference, and the first match wins when a
            // track repeats.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item whose
            // uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. A COMPLETED track is played again in ONE_TRACK
     * mode; past the last track the order starts over, except that a COMPLETED last track in OFF
     * mode ends the playlist: then false is returned and the index stays.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeating one track applies only to COMPLETED. A MANUAL skip moves on as usual, and
        // without a valid current track there is nothing to repeat.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] playOrder = playOrder();
        // positionOf gives -1 when the current index is not in the order, so position + 1 is 0 and
        // the first track of the order becomes current.
        int position = positionOf(playOrder);
        // Example with three tracks in list order and current index 2: position is 2 and 3 < 3
        // fails. A COMPLETED call in OFF mode then returns false and keeps index 2, while MANUAL
        // or ALL_TRACKS wraps to playOrder[0], which is track 0.
        if (position + 1 < playOrder.length) {
            currentIndex = playOrder[position + 1];
        } else if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
            return false;
        } else {
            currentIndex = playOrder[0];
        }
        return true;
    }

    /** Moves to the track before the current one in the play order; the first goes to the last. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int[] playOrder = playOrder();
        int position = positionOf(playOrder);
        // Position 0 and position -1 (no current track) both go to the last entry of the play
        // order; with tracks 0..3 in list order, index 0 becomes 3.
        currentIndex = playOrder[position > 0 ? position - 1 : playOrder.length - 1];
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        // Example with four tracks and current index 2: positions 0, 1 and 3 are collected and
        // shuffled, say to 3, 0, 1, and 2 is put in front, giving order 2, 3, 0, 1. When the
        // current index is -1, every position is shuffled and none is forced first.
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                positions.add(i);
            }
        }
        Collections.shuffle(positions, RANDOM);
        if (isValidIndex(currentIndex)) {
            positions.add(0, currentIndex);
        }
        order = new int[positions.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = positions.get(i);
        }
    }

    /**
     * In SHUFFLE mode it returns the cached array itself, so successive calls walk the same order
     * until shuffle() runs again. That order is made on first use and made again whenever its
     * length no longer matches the item count. In SEQUENTIAL mode it builds a fresh 0..n-1 array
     * on each call and leaves any cached order alone.
     */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    private int positionOf(int[] playOrder) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // TextUtils.equals makes two playlists with null ids count as the same playlist.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist with the same tracks in list order. */
    public boolean equalsPlaylist(Object other) {
        if (other == this) {
            return true;
        }
        // Ids are checked before the tracks. Tracks are then compared position by position in list
        // order, whatever the shuffle mode.
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameItems(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        // Ids are not compared, only the tracks along each playlist's play order. A sequential and
        // a shuffled copy of one list therefore differ unless the shuffle kept list order.
        // playOrder() may create either playlist's cached shuffled order as a side effect of this
        // call.
        int[] mine = playOrder();
        int[] theirs = other.playOrder();
        for (int i = 0; i < mine.length; i++) {
            if (!items.get(mine[i]).isSameAs(other.items.get(theirs[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives "" for a null array or past the end of a shorter one. The files array therefore sets
     * the track count, and the other arrays are optional for each entry.
     */
    private static String at(String[] values, int index) {
        return values != null && index < values.length ? values[index] : "";
    }

    /**
     * Makes a playlist. A screen: {@code new PlaylistBuilder(context)}, sets path, ownerClass,
     * source and the modes, then {@code withResources(context, files, titles, descriptions,
     * types)} (ids of string arrays). A playlist manager: {@code new PlaylistBuilder(id, name)},
     * copies metadata fields, then {@code addTracks(files, titles, descriptions, types)}, which
     * expands playlist links by fetching them. {@code build()} gives null when an expansion
     * failed. {@code cancel()} stops an expansion between tracks.
     */
    public static class PlaylistBuilder {
        /** Becomes the playlist's id. */
        public String path;
        public String name;
        /** By default the part of path before '/'. */
        public String folder;
        public String ownerClass;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title, description, author, creator, copyright, category, genre, language,
                version, info, annotation, image, location, timestamp, options, mode, flags, extras,
                currentTrack, shuffle, repeat, position;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile, so a cancel() made on one thread is seen by addTracks running on another, and
         * the state queries read current values.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        /**
         * Set by any failed expansion and never cleared, so build() returns null for the whole
         * playlist.
         */
        private boolean failed;

        /** A screen's builder: its tracks come from withResources. */
        public PlaylistBuilder(Context context) {
        }

        /**
         * The id becomes path, so build() also derives the folder from it.
         */
        public PlaylistBuilder(String id, String name) {
            this.path = id;
            this.name = name;
        }

        /** Adds the tracks of four string arrays: files, titles, descriptions, types. */
        public PlaylistBuilder withResources(Context context, int filesArrayId, int titlesArrayId,
                                             int descriptionsArrayId, int typesArrayId) {
            // Expanding playlist links fetches them over the network, so this call can block as
            // long as addTracks does.
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId));
        }

        /** Adds the tracks; a playlist link is fetched and its entries are added in its place. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set first, so isPending turns false even for an empty files array.
            started = true;
            // cancel() is checked before each track. Tracks added so far stay, and build() still
            // returns them.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.ItemType type = AudioItem.ItemType.of(at(types, i), files[i]);
                if (isPlaylistLink(files[i], type)) {
                    try {
                        expand(files[i], at(titles, i), at(descriptions, i), type);
                    } catch (IOException e) {
                        // A failed fetch or a malformed URL only marks the builder failed. The
                        // remaining tracks are still processed, but build() will return null.
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            return this;
        }

        /** Reads an M3U or PLS list; an entry without a title of its own takes the link's. */
        private void expand(String link, String title, String description, AudioItem.ItemType type) throws IOException {
            // TreeMaps keyed by entry number give entries in ascending order whatever the file's
            // order: PLS lines File2 then File1 still give File1 first. A repeated number keeps
            // the last value.
            TreeMap<Integer, String> files = new TreeMap<>();
            TreeMap<Integer, String> titles = new TreeMap<>();
            URL url = new URL(link);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Same suffix test as isPlaylistLink; anything that is not .pls is read as M3U.
            boolean pls = link.split("[?#]")[0].toLowerCase(Locale.US).endsWith(".pls");
            // The body is always decoded as UTF-8. An HTTP error status makes getInputStream
            // throw, which ends in failed.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String entryTitle = null;
                // A cancel() stops reading at the next line, but the entries read so far are still
                // added below.
                for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
                    line = line.trim();
                    Matcher entry = PLS_LINE.matcher(line);
                    if (pls) {
                        // "Title3=Song" puts Song under key 3 of titles. A Title with no File of
                        // the same number is never used.
                        if (entry.matches()) {
                            ("file".equalsIgnoreCase(entry.group(1)) ? files : titles).put(Integer.valueOf(entry.group(2)), entry.group(3));
                        }
                    } else if (line.startsWith("#EXTINF:")) {
                        // The title is the text after the first comma: "#EXTINF:215,Artist - Song"
                        // gives "Artist - Song".
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Other # lines and blank lines are skipped. files.size() numbers M3U
                        // entries 0, 1, 2 in file order, and the title goes in first under the
                        // same key. Clearing entryTitle makes an #EXTINF line name only the entry
                        // that follows it.
                        titles.put(files.size(), entryTitle);
                        files.put(files.size(), line);
                        entryTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            for (Integer key : files.keySet()) {
                String entryTitle = titles.get(key);
                // Entries are resolved against the list's own URL, so a relative entry b.mp3 in
                // lists/a.m3u becomes lists/b.mp3 on the same host, and absolute entries are kept.
                // An empty or missing title falls back to the link's title, and the description
                // and type always come from the link.
                items.add(new AudioItem(new URL(url, files.get(key)).toString(),
                        TextUtils.isEmpty(entryTitle) ? title : entryTitle, description, type));
            }
        }

        /**
         * Copies the items into a new list, so tracks added after build() do not change the
         * returned playlist. From here on, finished makes isRunning false.
         */
        public Playlist build() {
            started = true;
            finished = true;
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(path, new ArrayList<>(items));
            playlist.name = name;
            playlist.folder = folder;
            playlist.ownerClass = ownerClass;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.creator = creator;
            playlist.copyright = copyright;
            playlist.category = category;
            playlist.genre = genre;
            playlist.language = language;
            playlist.version = version;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.location = location;
            playlist.timestamp = timestamp;
            playlist.options = options;
            playlist.mode = mode;
            playlist.flags = flags;
            playlist.extras = extras;
            playlist.currentTrack = currentTrack;
            playlist.shuffle = shuffle;
            playlist.repeat = repeat;
            playlist.position = position;
            // Only an unset folder is derived: "Audio486227/playlist_x" gives "Audio486227", and a
            // path without '/' gives "". A null path leaves the folder null.
            if (folder == null && path != null) {
                playlist.folder = path.contains("/") ? path.substring(0, path.indexOf('/')) : "";
            }
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made, but no tracks added yet. */
        public boolean isPending() {
            return !started;
        }

        /** Adding tracks, not built yet. */
        public boolean isRunning() {
            return started && !finished;
        }
    }

    /**
     * Reads and writes a playlist file (JSON, in the app's files folder):
     * {@code {"saved": ms, "playlist": {...}}}. Loading: {@code new PlaylistLoader()},
     * {@code load(context, filename)} (FileNotFoundException when there is none) sets
     * {@code timestamp} (when it was saved, ms), then {@code getPlaylist(context)}. Saving:
     * {@code new PlaylistLoader(playlist)}, {@code save(context, filename)}. Setting {@code state}
     * to CANCELLED before load keeps it from reading; a save always runs to its end and replaces
     * the file only when it is whole.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * CANCELLED is sticky for the outcome, because fail() and the DONE steps never overwrite
         * it. load returns at once when cancelled, but save sets RUNNING regardless and replaces
         * any earlier state.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since 1970. */
        public long timestamp;

        private Playlist playlist;
        /**
         * The parsed document from load. getPlaylist needs it, so load must come first.
         */
        private JSONObject file;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the whole file into memory before parsing. On success the state stays RUNNING and
         * becomes DONE only when getPlaylist finishes. Bad JSON or a missing "saved" key becomes
         * an IOException that names the file.
         */
        public void load(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                file = new JSONObject(bytes.toString("UTF-8"));
                timestamp = file.getLong("saved");
            } catch (JSONException e) {
                throw fail(new IOException(filename + ": " + e.getMessage(), e));
            } catch (IOException e) {
                // A FileNotFoundException from openFileInput passes through as the same object, so
                // callers can still tell a missing file apart.
                throw fail(e);
            }
        }

        public Playlist getPlaylist(Context context) throws IOException {
            if (file == null) {
                // Called without a successful load: reported as a FileNotFoundException, and the
                // state becomes FAILED.
                throw fail(new FileNotFoundException("No playlist loaded"));
            }
            try {
                JSONObject json = file.getJSONObject("playlist");
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    // optString with a null fallback gives null for an absent key. The type lookup
                    // uses the form without a fallback, so a missing type or uri reaches
                    // ItemType.of as "".
                    AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                            entry.optString("description", null),
                            AudioItem.ItemType.of(entry.optString("type"), entry.optString("uri")));
                    item.album = entry.optString("album", null);
                    item.artist = entry.optString("artist", null);
                    item.year = entry.optString("year", null);
                    items.add(item);
                }
                playlist = new Playlist(json.optString("id", null), items);
                playlist.name = json.optString("name", null);
                playlist.folder = json.optString("folder", null);
                playlist.ownerClass = json.optString("ownerClass", null);
                playlist.title = json.optString("title", null);
                playlist.description = json.optString("description", null);
                playlist.author = json.optString("author", null);
                playlist.creator = json.optString("creator", null);
                playlist.copyright = json.optString("copyright", null);
                playlist.category = json.optString("category", null);
                playlist.genre = json.optString("genre", null);
                playlist.language = json.optString("language", null);
                playlist.version = json.optString("version", null);
                playlist.info = json.optString("info", null);
                playlist.annotation = json.optString("annotation", null);
                playlist.image = json.optString("image", null);
                playlist.location = json.optString("location", null);
                playlist.timestamp = json.optString("timestamp", null);
                playlist.options = json.optString("options", null);
                playlist.mode = json.optString("mode", null);
                playlist.flags = json.optString("flags", null);
                playlist.extras = json.optString("extras", null);
                playlist.currentTrack = json.optString("currentTrack", null);
                playlist.shuffle = json.optString("shuffle", null);
                playlist.repeat = json.optString("repeat", null);
                playlist.position = json.optString("position", null);
                // An unknown enum name makes valueOf throw IllegalArgumentException, which is
                // caught below with the JSON errors. source may be absent, but shuffleMode,
                // repeatMode and currentIndex are required.
                playlist.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Replaces the constructor's 0 or -1 with the saved value, without a range check.
                playlist.currentIndex = json.getInt("currentIndex");
            } catch (JSONException | IllegalArgumentException e) {
                throw fail(new IOException("Bad playlist file: " + e.getMessage(), e));
            }
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.DONE;
            }
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // The same time is stored as "saved", so a later load reads back this timestamp.
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONObject json = new JSONObject();
                // JSONObject.put drops the key when the value is null, so unset fields are absent
                // from the file and getPlaylist's optString(..., null) reads them back as null.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("ownerClass", playlist.ownerClass);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("creator", playlist.creator);
                json.put("copyright", playlist.copyright);
                json.put("category", playlist.category);
                json.put("genre", playlist.genre);
                json.put("language", playlist.language);
                json.put("version", playlist.version);
                json.put("info", playlist.info);
                json.put("annotation", playlist.annotation);
                json.put("image", playlist.image);
                json.put("location", playlist.location);
                json.put("timestamp", playlist.timestamp);
                json.put("options", playlist.options);
                json.put("mode", playlist.mode);
                json.put("flags", playlist.flags);
                json.put("extras", playlist.extras);
                json.put("currentTrack", playlist.currentTrack);
                json.put("shuffle", playlist.shuffle);
                json.put("repeat", playlist.repeat);
                json.put("position", playlist.position);
                // A null source leaves the key out, and getPlaylist turns that back into null
                // through json.has.
                json.put("source", playlist.source == null ? null : playlist.source.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.word())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                json.put("items", items);
                text = new JSONObject().put("saved", timestamp).put("playlist", json).toString();
            } catch (JSONException e) {
                throw fail(new IOException(e.getMessage(), e));
            }
            // The text goes first to a .part file in the same files folder, so an exception during
            // the write leaves the existing file as it was.
            String part = filename + ".part";
            try (OutputStream out = context.openFileOutput(part, Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            } catch (IOException e) {
                throw fail(e);
            }
            // renameTo reports failure by returning false rather than by throwing, hence the
            // explicit check.
            if (!new File(context.getFilesDir(), part).renameTo(new File(context.getFilesDir(), filename))) {
                throw fail(new IOException("Can't replace " + filename));
            }
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.DONE;
            }
        }

        /**
         * Returns the exception it was given, so each call site can write throw fail(e) and keep
         * the exception's own type.
         */
        private IOException fail(IOException e) {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FAILED;
            }
            return e;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }
}
