/*
 * Album name that Gson writes as an object with a name field.
 */
package com.galtario.iblib.sonos.model;

public class Album extends Name {

    public Album(String name) {
        super(name);
    }
}
