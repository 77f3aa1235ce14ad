/*
 * Holds one playlist track, the rules for classing it by type, and its flattening into a Parcel.
 * ItemType.of turns a track-types word into a type, and the predicates answer what the player and
 * cache may do with a track. writeToParcel and CREATOR must write and read the fields in the same
 * order.
 */
package com.Tortera.rinto;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. It travels in intents and saved state as a Parcelable.
 *
 * The type comes from the word in a screen's R.array.*_track_types, matched without regard to
 * case: "asset" (uri is a file name in the screen's assets folder, see Playlist.folder), "url" (a
 * remote file that can be downloaded into the cache), "stream" (a live stream). Another word
 * takes "url" when the file has a scheme ("http://..."), else "asset".
 */
public class AudioItem implements Parcelable {

    public enum ItemType {
        ASSET, URL, STREAM;

        /** A live stream: it has no end, and can't be downloaded or set as a ringtone. */
        public boolean isLive() {
            return this == STREAM;
        }

        /** The type a track-types word names; see AudioItem. */
        public static ItemType of(String word, String file) {
            for (ItemType type : values()) {
                // A null word counts as empty and matches no type. Spaces around the word are
                // ignored, so " Stream " gives STREAM.
                if (type.word().equalsIgnoreCase(word == null ? "" : word.trim())) {
                    return type;
                }
            }
            return file != null && file.contains("://") ? URL : ASSET;
        }

        public String word() {
            // Locale.US makes the lower-casing independent of the device's locale.
            return name().toLowerCase(Locale.US);
        }
    }

    public String uri;
    public String title;
    public String description;
    public ItemType type;
    public String album;
    public String artist;
    public String year;

    public AudioItem(String uri, String title, String description, ItemType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The "no item" value. */
    public static AudioItem empty() {
        // uri, title and description are empty strings, not null; album, artist and year stay
        // null.
        return new AudioItem("", "", "", ItemType.ASSET);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two nulls, or the same object, count as the same track. A null a with a non-null b does
        // not.
        return a == b || (a != null && a.isSameAs(b));
    }

    /** Same file or stream: same URI and type. */
    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && type == other.type;
    }

    public boolean isAsset() {
        return type == ItemType.ASSET;
    }

    /** A remote file that can be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == ItemType.URL;
    }

    /** A remote track, whose URI is worth showing and sharing. */
    public boolean hasUrl() {
        // A stream or URL whose URI is empty returns false.
        return type != ItemType.ASSET && !TextUtils.isEmpty(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type is written by its enum name and read back with valueOf. All seven strings are
        // read in exactly the order they are written here.
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    ItemType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
