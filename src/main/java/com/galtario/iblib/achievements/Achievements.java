/*
 * Keeps an array of achievement definitions next to a JSON object of completion records keyed by
 * achievement id, and answers per-id lookups against that object; clear drops both.
 */
package com.galtario.iblib.achievements;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.galtario.iblib.api.model.Achievement;

public class Achievements {
    
    private Achievement[] achievements;
    private JsonObject completedAchievements;
    
    public Achievement[] getAchievements() {
        return achievements;
    }
    
    public void setAchievements(Achievement[] achievements) {
        this.achievements = achievements;
    }
    
    /**
     * Requires setAchievementStatuses to have run with a non-null object since the last clear; any
     * member present under the id counts as achieved.
     */
    public boolean isAchieved(String id) {
        return completedAchievements.get(id) != null;
    }
    
    public String getAchievementDate(String id) {
        JsonElement element = completedAchievements.get(id);
        JsonObject value = element != null ? element.getAsJsonObject() : null;
        // An id with no completion record gives an empty string, not null.
        if (value == null) {
            return "";
        }
        return value.get("completed_on").getAsString();
    }
    
    public void setAchievementStatuses(JsonObject completedAchievements) {
        this.completedAchievements = completedAchievements;
    }
    
    public void clear() {
        achievements = null;
        completedAchievements = null;
    }
    
}
