/*
 * Sorts Object[] rows by the Long stored at one column: descending by default, ascending only when
 * the order string is exactly "ASC".
 */
package com.galtario.iblib.database.comparator;

import java.util.Comparator;

public class LongComparator implements Comparator<Object> {

    private int fieldIndex;
    /**
     * Stays null with the one-argument constructor, which means descending; the check is
     * case-sensitive, so "asc" also gives descending.
     */
    private String sortOrder;

    public LongComparator(int fieldIndex) {
        this.fieldIndex = fieldIndex;
    }

    public LongComparator(int fieldIndex, String sortOrder) {
        this.fieldIndex = fieldIndex;
        this.sortOrder = sortOrder;
    }


    @Override
    public int compare(Object lhs, Object rhs) {
        // Each argument must be an Object[] whose fieldIndex slot holds a Long.
        long source1 = (Long) ((Object[]) lhs)[fieldIndex];
        long source2 = (Long) ((Object[]) rhs)[fieldIndex];

        if (sortOrder != null && sortOrder.equals("ASC")) {
            if (source1 < source2) {
                return -1;
            } else if (source1 == source2) {
                return 0;
            } else {
                return 1;
            }
        }

        // In descending order the larger value comes first, e.g. 5 vs 3 returns -1.
        if (source1 < source2) {
            return 1;
        } else if (source1 == source2) {
            return 0;
        } else {
            return -1;
        }
    }
}
