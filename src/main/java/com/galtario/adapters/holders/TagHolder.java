package com.galtario.adapters.holders;

/**
 * One tag as listed for selection: its id, whether it is archived (hidden), its name, the tracks
 * that go with it, and whether it is selected. The no-argument form is the "create new tag" row,
 * with id 0 so that TagHolderComparator sorts it first.
 */
public class TagHolder {
    public Long id = 0L;
    public boolean archived;
    public String name;
    public Object[] tracks;
    private boolean selected;

    public TagHolder() {
    }

    public TagHolder(Long id, boolean archived, String name, Object[] tracks) {
        this.id = id;
        this.archived = archived;
        this.name = name;
        this.tracks = tracks;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
