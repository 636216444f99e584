/*
 * Names the two nested tabs, each with a numeric id and a string resource for its label.
 * getLabelArray resolves all labels through a Context, and fromId maps a stored id back to a tab.
 */
package com.galtario.iblib.types;

import android.content.Context;

import com.galtario.iblib.R;

public enum NestedTabType {
    PLAYLIST(0, R.string.ib_playlists),
    LIBRARY(1, R.string.ib_library);

    private final int id;
    private final int labelResourceId;

    NestedTabType(int id, int labelResourceId){
        this.id = id;
        this.labelResourceId = labelResourceId;
    }

    public int toInt(){
        return this.id;
    }

    public int getLabelResourceId(){
        return labelResourceId;
    }

    public static String[] getLabelArray(Context context){

        String[] labels = new String[NestedTabType.values().length];

        // Labels follow values() order, so index 0 is the PLAYLIST label and index 1 the LIBRARY
        // label, matching their ids.
        for(int i = 0; i < NestedTabType.values().length; i++){
            labels[i] = context.getString(NestedTabType.values()[i].getLabelResourceId());
        }

        return labels;
    }

    public static NestedTabType fromId(int id){

        for(NestedTabType type : NestedTabType.values()){
            if(type.id == id){
                return type;
            }
        }

        // Any unknown id, for example 5, falls back to LIBRARY rather than returning null.
        return NestedTabType.LIBRARY;

    }



}
