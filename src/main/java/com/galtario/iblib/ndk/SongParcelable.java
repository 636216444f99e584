package com.galtario.iblib.ndk;

import android.os.Parcel;
import android.os.Parcelable;

import com.galtario.iblib.util.StringUtil;

/**
 * One track as the player handles it: ids and display names looked up from the library, the
 * server file path (url) and, once the player has resolved it, the stream URL or local path that
 * is actually opened (trackUrl). The rate helpers read the bitrate from trackUrl.
 */
public class SongParcelable implements Parcelable {

    private final Long trackId;
    private final String url;
    private final String trackTitle;
    private final String albumName;
    private final Long albumId;
    private final String artistName;
    private final Long artistId;
    private final String artworkIds;
    private final Integer durationSeconds;
    private final int startPosition;
    private final float volume;
    private final Float replayGain;
    private String trackUrl;
    private boolean liveTranscode = false;
    private Integer xBitrate = null;

    public SongParcelable(Long trackId, String url, String trackTitle, String albumName, Long albumId,
                          String artistName, Long artistId, String artworkIds, Integer durationSeconds,
                          int startPosition, float volume, Float replayGain) {
        this.trackId = trackId;
        this.url = url;
        this.trackTitle = trackTitle;
        this.albumName = albumName;
        this.albumId = albumId;
        this.artistName = artistName;
        this.artistId = artistId;
        this.artworkIds = artworkIds;
        this.durationSeconds = durationSeconds;
        this.startPosition = startPosition;
        this.volume = volume;
        this.replayGain = replayGain;
    }

    protected SongParcelable(Parcel in) {
        trackId = (Long) in.readValue(Long.class.getClassLoader());
        url = in.readString();
        trackTitle = in.readString();
        albumName = in.readString();
        albumId = (Long) in.readValue(Long.class.getClassLoader());
        artistName = in.readString();
        artistId = (Long) in.readValue(Long.class.getClassLoader());
        artworkIds = in.readString();
        durationSeconds = (Integer) in.readValue(Integer.class.getClassLoader());
        startPosition = in.readInt();
        volume = in.readFloat();
        replayGain = (Float) in.readValue(Float.class.getClassLoader());
        trackUrl = in.readString();
        liveTranscode = in.readInt() != 0;
        xBitrate = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(trackId);
        dest.writeString(url);
        dest.writeString(trackTitle);
        dest.writeString(albumName);
        dest.writeValue(albumId);
        dest.writeString(artistName);
        dest.writeValue(artistId);
        dest.writeString(artworkIds);
        dest.writeValue(durationSeconds);
        dest.writeInt(startPosition);
        dest.writeFloat(volume);
        dest.writeValue(replayGain);
        dest.writeString(trackUrl);
        dest.writeInt(liveTranscode ? 1 : 0);
        dest.writeValue(xBitrate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SongParcelable> CREATOR = new Creator<SongParcelable>() {
        @Override
        public SongParcelable createFromParcel(Parcel in) {
            return new SongParcelable(in);
        }

        @Override
        public SongParcelable[] newArray(int size) {
            return new SongParcelable[size];
        }
    };

    public Long getTrackId() {
        return trackId;
    }

    /**
     * The file path on the server, as the library holds it; Endpoints.generateTrackUrl turns it
     * into a stream URL.
     */
    public String getUrl() {
        return url;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public String getAlbumName() {
        return albumName;
    }

    public Long getAlbumId() {
        return albumId;
    }

    public String getArtistName() {
        return artistName;
    }

    public Long getArtistId() {
        return artistId;
    }

    public String getArtworkIds() {
        return artworkIds;
    }

    public Integer getDurationSeconds() {
        return durationSeconds;
    }

    public Float getReplayGain() {
        return replayGain;
    }

    /**
     * The stream URL or local path the player opened, or null before it has been resolved.
     */
    public String getTrackUrl() {
        return trackUrl;
    }

    public void setTrackUrl(String trackUrl) {
        this.trackUrl = trackUrl;
    }

    /**
     * The first path segment of the stream URL, "1" for HLS, "128" while unresolved.
     */
    public String getRateFromTrackUrl() {
        return StringUtil.getRateFromTrackUrl(trackUrl);
    }

    /**
     * 0 for "orig", 1 for HLS, 128 for local paths and while unresolved.
     */
    public Integer getIntRateFromTrackUrl() {
        return trackUrl == null ? 128 : StringUtil.getIntRateFromTrackUrl(trackUrl);
    }

    /**
     * True once the player finds that the opened stream's length differs from the library's,
     * i.e. the server is transcoding it live.
     */
    public boolean isLiveTranscode() {
        return liveTranscode;
    }

    public void setLiveTranscode(boolean liveTranscode) {
        this.liveTranscode = liveTranscode;
    }

    public void setxBitrate(Integer xBitrate) {
        this.xBitrate = xBitrate;
    }
}
