package com.galtario.iblib.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that turn the loosely typed ids of the JSON library (Long, Integer, Double or
 * String) into Long, and convert between boxed and primitive id arrays.
 */
public abstract class LongUtil {

    /**
     * Returns null for null. A String must hold a whole number, or NumberFormatException is thrown.
     */
    public static Long validateLong(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Long) {
            return (Long) o;
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        return Long.valueOf(o.toString().trim());
    }

    public static List<Long> toList(Object[] objects) {
        List<Long> list = new ArrayList<>();
        if (objects != null) {
            for (Object o : objects) {
                list.add(validateLong(o));
            }
        }
        return list;
    }

    public static Long[] toArray(long[] longs) {
        if (longs == null) {
            return new Long[0];
        }
        Long[] array = new Long[longs.length];
        for (int i = 0; i < longs.length; i++) {
            array[i] = longs[i];
        }
        return array;
    }

    public static long[] toArray(List<Long> longs) {
        return toPrimitive(longs == null ? null : longs.toArray(new Long[0]));
    }

    public static long[] toPrimitive(Long[] longs) {
        if (longs == null) {
            return new long[0];
        }
        long[] array = new long[longs.length];
        for (int i = 0; i < longs.length; i++) {
            array[i] = longs[i];
        }
        return array;
    }
}
