/*
 * Lists where to look for uploadable files, each with a numeric id. getFromId maps an id back to a
 * scope, and getText maps it to display text.
 */
package com.galtario.iblib.upload;

public enum SearchScope {
    MUSIC_FOLDER(0),
    ENTIRE_DEVICE(1),
    FOLDER(2);

    final int id;

    public int getId(){
        return id;
    }

    SearchScope(int i){
        id = i;
    }

    public static SearchScope getFromId(int id){

        for(SearchScope t : SearchScope.values()){
            if(t.getId() == id){
                return t;
            }
        }

        // An unknown id, for example 7, maps to ENTIRE_DEVICE, so getText(7) returns "Entire
        // Device".
        return ENTIRE_DEVICE; //default case

    }

    public static String getText(int id){

        switch(getFromId(id)){
            case MUSIC_FOLDER:
                return "Music Folder";
            case ENTIRE_DEVICE:
                return "Entire Device";
            case FOLDER:
                return "Specific Folder";
            default:
                return null;
        }
    }

}
