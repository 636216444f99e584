package com.galtario.iblib.tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Helper class for managing a tag selection
 */
public class TagSelection {
    HashSet<Object> selectedTracks = new HashSet<>();
    /**
     * Maps each tag ID to the option IDs chosen for it. hasSelection is true once any tag is set,
     * even with an empty option set.
     */
    HashMap<Object, HashSet<Object>> tags = new HashMap<>();
    boolean invert = false;
    boolean and = false;

    public boolean hasSelection() {
        return !tags.isEmpty();
    }

    /**
     * Stores the given set itself, not a copy, so later changes by the caller show through here.
     */
    public void setSelectedTracks(HashSet<Object> selectedTracks) {
        this.selectedTracks = selectedTracks;
    }

    public HashSet<Object> getSelectedTracks() {
        return selectedTracks;
    }

    /**
     * Returns a copy of the keys, so changing it does not alter the selection.
     */
    public HashSet<Object> getTags() {
        return new HashSet<>(tags.keySet());
    }
    /**
     * Replaces any earlier options for the same tag. Duplicate option IDs collapse to one.
     */
    public void setTag(Long tagId, Object[] optionIds) {
        tags.put(tagId, new HashSet<>(Arrays.asList(optionIds)));
    }

    public boolean isInvert() {
        return invert;
    }

    public void setInvert(boolean invert) {
        this.invert = invert;
    }

    public boolean isAnd() {
        return and;
    }

    public void setAnd(boolean and) {
        this.and = and;
    }

    /**
     * Filtering of the tracks by tags is not available; always yields an empty list.
     * @param trackIds the tracks to test
     * @return an empty list
     */
    public List<Object> generateFilteredList(Object[] trackIds) {
        return new ArrayList<>();
    }

}
