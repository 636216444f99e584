package com.brandongogetap.stickyheaders.exposed;

import java.util.List;

/**
 * Stand-in for StickyHeaderHandler of the sticky-headers RecyclerView library
 * (com.brandongogetap:stickyheaders), which no registry serves. Only the member the app calls:
 * an adapter hands its items to the sticky-header layout manager through it.
 */
public interface StickyHeaderHandler {

    /**
     * @return the items the adapter shows, one per adapter position
     */
    List<?> getAdapterData();
}
