/*
 * Records one track's download: its fixed identity (track id, title, artist, url, export flag)
 * plus mutable progress, state, rate and retry count. setDownloadManagerId stamps the transfer
 * start, setBytesDownloaded derives bytesPerSecond from that stamp, and setCacheState stamps the
 * end time on entering CACHED. reset returns the item to QUEUED with no download id and a zero
 * start, and counts an attempt. Both constructors call reset, so a new item reports one attempt.
 */
package com.galtario.iblib.cache;

import java.io.Serializable;
import java.util.Objects;

public class CacheItem implements Serializable {

    private Integer xBitrate = null; // null by default
    private CacheState cacheState;

    // the downloadmanager ID
    private Long downloadManagerId;

    private int kbps;

    private final Long trackId;
    private final String trackTitle;
    private final String artist;
    private final String url;
    private int percentComplete;
    private float bytesDownloaded;
    private boolean isStreamingPreLoad = false;
    private final boolean isExport;

    /**
     * Zero means no transfer has started. reset sets it back to zero, which stops bytesPerSecond
     * updating until a new download id is set.
     */
    private long transferStartTime = 0;
    private long transferEndTime = 0;
    private float bytesPerSecond = 0;
    private int attempts = 0;

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public float getBytesDownloaded() {
        return bytesDownloaded;
    }

    public float getBytesPerSecond() {
        return bytesPerSecond;
    }

    public long getTransferStartTime() {
        return transferStartTime;
    }

    public long getTransferEndTime() {
        return transferEndTime;
    }

    public Integer getxBitrate() {
        return xBitrate;
    }

    public void setxBitrate(Integer xBitrate) {
        this.xBitrate = xBitrate;
    }

    public void setBytesDownloaded(float bytesDownloaded) {
        if (transferStartTime > 0 && bytesDownloaded > 0) {
            // Average rate since the start stamp: 5,000,000 bytes after 10 s gives 500,000 bytes
            // per second. A call in the same millisecond as the start divides by zero seconds and
            // yields Infinity. If there is no start stamp or no bytes, the previous rate is kept.
            float seconds = (System.currentTimeMillis() - transferStartTime) / 1000f;
            bytesPerSecond = bytesDownloaded / seconds;
        }
        this.bytesDownloaded = bytesDownloaded;
    }

    public int getPercentComplete() {
        return percentComplete;
    }

    public void setPercentComplete(int percentComplete) {
        this.percentComplete = percentComplete;
    }

    public void setCacheState(CacheState cacheState) {
        // The end time is stamped only on the change into CACHED, so setting CACHED again keeps
        // the first stamp.
        if (cacheState.equals(CacheState.CACHED) && !getCacheState().equals(CacheState.CACHED)) {
            transferEndTime = System.currentTimeMillis();
        }
        this.cacheState = cacheState;
    }

    public Long getDownloadManagerId() {
        return downloadManagerId;
    }

    public void setDownloadManagerId(Long downloadManagerId) {
        this.downloadManagerId = downloadManagerId;
        this.transferStartTime = System.currentTimeMillis();
    }

    public CacheState getCacheState() {
        // A null field reads as QUEUED, the same state that reset gives.
        return Objects.requireNonNullElse(cacheState, CacheState.QUEUED);
    }

    public CacheItem(Long trackId, String trackTitle, String artist, String url, boolean isExport) {
        this.trackId = trackId;
        this.trackTitle = trackTitle;
        this.artist = artist;
        this.url = url;
        this.isExport = isExport;
        this.reset();
    }

    public CacheItem(Long trackId, String trackTitle, String artist, String url, boolean isExport, Boolean isStreamingPreLoad) {
        this.trackId = trackId;
        this.trackTitle = trackTitle;
        this.artist = artist;
        this.url = url;
        this.isExport = isExport;
        // Unboxes the Boolean, so passing null throws NullPointerException.
        this.isStreamingPreLoad = isStreamingPreLoad;
        this.reset();
    }

    // Accessors

    public Long getTrackId() {
        return trackId;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public String getTrackArtist() {
        return artist;
    }

    public String getUrl() {
        return url;
    }

    public int getKbps() {
        return kbps;
    }

    public void setKbps(int kbps) {
        this.kbps = kbps;
    }

    public boolean isStreamingPreLoad() {
        return isStreamingPreLoad;
    }

    public boolean isExport() {
        return isExport;
    }

    public void setStreamingPreLoad(boolean streamingPreLoad) {
        isStreamingPreLoad = streamingPreLoad;
    }

    public void reset() {
        this.downloadManagerId = null;
        this.cacheState = CacheState.QUEUED;
        this.percentComplete = 0;
        this.transferStartTime = 0;
        // Counts tries: a fresh item goes from 0 to 1 here, and each later reset adds one more.
        this.attempts++;
    }
}
