/*
 * Gson-mapped record of one achievement's completion: the achievementId key and its completedOn
 * date, each null when the JSON omits it.
 */
package com.galtario.iblib.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class AchievementStatus {

    @SerializedName("achievementId")
    private Integer id;
    @SerializedName("completedOn")
    private Date completedOn;

    public Integer getId() {
        return id;
    }

    public Date getCompletedOn() {
        return completedOn;
    }
}
