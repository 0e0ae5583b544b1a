/*
 * Holds one playlist entry: its location, source kind and display texts, plus tags that can be
 * filled in later. TrackType maps between the type strings used in track-types arrays and enum
 * values. sameAs and areSame decide whether two entries are the same listed track, and isRemote
 * decides whether the audio comes over the network. Parcel writing and reading mirror each other
 * field for field.
 */
package com.lantavel.drake.bestsong;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where its audio is ({@link #uri}), what kind of source that is
 * ({@link #type}) and the texts shown for it. It travels in intents and saved instance state as a
 * Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track entry a playlist's track-types array names, one type string per entry.
     */
    public enum TrackType {
        /** "asset": a file shipped in the app's assets, at assets/&lt;playlist folder&gt;/&lt;uri&gt;. */
        ASSET("asset"),
        /**
         * "file": an audio file at a URL (http or https: a remote file, which the cache can
         * download) or on the device (a path or a file: URI).
         */
        FILE("file"),
        /** "stream": a live stream URL; it has no end and no file to download. */
        LIVE_STREAM("stream"),
        /**
         * "playlist": an expandable entry, the URL of an extended M3U list whose tracks replace
         * the entry when the playlist is expanded.
         */
        PLAYLIST("playlist");

        /** The type string used in the track-types arrays and in saved playlists. */
        public final String typeString;

        TrackType(String typeString) {
            this.typeString = typeString;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type named by typeString.
         *
         * @throws IllegalArgumentException for a string that names no type
         */
        public static TrackType fromTypeString(String typeString) {
            // The match is exact and case-sensitive: "asset" finds ASSET, "Asset" throws.
            for (TrackType type : values()) {
                if (type.typeString.equals(typeString)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + typeString);
        }
    }

    /**
     * An asset's file name within the playlist folder, or the URL or path of any other track. The
     * cache tracks a track under this string.
     */
    public final String uri;
    public final String title;
    public final String description;
    /**
     * Tags of the track, empty until something fills them in (they are not in the track
     * arrays).
     */
    public String artist = "";
    public String album = "";
    public String genre = "";
    public final TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one order without
     * the other mixes the fields up.
     */
    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        genre = in.readString();
        // The parcel carries the enum's name(), not its typeString, so valueOf is the matching
        // reverse.
        type = TrackType.valueOf(in.readString());
    }

    /**
     * A new item that stands for no track: blank texts, so it is the same as no real track.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    /**
     * Null-safe {@link #sameAs}: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Both null gives true; just one null gives false.
            return a == b;
        }
        return a.sameAs(b);
    }

    /**
     * Whether other is the same track as listed: same location, kind and title. (A lookup by
     * location alone is {@link Playlist#indexOfUri}.)
     */
    public boolean sameAs(AudioItem other) {
        // TextUtils.equals treats two nulls as equal. Description and tags are not compared, so
        // one track with different tags still counts as the same.
        return other != null
                && TextUtils.equals(uri, other.uri)
                && type == other.type
                && TextUtils.equals(title, other.title);
    }

    /**
     * Whether the audio comes over the network: an http or https URL. Assets never do.
     */
    public boolean isRemote() {
        // Assets are checked first, so an asset whose name looks like a URL still counts as local;
        // a null uri is never remote.
        if (type == TrackType.ASSET || uri == null) {
            return false;
        }
        String scheme = Uri.parse(uri).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Whether a "listening to" text shared with others should carry the URI: only a URL that
     * someone else can open, not an asset name or a path on this device.
     */
    public boolean shouldShareUri() {
        return isRemote();
    }

    @Override
    public int describeContents() {
        // The parcel holds only strings, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(genre);
        dest.writeString(type.name());
    }

    /**
     * Android's Parcelable machinery uses this to rebuild items from intents and saved state.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
