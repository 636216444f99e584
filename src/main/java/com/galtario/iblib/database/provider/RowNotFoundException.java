/*
 * Checked exception whose message names the table, row id and column that could not be resolved.
 * Null parts print as "null".
 */
package com.galtario.iblib.database.provider;

public class RowNotFoundException extends Exception {

    public RowNotFoundException(String table, String row, Enum column) {
        super("Row not found - " + "[table: " + table + " row: " + row + " column: " + column + "]");
    }

}
