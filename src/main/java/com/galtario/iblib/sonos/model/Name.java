/*
 * Base of Album and Artist: a single name field that Gson writes under the key name.
 */
package com.galtario.iblib.sonos.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class Name {

    @SerializedName("name")
    String name;

    public Name(String name) {
        this.name = name;
    }
}
