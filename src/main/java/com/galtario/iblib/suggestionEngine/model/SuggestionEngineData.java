/*
 * Top-level Gson result for the suggestion engine: the supported modes, the home rows and a result
 * flag. The initializers leave an empty array or false when the JSON omits a key, because the
 * no-arg constructor runs them before Gson sets the fields.
 */
package com.galtario.iblib.suggestionEngine.model;

import com.google.gson.annotations.SerializedName;

public class SuggestionEngineData {

    public SuggestionEngineData() {}

    public String[] getSupportedModes() {
        return supportedModes;
    }
    @SerializedName("supported_modes")
    private String[] supportedModes = new String[]{};


    public SuggestionEngineHome[] getSuggestionEngineHome() {
        return suggestionEngineHome;
    }
    @SerializedName("home")
    private SuggestionEngineHome[] suggestionEngineHome = new SuggestionEngineHome[0];

    public Boolean getResult() {
        return result;
    }

    @SerializedName("result")
    private Boolean result = false;




}
