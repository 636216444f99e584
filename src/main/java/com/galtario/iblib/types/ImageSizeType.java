/*
 * Pairs each size step with a dash-prefixed string and an Integer size, from 80 up to 1000, whose
 * digits match that string.
 */
package com.galtario.iblib.types;

public enum ImageSizeType {
    SMALL("-80", 80),
    MEDIUM("-150", 150),
    LARGE("-300", 300),
    HUGE("-1000",1000);

    private final String suffix;
    private final Integer size;

    ImageSizeType(String suffix, Integer size) {
        this.suffix = suffix;
        this.size = size;
    }

    public String getSuffix() {
        return suffix;
    }

    public Integer getSize() {
        return size;
    }
}
