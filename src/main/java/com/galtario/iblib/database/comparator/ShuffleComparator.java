package com.galtario.iblib.database.comparator;

import java.util.Comparator;
import java.util.Random;

public class ShuffleComparator implements Comparator<Object> {

    Random random;

    public ShuffleComparator(long seed) {
       random = new Random(seed);
    }

    @Override
    public int compare(Object o1, Object o2) {

        // nextInt(2) gives 0 or 1, so the result is -1 or 0, never 1.
        int randomint = random.nextInt(2);

        return randomint-1;
    }
}
