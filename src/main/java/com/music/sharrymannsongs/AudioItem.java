package com.music.sharrymannsongs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: a bundled asset, a file on the web or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track.
     */
    public enum TrackType {
        ASSET,
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads a track type from the resources ("asset", "file" or "stream", in any case). An empty
         * or unknown type gives FILE for an http(s) uri and ASSET otherwise.
         */
        public static TrackType fromString(String type, String uri) {
            if (type != null) {
                // Surrounding spaces are ignored, so " Stream " gives LIVE_STREAM.
                String name = type.trim();
                if ("asset".equalsIgnoreCase(name)) {
                    return ASSET;
                } else if ("file".equalsIgnoreCase(name)) {
                    return FILE;
                } else if ("stream".equalsIgnoreCase(name)) {
                    return LIVE_STREAM;
                }
            }
            return isHttp(uri) ? FILE : ASSET;
        }
    }

    /**
     * Shared by every caller of empty(); its public fields must be left unchanged.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public TrackType trackType;

    /**
     * Artist, album and year start out null.
     */
    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * Fields are read in the order writeToParcel writes them; both must change together.
     */
    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        String type = in.readString();
        // A null type round-trips as null; valueOf throws for a name the enum lacks.
        trackType = (type != null) ? TrackType.valueOf(type) : null;
    }

    /**
     * The one shared item with no data, a stand-in where no track is at hand.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * The uri without its query: everything before the first '?'.
     */
    public static String stripQuery(String uri) {
        if (uri == null) {
            return null;
        }
        int query = uri.indexOf('?');
        return (query >= 0) ? uri.substring(0, query) : uri;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Every field counts, so the same uri with another title is another track; a null first
        // item gives false.
        return a != null && a.equals(b);
    }

    private static boolean isHttp(String uri) {
        return uri != null
                && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isHttpStream() {
        return isHttp(uri);
    }

    /**
     * Only files on the web can be downloaded into the cache; live streams never end.
     */
    public boolean isCacheable() {
        // Any http(s) uri but a live stream qualifies, whatever its type.
        return isHttpStream() && trackType != TrackType.LIVE_STREAM;
    }

    /**
     * A track bundled in the playlist's assets folder.
     */
    public boolean isAsset() {
        // An ASSET-typed track with an http(s) uri is not an asset.
        return trackType == TrackType.ASSET && !isHttpStream();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // Must compare the same fields hashCode hashes.
        return Objects.equals(uri, item.uri)
                && Objects.equals(title, item.title)
                && Objects.equals(artist, item.artist)
                && Objects.equals(album, item.album)
                && Objects.equals(year, item.year)
                && Objects.equals(description, item.description)
                && trackType == item.trackType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, artist, album, year, description, trackType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString((trackType != null) ? trackType.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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
