package com.cydevia.lagujudika;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist folder, or an
 * http(s) URL for a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * Shared and empty: its uri is "", so isRemote and isAsset are both false.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", Type.AUDIO_FILE);

    /**
     * The names are the values of the track types array.
     */
    public enum Type {
        AUDIO_FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final Type type;

    AudioItem(String uri, String title, String description, String album, String artist, String year, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = year;
        // A null type becomes AUDIO_FILE, so type is never null; writeToParcel depends on that.
        this.type = type != null ? type : Type.AUDIO_FILE;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        String scheme = uri != null ? Uri.parse(uri).getScheme() : null;
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public boolean isAsset() {
        // Example: "song.mp3" or "sub/song.mp3" is an asset; "" and any URI with a scheme are not.
        return uri != null && uri.length() > 0 && Uri.parse(uri).getScheme() == null;
    }

    /**
     * Only remote files can be copied to the download cache.
     */
    public boolean isDownloadable() {
        return isRemote();
    }

    /**
     * Trims the URI and lower-cases its scheme, so that spellings of one address compare equal.
     */
    public static String normalizeUri(String uri) {
        return uri == null ? "" : Uri.parse(uri.trim()).normalizeScheme().toString();
    }

    /**
     * Two items are the same track when their normalized URIs match, whatever their tags.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // The whole URI is compared ignoring case, so paths that differ only in case count as one
        // track; a null item is never the same.
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Unlike isSame, every field counts; hashCode hashes the same fields, so the two stay
        // consistent.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(uri, title, description, album, artist, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type travels by name, and Type.valueOf reads it back.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Collects the fields of an item; file becomes the item's uri.
     */
    public static class Builder {
        public String file;
        public String title;
        public String description;
        public Type type;

        public AudioItem build() {
            // Album, artist and year stay null; a null type becomes AUDIO_FILE.
            return new AudioItem(file, title, description, null, null, null, type);
        }
    }
}
