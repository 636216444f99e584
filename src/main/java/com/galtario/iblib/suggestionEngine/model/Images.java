/*
 * Gson-mapped image entry with a layout, uri, height and width. Each getter turns a field that the
 * JSON left null into an empty string or zero, so callers never get null back from these four
 * getters.
 */
package com.galtario.iblib.suggestionEngine.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class Images {

    public final static String TAG = "Images";
    @SerializedName("layout")
    private String layout;

    public String getLayout() {
        return Objects.requireNonNullElse(layout,"");
    }

    public String getUri() {
        return Objects.requireNonNullElse(uri,"");
    }

    public Integer getHeight() {
        return Objects.requireNonNullElse(height,0);
    }

    public Integer getWidth() {
        return Objects.requireNonNullElse(width,0);
    }

    @SerializedName("uri")
    private String uri;
    @SerializedName("height")
    private Integer height;
    @SerializedName("width")
    private Integer width;
}
