/*
 * Builds a "status" request that may carry a list of StatsItem entries under the "history" JSON
 * key.
 */
package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.stats.StatsItem;

import java.util.List;

public class StatusRequest extends BaseRequest {

    @SerializedName("history")
    private List<StatsItem> history;


    /**
     * @param history History to be sent
     */
    public StatusRequest(List<StatsItem> history) {
        super("status");

        // A null or empty list leaves the field null, and Gson by default omits null fields, so no
        // "history" key is sent then.
        if (history != null && !history.isEmpty()) {
            this.history = history;
        }
    }
}
