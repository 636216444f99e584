/*
 * Builds a "settrackuserdata" request holding one user data entry for a track: an optional entry
 * id, the track id, a type, a value and, for custom types only, a name.
 */
package com.galtario.iblib.api.request;

import com.google.gson.annotations.SerializedName;

/**
 * Request to set track user data
 */
public class SetTrackUserDataRequest extends BaseRequest {

    @SerializedName("id")
    private long id;

    @SerializedName("track_id")
    private long trackId;

    @SerializedName("type")
    private String type;

    @SerializedName("name")
    private String name;

    @SerializedName("value")
    private String value;

    public SetTrackUserDataRequest(Long id, long trackId, String type, String name, String value) {
        super("settrackuserdata");

        // A null id leaves the primitive field at 0, and Gson still writes primitives, so the JSON
        // then carries "id": 0.
        if(id != null){
            this.id = id;
        }
        this.trackId = trackId;
        this.type = type;

        // Only type "custom" keeps the name; any other type leaves it null. type must not be null,
        // or equals throws NullPointerException.
        if(type.equals("custom")){
            this.name = name;
        }

        this.value = value;
    }
}
