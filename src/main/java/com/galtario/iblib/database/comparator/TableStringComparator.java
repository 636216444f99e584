/*
 * Sorts row ids by a text column looked up in the named table, ignoring case. The order is
 * ascending when sortOrder is null or "ASC" and descending otherwise. A failed or null lookup
 * becomes empty text instead of aborting the sort.
 */
package com.galtario.iblib.database.comparator;

import com.galtario.iblib.database.provider.JsonLookup;
import com.galtario.iblib.util.StringUtil;

import java.util.Comparator;

public class TableStringComparator implements Comparator<Object> {

    private final Enum<?> columnName;
    private final String sortOrder;
    private final String tableName;

    public TableStringComparator(String tableName, Enum<?> columnName, String sortOrder) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(Object r1, Object r2) {
        try {
            String att1;
            // In the artists table, id "0" sorts under a fixed label instead of a looked-up name.
            if (r1.toString().equals("0") && tableName.equals("artists")) {
                att1 = "Various Artists";
            } else {
                att1 = lookup(r1);
            }

            String att2;
            if (r2.toString().equals("0") && tableName.equals("artists")) {
                att2 = "Various Artists";
            } else {
                att2 = lookup(r2);
            }

            if (sortOrder == null || sortOrder.equals("ASC")) {
                return att1.compareToIgnoreCase(att2);
            } else {
                return att2.compareToIgnoreCase(att1);
            }
        } catch (Exception e) {
            // Any other failure during comparison treats the two ids as equal.
            return 0;
        }
    }

    /**
     * Empty text sorts before any non-empty value in ascending order and after it in descending
     * order, because compareToIgnoreCase ranks "" lowest.
     */
    private String lookup(Object r) {
        try {
            String value = StringUtil.deDeterminer(JsonLookup.getString(tableName, r.toString(), columnName));
            return value != null ? value : "";
        } catch (Exception e) {
            return "";
        }
    }
}
