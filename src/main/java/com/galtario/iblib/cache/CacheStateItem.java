/*
 * Pairs a cache state, NOT_CACHED unless one is given, with a preload flag that starts false; both
 * are plain settable values with no checks.
 */
package com.galtario.iblib.cache;

public class CacheStateItem {

    private CacheState cacheState = CacheState.NOT_CACHED;
    private boolean isPreload = false;

    public CacheStateItem() {
    }

    public CacheStateItem(CacheState cacheState) {
        this.cacheState = cacheState;
    }

    public CacheState getCacheState() {
        return cacheState;
    }

    public void setCacheState(CacheState cacheState) {
        this.cacheState = cacheState;
    }

    public boolean isPreload() {
        return isPreload;
    }

    public void setPreload(boolean preload) {
        isPreload = preload;
    }
}
