/*
 * User preferences decoded by Gson. The two boolean toggles fall back to the locally stored
 * application preferences when the server leaves them out.
 */
package com.galtario.iblib.api.model;

import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.Application;

public class Preferences {

    @SerializedName("bitratepref")
    private Object bitRatePref;

    @SerializedName("combine_sets")
    private Object combineSets;

    @SerializedName("radio")
    private String radio;

    @SerializedName("onequeue")
    private String onequeue;

    public Object getBitRatePref() {
        return bitRatePref;
    }

    public Object getCombineSets() {
        return combineSets;
    }

    /**
     * True only for the exact string "1", so a sent "0" or "true" counts as false. A null field
     * defers to the local one-queue setting.
     */
    public boolean isOneQueue() {
        if (onequeue != null) {
            return onequeue.equals("1");
        }
        return Application.preferences().getOneQueue();
    }

    /**
     * Same rule as isOneQueue: "1" means true, and a null field falls back to the stored radio
     * preference.
     */
    public boolean useRadio() {
        if (radio != null) {
            return radio.equals("1");
        }
        return Application.preferences().getUseRadio();
    }
}
