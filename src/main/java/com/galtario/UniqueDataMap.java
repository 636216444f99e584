/*
 * Maps each key to a set of values, so adding the same value twice under one key keeps one copy.
 */
package com.galtario;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UniqueDataMap extends HashMap<Long, Set<Long>> {
    public void add( Long key, Long value ) {
        if( !containsKey( key) ) {
            Set<Long> set = new HashSet<>();
            set.add( value );
            put( key, set );
        } else {
            Set<Long> set = get( key);
            set.add( value );
            put( key, set );
        }
    }

    public List<Long> getList( Long key ) {
        // For an absent key get returns null, and the ArrayList constructor throws
        // NullPointerException.
        return new ArrayList<Long>( get ( key) );
    }

}
