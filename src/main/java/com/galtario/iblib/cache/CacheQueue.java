/*
 * Keeps the ordered download queue of CacheItems in a CopyOnWriteArrayList, so the lookup loops
 * iterate over a snapshot while other threads add or remove. next takes the head via peek. add
 * appends an item or, when prioritised, places it at position 1 behind the head. The find methods
 * scan the list linearly by track id or download id.
 */
package com.galtario.iblib.cache;

import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class CacheQueue {

    public static final String TAG = "CacheQueue";

    CopyOnWriteArrayList<CacheItem> queue;


    public CacheItem next() {
        if (queue.isEmpty()) {
            return null;
        }
        CacheItem item = peek();
        try {
            queue.remove(0);
        } catch (Exception e) {
            Application.log().addGeneral(TAG, "Unable to remove items for next", DebugLogLevel.ERROR);
        }
        return item;
    }

    public CacheItem peek() {
        if (queue.isEmpty()) {
            return null;
        }

        try {
            return queue.get(0);
        } catch (Exception e) {
            Application.log().addGeneral(TAG, "unable to get cache item (peek) " + e.getMessage(), DebugLogLevel.ERROR);
            return null;
        }
    }

    public CacheItem findItemByTrackId(Long trackId) {
        for (CacheItem item : queue) {
            if (item.getTrackId().equals(trackId)) {
                return item;
            }
        }
        return null;
    }

    public CacheItem findItemByDownloadId(Long downloadManagerId) {
        for (CacheItem item : queue) {
            if (item.getDownloadManagerId() != null && item.getDownloadManagerId().equals(downloadManagerId)) {
                return item;
            }
        }
        return null;
    }

    public int size() {
        return queue.size();
    }

    public List<CacheItem> getList() {
        return new ArrayList<>(queue);
    }

    public long[] getDownloadIds() {
        List<Long> list = new ArrayList<Long>();
        for (CacheItem item : queue) {
            if (item.getDownloadManagerId() != null) {
                list.add(item.getDownloadManagerId());
            }
        }
        // Items without a download id are skipped, so the array may be shorter than the queue; its
        // order follows the queue.
        return ArrayUtils.toPrimitive(list.toArray(new Long[0]));
    }

    public CacheItem get(int i) {
        return queue.get(i);
    }

    /**
     * Same search as findItemByTrackId; the long argument is boxed, so Long.equals compares
     * values.
     */
    public CacheItem getCacheItem(long trackId) {
        for (CacheItem item : queue) {
            if (item.getTrackId().equals(trackId)) {
                return item;
            }
        }
        return null;
    }

    public CacheQueue() {
        queue = new CopyOnWriteArrayList<CacheItem>();
    }

    public void add(CacheItem item, boolean prioritised) {


        if (prioritised) {
            // Only a prioritised add checks for an existing entry; a plain add can put the same
            // track in twice.
            CacheItem existingItem = findItemByTrackId(item.getTrackId());
            if (existingItem != null) {
                // if the existing item is already in the first two positions, don't do anything
                int pos = queue.indexOf(existingItem);
                if (pos > 1) {
                    try {
                        // Swaps rather than moves, so the item at position 1 goes to the old spot:
                        // prioritising D in [A,B,C,D] gives [A,D,C,B].
                        Collections.swap(queue, pos, 1);
                    } catch (Exception e) {
                        Application.log().silentFail(e);
                    }
                }
                return;

            }
        }

        // On an empty queue, a prioritised item simply becomes the head, since index 1 would be
        // out of range.
        if (prioritised && !queue.isEmpty()) {
            // put in second position, behind the head of the queue
            queue.add(1, item);
        } else {
            queue.add(item);
        }

    }

    public void remove(CacheItem item) {

        // CacheItem defines no equals of its own, so this removes the same instance only, not
        // another item for the same track.
        if (!queue.remove(item)) {
            Application.log().addGeneral(TAG, "Unable to remove " + item.getTrackId() + " from cache queue", DebugLogLevel.WARN);
        }
    }

    public void clear() {
        queue.clear();
    }
}
