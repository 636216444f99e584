/*
 * Holds user feature flags, here only allow_review, filled either by Gson from JSON or through the
 * constructor.
 */
package com.galtario.iblib.api.model;

import com.google.gson.annotations.SerializedName;

public class Flags {

    @SerializedName("allow_review")
    private final boolean allowReview;

    public boolean isAllowReview() {
        return allowReview;
    }

    public Flags(boolean allowReview) {
        this.allowReview = allowReview;
    }
}
