package de.pelbebex.android.json;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads and writes dates as text in the format "dd.MM.yyyy" and null as JSON null. A format is
 * made per call, since SimpleDateFormat is not thread-safe.
 */
public class DateTypeAdapter extends TypeAdapter<Date> {

    /**
     * The pattern has no time part, so writing drops the time of day. Reading gives midnight in
     * the default time zone.
     */
    public static final String DATE_PATTERN = "dd.MM.yyyy";

    @Override
    public void write(final JsonWriter out, final Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            // For example, 15 March 2025 is written as "15.03.2025".
            out.value(new SimpleDateFormat(DATE_PATTERN).format(value));
        }
    }

    @Override
    public Date read(final JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            // The null token must be consumed, or the reader would stay stuck on it.
            in.nextNull();
            return null;
        }
        final String text = in.nextString();
        try {
            return new SimpleDateFormat(DATE_PATTERN).parse(text);
        } catch (ParseException e) {
            // Text that does not start with a date in the pattern becomes a JSON syntax error that
            // carries the text.
            throw new JsonSyntaxException(text, e);
        }
    }
}
