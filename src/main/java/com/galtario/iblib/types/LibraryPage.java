/*
 * Holds the mutable state of one library page: its container type, whether it is enabled, its
 * position and its label resource id. The type and label are fixed once constructed, while
 * LibraryPages changes enabled and sortOrder.
 */
package com.galtario.iblib.types;

public class LibraryPage {

    private ContainerType type;
    private boolean enabled;
    /**
     * The defaults use values 1 to 8, but LibraryPages.setPages assigns 0-based list positions, so
     * only the relative order matters.
     */
    private int sortOrder;
    private int labelResourceId;

    public LibraryPage(ContainerType type, boolean enabled, int sortOrder, int labelResourceId) {
        this.type = type;
        this.enabled = enabled;
        this.sortOrder = sortOrder;
        this.labelResourceId = labelResourceId;
    }

    public ContainerType getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getLabelResourceId() {
        return labelResourceId;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
