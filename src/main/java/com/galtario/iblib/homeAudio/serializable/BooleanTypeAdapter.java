/*
 * A Gson adapter that reads a Boolean from JSON null, a number or a boolean, so a field sent as
 * 1/0 or as true/false reads the same way. Writing passes the Boolean straight to the writer.
 */
package com.galtario.iblib.homeAudio.serializable;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

import java.io.IOException;

public class BooleanTypeAdapter extends TypeAdapter<Boolean> {
    public static final String TAG = "BooleanTypeAdapter";

    @Override
    public void write(JsonWriter out, Boolean value) throws IOException {
        out.value(value);
    }

    @Override
    public Boolean read(JsonReader in) throws IOException {
        switch (in.peek()) {
            case NULL:
                in.nextNull();
                return null;

            case NUMBER:
                try {
                    // Only the integer 1 gives true; 0, 2 or -1 all give false.
                    return in.nextInt() == 1;
                } catch (NumberFormatException e) {
                    Application.log().addGeneral(TAG, "Unable to parse boolean from JSON", DebugLogLevel.ERROR);
                    // A number that is not an int, such as 1.5, is logged, skipped so the reader
                    // moves past it, and read as false.
                    in.skipValue();
                    return false;
                }

            case BOOLEAN:
                return in.nextBoolean();

            default:
                // Strings, arrays and objects are consumed whole and read as false.
                in.skipValue();
                return false;
        }
    }
}
