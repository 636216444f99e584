/*
 * Orders genre names as given, ignoring case; null sortOrder or ASC ascends.
 */
package com.galtario.iblib.database.comparator;

import java.util.Comparator;

public class GenreContainerComparator implements Comparator<Object> {

    private final String sortOrder;

    public GenreContainerComparator(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(Object o1, Object o2) {
        String s1 = o1.toString();
        String s2 = o2.toString();

        // An empty name becomes No Genre, so it sorts as N among the letters rather than first,
        // for example after Jazz and before Pop.
        if (s1.isEmpty()) {
            s1 = "No Genre";
        }

        if (s2.isEmpty()) {
            s2 = "No Genre";
        }

        if (sortOrder == null || sortOrder.equals("ASC")) {
            return s1.compareToIgnoreCase(s2);
        } else {
            return s2.compareToIgnoreCase(s1);
        }
    }
}
