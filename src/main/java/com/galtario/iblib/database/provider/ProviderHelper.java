/*
 * Static helpers that read rows and cells from the tables held by Application.db(). A row is an
 * Object[] looked up by its string id, and a column enum is turned into an index into that array
 * by the database's getColumn. getColumn here combines the two lookups, and the typed getters cast
 * or convert its result. Most failures are rethrown as RowNotFoundException. The trash and
 * playlist checks instead log the error and return false.
 */
package com.galtario.iblib.database.provider;

import com.galtario.iblib.Application;
import com.galtario.iblib.database.JsonTable;
import com.galtario.iblib.debug.DebugLogLevel;

import java.util.Map;
import java.util.Set;

public class ProviderHelper {
    public static final String TAG = "ProviderHelper";
    public static final String COLUMN_IN_JUKEBOX = "in_jukebox";
    public static final String COLUMN_IN_JUKEBOX_COUNT = COLUMN_IN_JUKEBOX + "_count";
    public static final String COLUMN_ARTWORK_IDS = "artwork_ids";
    public static final String COUNT_SUFFIX = "_count";

    public static JsonTable getTable(String table)
    {
        return Application.db().getTable(table);
    }

    public static boolean getContainsRow(String table, String id)
    {
        return getTable(table).containsKey(id);
    }
    public static Object[] getRow(String table, String id)
    {
        return getTable(table).getRow(id);
    }
    /**
     * Any exception raised while fetching the row, resolving the index or indexing the array is
     * rethrown as RowNotFoundException with the table, id and column.
     */
    public static Object getColumn(String table, String id, Enum column) throws RowNotFoundException
    {
        try {
            return getRow(table, id)[getColumnMap(table, column)];
        } catch (Exception e) {
            throw new RowNotFoundException(table, id, column);
        }
    }
    public static int getColumnMap(String table, Enum column) throws RowNotFoundException
    {
        try {
            return Application.db().getColumn(table, column);
        } catch (Exception e) {
            // The row is passed as null because only the column mapping is involved, so the
            // message shows "row: null".
            throw new RowNotFoundException(table, null, column);
        }
    }
    public static String getString(String table, String id, Enum column) throws RowNotFoundException {
        try {
            // A null cell makes toString throw, which is also reported as RowNotFoundException.
            return getColumn(table, id, column).toString();
        } catch (Exception e) {
            throw new RowNotFoundException(table, id, column);
        }
    }

    public static Long getLong(String table, String id, Enum column) throws RowNotFoundException {
        return (Long) getColumn(table, id, column);
    }
    public static Boolean getBoolean(String table, String id, Enum column) throws RowNotFoundException {
        return (Boolean) getColumn(table, id, column);
    }
    public static Object[] getArray(String table, String id, Enum column) throws RowNotFoundException {
        return (Object[]) getColumn(table, id, column);
    }
    public static Set<Map.Entry<String, Object>> getEntrySet(String table)
    {
        return Application.db().getTable(table).entrySet();
    }

    public static boolean validateTrack(Long trackId)
    {
        // Row keys are strings, so the Long id is converted first. For example, 42L is looked up
        // as "42".
        return getTable("tracks").containsKey(trackId.toString());
    }


    public static boolean hasTrash()
    {
        try {
            // Trash contents live in the single row keyed "0".
            Object[] trashRow = getTable("trash").getRow("0");
            // True only when the row has more than one element. A length of 2 gives 1 > 0, which
            // is true. A length of 1 gives false.
            return ((trashRow.length - 1) > 0);
        } catch (Exception e) {
            Application.log().addGeneral(TAG, "Error checking for trash: " + e.getMessage(), DebugLogLevel.ERROR);
            return false;
        }
    }

    public static boolean hasPlaylist(String playlistTitle)
    {
        try {
            // The playlist title itself is the row key, and any non-null row counts as present.
            Object[] playlist = getTable("playlists").getRow(playlistTitle);
            return playlist != null;
        } catch (Exception e) {
            Application.log().addGeneral(TAG, "Error checking for playlist: (" + playlistTitle + "): " + e.getMessage(), DebugLogLevel.ERROR);
            return false;
        }
    }
}
