/*
 * One compressed sample carried from HLSTSExtractor to HLSDecoder: payload bytes, presentation
 * time in microseconds and flags, where nonzero flags make the decoder end its input.
 */
package com.galtario.iblib.streamingBuffer.hls;

import java.util.Objects;

public final class HLSSample {
    private final byte[] data;
    private final int flags;
    private final long timeUs;

    /**
     * The array is stored as given and data() returns that same array, so later changes to it show
     * in the sample.
     */
    public HLSSample(byte[] data, long timeUs, int flags) {
        this.data = data;
        this.timeUs = timeUs;
        this.flags = flags;
    }

    public byte[] data() {
        return this.data;
    }

    @Override
    public final boolean equals(Object obj) {
        return fieldsEqual(obj);
    }

    public int flags() {
        return this.flags;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.flags, this.timeUs, this.data);
    }

    public long timeUs() {
        return this.timeUs;
    }

    @Override
    public final String toString() {
        return "HLSSample[data=" + this.data + ", timeUs=" + this.timeUs + ", flags=" + this.flags + "]";
    }

    /**
     * Arrays go through Objects.equals and so compare by identity, consistent with hashCode;
     * samples holding equal bytes in separate arrays are not equal.
     */
    private boolean fieldsEqual(Object obj) {
        if (obj instanceof HLSSample) {
            HLSSample other = (HLSSample) obj;
            if (this.flags == other.flags && this.timeUs == other.timeUs && Objects.equals(this.data, other.data)) {
                return true;
            }
        }
        return false;
    }

    private Object[] fieldsAsObjects() {
        return new Object[]{this.data, Long.valueOf(this.timeUs), Integer.valueOf(this.flags)};
    }
}
