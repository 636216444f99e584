package com.galtario.iblib.streamingBuffer.hls;

/**
 * Represents a single media segment in an HLS playlist.
 */
public class Segment {
    private final double duration;
    private final String uri;
    private final boolean discontinuity;

    /**
     * @return The duration of the segment in seconds.
     */
    public double getDuration() {
        return duration;
    }

    /**
     * @return The URI of the media segment.
     */
    public String getUri() {
        return uri;
    }

    /**
     * @return True if the segment is preceded by a discontinuity tag.
     */
    public boolean hasDiscontinuity() {
        return discontinuity;
    }

    /**
     * Values are stored unchecked. The URI is the playlist line unchanged and is not resolved
     * against the playlist's URL.
     */
    public Segment(double duration, String uri, boolean discontinuity) {
        this.duration = duration;
        this.uri = uri;
        this.discontinuity = discontinuity;
    }

    @Override
    public String toString() {
        return "Segment{" +
                "duration=" + duration +
                ", uri='" + uri + '\'' +
                ", discontinuity=" + discontinuity +
                '}';
    }
}
