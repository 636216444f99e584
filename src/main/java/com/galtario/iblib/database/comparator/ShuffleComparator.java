/*
 * Gives a random but repeatable order: each object, matched by reference, draws a key from the
 * seeded generator on first use and is compared by that key. The same seed with the same first-use
 * order reproduces the same order.
 */
package com.galtario.iblib.database.comparator;

import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Random;

public class ShuffleComparator implements Comparator<Object> {

    Random random;

    private final Map<Object, Long> keys = new IdentityHashMap<Object, Long>();

    public ShuffleComparator(long seed) {
       random = new Random(seed);
    }

    @Override
    public int compare(Object o1, Object o2) {

        // Each object draws one random key on first use, so repeated comparisons agree.
        return keyFor(o1).compareTo(keyFor(o2));
    }

    private Long keyFor(Object o) {
        Long key = keys.get(o);
        if (key == null) {
            key = random.nextLong();
            keys.put(o, key);
        }
        return key;
    }
}
