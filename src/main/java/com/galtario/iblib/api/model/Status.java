/*
 * Snapshot of the server's status for the user, decoded by Gson. Its getters turn missing counts
 * and timestamps into fallback values, so callers need no null checks for them.
 */
package com.galtario.iblib.api.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.api.network.ServerResponseValidator;

import java.util.Date;
import java.util.Objects;

public class Status {

    @SerializedName("plays")
    private Integer playsCount;

    @SerializedName("app_version")
    private String appVersion;

    @SerializedName("lastmodified")
    private Date lastModifiedDate;

    @SerializedName("bookmarks_lastmodified")
    private Long bookmarksLastModified;

    /**
     * Kept as an untyped JsonObject; the achievement entries inside are not parsed here.
     */
    @SerializedName("achievement_status")
    private JsonObject achievementStatus;

    public JsonObject getAchievementStatus() {
        return achievementStatus;
    }

    public Status(Date lastModifiedDate, int plays, long bookmarksLastModified) {
        this.lastModifiedDate = lastModifiedDate;
        this.playsCount = plays;
        this.bookmarksLastModified = bookmarksLastModified;
    }

    /**
     * Passed through ServerResponseValidator on each read instead of being returned raw.
     */
    public Date getLastModifiedDate() {
        return ServerResponseValidator.validateLastModifiedDate(lastModifiedDate);
    }

    /**
     * A missing bookmarks_lastmodified key gives 0L rather than null.
     */
    public Long getBookmarksLastModified() {
        return Objects.requireNonNullElse(bookmarksLastModified, 0L);
    }

    /**
     * Absent plays become 0, avoiding the NullPointerException that unboxing a null Integer to int
     * would throw.
     */
    public int getPlaysCount() {
        return Objects.requireNonNullElse(playsCount, 0);
    }

    public String getAppVersion() {
        return appVersion;
    }
}
