/*
 * Artist name that Gson writes as an object with a name field.
 */
package com.galtario.iblib.sonos.model;

public class Artist extends Name {

    public Artist(String name) {
        super(name);
    }
}
