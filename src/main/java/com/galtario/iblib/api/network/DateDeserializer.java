package com.galtario.iblib.api.network;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the server's dates, which are UTC strings in the form "yyyy-MM-dd HH:mm:ss", for example
 * "2024-05-01 13:45:00". An empty or unreadable string gives null, so the field stays unset and
 * the getters' validators supply their defaults.
 */
public class DateDeserializer implements JsonDeserializer<Date> {

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final String value = json.getAsString();
        if (value == null || value.isEmpty()) {
            return null;
        }

        // SimpleDateFormat is not thread safe, and responses are parsed on many threads.
        final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
