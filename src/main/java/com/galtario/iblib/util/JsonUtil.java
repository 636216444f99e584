/*
 * Converts between a Gson JsonReader or android JsonWriter stream and an in-memory tree of
 * JsonTable objects, Object[] arrays and boxed scalars. loadObject and loadArray call each other
 * as the reader meets nested objects and arrays, and writeObject and writeArray mirror this on
 * output. Numbers are read as Long or, failing that, Double, and strings are interned. On output,
 * a table at depth 1 keyed tracks, albums, artists, playlists or trash gets an extra "map" object
 * from the database written ahead of its own entries.
 */
package com.galtario.iblib.util;

import android.util.JsonWriter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.galtario.iblib.Application;
import com.galtario.iblib.database.JsonTable;
import com.galtario.iblib.debug.DebugLogLevel;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class JsonUtil {

    public static final String TAG = "JsonUtil";

    /**
     * Reads tokens into table, remembering the last NAME so the next value is stored under it. At
     * depth 0 the loop stops after the first non-name token, so a root object is read whole and
     * stored under the key "table": {"a":1} becomes {"table":{"a":1}}. At higher depths the caller
     * has already consumed the opening brace, and reading runs until END_OBJECT. A non-null parent
     * receives the entries in place of a new table.
     */
    public static JsonTable loadObject(JsonTable parent, JsonReader reader, int depth) throws Exception {

        JsonToken token = reader.peek();
        JsonTable table = parent == null ? new JsonTable() : parent;

        String name = "table";

        boolean looping = true;
        while (looping) {
            switch (token) {
                case BEGIN_ARRAY:
                    // loadArray at depth 0 consumes the bracket and reads the whole array in its
                    // depth-1 call, then wraps it in a one-element result, so [0] is the array
                    // itself as an Object[].
                    table.put(name, loadArray(reader, 0)[0]);
                    break;
                case BEGIN_OBJECT:
                    reader.beginObject();
                    // The brace is consumed here so the recursive call starts inside the object,
                    // and depth + 1 keeps it reading up to the matching END_OBJECT.
                    table.put(name, loadObject(new JsonTable(), reader, depth + 1));
                    break;
                case END_OBJECT: {
                    reader.endObject();
                    return table;
                }
                case NAME:
                    name = reader.nextName();
                    break;
                case STRING:
                    table.put(name, reader.nextString().intern());
                    break;
                case NUMBER:
                    try {
                        // nextLong rejects a value like 2.5 without consuming it, so nextDouble
                        // can still read it. If both fail, the value is only logged and nothing is
                        // stored.
                        table.put(name, reader.nextLong());
                    } catch (Exception e) {
                        try {
                            table.put(name, reader.nextDouble());
                        } catch (Exception e2) {
                            Application.log().addGeneral(TAG, "Unable to process Number value", DebugLogLevel.WARN);
                        }
                    }
                    break;
                case BOOLEAN:
                    table.put(name, reader.nextBoolean());
                    break;
                case NULL:
                    reader.nextNull();
                    table.put(name, null);
                    break;
                case END_DOCUMENT:
                default:
                    Application.log().addDB(TAG, "(loadTable) Json " + token + " NOT found", DebugLogLevel.ERROR);
                    break;
            }
            // A NAME does not end a depth-0 read, so the value after it is still taken.
            if (depth == 0 && token != JsonToken.NAME) {
                looping = false;
            }
            token = reader.peek();
        }

        return table;

    }

    // -----------------------------------------------------------------------------------

    /**
     * Loads json array values, handling nested arrays and objects.
     * At depth 0 only the next value is read.
     *
     * @param reader
     * @param depth
     * @return
     * @throws Exception
     */
    @SuppressWarnings("StatementWithEmptyBody")
    public static Object[] loadArray(final JsonReader reader, final int depth) throws Exception {

        // At depth 0 the body runs once and reads a single value, which is a whole nested array
        // when the next token is BEGIN_ARRAY. Deeper calls collect values until END_ARRAY. For
        // example, [1,[true],{"k":"v"}] read through loadArray(reader, 0)[0] gives {1L, {true},
        // JsonTable{k=v}}.
        JsonToken token = reader.peek();
        List<Object> array = new ArrayList<>();
        boolean looping = true;

        while (looping) {
            switch (token) {
                case BEGIN_ARRAY:
                    reader.beginArray();
                    array.add(loadArray(reader, depth + 1));
                    break;
                case END_ARRAY:
                    reader.endArray();
                    return array.toArray(new Object[0]);
                case BEGIN_OBJECT:
                    reader.beginObject();
                    // depth + 1 is never 0 here, so loadObject reads the whole object through its
                    // closing brace.
                    array.add(loadObject(new JsonTable(), reader, depth + 1));
                    break;
                case END_OBJECT:
                    reader.endObject();
                    Application.log().addDB(TAG, "(loadArray) Json " + token + " NOT found", DebugLogLevel.ERROR);
                    break;
                case NAME: //skip, shouldn't happen
                    reader.nextName();
                    break;
                case STRING:
                    array.add(reader.nextString().intern());
                    break;
                case NUMBER:
                    try {
                        array.add(reader.nextLong());
                    } catch (Exception e) {
                        try {
                            array.add(reader.nextDouble());
                        } catch (Exception e2) {
                            Application.log().addGeneral(TAG, "Unable to process Number value", DebugLogLevel.WARN);
                        }
                    }
                    break;
                case BOOLEAN:
                    array.add(reader.nextBoolean());
                    break;
                case NULL:
                    reader.nextNull();
                    array.add(null);
                    break;
                case END_DOCUMENT:
                default:
                    Application.log().addDB(TAG, "(loadArray) Json " + token + " NOT found", DebugLogLevel.ERROR);
                    break;
            }
            // The peek comes before the depth check, so even a depth-0 read looks one token past
            // its value. A SocketException returns the values gathered so far; any other exception
            // is logged and rethrown.
            try {
                token = reader.peek();
            } catch (SocketException socketException) {
                // connection lost, return what was read so far
                break;
            } catch (Exception e) {
                Application.log().addGeneral(TAG, "Exception " + e.getMessage(), DebugLogLevel.ERROR);
                throw e;
            }
            if (depth == 0) {
                looping = false;
            }
        }

        return array.toArray(new Object[0]);
    }

    // -----------------------------------------------------------------------------------

    @SuppressWarnings("ConstantConditions")
    public static void writeObject(JsonWriter writer, JsonTable object, String parent, int depth) throws Exception {
        // Writes each entry as a name and then its value, recursing into nested tables with the
        // entry key as parent and depth + 1. A value of an unhandled class is logged instead of
        // written.
        writer.beginObject();

        boolean injectedMap = false;

        for (Map.Entry<String, Object> entry : object.entrySet()) {

            // inject the table's map once, before the first entry of a top level table
            if (parent != null && depth == 1 && !injectedMap) {
                int table = -1;
                switch (parent) {
                    case "tracks":
                        table = 0;
                        break;
                    case "albums":
                        table = 1;
                        break;
                    case "artists":
                        table = 2;
                        break;
                    case "playlists":
                        table = 3;
                        break;
                    case "trash":
                        table = 4;
                        break;
                    case "tags":
                        table = 5;
                        break;
                    default:
                }
                switch (table) {
                    case 0: // tracks
                    case 1: // albums
                    case 2: // artists
                    case 3: // playlists
                    case 4: // trash
                        writer.name("map");
                        JsonTable map = Application.db().getMap(parent);
                        // The map is written as parent "map" at depth 2, so it never gets a map of
                        // its own.
                        writeObject(writer, map, "map", depth + 1);
                        injectedMap = true;
                        break;
                    default:
                    // tags: no map
                }
            }

            writer.name(entry.getKey());

            Object value = entry.getValue();

            if (value instanceof String) {
                writer.value((String) value);
            } else if (value instanceof Long) {
                writer.value((Long) value);
            } else if (value instanceof Double) {
                // The unboxing cast sends the value to the writer's double overload.
                writer.value((double) (Double) value);
            } else if (value instanceof Boolean) {
                writer.value((Boolean) value);
            } else if (value instanceof Object[]) {
                writeArray(writer, (Object[]) value);
            } else if (value instanceof JsonTable) {
                // Passing the key as parent is what lets a child keyed "tracks" receive its map.
                writeObject(writer, (JsonTable) value, entry.getKey(), depth + 1);
            } else if (value == null) {
                writer.nullValue();
            } else {
                Application.log().addDB(TAG, "ERROR: expected to handle class [" + value.getClass().getName() + "]", DebugLogLevel.ERROR);
            }
        }

        writer.endObject();

    }

    // -----------------------------------------------------------------------------------

    public static void writeArray(JsonWriter writer, Object[] array) throws Exception {

        // Handles the same values as writeObject, plus Integer. Tables inside arrays are written
        // with no parent, so they never get a map, and an unhandled class is logged and left out.
        writer.beginArray();

        for (Object value : array) {

            if (value instanceof String) {
                writer.value((String) value);
            } else if (value instanceof Long) {
                writer.value((Long) value);
            } else if (value instanceof Integer) {
                writer.value((Integer) value);
            } else if (value instanceof Double) {
                writer.value((double) (Double) value);
            } else if (value instanceof Boolean) {
                writer.value((Boolean) value);
            } else if (value instanceof Object[]) {
                writeArray(writer, (Object[]) value);
            } else if (value instanceof JsonTable) {
                writeObject(writer, (JsonTable) value, null, 1);
            } else if (value == null) {
                writer.nullValue();
            } else {
                Application.log().addDB(TAG, "ERROR: expected to handle class [" + value.getClass().getName() + "]", DebugLogLevel.ERROR);
            }
        }

        writer.endArray();
    }

    // -----------------------------------------------------------------------------------

    public static Object[] extractTrackId(Object[] array) {

        // Only the first element decides. If it is a JsonTable, every JsonTable element is
        // replaced in place by its "file_id" value; otherwise, as with a null or empty array,
        // nothing changes. The caller's own array is modified and returned, so {T1, T2} with
        // file_id 7 and 9 becomes {7, 9}.
        if (array != null && array.length > 0) {
            int offset = 0;
            if (array[0] instanceof JsonTable) {
                // extract track id
                for (int i = offset; i < array.length; i++) {
                    Object v = array[i];
                    if (v instanceof JsonTable) {
                        array[i] = ((JsonTable) v).get("file_id");
                    }
                }
            }
        }

        return array;
    }

    // -----------------------------------------------------------------------------------
}
